/*
 * When Firebase issues a new push token, this reads the token and the app's version code and saves
 * both in the private "user_push_token" preferences. Afterwards it sends the token to the server
 * through SendRouteOnServer with the "sync" action.
 */
package com.bellalix.eds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bellalix.data.Config;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static String tag = "MyFirebaseInstanceIDService";

    private String registrationId = "";

    int currentVersion;

    @Override
    public void onTokenRefresh()
    {
        //Get token
        registrationId = FirebaseInstanceId.getInstance().getToken();


        Log.d(tag, "Refreshed token received");
        currentVersion = getAppVersion();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("user_push_token", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(Config.PUSH_TOKEN).putString(Config.PUSH_TOKEN, registrationId);
        editor.remove(Config.PROPERTY_APP_VERSION).putInt(Config.PROPERTY_APP_VERSION, currentVersion);
        // commit writes synchronously, so the token is stored before it is sent.
        editor.commit();

        // The token is sent with the "sync" action and a false flag.
        new SendRouteOnServer(this, "sync", registrationId, false).SendToServer();

        Log.d(tag, "sent registrationId");
    }

    /**
     * Returns the installed versionCode; a failed package lookup is wrapped in a RuntimeException.
     */
    private int getAppVersion()
    {
        try
        {
            Context context = getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
