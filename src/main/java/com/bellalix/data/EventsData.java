package com.bellalix.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;

import com.bellalix.eds.MyApp;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.model.LatLng;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EventsData implements Callback {
	
	public boolean connectionSuccesful;
	public boolean eventsConnectionSuccesful = false; // true if connection to the server was succesful - connection does not have to fully download the XML file correctly
	public boolean polylinesConnectionSuccesful = false; // true if connection to the server was succesful - connection does not have to fully download the JSON file correctly
	
	public Document eventsRawData = null; // dokument obsahujuci udalosti relevantne k ziskaneniu eventData
	public JSONArray polylinesRaw = null; // dokument obsahujuci data o polyliniach
	
	// take original polylines, which i'll color depending on their age - i take them here cuz i dont wanna parse it everytime i'll have to change their color  
	public ArrayList<PolylineOptions> originalPolylines = new ArrayList<PolylineOptions>();
	public ArrayList<Long> originalPolylinesTimes = new ArrayList<Long>(); // pod rovnakym indexom s originalPolylines drzi cas _the_ most recent traffic information for this route
	ProgressDialog pDialog; // ProgressBar Dialog
	
	public ArrayList<Event> eventsData = new ArrayList<Event>();

	
	public static int ROUTE_SPEED_ID_JAM = 10;
	public static int ROUTE_SPEED_ID_SLOW = 20;
	public static int ROUTE_SPEED_ID_NORMAL = 30;
	
	/**
	 * A result code, which indicates success or failure of last load/reload action.
	 * This might return an error when data are successfully downloaded. In such case, there might have been an error during parsing the data.
	 */
	public static final int RESULT_OK_EVENTS = 1;
	public static final int RESULT_FAILED_EVENTS = 2;
	public static final int RESULT_CONNECTION_UNSUCCESFUL_EVENTS = 3;
	public static final int RESULT_OK_ROUTES = 4;
	public static final int RESULT_FAILED_ROUTES = 5;
	public static final int RESULT_CONNECTION_UNSUCCESFUL_ROUTES = 6;
	
	private boolean eventsLoading = false;
	private boolean routesLoading = false;
	
	private boolean eventsLoaded = false;
	private boolean routesLoaded = false;
	
	private List<Callback> eventsCallbacks = new ArrayList<Callback>();
	private List<Callback> routesCallbacks = new ArrayList<Callback>();
	
	private long lastEventsUpdateTime = -1;
	public long lastRoutesUpdateTime = 0;
	
	/**
	 * Reloads routes and calls the passed objects's handleMessage.
	 * After it is reloaded, it informs (handleMessage) the passed objects.
	 * @param mapTarget - the point around which the routes should be loaded.
	 * @param moreRoutesCallbacks - the objects with the handleMessage method, which want to be notified after this becomes reloaded
	 */
	public void reloadRoutes(LatLng mapTarget, Callback... moreRoutesCallbacks) {
		for (int i = 0; i < moreRoutesCallbacks.length; i++) {
			routesCallbacks.add(moreRoutesCallbacks[i]);
		}
		if (routesLoading) {
			return;
		}
		routesLoading = true;
		routesLoaded = false;
		try{
			new LoadRoutes(this, mapTarget).execute();
		} catch (Exception e) {
			// FAIL VIA A MESSAGE
			Log.w("events_data", "reloadRoutes error-" + e.getMessage());
			Message msg = new Message();
			msg.what = RESULT_FAILED_ROUTES;
			while (routesCallbacks.size() > 0) {
				Callback tmp = routesCallbacks.remove(0);
				tmp.handleMessage(msg);
			}
		}
		
	}
	
	/**
	 * Reloads events and calls the passed objects's handleMessage.
	 * Check the reloadRoutes(LatLng, Callback...) for more details.
	 */
	public void reloadEvents(Callback... moreEventsCallbacks) {
		for (int i = 0; i < moreEventsCallbacks.length; i++) {
			eventsCallbacks.add(moreEventsCallbacks[i]);
		}
		if (eventsLoading) {
			return;
		}
		eventsLoading = true;
		eventsLoaded = false;
		try {
			new LoadEvents(this).execute();
		} catch (Exception e) {
			// FAIL VIA A MESSAGE
			Log.w("events_data", "reloadEvents error-" + e.getMessage());
			Message msg = new Message();
			msg.what = RESULT_FAILED_EVENTS;
			while (eventsCallbacks.size() > 0) {
				Callback tmp = eventsCallbacks.remove(0);
				tmp.handleMessage(msg);
			}
		}
	}

	
	
	/**
	 * Implementation of the Callback interface
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (eventsLoading) {
			if (eventsLoaded) {
				int res;
				if (!eventsConnectionSuccesful) {
					res = RESULT_CONNECTION_UNSUCCESFUL_EVENTS;
				} else if (eventsRawData == null) {
					res = RESULT_FAILED_EVENTS;
				} else {
					res = RESULT_OK_EVENTS;
				}
				
				eventsLoading = false;
				eventsLoaded = false;
				
				while (eventsCallbacks.size() > 0) {
					Callback callback = eventsCallbacks.remove(0);
					if (callback != null) {
						if (((Fragment) callback).isResumed()) {
							Message eventsMessage = new Message();
							eventsMessage.what = res;
							callback.handleMessage(eventsMessage);
						}
					}
				}
			}
			
		}
		
		if (routesLoading) {
			if (routesLoaded) { 
				int res;
				if (!polylinesConnectionSuccesful) {
					res = RESULT_CONNECTION_UNSUCCESFUL_ROUTES;
				} else if (polylinesRaw == null) {
					res = RESULT_FAILED_ROUTES;
				} else {
					res = RESULT_OK_ROUTES;
				}
				
				lastRoutesUpdateTime = System.currentTimeMillis();
				routesLoading = false;
				routesLoaded = false;
				
				while (routesCallbacks.size() > 0) {
					Callback callback = routesCallbacks.remove(0);
					Log.d("events_data", "callback=" + callback.getClass().getName() + " res=" + res);
					if (callback != null) {
						if (((Fragment) callback).isResumed()) {
							Message routesMessage = new Message();
							routesMessage.what = res;
							callback.handleMessage(routesMessage);
						}
						
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * Loads routes data in a background thread and then notifies the passed callback after this is finished.
	 */
	private class LoadRoutes extends AsyncTask<String, Void, String> {
		private Callback callback;
		private LatLng mapTarget;
		
		/**
		 * Constructor saving the callback method handleMessage.
		 * @param callback
		 */
		public LoadRoutes(Callback callback, LatLng mapTarget) {
			this.callback = callback;
			this.mapTarget = mapTarget;
		}
		
		/**
		 * Before starting background thread.
		 */
		@Override
        protected void onPreExecute() {

        }
		
		/**
		 * Getting routes data from url.
		 */
		@Override
		protected String doInBackground(String... args) {
			try {
				Log.d("events_data", "mapTarget: " + mapTarget);
				if (mapTarget != null) {
					String polyLinesURL = Config.polyLinesURL + "&latitude=" + mapTarget.latitude + "&longitude=" + mapTarget.longitude;
					ServerCall pollies = new ServerCall(polyLinesURL);
					JSONObject jsonPoleLine = pollies.executeHttpGetJSon();
					try {
						polylinesRaw = jsonPoleLine.getJSONArray("result");
					} catch (JSONException e) {
						Log.w("events_data", "LoadRoutes doInBackground() (probably correct behaviour - polylinesRaw just does not" +
								"contain any polylines in 'result' array) - " + e.getMessage());
						e.printStackTrace();
						polylinesRaw = new JSONArray();
					}
					
					polylinesConnectionSuccesful = true;
				} else {
					Log.d("events_data", "mapTarget == null");
					polylinesRaw = null;
				}
			} catch (UnknownHostException e) {
				polylinesConnectionSuccesful = false;
				Log.w("events_data", "LoadRoutes doInBackground() - connection to server was not succesful");
				e.printStackTrace();
			} catch (Exception e) {
				// toto sa vyskytne, ak nie je nacitany polylinesRaw zo servera
				e.printStackTrace();
				polylinesRaw = null;
			}
			
			return "Executed";
		}

		/**
		 * After completing background task, it transforms loaded raw data into the local polyline objects.
		 * Then this sends back a message to the caller of this method via the constructor passed Callback interface and its handleMessage method.
		 */
		@Override
	    protected void onPostExecute(String file_url) {
			if (polylinesRaw != null) {
				// don't update this if there are no _new data_
				originalPolylines = new ArrayList<PolylineOptions>();
				originalPolylinesTimes = new ArrayList<Long>(); // pod rovnakym indexom s originalPolylines drzi cas _the_ most recent traffic information for this route
				List<JSONObject> routes = getRoutesAsJsonObjects(polylinesRaw);
				try {
					int color;         
					String routeId;
					long time; 
					int speedId;
					String polyline;
					PolylineOptions tmpPolyline;
					ArrayList<LatLng> decodedPath;
					Iterator<JSONObject> iterator = routes.iterator();
					Log.d("events_data routes.size()", String.valueOf(routes.size()));
					while (iterator.hasNext()) {
						JSONObject currentRoute = iterator.next();
						routeId = currentRoute.getString("id");
						time = currentRoute.getLong("time");
						speedId = currentRoute.getInt("speed_id");
						polyline = currentRoute.getString("polyline");
						Log.d("encode", "eventsData 1 " + " " + polyline);
						Log.d("events_data", "route-id: " + routeId + "     time=" + time);
						try {
							if (!AnotherBase64.isBase64(polyline)) throw new IllegalArgumentException("not base64");
							polyline = new String(AnotherBase64.decode(polyline));
							Log.d("encode", "eventsData was BASE64");
						} catch (IllegalArgumentException e) {
							polyline = polyline.replace("\\\\\\\\", "\\");
							polyline = polyline.replace("\\\\\\", "\\");
							polyline = polyline.replace("\\\\", "\\");
							Log.d("encode", "eventsData was NOT BASE64");
						} catch (Exception e) {
							polyline = polyline.replace("\\\\\\\\", "\\");
							polyline = polyline.replace("\\\\\\", "\\");
							polyline = polyline.replace("\\\\", "\\");
							Log.d("encode", "eventsData was NOT BASE64 or another error-" + e.getMessage());
						}
						Log.d("encode", "eventsData 1 " + " " + polyline);
						decodedPath = MapHelper.decodePolylineHash(polyline);
						tmpPolyline = new PolylineOptions();
						tmpPolyline.zIndex(time); // as the index i set the time -> overlays with Z index will be sorted by time
						// polylines timestamp value is also saved in another list - in 'originalPolylinesTimes'
						tmpPolyline.addAll(decodedPath);
						color = selectRouteColorDependingOnTimestampAndSpeed(time, speedId);
						tmpPolyline.color(color); // set color
						originalPolylines.add(tmpPolyline);
						originalPolylinesTimes.add(time);
					}
					
				} catch (Exception e) {
					Log.w("events_data", "onPostExecute() error - " + e.getMessage());
					if (originalPolylines == null || originalPolylines.size() <= 0) {
						// load failed if there is still only default data
						polylinesRaw = null;
					}
				}
			}
			
			routesLoaded = true;
			
			callback.handleMessage(new Handler().obtainMessage());
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			
		}
	}
	
	/**
	 * Loads data for events in a background thread and then notifies the passed callback after this is finished.
	 */
	private class LoadEvents extends AsyncTask<String, Void, String> {
		private Callback callback;
		
		/**
		 * Constructor saving the callback method handleMessage
		 */
		public LoadEvents(Callback callback) {
			this.callback = callback;
		}
		
		/**
		 * Before starting background thread.
		 */
		@Override
        protected void onPreExecute() {
        }
		
		/**
		 * Getting events data from url.
		 */
		@Override
		protected String doInBackground(String... args) {
			// Ziskaj data z URL a pouzi ich
			try {
				ServerCall events = new ServerCall(Config.eventsURL);
				eventsRawData = events.executeHttpGetXml(Config.eventsURL);
				eventsConnectionSuccesful = true;
			} catch (UnknownHostException e) {
				eventsConnectionSuccesful = false;
				Log.w("events_data", "LoadEvents doInBackground() - connection to server was not succesful");
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				eventsRawData = null;
			}
			
			return "Executed";
		}

		/**
		 * After completing background task, it transforms loaded raw data into the local 'eventsData' list.
		 * Then this sends back a message to the caller of this method via the constructor passed Callback interface and its handleMessage method.
		 */
		@Override
	    protected void onPostExecute(String file_url) {
			
			// Spracovanie udalosti do pouzitelnych dat
			if (eventsRawData != null) {	
				eventsData = new ArrayList<Event>();
				NodeList udalostiNode = eventsRawData.getElementsByTagName("Placemark");
				Event udalost;
				Node udalostNode;
				Element udalostElement;
				boolean showOnlyRealTime = MyApp.mainActivity.getSharedPreferences("eds_user_settings", Context.MODE_PRIVATE).getBoolean("settings_show_only_temporar_events", false);
				for (int i = 0; i < udalostiNode.getLength(); i++) {
					udalost = new Event();
					udalostNode = udalostiNode.item(i);
					if (udalostNode.getNodeType() == Node.ELEMENT_NODE) {
						udalostElement = (Element) udalostNode;
						udalost.type = Html.fromHtml(udalostElement.getElementsByTagName("type").item(0).getTextContent() ).toString();
						
						udalost.type_id = Integer.parseInt(Html.fromHtml(udalostElement.getElementsByTagName("type_id").item(0).getTextContent() ).toString());
						if (showOnlyRealTime && udalost.type_id == 2) {
							// skip events of type 2 if only 'realtime' events are required
							continue;
						}
						udalost.name = Html.fromHtml(udalostElement.getElementsByTagName("name").item(0).getTextContent() ).toString();
						
						udalost.id = Integer.parseInt(Html.fromHtml(udalostElement.getElementsByTagName("id").item(0).getTextContent() ).toString());
						udalost.region = Html.fromHtml(udalostElement.getElementsByTagName("region").item(0).getTextContent() ).toString();
						udalost.location = Html.fromHtml(udalostElement.getElementsByTagName("location").item(0).getTextContent() ).toString();
						udalost.description = Html.fromHtml(udalostElement.getElementsByTagName("description").item(0).getTextContent() ).toString();
						udalost.styleUrl = udalostElement.getElementsByTagName("styleUrl").item(0).getTextContent();
						udalost.dateUpdate = Long.parseLong(Html.fromHtml(udalostElement.getElementsByTagName("dateUpdate").item(0).getTextContent() ).toString()) * 1000;
						NodeList points = udalostElement.getElementsByTagName("Point");
						if (points.getLength() > 0) {
							Element point = (Element) points.item(0);
							Node coord = point.getElementsByTagName("coordinates").item(0);
							String coords = coord.getTextContent();
							String[] parts = coords.split(",");
							udalost.lng = Float.parseFloat(parts[0]);
							udalost.lat = Float.parseFloat(parts[1]);
						}
						
						udalost.iconDrawable = Event.getEventIconIdFromItsKind(udalost.styleUrl);
					}
					eventsData.add(udalost);
				}
			}

			lastEventsUpdateTime = System.currentTimeMillis();
			eventsLoaded = true;
			callback.handleMessage(new Handler().obtainMessage());
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			
		}
	}
	
	/**
	 * Transforms JSON decoded data into the list of JSONObject.
	 * @param routesIn
	 * @requires routesIn != null
	 */
	private List<JSONObject> getRoutesAsJsonObjects(JSONArray routesIn) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for(int i = 0 ; i < routesIn.length() ; i++){
			try {
				list.add(routesIn.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	
	/**
	 * Selects a proper polyline color based on the time stamp difference of the current time and a passed one, and on the speed id.
	 * @param timestamp
	 * @param speedId - one of the constants ROUTE_SPEED_ID_JAM, ROUTE_SPEED_ID_SLOW, ROUTE_SPEED_ID_NORMAL
	 * @return color int in format AARRGGBB in hexadecimal, so that it can directly be used to set polyline colors
	 */
	public static int selectRouteColorDependingOnTimestampAndSpeed(long timestamp, int speedId) {
		
		long date = (new Date()).getTime();
        long sec = date / 1000;
        long diff = sec - timestamp;
        
        int res;
        // speed 10 - jam - red
        if (speedId == ROUTE_SPEED_ID_JAM) {
        	if (diff <= 15*60) {
        		res = 0xFFFF0000;
        	} else if (diff <= 30*60) {
        		res = 0xFFFF3F3F;
        			
        	} else if (diff <= 45*60) {
        		res = 0xFFFF7F7F;
	        } else {
	        	res = 0xFFFFBFBF;
	        }
        	
        // speed 20 - slow - orange
        } else if (speedId == ROUTE_SPEED_ID_SLOW) {
        	if (diff <= 15*60) {
        		res = 0xFFE87E00;
        	} else if (diff <= 30*60) {
        		res = 0xFFED9D3F;
        			
        	} else if (diff <= 45*60) {
        		res = 0xFFF3BE7F;
	        } else {
	        	res = 0xFFF9DEBF;
	        }
        	
         // speed 30 - normal - green
        } else if (speedId == ROUTE_SPEED_ID_NORMAL) {
        	if (diff <= 15*60) {
        		res = 0xFF197C19;
        	} else if (diff <= 30*60) {
        		res = 0xFF519C51;
        			
        	} else if (diff <= 45*60) {
        		res = 0xFF8BBD8B;
	        } else {
	        	res = 0xFFC5DEC5;
	        }
            
        // for error or not existing speed id -> black 
        } else {
        	res = 0xFF000000;
        }
		return res;
	}


	/**
	 * @return the eventsUpdateTime
	 */
	public long getEventsUpdateTime() {
		return lastEventsUpdateTime;
	}

	/**
	 * @return the routesUpdateTime
	 */
	public long getRoutesUpdateTime() {
		return lastRoutesUpdateTime;
	}


	public void clearEvents() {
		if (!eventsLoaded && !eventsLoading) {
			eventsData = new ArrayList<Event>();
		}
	}
	
	
	public void clearRoutes() {
		if (!routesLoaded && !routesLoading) {
			originalPolylines = new ArrayList<PolylineOptions>();
		}
	}
}
