/*
 * Declares an empty public class with no fields or methods.
 */
package com.bellalix.data;

public class Settings {
}
