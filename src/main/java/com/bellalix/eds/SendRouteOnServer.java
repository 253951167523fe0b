/*
 * Sends one push-registration request to the server, either through execute, which runs it off the
 * main thread with an optional progress dialog, or directly through SendToServer. The three
 * constructors differ in where the request comes from: a route switch, given ids and token, or
 * every id in DbsRoutes. Only the switch constructor supplies an activity, so only it can show a
 * dialog or update the route afterwards.
 */
package com.bellalix.eds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.bellalix.data.Config;
import com.bellalix.data.ServerCall;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Push registration of the saved routes with the server: "activate" or "deactivate" pushes for one
 * route, or "sync" the saved route ids with the push token. The server accepts with an empty
 * errorMessage; only then do the route's switch and its push column change.
 */
public class SendRouteOnServer extends AsyncTask<String, Void, Boolean> {

    private String tag = "send_route_on_server";
    private Activity activity;
    private String progressText;
    private String action;
    private String routeId;
    private CompoundButton routeSwitch;
    private ArrayList<String> routeIds;
    private String pushToken;
    private boolean showProgress;
    private ProgressDialog progressDialog;

    public SendRouteOnServer(Activity activity, String progressText, String action, String routeId, CompoundButton routeSwitch) {
        this.activity = activity;
        this.progressText = progressText;
        this.action = action;
        this.routeId = routeId;
        this.routeSwitch = routeSwitch;
        this.pushToken = activity.getSharedPreferences("user_push_token", Context.MODE_PRIVATE).getString(Config.PUSH_TOKEN, "");
        this.showProgress = true;
    }

    /**
     * No activity is kept, so no dialog appears whatever showProgress says, and onPostExecute
     * returns without changing anything.
     */
    public SendRouteOnServer(String action, ArrayList<String> routeIds, String pushToken, boolean showProgress) {
        this.action = action;
        this.routeIds = routeIds;
        this.pushToken = pushToken;
        this.showProgress = showProgress;
    }

    /** Syncs every saved route. */
    public SendRouteOnServer(Context context, String action, String pushToken, boolean showProgress) {
        // The ids are read when the task is made, not when it runs.
        DbsRoutes dbs = new DbsRoutes(context);
        this.routeIds = dbs.getRouteIds();
        dbs.close();
        this.action = action;
        this.pushToken = pushToken;
        this.showProgress = showProgress;
    }

    /**
     * Calls the server on the calling thread; true when it accepts.
     */
    public boolean SendToServer() {
        try {
            // Example for a sync of ids a and b with token T: apiUrl +
            // "&action=sync&platform=android&push_token=T&route_ids=a%2Cb", the joining comma
            // encoded along with the ids.
            StringBuilder url = new StringBuilder(Config.apiUrl).append("&action=").append(action)
                    .append("&platform=android&push_token=").append(URLEncoder.encode(pushToken, "UTF-8"));
            if (routeId != null) {
                url.append("&route_id=").append(URLEncoder.encode(routeId, "UTF-8"));
            }
            if (routeIds != null) {
                url.append("&route_ids=").append(URLEncoder.encode(TextUtils.join(",", routeIds), "UTF-8"));
            }
            JSONObject answer = new ServerCall(url.toString()).executeHttpGetJSon();
            Log.d(tag, action + " answered " + answer);
            // A missing errorMessage defaults to "?", so only an answer carrying an empty
            // errorMessage counts as accepted; a null answer or any exception gives false.
            return answer != null && answer.optString("errorMessage", "?").equals("");
        } catch (Exception e) {
            Log.w(tag, action + " failed - " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPreExecute() {
        if (showProgress && activity != null) {
            progressDialog = ProgressDialog.show(activity, "", progressText, true);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return SendToServer();
    }

    @Override
    protected void onPostExecute(Boolean accepted) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Sync tasks have no switch, so their result is only logged.
        if (routeSwitch == null) {
            return;
        }
        // Any action other than "activate" is handled as a deactivation here.
        boolean activate = action.equals("activate");
        // On refusal neither the database column nor the switch is changed by this code.
        if (accepted) {
            DbsRoutes dbs = new DbsRoutes(activity);
            if (activate) {
                dbs.setActivateSwitch(routeId);
            } else {
                dbs.setDeactivateSwitch(routeId);
            }
            dbs.close();
            // The switch is set to match only after the database column has been written.
            routeSwitch.setChecked(activate);
        } else {
            Toast.makeText(activity, "Server zmenu push hlásení pre túto trasu neprijal", Toast.LENGTH_LONG).show();
        }
    }
}
