/*
 * Permission name constants, each made from the package permission prefix plus a suffix.
 */
package com.bellalix.eds;

public final class Manifest
{
  public static final class permission
  {
    public static final String  C2D_MESSAGE = "com.bellalix.eds.permission" + ".C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.bellalix.eds.permission" + ".MAPS_RECEIVE";
  }
}
