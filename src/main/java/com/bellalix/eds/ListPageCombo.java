package com.bellalix.eds;

/**
 * The events list for tablets held horizontally; MainActivity puts the event detail beside it.
 */
public class ListPageCombo extends ListPage {
}
