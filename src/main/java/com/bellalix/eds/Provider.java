package com.bellalix.eds;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Provider extends Fragment {

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The WebView is looked up on the activity, so the fragment view must already be attached
        // when this runs.
        WebView webView = (WebView) getActivity().findViewById(R.id.webViewProvider);
        // The page is loaded before the client is set, so link handling by MyWebViewClient applies
        // only once setWebViewClient has run.
        webView.loadUrl("file:///android_asset/HTML_Pages/provider/provider.html");
        webView.setWebViewClient(new MyWebViewClient());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("how_to_use", "onCreateView called");
        return inflater.inflate(R.layout.provider, container, false);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();
            // Links to this host stay inside the WebView; every other link is handed to an
            // external activity.
            if("www.example.com".equals(host)) {
                // This is my web site, so do not override; let my WebView load the page
                return false;
            }
            // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
    }
}
