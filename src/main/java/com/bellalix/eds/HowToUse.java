/*
 * Fragment that shows the bundled "how to use" HTML page from the app's assets in a WebView.
 */
package com.bellalix.eds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class HowToUse extends Fragment{

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The WebView is looked up through the activity, which works here because
        // onActivityCreated runs after onCreateView has returned the inflated layout.
        WebView w = (WebView) getActivity().findViewById(R.id.webViewHowTo);
        w.loadUrl("file:///android_asset/HTML_Pages/how_to/how_to.html");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("how_to_use", "onCreateView called");
        View view = inflater.inflate(R.layout.how_to_use, container, false);
        return view;

    }

}//end of class
