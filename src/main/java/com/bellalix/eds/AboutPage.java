/*
 * Shows the about screen: a fragment that inflates the about layout and wires five rows to click
 * listeners. Four of them ask MyApp.mainActivity to switch pages by passing the target fragment
 * class to goToPage. The privacy row starts an ACTION_VIEW intent so that another app opens a web
 * page.
 */
package com.bellalix.eds;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AboutPage extends Fragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Each findViewById result is used directly, so the layout must contain all five ids or a
     * NullPointerException follows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("list_page_detail", "onCreateView called");

        View rootView = inflater.inflate(R.layout.about_page, container, false);

        rootView.findViewById(R.id.how_to_use).setOnClickListener(new howToUseOnClickListener());
        rootView.findViewById(R.id.use_conditions).setOnClickListener(new useConditionsOnClickListener());
        rootView.findViewById(R.id.provider).setOnClickListener(new providerOnClickListener());
        rootView.findViewById(R.id.live_traffic).setOnClickListener(new live_trafficOnClickListener());
        rootView.findViewById(R.id.privacy).setOnClickListener(new privacyOnClickListener());

        return rootView;
    }

    /**
     * The four navigation listeners need MyApp.mainActivity to be set at the moment a row is
     * tapped.
     */
    private class howToUseOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MyApp.mainActivity.goToPage(HowToUse.class);
        }
    }

    private class useConditionsOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MyApp.mainActivity.goToPage(UseConditions.class);
        }
    }

    private class providerOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MyApp.mainActivity.goToPage(Provider.class);
        }
    }

    private class live_trafficOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MyApp.mainActivity.goToPage(LiveTraffic.class);
        }
    }

    private class privacyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // startActivity throws ActivityNotFoundException if no installed app can view the
            // link.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.broadcaster.example/ochrana-osobnych-udajov/"));
            startActivity(i);
        }
    }
}
