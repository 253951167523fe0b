/*
 * Application class, built on MultiDexApplication, that holds process-wide state: static time-sync
 * and connectivity-notice flags, a time delta, the version name and the main activity, plus
 * per-instance event data and a list of integer ids.
 */
package com.bellalix.eds;

import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;

import com.bellalix.data.EventsData;

import java.util.ArrayList;

public class MyApp extends MultiDexApplication {

  public static boolean timesyncSuccess = false;
  public static boolean userWasNotifiedAboutLackOfInternetConnection = false;
  public static long timesyncDelta;
  public static String versionNumber = "";

  public EventsData eventsDataObject = new EventsData();
  public static MainActivity mainActivity;
  public ArrayList<Integer> markedAsNoActual = new ArrayList<>();

  @Override
  public void onCreate() {
    try
    {
      super.onCreate();
      // If the package lookup fails, versionNumber keeps its default of "".
      versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }
  }
}
