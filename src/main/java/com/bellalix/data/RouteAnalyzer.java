/*
 * Turns incoming GPS fixes into route segments and sends each finished one on for matching and
 * upload. While idle it listens at a coarse rate until a fix reaches 9.722222 m/s (35 km/h), then
 * switches to fine updates, draws the newest track piece on the map, and after a one-minute
 * warm-up feeds fixes of 10 m accuracy or better into segmentation. Points collect in
 * currentSegment; a run at another speed level collects in newSegment, and time, gap,
 * waypoint-limit, U-turn and speed rules decide when the current segment closes. A closed segment
 * of at least 250 m gets an average speed and speed level, is matched through the Directions API
 * using its waypoints, and after a length check is posted to the server and appended to the static
 * lastSegments, whose newest end time then trims the shared RawPoints list. In simulation mode a
 * worker thread replays server points through onLocationChanged instead of the location manager.
 */
package com.bellalix.data;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellalix.eds.MainActivity;
import com.bellalix.eds.MapPage;
import com.bellalix.eds.MyApp;
import com.bellalix.eds.R;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the system LocationManager as the listener for both the idle and the analyzing
 * request; in simulation its callbacks come from a worker thread instead, which is why the debug
 * helpers post their UI work with runOnUiThread.
 */
public class RouteAnalyzer implements LocationListener {

	/**
	 * Chooses between replaying points on a worker thread and real GPS updates; both this and
	 * debugAnalyzer are fixed in the constructor.
	 */
	private boolean simulation;
	private boolean debugAnalyzer;
	private boolean redrawPolylinesSkip;
	/**
	 * Pause in milliseconds between replayed points in GetSimRoute.
	 */
	private final long simulationSpeed = 500; //ms
	
	/**
	 * Road type selects the threshold list Config.raSpeedLevels.get(roadType - 1) in
	 * getSpeedLevel; Segment starts as ROAD_TYPE_CITY.
	 */
	public static final int ROAD_TYPE_CITY = 1;
	public static final int ROAD_TYPE_HIGHWAY = 2;
	
	/**
	 * Values of mode: onLocationChanged routes each fix to the idle or the analyzing handler by
	 * it.
	 */
	public static final int STATE_IDLE = 1;
	public static final int STATE_ANALYZING = 2;
	
	private int mode = STATE_IDLE;// 1 - idle, 2-analyzing
	
	/**
	 * Fixes that passed the warm-up and the 10 m accuracy filter; checkNewSegment reads its last
	 * two entries for the gap rule, and resetAnalyzer clears it.
	 */
	private ArrayList<Location> allAnalyzedPoints = new ArrayList<Location>();
	/**
	 * currentSegment is the segment being built; newSegment holds points at a different speed
	 * level until they either reach 250 m and take over, or are merged back into currentSegment.
	 */
	private Segment currentSegment = new Segment();
	private Segment newSegment = new Segment();
	/**
	 * Every segment handed to callGettingDirections, kept whatever the outcome of that call;
	 * cleared by resetAnalyzer.
	 */
	private ArrayList<Segment> completedSegments = new ArrayList<Segment>();
	
	/**
	 * Segments that passed the Directions length check and were sent to the server; the time of
	 * the newest one's last point decides which RawPoints entries are nulled out.
	 */
	public static List<Segment> lastSegments = Collections.synchronizedList(new ArrayList<Segment>());

	/**
	 * Every fix received while analyzing, warm-up and inaccurate ones included. Covered entries
	 * are set to null rather than removed, so stored indexes such as LastIndexInFollowingState
	 * keep pointing at the same points.
	 */
	public static List<Location> RawPoints = Collections.synchronizedList(new ArrayList<Location>());
	/**
	 * Index of the oldest RawPoints entry not yet nulled; the trimming loop starts here.
	 */
	public static int FirstNonNullPointIndex = 0;
	
	/**
	 * The two newest raw fixes, used to draw the latest track piece; each is dropped when it is
	 * more than 20 s older than the next fix.
	 */
	private Location lastRawPoint = null;
	private Location secondLastRawPoint = null;
	
	/**
	 * Fix time of the switch to analyzing; Long.MAX_VALUE while idle.
	 */
	private long movedFromIdleToAnalyzing = Long.MAX_VALUE;
	private MainActivity myActivity;
	
	private TextView raDebugAcuracyText;
	private TextView raDebugCoordsText;
	private TextView raDebugHeadingText;
	private TextView raDebugSegmentsLengthTtext;
	private TextView raDebugSegmentsTimeText;
	private TextView raDebugSpeedText;
	private TextView raDebugEventsText;
	private LinearLayout box ;

	private LocationManager locationManager;

	public RouteAnalyzer(MainActivity activity){
		this.myActivity = activity;
		
		this.simulation = false;
		this.debugAnalyzer = false;
		this.redrawPolylinesSkip = false;
		
        // With both flags set to false just above, neither this block nor the debug window setup
        // runs.
        if(this.debugAnalyzer || this.simulation){
        	// keep screen on while debugging or simulating
        	this.myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        	
			
        }
        
        if(this.debugAnalyzer){
        	this.setupDebugWin();
        }
		
        
		// Without a location manager construction ends here and no updates are ever requested.
		locationManager = (LocationManager) this.myActivity.getSystemService(Context.LOCATION_SERVICE);
		if(locationManager == null) {
			Log.w("RouteAnalyzer->constructor", "activity.getSystemService() returned null, cannot get location service");
			return;
		} 
		
		try{

			// The replay thread calls onLocationChanged directly, so no location request is made
			// in this branch.
			if (this.simulation){

			    try {

                    analyzeThread = new MyThread(new GetSimRoute(this));
                    analyzeThread.start();
                }
                catch (IllegalThreadStateException e){
                    Log.w("RouteAnalyzer","thread start IllegalThreadStateException " + e.getMessage());
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    Log.w("RouteAnalyzer","thread start exception - "+e.getMessage());
                    e.printStackTrace();
                }
			}
			else {

				if(General.hasGPSDevice(this.myActivity)) {
					// Idle rate: at most one update per 15 s and per 20 m of movement.
					// gotIdleLocationChange re-registers this same listener at a finer rate once
					// driving speed is seen.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 20, this);
				}
				else {
					Log.w("RouteAnalyzer->constructor", "activity.requestLocationUpdates returned null, cannot get location service");
				}

			}
	 	} catch(Exception e) {
            Log.w("RouteAnalyzer->constructor", e);
		}

	}
	
	/**
	 * Observers that get a copy of each fix reaching onLocationChanged, in registration order.
	 */
	private List<LocationListener> simulationLocListeners = new ArrayList<LocationListener>();

