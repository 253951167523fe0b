package com.bellalix.data;

import java.util.Arrays;
import java.util.List;

/**
 * The app's settings. The app's own server is at the address of the system property eds.server;
 * the property eds.google, where it is set, takes the place of the Google web services' scheme and
 * host. Runs and tests here point both at the stand-in server on this machine.
 */
public class Config {

	/** False until the saved routes were synced with the server in this process. */
	public static boolean RUN_FIRST_TIME = false;

	// keys in the "user_push_token" preferences
	public static final String PUSH_TOKEN = "push_token";
	public static final String PROPERTY_APP_VERSION = "app_version";

	/** The region the list page shows. */
	public static String activeRegion = "Bratislavský kraj";

	/**
	 * Read once, when Config is first loaded. Setting eds.server after that changes no URL below.
	 */
	public static final String serverUrl = System.getProperty("eds.server", "https://www.broadcaster.example");
	/**
	 * Null when the property is unset; GoogleApiHandler then calls the service's own address
	 * unchanged.
	 */
	public static final String googleApiUrl = System.getProperty("eds.google");

	// callers append "&name=value" parameters
	public static final String apiUrl = serverUrl + "/api/?v=1";
	/**
	 * Every action URL below is built from this value when Config loads, so they all follow
	 * eds.server.
	 */
	public static final String initCallUrl = apiUrl + "&action=init";
	public static final String eventsURL = apiUrl + "&action=events";
	public static final String polyLinesURL = apiUrl + "&action=routes";
	public static final String sendEventURL = apiUrl + "&action=sendEvent";
	public static final String markAsNoActualURL = apiUrl + "&action=noActual";

	/**
	 * Ascending speed thresholds in m/s for each road type (index ROAD_TYPE_CITY - 1 and
	 * ROAD_TYPE_HIGHWAY - 1): below the first is a jam, below the second slow, else normal.
	 */
	public static final List<List<Float>> raSpeedLevels = Arrays.asList(
			Arrays.asList(10 / 3.6f, 30 / 3.6f),
			Arrays.asList(30 / 3.6f, 60 / 3.6f));

	/** Speed level index to the server's speed id. */
	public static final List<Integer> raMapSpeedIndexToServerSpeedLevel = Arrays.asList(
			EventsData.ROUTE_SPEED_ID_JAM, EventsData.ROUTE_SPEED_ID_SLOW, EventsData.ROUTE_SPEED_ID_NORMAL);
}
