/*
 * Builds the settings page from three parallel arrays: the switch id, the preference key and the
 * default at each index belong together, so a new setting needs an entry in all three at the same
 * position. Each switch starts from the stored value or its default and writes every change
 * straight back.
 */
package com.bellalix.eds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * One switch for each user setting in the "eds_user_settings" preferences, showing its value with
 * the defaults the rest of the app reads it with, and saving a change at once.
 */
public class SettingsPage extends Fragment {

    private static final int[] SWITCHES = {R.id.settings_do_not_turn_off_display, R.id.settings_set_anonymous_data,
            R.id.settings_show_only_temporar_events, R.id.settings_show_closest_event,
            R.id.settings_show_google_traffic, R.id.settings_show_zoom_button};
    private static final String[] KEYS = {"settings_do_not_turn_off_display", "settings_set_anonymous_data",
            "settings_show_only_temporar_events", "settings_show_closest_event",
            "settings_show_google_traffic", "settings_show_zoom_button"};
    /**
     * E.g. index 4: settings_show_google_traffic reads false until the user turns it on.
     */
    private static final boolean[] DEFAULTS = {true, true, false, true, false, true};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("settings_page", "onCreateView called");
        View view = inflater.inflate(R.layout.settings_page, container, false);
        final SharedPreferences prefs = getActivity().getSharedPreferences("eds_user_settings", Context.MODE_PRIVATE);
        for (int i = 0; i < SWITCHES.length; i++) {
            // A final copy so the listener made in this pass keeps its own key.
            final String key = KEYS[i];
            SwitchCompat setting = (SwitchCompat) view.findViewById(SWITCHES[i]);
            // A key never saved shows its default, so the switch matches what the app assumes.
            setting.setChecked(prefs.getBoolean(key, DEFAULTS[i]));
            setting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // commit writes synchronously, so any page reading the preference after this
                    // returns sees the new value.
                    prefs.edit().putBoolean(key, isChecked).commit();
                    // the map page reads this one only when it sets its map up
                    if (key.equals("settings_show_zoom_button") && MainActivity.mapPage != null) {
                        MainActivity.mapPage.showOrHideZoomButtonsDependingOnUserSettings();
                    }
                }
            });
        }
        return view;
    }
}