	// listeners that receive every incoming location
	public void registerSimulationLocationListener(LocationListener locListener){
		this.simulationLocListeners.add(locListener);
	}
	public void unregisterSimulationLocationListener(LocationListener locListener){
		this.simulationLocListeners.remove(locListener);		
	}
	// this can be called when locationChanged happens to inform observer listeners
	public void updateSimulationLocationListeners(final Location newLoc){
		this.myActivity.runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
				for(int i = 0; i < simulationLocListeners.size(); i++){
					simulationLocListeners.get(i).onLocationChanged(newLoc);
				}	
		     }
		});
	}
	
	private MyThread analyzeThread;
	
	@Override
	public void onLocationChanged(Location newLocation) {

		// Observers are told before the pause check, so they still get the fix that stops the
		// analyzer.
		this.updateSimulationLocationListeners(newLocation);//inform registered observers
		
		// turn off analyzer after 5 minutes of not resumed app
		if (this.myActivity.isPaused() && (System.currentTimeMillis() - this.myActivity.getSuspendTime() > 5*60*1000)) {
			this.stopAnalyzer();
			MainActivity.routeAnalyzer = null;
			Log.d("route_analyzer", "analyzer stopped - app is not resumed more than 5 minutes");
			return;
		}
		
		this.debugNewPoint(newLocation);

		if(this.mode == STATE_IDLE){
			gotIdleLocationChange(newLocation);	
		}else{
			gotAnalyzingLocationChange(newLocation);			
		}

	}	
	
	@Override
	public void onProviderDisabled(String provider) {
		Log.d("RouteAnalyzer->onProviderDisabled", provider);
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("RouteAnalyzer->onProviderEnabled", provider);
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("RouteAnalyzer->onStatusChanged", provider+", status:"+status);
		
	}
	
	/**
	 * Leaves idle on the first fix with accuracy of at most 50 m and speed of at least 9.722222
	 * m/s, which is 35 km/h (35 / 3.6).
	 */
	private void gotIdleLocationChange(Location newLocation){
		// has minimal precision?
		if(newLocation.getAccuracy() > 50){
			return;
		}
		
		if(newLocation.hasSpeed() && newLocation.getSpeed() >= 9.722222F  ){
			this.debugEvent("min speed reached starting route analyzing");
			this.mode = STATE_ANALYZING;
			// Uses the fix's own time, not the device clock, so the one-minute warm-up in
			// gotAnalyzingLocationChange is measured in fix time.
			this.movedFromIdleToAnalyzing = newLocation.getTime();
			try{
				if (!this.simulation) {
					if(General.hasGPSDevice(this.myActivity)) {
						// Requesting again with the same listener replaces the 15 s / 20 m request
						// with one of 1 s / 5 m.
						this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, this);
					}
					else {
						Log.w("RouteAnalyzer->gotIdleLocationChang", "activity.requestLocationUpdates returned null, cannot get location service");
					}
				}
	 	    } catch(Exception e) {
                    Log.w("RouteAnalyzer->gotIdleLocationChange", e);
			}
		}
	}
	
	/**
	 * was_not_following records that the map was not following on the previous analyzing fix;
	 * LastIndexInFollowingState is the RawPoints index from which the track must be redrawn once
	 * following resumes.
	 */
	private static boolean was_not_following = false;
	public static int LastIndexInFollowingState = 0;
	
	/**
	 * Draws the track and trims RawPoints for every fix, then filters the fix through warm-up,
	 * accuracy and gap checks before it reaches segmentation.
	 */
	private void gotAnalyzingLocationChange(Location newRawPoint){

		// A fix more than 20000 ms older than its successor is forgotten, so no line is drawn
		// across a long pause.
		if(this.secondLastRawPoint != null && this.lastRawPoint != null && this.secondLastRawPoint.getTime() < this.lastRawPoint.getTime() - 20000) {this.secondLastRawPoint = null;}

		if(this.lastRawPoint != null && this.lastRawPoint.getTime() < newRawPoint.getTime() - 20000) {this.lastRawPoint = null;}

		// A fresh two-thread scheduler per fix: each draw waits 500 ms on it and is then posted to
		// the UI thread, where map polylines are added.
		ScheduledExecutorService exec_serv = Executors.newScheduledThreadPool(2);
		if(this.myActivity.mapPage.getFollowingState() != MapPage.NO_FOLLOW) {

			if(this.lastRawPoint != null) {

			// One to two lines joining secondLastRawPoint (when kept), lastRawPoint and the new
			// fix, drawn dark grey above every other map line by zIndex Float.MAX_VALUE.
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			if(this.secondLastRawPoint != null){
				points.add(new LatLng(this.secondLastRawPoint.getLatitude(), this.secondLastRawPoint.getLongitude()));
			}
			points.add(new LatLng(this.lastRawPoint.getLatitude(), this.lastRawPoint.getLongitude()));
			points.add(new LatLng(newRawPoint.getLatitude(), newRawPoint.getLongitude()));

			final PolylineOptions polyOpt = new PolylineOptions()
				.width(MapHelper.getPolylineWidthDependingOnZoom(0))
				.color(Color.rgb(48, 48, 48)).zIndex(Float.MAX_VALUE);

				exec_serv.schedule(new Runnable(){
						@Override
						public void run() {

							RouteAnalyzer.this.myActivity.runOnUiThread(new Runnable(){
									public void run() {
										RouteAnalyzer.this.myActivity.mapPage.mMap.addPolyline(polyOpt).setPoints(points);
									}
								});

						}

					}, 500, TimeUnit.MILLISECONDS);


			}

			// Following has just resumed: the part of the track collected while the map was not
			// following is drawn as one line.
			if(was_not_following) {

				ArrayList<LatLng> no_following_points = new ArrayList<LatLng>();

				if(LastIndexInFollowingState < RawPoints.size()) {

                    for(int i = LastIndexInFollowingState; i < RawPoints.size(); i++) {

						// Entries already nulled by the trimming below are left out of the line.
						if(RawPoints.get(i) != null)
						no_following_points.add(new LatLng(RawPoints.get(i).getLatitude(), RawPoints.get(i).getLongitude()));
					}

				}

				final PolylineOptions polyOpt = new PolylineOptions()
						.width(MapHelper.getPolylineWidthDependingOnZoom(0))
						.color(Color.rgb(48, 48, 48)).zIndex(Float.MAX_VALUE);

				exec_serv.schedule(new Runnable(){
						@Override
						public void run() {

							RouteAnalyzer.this.myActivity.runOnUiThread(new Runnable(){
									public void run() {
										RouteAnalyzer.this.myActivity.mapPage.mMap.addPolyline(polyOpt).setPoints(no_following_points);
									}
								});



						}

					}, 500, TimeUnit.MILLISECONDS);

			}

			// Taken before the new fix is added further down, so it becomes that fix's index; with
			// 10 entries the fix goes to index 10 and a later catch-up starts there.
			LastIndexInFollowingState = RawPoints.size();

			was_not_following = false;

		}

		else {

				was_not_following = true;

		}

		// already scheduled tasks still run after shutdown
		exec_serv.shutdown();

		// Shift the pair forward before the new fix becomes lastRawPoint.
		if(this.lastRawPoint != null) {this.secondLastRawPoint = this.lastRawPoint;}

		this.lastRawPoint = newRawPoint;

		Segment last_segment = null;

		// Only the newest sent segment is read; trimming needs just its end time.
		if(lastSegments != null && lastSegments.size() > 0) {last_segment = lastSegments.get(lastSegments.size() - 1);}

		if(last_segment != null) {

			try {
				ArrayList<Location> last_segment_points = last_segment.segmentPoints;

				if(last_segment_points.size() > 0) {
					Location last_sent_point = last_segment_points.get(last_segment_points.size() - 1);

					// drop raw points already covered by the last sent segment
					if(RawPoints != null && RawPoints.size() > 0 && RawPoints.get(FirstNonNullPointIndex) != null && RawPoints.get(FirstNonNullPointIndex).getTime() <= last_sent_point.getTime()) {
						for(int i = FirstNonNullPointIndex; RawPoints.get(i) != null && RawPoints.get(i).getTime() <= last_sent_point.getTime(); i++) {
							RawPoints.set(i,null);
							if(i + 1 <= RawPoints.size() - 1 && RawPoints.get(i + 1) != null){
								FirstNonNullPointIndex = i + 1;
							}
						}
					}
				}

			}catch (IndexOutOfBoundsException e){
				Log.e("RouteAnalyzer crop of old raw points " , e.getMessage());
			}


		}



		// Stored before the warm-up and accuracy checks, so RawPoints keeps fixes that
		// segmentation never sees.
		RawPoints.add(newRawPoint);


		// skip analysis during the first minute after switching from idle
		if(this.movedFromIdleToAnalyzing + 60000 > newRawPoint.getTime()){
			this.debugEvent((this.movedFromIdleToAnalyzing+60000  - newRawPoint.getTime())+"ms remaining to start analysis",true);
			Log.d("route_analyzer", (this.movedFromIdleToAnalyzing+60000  - newRawPoint.getTime())+"ms remaining to start analysis");
			return;
		}
		
		
		// only points with accuracy of at most 10m are analyzed
		if( ! newRawPoint.hasAccuracy() || newRawPoint.getAccuracy() > 10){
			return;
		}
		
		
		// reset on a long gap between points
		if(allAnalyzedPoints.size() > 1){
			Location lastPoint = allAnalyzedPoints.get( allAnalyzedPoints.size()-1 );
			if( (newRawPoint.getTime() - lastPoint.getTime()) > 900000.0F){				
		    	Log.d("gotAnalyzingLocationChange resetting analyzer due to long gap between points",newRawPoint.getTime()+"-"+lastPoint.getTime()+"="+(newRawPoint.getTime()-lastPoint.getTime())+">"+900000.0F);
				this.resetAnalyzer();
				return;
			}
		}
		
		allAnalyzedPoints.add(newRawPoint);
		this.checkNewSegment();
		
	}

	
	/**
	 * Returns to idle: the next fixes go through gotIdleLocationChange again, and the speed test
	 * there must be met before analysis resumes.
	 */
	private void resetAnalyzer(){
		this.debugEvent("resetting analyzer");
		this.allAnalyzedPoints.clear();
		this.completedSegments.clear();
		this.currentSegment = new Segment();
		this.mode = STATE_IDLE;
		this.movedFromIdleToAnalyzing = Long.MAX_VALUE;
        if(this.debugAnalyzer){
        	this.setupDebugWin();
        }
	}
	
	/**
	 * Any pending newSegment points are merged first, so a speed-level excursion shorter than 250
	 * m is folded back in before this point. The first point with a bearing becomes the first
	 * waypoint, the first point's speed sets the level the segment is compared against, timeLength
	 * spans first to last point in ms, and length adds the leg from the previous point.
	 */
	private void updateCurrentSegment(Location lastPoint){
		this.mergePotentialToCurrentSegment();
		
		if( this.currentSegment.waypoints.size() == 0 && lastPoint.hasBearing()){
			this.currentSegment.waypoints.add(lastPoint);
		}
		this.currentSegment.segmentPoints.add( lastPoint );
		if(this.currentSegment.segmentPoints.size() == 1){
			this.currentSegment.initialSpeed = lastPoint.getSpeed();
		}
		if(this.currentSegment.segmentPoints.size() > 1){
			this.currentSegment.timeLength = lastPoint.getTime() - this.currentSegment.segmentPoints.get(0).getTime();
		}
		if(this.currentSegment.segmentPoints.size() > 1){
			this.currentSegment.length = (float)(this.currentSegment.length + MapHelper.distanceBetweenPoints( this.currentSegment.segmentPoints.get( this.currentSegment.segmentPoints.size() -2 ), lastPoint) );
		}
		
		this.debugCurrentSegment(this.currentSegment);
	
	}

	/**
	 * Undoes the latest point: removes it from the points and from the waypoints if it was one,
	 * recomputes timeLength from the new last point, and subtracts the removed leg from length.
	 */
	private void shortenCurrentSegmentByOne(){
		if(this.currentSegment.segmentPoints.size() < 2){
			this.currentSegment = new Segment();
		}
			
		Location toRemovePoint = this.currentSegment.segmentPoints.remove(this.currentSegment.segmentPoints.size() - 1);
		this.currentSegment.waypoints.remove(toRemovePoint);
		this.currentSegment.timeLength = this.currentSegment.segmentPoints.get(this.currentSegment.segmentPoints.size() - 1).getTime() - this.currentSegment.segmentPoints.get(0).getTime();
		this.currentSegment.length = (float)(this.currentSegment.length - MapHelper.distanceBetweenPoints(this.currentSegment.segmentPoints.get(this.currentSegment.segmentPoints.size() - 1), toRemovePoint));

		this.debugCurrentSegment(this.currentSegment);
		
	}

	
	/**
	 * Accumulates a point into newSegment exactly as updateCurrentSegment does for the current
	 * one, but with Location.distanceTo. Returning true once its length passes 250 m tells
	 * checkNewSegment to close the current segment and let newSegment take over.
	 */
	private boolean updatePotentialSegment(Location lastPoint){
		
		this.newSegment.segmentPoints.add( lastPoint );
		if(this.newSegment.segmentPoints.size() == 1){
			this.newSegment.initialSpeed = lastPoint.getSpeed();
		}
		if(this.newSegment.segmentPoints.size() > 1){
			this.newSegment.timeLength = lastPoint.getTime() - this.newSegment.segmentPoints.get(0).getTime();
		}
		if(this.newSegment.segmentPoints.size() > 1){
			this.newSegment.length = this.newSegment.length + lastPoint.distanceTo(this.newSegment.segmentPoints.get( this.newSegment.segmentPoints.size() -2 ));
		}		
		
		return (this.newSegment.length > 250.0F);
	}
	
	/**
	 * Replays newSegment's points into the current segment, running checkWaypoint after each.
	 * newSegment is replaced before the loop, so the merge inside updateCurrentSegment finds it
	 * empty. When the waypoint limit is hit, the remaining points go into a fresh newSegment and
	 * the current segment is closed, so they start the next one.
	 */
	private void mergePotentialToCurrentSegment(){
		if(newSegment.segmentPoints.size() > 0){
			this.debugEvent("merging "+newSegment.segmentPoints.size()+" points from new segment of length :"+newSegment.length);
	    	Log.d("merging",newSegment.segmentPoints.size()+" points from new segment of length :"+newSegment.length);
			ArrayList<Location> pointsFromNew = newSegment.segmentPoints;
			this.newSegment = new Segment();
			Iterator<Location> iterator = pointsFromNew.iterator();
			while (true) {
				if(!iterator.hasNext()){
					return;
				}
				Location lastPoint = iterator.next();
				this.updateCurrentSegment(lastPoint);
				boolean hadWaypoint = this.checkWaypoint();
				if(!hadWaypoint){
					break;
				}
			}
			while (iterator.hasNext()) {
				Location lastPoint = iterator.next();
				updatePotentialSegment(lastPoint);
			}
			
			this.startNewSegment(false,0);
		}
	}
	
	/**
	 * Applies closing rules to the newest analyzed fix in a fixed order; the first rule that
	 * matches closes the segment and returns, and the triggering fix is then not added to either
	 * segment. The first two fixes always go straight into the current segment.
	 */
	private void checkNewSegment(){
		Location lastPoint = this.allAnalyzedPoints.get( this.allAnalyzedPoints.size()-1 );

		if(this.currentSegment.segmentPoints.size() < 2){
			updateCurrentSegment(lastPoint);
			return;
		}

		
		// 300000 ms is 5 minutes from the segment's first point to its last.
		if(this.currentSegment.timeLength>300000){ // segment longer than 5 minutes
			this.debugEvent("matched rule 1 time long segment");
			this.startNewSegment(true,0);
			return;
		}
		
		// More than 60000 ms between the two newest analyzed fixes.
		if(this.allAnalyzedPoints.size()>1 && (lastPoint.getTime() - this.allAnalyzedPoints.get( this.allAnalyzedPoints.size()-2 ).getTime()) > 60000){
			this.debugEvent("matched rule 3 small gap in points");
			this.startNewSegment(true,0);				
			return;
		}
		
		
		// checkWaypoint inspects the current segment's last stored point, which is the previous
		// fix, and returns false only when a waypoint is needed but eight already exist.
		boolean hadWaypoint = this.checkWaypoint();
		if( !hadWaypoint ){
			this.debugEvent("matched rule 4 too many waypoints");
			this.startNewSegment(true,0);
			return;
		}
		
		
		if(this.wasUTurn(lastPoint)){
			this.debugEvent("matched rule 6 uturn");
			// A U-turn closes the segment after trimming about 10 m from its end.
			this.startNewSegment(true,10);
			return;
		}
		
		
		// check for speed condition
		if(this.getSpeedLevel( this.currentSegment.initialSpeed, this.currentSegment.roadType ) == this.getSpeedLevel( lastPoint.getSpeed(), this.currentSegment.roadType)){
			this.updateCurrentSegment(lastPoint);
		}
		else{
			if(updatePotentialSegment(lastPoint)){
				this.debugEvent("matched rule 8 new speed segment");
				this.startNewSegment(false,0);	
				return;
			}
		}

	}
	
	/**
	 * Walks back over the waypoints from the newest, adding up the distances between neighbours
	 * until at least 10 m are covered, and compares each waypoint's bearing with the new fix. The
	 * difference is folded into 0..180, so 10° against 200° gives 190, then 170, which is above
	 * 140 and counts as a U-turn. The loop needs an earlier waypoint to measure against, so with
	 * two waypoints only the newest is compared.
	 */
	private boolean wasUTurn(Location lastPoint){
		if(this.currentSegment.waypoints.size() < 2){
			return false;
		}
		float looking_back_offroad = 0;

		int looking_back_offroad_index = 1;
		while( looking_back_offroad < 10 && (this.currentSegment.waypoints.size() - 1 - looking_back_offroad_index) >= 0){
			Location lwp = this.currentSegment.waypoints.get( this.currentSegment.waypoints.size() - looking_back_offroad_index );
			looking_back_offroad += this.currentSegment.waypoints.get(this.currentSegment.waypoints.size() - 1 - looking_back_offroad_index).distanceTo(lwp);
			float angle =  Math.abs( lwp.getBearing()  - lastPoint.getBearing() );
			if(angle > 180){
				angle = 360 - angle;
			}
			if(angle > 140.0F){
				return true;
			}
		 looking_back_offroad_index++;  
		}
		
		return false;
	}
	
	private boolean checkNewSpeedSegment(){
		// check we have minimal length to start new segment
		if(this.currentSegment.length < 250.0F){
			return false;
		}
		Log.d("checkNewSpeedSegment currentSegment.length:",String.valueOf(this.currentSegment.length));
		Log.d("checkNewSpeedSegment Config.raNewSpeedSegmentMinLength:",String.valueOf(250.0F));
		
		float looking_back_length = 0;
		int looking_back_length_index = 1;
		while( looking_back_length < 250.0F){
			looking_back_length = looking_back_length + this.currentSegment.segmentPoints.get( this.currentSegment.segmentPoints.size()-looking_back_length_index -1 ).distanceTo(this.currentSegment.segmentPoints.get( this.currentSegment.segmentPoints.size()-looking_back_length_index ));
			
			float curSpeed = this.currentSegment.segmentPoints.get( this.currentSegment.segmentPoints.size()-looking_back_length_index ).getSpeed();
			Log.d("checkNewSpeedSegment looking back in points for speed:",String.valueOf(curSpeed));
			if( this.getSpeedLevel(curSpeed, this.currentSegment.roadType) == this.getSpeedLevel( this.currentSegment.initialSpeed, this.currentSegment.roadType ) ){
				Log.d("checkNewSpeedSegment its same speed as segment so no luck yet:",String.valueOf(this.getSpeedLevel(curSpeed, this.currentSegment.roadType)));
				return false;
			}
			looking_back_length_index++;
		}
		return true;
	}
	
	
	/**
	 * Returns how many thresholds of the road type's list the speed reaches before the first one
	 * it is below. With thresholds [5, 10], a speed of 7 gives 1, and 12 gives 2 because it passes
	 * them all.
	 */
	private int getSpeedLevel(float speed, int roadType){
		int levelIndex = 0;
		Iterator<Float> iterator = Config.raSpeedLevels.get(roadType-1).iterator();
		while(iterator.hasNext()){
			Float level = iterator.next();
			if(speed < level){
				return levelIndex;
			}
			levelIndex++;
		}
		return levelIndex;
	}
	
	/**
	 * Decides whether the segment's last point should become a waypoint. Points worse than 6 m
	 * accuracy, segments under 50 m and points under 50 m of track past the last waypoint are
	 * skipped with true. A waypoint is added either after two points turned more than 65° from the
	 * last waypoint, or when a point 50 to about 150 m back differs from the last point by more
	 * than 65°.
	 */
	private boolean checkWaypoint(){
		boolean ret = true;
		
		Location lastPoint = this.currentSegment.segmentPoints.get( this.currentSegment.segmentPoints.size()-1 );
		if( ! lastPoint.hasAccuracy() || lastPoint.getAccuracy() > 6.0F){
			return true;
		}
		
		if(this.currentSegment.waypoints.size() == 0){
			if(lastPoint.hasBearing()){
				this.currentSegment.waypoints.add(lastPoint);
			}
		} else if (this.currentSegment.length < 50.0F){
			return true;
		} else {
			// check delta heading against last waypoint
			Location lwp = this.currentSegment.waypoints.get( this.currentSegment.waypoints.size()-1 );
			
			// Distance is summed along the points after the last waypoint, not in a straight line.
			int lwpIndex = this.currentSegment.segmentPoints.indexOf(lwp);
			float lwpBackDistance = 0;
			for (int i = lwpIndex+1; i < this.currentSegment.segmentPoints.size(); i++) {
				lwpBackDistance = lwpBackDistance + this.currentSegment.segmentPoints.get(i).distanceTo(this.currentSegment.segmentPoints.get(i-1));
			}
			if(lwpBackDistance < 50.0F){
				return true;
			}
			Log.d("waypoints", "lwp.bearing() = " +lwp.getBearing()+"  lastPoint.bearing() = " +lastPoint.getBearing() + "  dist = "+ MapHelper.getMinAngleBetweenDirections(lwp.getBearing(), lastPoint.getBearing()));
			if(lastPoint.hasBearing()){
				if(MapHelper.getMinAngleBetweenDirections(lwp.getBearing(), lastPoint.getBearing()) > 65.0F){
					this.currentSegment.waypointCandidates++;
					// waypointCandidates is only reset when a waypoint is added, so the two points
					// that turned more than 65° need not be consecutive.
					if(this.currentSegment.waypointCandidates >= 2){
						if(this.currentSegment.waypoints.size() >= 8){
							Log.d("route_analyzer", "waypoint limit reacher");
							return false;
						}
						
						this.debugEvent("adding waypoint");
						Log.d("route_analyzer", "adding waypoint");
						this.currentSegment.waypoints.add(lastPoint);
						this.currentSegment.waypointCandidates = 0;
						return true;
					}
				}
				
				float looking_back_length = 0;
				float looking_ahead_dist = 0;
				
				// skip the last 50m of points
				int looking_back_length_index = 1;
				// Steps back past the newest 50 m of points; meeting the last waypoint there means
				// too little track since it, so no waypoint.
				while( looking_back_length < 50.0F){
					Location lp = this.currentSegment.segmentPoints.get( this.currentSegment.segmentPoints.size()-looking_back_length_index-1 );
					if(this.currentSegment.waypoints.size()>0 && lp == this.currentSegment.waypoints.get( this.currentSegment.waypoints.size()-1 )){
						return true;
					}
					looking_back_length = looking_back_length + lp.distanceTo(this.currentSegment.segmentPoints.get( this.currentSegment.segmentPoints.size()-looking_back_length_index ));
					looking_back_length_index++;
				}
				
				// then search up to 100m further back for a heading change
				while( looking_ahead_dist <= 100.0F){
					Location la = this.currentSegment.segmentPoints.get( this.currentSegment.segmentPoints.size()-looking_back_length_index);
					if(this.currentSegment.waypoints.size()>0 && la == this.currentSegment.waypoints.get( this.currentSegment.waypoints.size()-1 )){
						return true;
					}
					
					if(MapHelper.getMinAngleBetweenDirections(la.getBearing(), lastPoint.getBearing()) > 65.0F){
						Log.d("route_analyzer", "waypoint needed");
						if(this.currentSegment.waypoints.size() >= 8){
							Log.d("route_analyzer", "waypoint limit reacher");
							return false;
						}
						
						this.debugEvent("adding waypoint");
						this.currentSegment.waypoints.add(lastPoint);
						this.currentSegment.waypointCandidates = 0;
						break;
					}
					
					looking_back_length_index++;
					if(looking_back_length_index >= this.currentSegment.segmentPoints.size()){
						return true;
					}
					looking_ahead_dist = looking_ahead_dist + la.distanceTo(this.currentSegment.segmentPoints.get( this.currentSegment.segmentPoints.size()-looking_back_length_index ));
				}
				
			} else{
				Log.d("waypoints", "last point does not have bearing");
			}
		}			
		
		
		return ret;
	}
	
	/**
	 * Closes the current segment: optionally merges pending newSegment points, then trims roughly
	 * shortenCurrent metres from its end. With length 400 and shortenCurrent 10, points are
	 * removed until length is at most 390; the != 0 test ends the loop once nothing is left.
	 */
	private void startNewSegment(boolean mergePotential,int shortenCurrent){
		this.debugEvent("closing segment");
		
		if(mergePotential){
			this.mergePotentialToCurrentSegment();
		}

		if(shortenCurrent > 0){
			float minLength = this.currentSegment.length - shortenCurrent;
			while( this.currentSegment.length > minLength && this.currentSegment.length != 0){
				this.shortenCurrentSegmentByOne();
			}
		}
		// check if new segments is not too short to call server
		if(this.currentSegment.length < 250.0F){
			this.debugEvent("closed segment too short, dropping it");
			this.currentSegment = this.newSegment;
			this.newSegment = new Segment();
		}
		else{
			completeAndResetCurrentSegment();
		}
		
	}

	/**
	 * Swaps newSegment in before the computations, so the next fix already extends it.
	 * speedAverage is metres over moving seconds, so 500 m with 50 s of movement gives 10 m/s,
	 * which getSpeedLevel turns into the segment's level.
	 */
	private void completeAndResetCurrentSegment(){
		Segment completedSegment = this.currentSegment;
		this.currentSegment = this.newSegment;
		this.newSegment = new Segment();
		
		completedSegment.speedAverage = completedSegment.length / this.getSegmentTimeWithoutZeroSpeedPoints(completedSegment.segmentPoints);
		completedSegment.speedIndex = this.getSpeedLevel(completedSegment.speedAverage, completedSegment.roadType);

        completedSegment.speedIndex = getRealSgmSpeedIndex(completedSegment);
		
		// The Directions call answers later through its callback, so the segment is listed in
		// completedSegments before the result is known.
		callGettingDirections(completedSegment,0);
		
		this.completedSegments.add(completedSegment);
	}
	
	
	
	/**
	 * Requests a route from the first to the last point through the segment's waypoints. The
	 * callback compares the route's length with the segment's and, on a mismatch, retries with the
	 * end points trimmed; only a matching route is sent to the server and recorded in
	 * lastSegments.
	 */
	private void callGettingDirections(final Segment segment2send,final int attemp) {
		Log.d("route_analyzer","callGettingDirections() called");

		GoogleApiHandler googleApiHandler = new GoogleApiHandler(new Handler.Callback() {
		    
		    @Override
		    public boolean handleMessage(Message googleApiResponse) {
		    	// Retries pass attemp 1, 2 and 3; the answer to the call with attemp 3 is
		    	// discarded unread, so at most three answers are checked.
		    	if(attemp > 2){
		    		if(RouteAnalyzer.this.debugAnalyzer){
		    			RouteAnalyzer.this.debugEvent("fourth attemp - route length != googleRoute length. Route is probably damaged");					    		
					}
		    		Log.d("route_analyzer","fourth attemp - route length != googleRoute length. Route is probably damaged");
		    		return false;
		    	}

				GoogleApiResponseObject apiObj = (GoogleApiResponseObject) googleApiResponse.obj;
				JSONObject httpPostResult = apiObj.getResponse();
				try {
					String responseStatus = (String) httpPostResult.get("status");
					debugEvent("directions result "+responseStatus);

					// Any status other than OK ends handling without a retry.
					if( ! responseStatus.contentEquals("OK")){
						Log.d("route analyzer - callGettingDirections","request failed, status:"+httpPostResult.get("status"));
						return true;
					}

		    		Segment segment = (Segment) apiObj.getCallBackObj();
		    		
		    		DebugToast.makeText(MyApp.mainActivity, "number of waypoints-"+segment.waypoints.size(), Toast.LENGTH_SHORT);
		    		Log.d("route_analyzer", "numberOfWaypoints=" +segment.waypoints.size());
		    		
		    		// extract route and check saneness

		    		
		    		JSONArray routeData = httpPostResult.getJSONArray("routes");
		    		JSONObject route = (JSONObject) routeData.get(0);
		    		JSONObject overviewPolyline = route.getJSONObject("overview_polyline");
					// The encoded polyline is stored on the segment, decoded into points for the
					// length comparison, and later sent Base64-encoded.
					String polyline = overviewPolyline.getString("points");
					// The JSON parser has already unescaped the polyline, so each backslash in it is
					// a character of the encoding.

		    		segment.polyHash = polyline;
		    		
		    		ArrayList googleRoute =  MapHelper.decodePolylineHash(polyline);
		    		double ourRouteLengthCumputed = MapHelper.getRouteLengthInMeters(segment2send.segmentPoints, true);
		    		double googleRouteLengthCumputed = MapHelper.getRouteLengthInMeters(googleRoute);
		    		
		    		// The smaller of the differences between the API route length and either our
		    		// MapHelper-computed length or the accumulated segment length.
		    		double routesLengthDiff = Math.min( Math.abs(googleRouteLengthCumputed-ourRouteLengthCumputed), Math.abs(googleRouteLengthCumputed-segment2send.length) );
		    		
		    		Log.d("route_analyzer", "ourRoute- numberOfPoints="+segment2send.segmentPoints.size()+" length="+segment2send.length + " computedLength="+ourRouteLengthCumputed);
		    		Log.d("route_analyzer", "googleRoute- numberOfPoints="+googleRoute.size()+" computedLength="+googleRouteLengthCumputed);
		    		
					// Allowed difference is 2% of the segment length but at least 50 m: 4000 m
					// allows 80 m, 1000 m allows 50 m.
					if( routesLengthDiff > Math.max(50,(segment2send.length*0.02)) ){
						if(RouteAnalyzer.this.debugAnalyzer){
							RouteAnalyzer.this.debugEvent("ourRoute.length != googleRoute.length! (attemp "+(attemp+1)+" of 3");							
						}
						Log.d("route_analyzer", "CallGettingDirections-"+attemp+". attemp (route length not the same - diff="+routesLengthDiff);
						// remove first and last point
						segment2send.segmentPoints.remove(0);
						segment2send.segmentPoints.remove( (segment2send.segmentPoints.size()-1) );
						
						callGettingDirections(segment2send, attemp + 1);
						
						return false;
					}
					
					// send routes and points on server
					sendSegmentToServer(segment);
					
					lastSegments.add(segment);
					
					
				} catch (JSONException e) {
					e.printStackTrace();
					RouteAnalyzer.this.debugEvent("directions JSONException "+e.getMessage());
				}
				catch(Exception e){
					
					e.printStackTrace();
					RouteAnalyzer.this.debugEvent("directions exception "+e.getMessage());
					
				}

		    	return true;
		    }


		});
		
		// create direction/routes call
		
		int index_of_last_point = segment2send.segmentPoints.size()-1;
		
		HashMap<String, String> httpPostDataFields = new HashMap<String, String>();
		httpPostDataFields.put("sensor", "false");
		httpPostDataFields.put("origin", String.valueOf(segment2send.segmentPoints.get(0).getLatitude())+","+String.valueOf(segment2send.segmentPoints.get(0).getLongitude()));
		httpPostDataFields.put("destination", String.valueOf(segment2send.segmentPoints.get(index_of_last_point).getLatitude())+","+String.valueOf(segment2send.segmentPoints.get(index_of_last_point).getLongitude()));
		
		String waypoints = "";
		for (int i = 0; i < segment2send.waypoints.size(); i++) {
			waypoints = waypoints + String.valueOf(segment2send.waypoints.get(i).getLatitude() ) + "," + String.valueOf(segment2send.waypoints.get(i).getLongitude()) + "|";
		}
		// Removes the trailing separator, so "a,b|c,d|" becomes "a,b|c,d".
		if(waypoints != ""){
			httpPostDataFields.put("waypoints", waypoints.substring(0, waypoints.length()-1));
		}
		
		// The segment rides along as the call's callback object, read back in the handler with
		// getCallBackObj.
		googleApiHandler.makeCall(httpPostDataFields, "https://maps.googleapis.com/maps/api/directions/json?key=YOUR_API_KEY", segment2send);
	}
			
	

	/**
	 * Posts in the background twice: first a one-element JSON array with the segment summary
	 * (action sendRouteSegments), then every raw point of the segment (action sendRoute). The
	 * second post is made whatever the first returned.
	 */
	private void sendSegmentToServer(Segment segment2send) {
		class SendSegment extends AsyncTask<Segment, Integer, Boolean>{
	        @Override
	        protected void onPostExecute(Boolean a){
	        }

			@Override
			protected Boolean doInBackground(Segment... aSegment) {


				String deviceToken = Installation.id(myActivity);
				String url = Config.apiUrl + "&authKey=YOUR_AUTH_KEY&action=sendRouteSegments&device_token="+deviceToken;
		    	Log.d("RouteAnalyzer caling", " url:"+ Config.apiUrl);
		    	Segment aSegment2send = aSegment[0];
		    	Log.d("route_analyzer", "segment2send.waypoints.size() = " + aSegment2send.waypoints.size());


		    	List<ServerPointFormat> serverWaypointsFormat = new ArrayList<ServerPointFormat>();
			    for(int i = 0; i < aSegment2send.waypoints.size(); i++) {serverWaypointsFormat.add(getConvertedPointToserverPoint(aSegment2send.waypoints.get(i), aSegment2send.roadType));}

		    	ServerSegmentFormat serverSegmentFormat = new ServerSegmentFormat();
			    serverSegmentFormat.analyzerWaypoints = serverWaypointsFormat;
			    serverSegmentFormat.averageSpeed = aSegment2send.speedAverage;

			    Location firstPoint = aSegment2send.segmentPoints.get(0);
			    Location lastPoint = aSegment2send.segmentPoints.get(aSegment2send.segmentPoints.size()-1);

			    // Times are sent in whole seconds: getTime() is in milliseconds.
			    serverSegmentFormat.timestamp = aSegment2send.segmentPoints.get(aSegment2send.segmentPoints.size()-1).getTime()/1000;
			    serverSegmentFormat.firstPoint = getConvertedPointToserverPoint(firstPoint, aSegment2send.roadType);
			    serverSegmentFormat.lastPoint = getConvertedPointToserverPoint(lastPoint, aSegment2send.roadType);
			    serverSegmentFormat.polyline = AnotherBase64.encode(aSegment2send.polyHash);
			    serverSegmentFormat.speedId = Config.raMapSpeedIndexToServerSpeedLevel.get(aSegment2send.speedIndex);

			    List<ServerSegmentFormat> routeSegments = new ArrayList<ServerSegmentFormat>();
			    routeSegments.add(serverSegmentFormat);

			    // Flexjson serializes shallowly by default, so the waypoint list and the two point
			    // objects must be included explicitly; the class fields are excluded from the
			    // output.
			    String routeJson =  new JSONSerializer().exclude("class", "firstPoint.class", "lastPoint.class", "analyzerWaypoints.class").include("analyzerWaypoints", "firstPoint", "lastPoint").serialize(serverSegmentFormat);
			    Log.d("route_analyzer", "jsonified - " + routeJson.toString());
			    
		        BasicNameValuePair treq = new BasicNameValuePair("route", "["+routeJson+"]");
		        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		        requestParams.add(treq);

		        boolean res = new ServerCall(url).executeHttpPost(requestParams);
		        if(res){
		        	Log.d("RouteAnalyzer", "sent route success ");
		        	debugEvent("route sent to server OK");
		        }else{
		        	debugEvent("route FAILED to send to server");
		        }

				// send the raw points of the segment
				deviceToken = Installation.id(myActivity);
				url = Config.apiUrl + "&authKey=YOUR_AUTH_KEY&action=sendRoute&device_token="+deviceToken;
				ArrayList<Location> points2send = aSegment[0].segmentPoints;
		    	List<ServerPointFormat> routePoints = new ArrayList<ServerPointFormat>();
				for (int i = 0; i < points2send.size(); i++) {
					ServerPointFormat point = new ServerPointFormat();
					point.accuracy = (int) points2send.get(i).getAccuracy();
					point.heading = points2send.get(i).getBearing();
					point.latitude = points2send.get(i).getLatitude();
					point.longitude = points2send.get(i).getLongitude();
					point.speed =points2send.get(i).getSpeed();
					point.time = points2send.get(i).getTime()/1000;
					routePoints.add(point);
				}
				// Raw points leave out speedId, which is not filled in for them.
				String RouteJson = new JSONSerializer().exclude("class", "speedId").serialize(routePoints);

				Log.d("route_analyzer", "raw points json = " + RouteJson);
				treq = new BasicNameValuePair("route", RouteJson);
				requestParams = new ArrayList<NameValuePair>();
				requestParams.add(treq);
				res = new ServerCall(url).executeHttpPost(requestParams);
				if(res){
					Log.d("RouteAnalyzer", "sent route success ");
				}

		        return true;
		    }
		}
		new SendSegment().execute(segment2send);
	}
	
	
	/**
	 * Copies a fix into the server format, turning its speed into the server's speed id through
	 * the road type's level and Config.raMapSpeedIndexToServerSpeedLevel.
	 */
	public ServerPointFormat getConvertedPointToserverPoint(Location loc, int roadType) {

		 ServerPointFormat point = new ServerPointFormat();
		 point.accuracy = (int) loc.getAccuracy();
		 point.heading = loc.getBearing();
		 point.latitude = loc.getLatitude();
	     point.longitude = loc.getLongitude();
	     point.speed =loc.getSpeed();
	     point.speedId = Config.raMapSpeedIndexToServerSpeedLevel.get(getSpeedLevel(loc.getSpeed(), roadType));
	     point.time = loc.getTime()/1000;
		 return point;
	}
	
	
	/**
	 * 
	 * Debug methods
	 * 
	 */
	
	
	private void setupDebugWin(){
		// Any earlier debug box is removed first, so resetAnalyzer can rebuild the panel without
		// stacking a second one.
		RelativeLayout content = (RelativeLayout)this.myActivity.findViewById(R.id.appMainContainer);
		
		try{
			if(this.box != null){
				content.removeView(this.box);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		ScrollView scrollableBox = new ScrollView(this.myActivity);
		this.box = new LinearLayout(this.myActivity);
		this.box.bringToFront();
		this.box.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		params.gravity = Gravity.RIGHT;
		this.box.setLayoutParams(params);
		this.box.setPadding(80, 5, 0, 45);

		TextView debugTitle = new TextView(this.myActivity);
		debugTitle.setText("Debug");

		this.raDebugAcuracyText = new TextView(this.myActivity);
		this.raDebugCoordsText = new TextView(this.myActivity);
		this.raDebugHeadingText = new TextView(this.myActivity);
		this.raDebugSegmentsLengthTtext = new TextView(this.myActivity);
		this.raDebugSegmentsTimeText = new TextView(this.myActivity);
		this.raDebugSpeedText = new TextView(this.myActivity);
		this.raDebugEventsText = new TextView(this.myActivity);

		this.box.addView(debugTitle);
		this.box.addView(this.raDebugAcuracyText);
		this.box.addView(this.raDebugCoordsText);
		this.box.addView(this.raDebugHeadingText);
		this.box.addView(this.raDebugSegmentsLengthTtext);
		this.box.addView(this.raDebugSegmentsTimeText);
		this.box.addView(this.raDebugSpeedText);

		// Only the events text scrolls; the other values sit in the box above it.
		scrollableBox.addView(this.raDebugEventsText);

		this.box.addView(scrollableBox);

		content.addView(this.box);
		
	}
	
	/**
	 * In simulation the fix comes from the worker thread, so the views are updated through
	 * runOnUiThread; otherwise they are set directly.
	 */
	private void debugNewPoint(final Location location){
		if(!this.debugAnalyzer){
			return;
		}
		
		if(this.simulation){
			this.myActivity.runOnUiThread(new Runnable() {
			     @Override
			     public void run() {
			    	 RouteAnalyzer.this.debugNewPointPrint(location);
			    } 
			});				
		}else{
			this.debugNewPointPrint(location);
		}
		
		
	}
	private void debugNewPointPrint(Location location){
		this.raDebugAcuracyText.setText("Acc:" + String.valueOf(location.getAccuracy()) + "m");
		this.raDebugCoordsText.setText(String.valueOf(location.getLatitude() + "," +String.valueOf(location.getLongitude())));
		this.raDebugHeadingText.setText("head:"+String.valueOf(location.getBearing())+"deg");
		// Converts m/s to km/h by dividing by 0.2777778: 10 m/s shows as 36 km/h.
		this.raDebugSpeedText.setText("speed:"+String.valueOf(location.getSpeed() / 0.2777778F)+"km/h");
		
		// Keeps the map centred on each new fix while debugging.
		this.myActivity.mapPage.mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
		
	}

	private void drawRawRoutePoints(final Location location1, final Location location2){
		final ArrayList<LatLng> points = new ArrayList<LatLng>();
		points.add(new LatLng(location1.getLatitude(), location1.getLongitude()));
		points.add(new LatLng(location2.getLatitude(), location2.getLongitude()));
			
		final PolylineOptions polyOpt = new PolylineOptions()
			.width(5)
			.color(Color.rgb(0, 0, 0));	
		if(this.simulation){
			this.myActivity.runOnUiThread(new Runnable() {
			     @Override
			     public void run() {
    				MainActivity.mapPage.mMap.addPolyline(polyOpt).setPoints(points);
			    } 
			});				
		}

		
		
	}
	
	
	private void debugCurrentSegment(final Segment currentSegment){
		if(!this.debugAnalyzer){
			return;
		}
				
		if(this.simulation){
			this.myActivity.runOnUiThread(new Runnable() {
			     @Override
			     public void run() {
			    	 RouteAnalyzer.this.debugCurrentSegmentPrint(currentSegment);
			    } 
			});				
		}else{
			this.debugCurrentSegmentPrint(currentSegment);
		}
		
		
	}
	private void debugCurrentSegmentPrint(Segment currentSegment){
		this.raDebugSegmentsLengthTtext.setText("length:" + String.valueOf(currentSegment.length) + "m");
		// timeLength is in ms; integer division to whole seconds happens before the rounding.
		this.raDebugSegmentsTimeText.setText("time:" + String.valueOf(Math.round(currentSegment.timeLength / 1000)) + "s");
	}

	private void debugEvent(String text){
		this.debugEvent(text, true);
	}

	/**
	 * With append, the new line goes under the existing event text; without it, the text is
	 * replaced.
	 */
	private void debugEvent(String text, boolean append){
		if(!this.debugAnalyzer){
			return;
		}
		
		if(append){
			text = this.raDebugEventsText.getText() + "\n" + text;
		}
		
		if(this.simulation){
			final String newText = text;
			this.myActivity.runOnUiThread(new Runnable() {
			     @Override
			     public void run() {
			    	 RouteAnalyzer.this.raDebugEventsText.setText(newText);
			    } 
			});				
		}else{
			this.raDebugEventsText.setText(text);
		}
	}

	
	/**
	 * Field names become the JSON keys sent to the server; time is in seconds and speedId is the
	 * server's speed level.
	 */
	public class ServerPointFormat{
		
		public int accuracy;
		public float heading;
		public double latitude;
		public double longitude;
		public float speed;
		public int speedId;
		public long time;
		
	}
	
	/**
	 * One element of the sendRouteSegments array: summary speed and level, end points, waypoints
	 * and the Base64 polyline.
	 */
	public class ServerSegmentFormat{
		public List<ServerPointFormat> analyzerWaypoints = new ArrayList<ServerPointFormat>();
		public float averageSpeed;
		public ServerPointFormat firstPoint;
		public ServerPointFormat lastPoint;
		public String polyline;
		public int speedId;
		public long timestamp;
	}


	
	/**
	 * Replays a recorded route: fetches it from the server, falling back to the offline result
	 * when the call yields nothing or no points, and feeds each point to the analyzer on this
	 * worker thread.
	 */
	private class GetSimRoute extends MyRunnable{
		
		private String offlineSimRouteResult;
		private RouteAnalyzer ra;
		
		public GetSimRoute(RouteAnalyzer ra){
			super();
			this.ra = ra;
		}
		
		@Override
	    public void run(){
			JSONObject simRouteData = null;
		
			try {
				String url = Config.apiUrl + "&action=getDataToSimulate&device_id=YOUR_DEVICE_ID&time_from=1392881288&time_to=1392884888&authKey=YOUR_AUTH_KEY";
		    	Log.d("GetSimRoute caling", " url:"+ Config.apiUrl);
				simRouteData = new ServerCall(url).executeHttpGetJSon();
				
				Log.d("route_analyzer", " z http: "+simRouteData.toString());
			} catch (Exception e1) {
				Log.d("route_analyzer","nepodarilos a vykonat call na simulacne trasy");
				e1.printStackTrace();
			}
	  		try {
				if (simRouteData == null) { simRouteData = new JSONObject(this.offlineSimRouteResult);}
				JSONArray simRoutePoints = simRouteData.getJSONArray("result");
				
				// fall back to the offline route when the server returned no points
				if (simRoutePoints.length() == 0) { simRoutePoints = (new JSONObject(this.offlineSimRouteResult)).getJSONArray("result"); }
				
			    for(int i=0;i<simRoutePoints.length();i++){
			    	final Location loc = new Location("gps");
			        JSONObject gsmRouteItem = (JSONObject) simRoutePoints.get(i);

					// Each field arrives as a string and is parsed separately.
					loc.setAccuracy(Float.parseFloat( gsmRouteItem.getString("accuracy") ));
					loc.setBearing(Float.parseFloat( gsmRouteItem.getString("heading") ));
					loc.setLatitude(Float.parseFloat( gsmRouteItem.getString("latitude") ));
					loc.setLongitude(Float.parseFloat( gsmRouteItem.getString("longitude") ));
					loc.setSpeed(Float.parseFloat( gsmRouteItem.getString("speed") ));
					// Server time is in seconds; Location time is in milliseconds.
					loc.setTime(Long.parseLong( gsmRouteItem.getString("time") )*1000);
					
					ra.onLocationChanged(loc);
					
			       // Pacing between points uses simulationSpeed, not the recorded time gaps.
			       Thread.sleep(simulationSpeed);					
			    }
			
			} catch (JSONException e) {
				Log.w("route_analyzer","error when parsing json");
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
	}

	
	
	/**
	 * Working and finished state of one route piece: segmentPoints in arrival order, waypoints
	 * drawn from those points and capped at eight by checkWaypoint, length in metres, timeLength
	 * in milliseconds, speedAverage in m/s.
	 */
	public class Segment{
		public ArrayList<Location> segmentPoints = new ArrayList<Location>();
		public int speedIndex; // speed level of the segment
		public float speedAverage = 0;
		public float initialSpeed = 0;
		public float length = 0;
		public long timeLength = 0;
		public ArrayList<Location> waypoints = new ArrayList<Location>();
		public String polyHash;
		public int roadType = RouteAnalyzer.ROAD_TYPE_CITY;
		public int waypointCandidates = 0;
	}
	
	/**
	 * Removes location updates and stops the replay thread if it is running; failures are logged,
	 * not thrown.
	 */
	public void stopAnalyzer() {
		Log.d("route_analyzer", "stopAnalyzer() called");
		
		try{
		
			if(this.locationManager != null) {
				this.locationManager.removeUpdates(this);
				Log.d("route_analyzer", "removed updates()");
				
			}
			if(this.analyzeThread != null && this.analyzeThread.isAlive()) {
				this.analyzeThread.stopThread();
			}
		}catch(Exception e){
			Log.w("route_analyzer", e.getMessage());
			e.printStackTrace();
		}
	}

	public int getState() {
		return this.mode;
	}
	
	public boolean isIdle(){
		return (this.getState() == STATE_IDLE); 
	}

    // a segment at speed level 0 keeps level 0 only if it has a continuous 250m stretch of level 0 points, otherwise level 1
    private int getRealSgmSpeedIndex(Segment intermediate){

        // Only level 0 is checked; any other level is kept as computed.
        if(intermediate.speedIndex != 0) { return intermediate.speedIndex; }

        // Distance builds up over legs whose both ends are level 0 and restarts on any other leg.
        // With 100 m legs all at level 0, the third leg brings it to 300 m, which keeps level 0.
        float distance = 0;
        ArrayList<Location> pointsss = intermediate.segmentPoints;
        for(int i = 1; i < pointsss.size(); i++) {
            if(getSpeedLevel(pointsss.get(i).getSpeed(), intermediate.roadType) == 0 && (getSpeedLevel(pointsss.get(i - 1).getSpeed(), intermediate.roadType) == 0)) {
                distance += pointsss.get(i).distanceTo(pointsss.get(i - 1));
            }
            else {distance = 0;}

            if(distance >= 250.0F) { return 0; }

        }

        return 1;

    }

	// moving time of the segment in seconds, stretches at zero speed are left out
	private float getSegmentTimeWithoutZeroSpeedPoints(ArrayList<Location> points) {

        // Example: speeds 5, 5, 0, 0, 5, 5 at seconds 0 to 5. The run from point 0 closes at point
        // 1 when point 2 is zero (1 s); the run from point 4 closes at the last point (1 s); the
        // total is 2000 ms, returned as 2.0 s.
        float res = 0;

			Location last_non_null = null;

			for(int i = 0; i < points.size();i++) {

				Location p = points.get(i);
				// A run starts at the first moving point after a stop.
				if(last_non_null == null && p.getSpeed() > 0) {
					last_non_null = p;
				}
				else if(last_non_null != null) {

					// A zero-speed point, the last one included, closes the run at the previous
					// point; a moving last point is closed by the branch below.
					if(p.getSpeed() == 0) {

						res += points.get(i - 1).getTime() - last_non_null.getTime();
						last_non_null = null;
					}

					else if(p.getSpeed() > 0 && i == points.size() - 1) {

						res += p.getTime() - last_non_null.getTime();
						last_non_null = null;
					}

				}
			}

			// Milliseconds to seconds, so completeAndResetCurrentSegment divides metres by
			// seconds.
			res = res/1000.0f;

        return res;

	}


}
