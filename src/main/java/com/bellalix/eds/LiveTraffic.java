/*
 * Fragment that inflates the live_traffic layout and, once the activity exists, loads a bundled
 * traffic HTML page from the app assets into its WebView.
 */
package com.bellalix.eds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class LiveTraffic extends Fragment
{
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // The WebView is looked up through the activity, which finds it once this fragment's view is
    // attached to the activity.
    WebView myWebView = (WebView) getActivity().findViewById(R.id.webViewLiveTraffic);
    myWebView.loadUrl("file:///android_asset/HTML_Pages/traffic/traffic.html");

  }



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.d("live_traffic", "onCreateView called");
    return inflater.inflate(R.layout.live_traffic, container, false);
  }
}
