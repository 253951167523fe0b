/*
 * Sends HTTP requests to a server whose URLs carry a time-sync parameter "th", and downloads
 * images through two static helpers. ServerCallInit keeps the raw URL in unsignedURI. Unless told
 * to skip, it puts in myURI a copy with "&th=" and a hash of the local time shifted by
 * MyApp.timesyncDelta. While MyApp.timesyncSuccess is false, the JSON, XML and POST requests first
 * run InitialSync to learn the server's time offset. The JSON and POST paths then re-sign
 * unsignedURI with that offset.
 */
package com.bellalix.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bellalix.eds.MyApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ServerCall {

	/**
	 * Built anew on each ServerCallInit and used only by executeHttpGet; executeHttpPost makes its
	 * own client.
	 */
	HttpClient client;

	private String myURI;

	/**
	 * The URL as given, kept so that re-signing starts from it; signing myURI again would append a
	 * second th parameter.
	 */
	private String unsignedURI;

	public ServerCall(String uri) {
		ServerCallInit(uri, false);
	}

	public ServerCall(String uri, boolean skipInitialCall){

		ServerCallInit(uri, skipInitialCall);
	}

	/**
	 * Runs from both constructors and again after a sync. The appended parameter starts with "&",
	 * so the URL should already hold a query string.
	 */
	public void ServerCallInit(String uri, boolean skipInitialCall){

		client = new DefaultHttpClient();

		//handle timestamp;
		this.myURI = uri;
		this.unsignedURI = uri;
		if(!skipInitialCall){
			long timeStamp = General.getCurrentTimeStamp() + MyApp.timesyncDelta;
			String hash = General.getTimeSyncHashInBase64(timeStamp);

			this.myURI = this.myURI + "&th="+hash;
			Log.d("ServerCall uri", "with timeStamp:"+this.myURI);
		}

	}

	/**
	 * Returns the whole body with each line followed by the platform line separator, so "a\nb"
	 * comes back as "a\nb\n" where that separator is "\n". An empty body gives "".
	 */
	public String executeHttpGet() throws Exception {
		BufferedReader in = null;
		try {
			HttpGet request = new HttpGet();
			try {
				request.setURI(new URI(myURI));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			} in .close();

			String result = sb.toString();
			return result;

		} finally {
			if (in != null) {
				try {
					in .close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches the server time with skipInitialCall true, so the request is unsigned and does not
	 * call InitialSync again. The reply must hold result.th; the decoded time minus the local time
	 * becomes the offset. For example, server 1000 and local 990 give 10, which is added to every
	 * later signature. Any failure leaves the offset unchanged and timesyncSuccess false, so the
	 * next request tries again.
	 */
	public void InitialSync(){
		try{
			String initCallUrl = Config.initCallUrl;
			ServerCall sc = new ServerCall(initCallUrl, true);

			JSONObject initCall = sc.executeHttpGetJSon(true);

			Log.d("InitCall Odpoved"," z http: "+ initCall.toString());

			String rawHash = initCall.getJSONObject("result").get("th").toString();

			String timeStampStr = General.decodeTimeSyncHash(rawHash);
			Log.d("TimeSync Handler","timestamp: "+ timeStampStr);

			MyApp.timesyncDelta = Long.valueOf(timeStampStr)-General.getCurrentTimeStamp();
			MyApp.timesyncSuccess = true;

		}catch (Exception e){
			MyApp.timesyncSuccess = false;
			e.printStackTrace();
		}

	}

	public JSONObject executeHttpGetJSon() throws Exception{
		return executeHttpGetJSon(false);
	}

	/**
	 * A null return means the body was empty. A body that parses to anything other than a JSON
	 * object makes the cast throw ClassCastException.
	 */
	public JSONObject executeHttpGetJSon(boolean skipInitialCall) throws Exception {

		// The re-sign below also runs when the sync failed, using the previous offset.
		if(!MyApp.timesyncSuccess && !skipInitialCall){
			InitialSync();
			// signs the URI again with the synced time
			ServerCallInit(unsignedURI, false);
		}

		JSONObject newJSon=null;
		String s = executeHttpGet();

		if ("".equals(s)) {
			Log.d("executeHttpGetJSon","got empty result");
		} else {
			
			newJSon = (JSONObject)new JSONTokener(s).nextValue();
		}

		return newJSon;
	}

	/**
	 * Signs uri_new, not this object's URL, at call time with the offset just updated, and lets
	 * the DocumentBuilder fetch and parse it. A SAXException yields null.
	 */
	public Document executeHttpGetXml (String uri_new) throws Exception {

		if(!MyApp.timesyncSuccess){

			InitialSync();

		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not expand entity references from the fetched document
		factory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		Document doc = null;

		try {

			long timeStamp = General.getCurrentTimeStamp() + MyApp.timesyncDelta;
			String hash = General.getTimeSyncHashInBase64(timeStamp);

			String in = uri_new + "&th=" + hash;
			Log.d("ServerCall uri", "XML - with timeStamp:" + in);
			doc = docBuilder.parse(in);

		} catch (SAXException e) {
			e.printStackTrace();
		}

		return doc;
    }

	/**
	 * Form-encodes the pairs and posts them to the signed URL. Returns true only for a status
	 * below 300, so 200 gives true and 404 gives false; any exception also gives false.
	 */
	public boolean executeHttpPost(List<NameValuePair> nameValuePairs) {

		if(!MyApp.timesyncSuccess){

			InitialSync();
			ServerCallInit(unsignedURI, false);

		}

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(myURI);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			Log.d("server_call", "executeHttpPost-encoded: "+new UrlEncodedFormEntity(nameValuePairs).getContent().toString());
			HttpResponse response = httpClient.execute(httpPost);
			Log.d("server_call result",response.toString());
			if (response.getStatusLine().getStatusCode() >= 300) {
				return false;
			}
		} catch (ClientProtocolException e){
			e.printStackTrace();
			return false;
		} catch (IOException e){
			e.printStackTrace();
			return false;
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static Drawable drawableFromUrl(String url) throws IOException {
		return new BitmapDrawable(bitmapFromUrl(url));
	}

	/**
	 * BitmapFactory.decodeStream returns null when the bytes are not an image, and drawableFromUrl
	 * wraps that result as it is.
	 */
	public static Bitmap bitmapFromUrl(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.connect();
		return BitmapFactory.decodeStream(connection.getInputStream());
    }

}
