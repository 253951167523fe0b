/*
 * Runs one HTTP GET per call on a new thread, parses the whole body as JSON and posts the outcome
 * to a Handler bound to the main looper, so the callback always runs on the main thread whichever
 * thread called makeCall.
 */
package com.bellalix.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls a Google web service (geocoding, directions) off the main thread. The answer comes back
 * to the callback on the main thread: what == RESULT_OK with a GoogleApiResponseObject, or
 * RESULT_FAILED with no object.
 */
public class GoogleApiHandler {

	public static final int RESULT_OK = 1;
	public static final int RESULT_FAILED = 0;

	private final Handler handler;

	public GoogleApiHandler(Handler.Callback callback) {
		handler = new Handler(Looper.getMainLooper(), callback);
	}

	public void makeCall(HashMap<String, String> params, String url) {
		makeCall(params, url, null);
	}

	public void makeCall(final HashMap<String, String> params, final String url, final Object callBackObj) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts as the failure message, so any exception below, from a bad URL, a network
				// error or a body that is not JSON, still delivers RESULT_FAILED.
				Message msg = handler.obtainMessage(RESULT_FAILED);
				try {
					StringBuilder address = new StringBuilder(Config.googleApiUrl == null ? url
							: url.replaceFirst("^[a-z]+://[^/]+", Config.googleApiUrl));
					for (Map.Entry<String, String> param : params.entrySet()) {
						// The first parameter gets "?" only if the URL has none yet; the HashMap's
						// iteration order decides the parameter order.
						address.append(address.indexOf("?") < 0 ? '?' : '&')
								.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(param.getValue(), "UTF-8"));
					}
					BufferedReader in = new BufferedReader(new InputStreamReader(new URL(address.toString()).openStream(), "UTF-8"));
					StringBuilder body = new StringBuilder();
					for (String line; (line = in.readLine()) != null; ) {
						body.append(line).append('\n');
					}
					in.close();
					msg = handler.obtainMessage(RESULT_OK, new GoogleApiResponseObject(new JSONObject(body.toString()), callBackObj));
				} catch (Exception e) {
					Log.w("google_api_handler", "makeCall failed - " + e.getMessage());
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
}
