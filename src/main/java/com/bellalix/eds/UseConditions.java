/*
 * Inflates a layout holding a WebView and, once the activity is created, loads a bundled HTML
 * asset into it.
 */
package com.bellalix.eds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the bundled use conditions page in a WebView.
 */
public class UseConditions extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Found through the activity because onActivityCreated runs after onCreateView, when the
        // inflated layout is already in the activity's view tree.
        WebView w = (WebView) getActivity().findViewById(R.id.webViewUseConditions);
        w.loadUrl("file:///android_asset/HTML_Pages/use_conditions/use_conditions.html");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("use_conditions", "onCreateView called");
        return inflater.inflate(R.layout.use_conditions, container, false);
    }
}
