package com.bellalix.data;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.bellalix.eds.R;
import com.androidmapsextensions.Circle;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class MapHelper {


    /**
     * Builds a line running beside the given positions; the shift grows with percentageToTheRight,
     * which is scaled by 0.00001 degrees per unit.
     */
    public PolylineOptions getShiftedRoute(ArrayList<LatLng> positions, float percentageToTheRight, int color)
    {
        return getShiftedRoute(null, percentageToTheRight, positions, color);
    }

    /**
     * Reuses the points and color of an existing route; the 0 color passed on is replaced by the
     * route's own color.
     */
    public PolylineOptions getShiftedRoute(PolylineOptions route, float percentageToTheRight)
    {
        return getShiftedRoute(route, percentageToTheRight, null, 0);
    }

    /* generates a polyline parallel to the given route (or list of positions), shifted to its side.
       if a route is given, its points and color are used instead of positions and color. */
    public PolylineOptions getShiftedRoute(PolylineOptions route, float percentageToTheRight, ArrayList<LatLng> positions, int color)
    {
        PolylineOptions pol = new PolylineOptions();

        if(route!=null)
        {
            // The cast holds only if getPoints returns an ArrayList; any other List type throws
            // ClassCastException here.
            positions = (ArrayList<LatLng>) route.getPoints();
            color = route.getColor();
        }

        // 3+ points actual data
        if(positions.size()>2)
        {
            // Each pass works on a window of three points and shifts the middle one; the first and
            // last points are shifted only once, in the i==2 and last passes.
            for(int i=2; i<positions.size(); i++)
            {
                LatLng nextCoord = positions.get(i);
                LatLng coord = positions.get(i-1);
                LatLng prevCoord = positions.get(i-2);

                float angle1 = angleToTheUnitCircle(prevCoord, coord);
                float angle2 = angleToTheUnitCircle(nextCoord, coord);
                float angleDiff = angle2 - angle1;

                // The bisector of the two legs meeting at coord; a turn to one side flips it by pi
                // so the shift always falls on the same side of the route.
                float angleToShiftTo = angle1 + (angleDiff / 2f);

                boolean rightTurn = angleDiff >= 0 ? false : true;
                if(!rightTurn)
                    angleToShiftTo = (float) (angleToShiftTo - Math.PI);

                // Keeps the angle in the range 0 to 2*pi. For example, -pi/2 becomes 3*pi/2.
                if(angleToShiftTo < 0) angleToShiftTo = (float) ((2f * Math.PI) + angleToShiftTo);

                // latitude pairs with cos and longitude with sin, the same axis pairing
                // angleToTheUnitCircle uses. With percentageToTheRight = 10 the offset is at most
                // 0.0001 degrees on each axis.
                double coorX = coord.latitude + Math.cos(angleToShiftTo)*percentageToTheRight*0.00001;
                double coorY = coord.longitude + Math.sin(angleToShiftTo)*percentageToTheRight*0.00001;
                LatLng myCoef = new LatLng(coorX, coorY);

                /// calc also beginning and end of the route with correct shift.
                if(i==2)
                {
                    // The first point uses the shift direction of the first inner corner, so the
                    // opening leg stays parallel to the route.
                    coorX = prevCoord.latitude + Math.cos(angleToShiftTo)*percentageToTheRight*0.00001;
                    coorY = prevCoord.longitude + Math.sin(angleToShiftTo)*percentageToTheRight*0.00001;
                    pol.add(new LatLng(coorX, coorY));
                }

                pol.add(myCoef);

                if(i==(positions.size()-1))
                {
                    // The last point likewise reuses the direction of the final corner.
                    coorX = nextCoord.latitude + Math.cos(angleToShiftTo)*percentageToTheRight*0.00001;
                    coorY = nextCoord.longitude + Math.sin(angleToShiftTo)*percentageToTheRight*0.00001;
                    pol.add(new LatLng(coorX, coorY));
                }
            }
        }
        /// only 2 points
        else if(positions.size()==2)
        {
            LatLng p2 = positions.get(1);
            LatLng p1 = positions.get(0);

            // The return value is not used, so this call has no effect on pol.
            getPointMovedToTheRight(p1,p2,3f);

            // starting point on the shifted line
            float angle = angleBetweenCoords(p1,p2);
            // The abs values throw the signs away; the four quadrant branches below put the signs
            // back depending on the direction from p1 to p2.
            float xShift = (float) Math.abs(Math.cos(angle) * (percentageToTheRight * 0.00001));
            float yShift = (float) Math.abs(Math.sin(angle) * (percentageToTheRight * 0.00001));

            /// highest on right side
            if(p1.latitude <= p2.latitude && p1.longitude <= p2.longitude)
            {
                pol.add(new LatLng(p1.latitude-xShift, p1.longitude+yShift));
            }
            ///rightmost on right side
            else if(p1.latitude <= p2.latitude && p1.longitude >= p2.longitude)
            {
                pol.add(new LatLng(p1.latitude+xShift, p1.longitude+yShift));
            }
            ///lowest on right side
            else if(p1.latitude >= p2.latitude && p1.longitude >= p2.longitude)
            {
                pol.add(new LatLng(p1.latitude+xShift, p1.longitude-yShift));
            }
            ///leftmost on right side
            else
            {
                pol.add(new LatLng(p1.latitude - xShift, p1.longitude - yShift));
            }

            // ending point on the shifted line
            getPointMovedToTheRight(p1, p2, 2f, p2);

            /// highest on the right side
            if(p1.latitude <= p2.latitude && p1.longitude <= p2.longitude)
            {
                pol.add(new LatLng(p2.latitude - xShift, p2.longitude + yShift));
            }
            ///rightmost on right side
            else if(p1.latitude <= p2.latitude && p1.longitude >= p2.longitude)
            {
                pol.add(new LatLng(p2.latitude + xShift, p2.longitude + yShift));
            }
            ///lowest on right side
            else if(p1.latitude >= p2.latitude && p1.longitude >= p2.longitude)
            {
                pol.add(new LatLng(p2.latitude + xShift, p2.longitude - yShift));
            }
            /// leftmost on right side
            else
            {
                pol.add(new LatLng(p2.latitude - xShift, p2.longitude - yShift));
            }
        }
        pol.color(color);
        return pol;
    }

    /**
     * Returns the direction from second to first in radians, in the range 0 to 2*pi. Identical
     * points give 0.
     */
    private final float angleToTheUnitCircle(LatLng first, LatLng second)
    {
        /* diff on x-es & y-s is of inverse order (as latitude is y axis and longitude is x axis) */
        float diffX = (float) (first.latitude - second.latitude);
        float diffY = (float) (first.longitude - second.longitude);

        float angle = (float)(0);

        /* if diffY == 0 we return 0 or pi */
        if (diffY ==0 && diffX >= 0)
        {
            angle = (float) (0);
            return angle;
        }
        else if (diffY ==0 && diffX < 0)
        {
            angle = (float) (Math.PI);
            return angle;
        }

        /* if diffX == 0 we return pi/2 or 3*pi/2 */
        if (diffX ==0 && diffY > 0)
        {
            angle = (float) (Math.PI/2);
            return angle;
        }
        else if (diffX ==0 && diffY < 0)
        {
            angle = (float) (3.0 * Math.PI/2);
            return angle;
        }

        /* quarter of a turn, added once per quadrant passed */
        final float skipUpQuadrant = (float)(Math.PI/2.);

        // atan takes opposite over adjacent within each quadrant, so the ratio is inverted in the
        // second and fourth quadrants to keep the angle growing evenly across the turn.
        boolean first_or_third_quadrant = ((diffY > 0 && diffX > 0) || (diffY < 0 && diffX < 0));

        /* first or third quadrant */
        if (first_or_third_quadrant)
        {
            angle = (float) Math.atan(Math.abs(diffY)/Math.abs(diffX));
        }
        /* second or fourth quadrant */
        else
        {
            angle = (float) Math.atan(Math.abs(diffX)/Math.abs(diffY));
        }

        // The first quadrant adds nothing; each later quadrant adds one more quarter turn.
        if ( diffX < 0 && diffY > 0)
        {
            angle += skipUpQuadrant;
        }
        else if ( diffY < 0 && diffX < 0)
        {
            angle += skipUpQuadrant + skipUpQuadrant;
        }
        else if ( diffY < 0 && diffX > 0)
        {
            angle = (float) (angle + 3.0 * skipUpQuadrant);
        }
        return angle;
    }

    /**
     * Returns an acute angle in the range 0 to pi/2. When the longitudes are equal, division by
     * zero gives infinity and atan returns pi/2.
     */
    private float angleBetweenCoords(LatLng p1, LatLng p2)
    {
        /* angle is the angle of sector formed by line to p2 and line to p00=(p2.x,p1.y) */
        double yAxisDiff = Math.abs(p1.latitude-p2.latitude);
        double xAxisDiff = Math.abs(p1.longitude-p2.longitude);

        return (float) Math.atan((float) (yAxisDiff/xAxisDiff));
    }

    /**
     * @param lastSeek start point of the line
     * @param venue end point of the line
     * @param percentageToTheRight size of the shift
     * @return lastSeek shifted to the right side of the line
     */
    private LatLng getPointMovedToTheRight(LatLng lastSeek, LatLng venue, float percentageToTheRight)
    {
        /* angle is the angle of sector formed by line to p2 and line to p00=(p2.x,p1.y) */
        float angle = angleBetweenCoords(lastSeek, venue);

        // Dividing by 1.1132 turns the percentage into a degree offset. For example, 2 becomes
        // about 0.000018 degrees.
        double shift = percentageToTheRight / 1.1132 * 0.00001;

        float xShift = (float) Math.abs(Math.cos(angle) * shift);
        float yShift = (float) Math.abs(shift * Math.sin(angle));

        /// highest on right side
        if(lastSeek.latitude <= venue.latitude && lastSeek.longitude <= venue.longitude)
        {
            return new LatLng(lastSeek.latitude - xShift, lastSeek.longitude + yShift);
        }
        // rightmost on right side
        else if(lastSeek.latitude <= venue.latitude && lastSeek.longitude >= venue.longitude)
        {
            return new LatLng(lastSeek.latitude+xShift, lastSeek.longitude+yShift);
        }
        // lowest on right side
        else if(lastSeek.latitude >= venue.latitude && lastSeek.longitude >= venue.longitude)
        {
            return new LatLng(lastSeek.latitude+xShift, lastSeek.longitude-yShift);
        }
        // leftmost on right side
        else
        {
            return new LatLng(lastSeek.latitude-xShift, lastSeek.longitude-yShift);
        }
    }

    /**
     * Same as the three-argument version, but the offset is applied to pointToBeMovedToTheRight,
     * while the direction still comes from lastSeek and venue.
     */
    private LatLng getPointMovedToTheRight(LatLng lastSeek, LatLng venue, float percentageToTheRight, LatLng pointToBeMovedToTheRight)
    {
        /* angle is the angle of sector formed by line to p2 and line to p00=(p2.x,p1.y) */
        float angle = angleBetweenCoords(lastSeek, venue);

        double shift = percentageToTheRight / 1.1132 * 0.00001;

        float xShift = (float) Math.abs(Math.cos(angle) * shift);
        float yShift = (float) Math.abs(shift * Math.sin(angle));

        /// highest on right side
        if(lastSeek.latitude <= venue.latitude && lastSeek.longitude <= venue.longitude)
        {
            return new LatLng(pointToBeMovedToTheRight.latitude-xShift, pointToBeMovedToTheRight.longitude+yShift);
        }
        // rightmost on right side
        else if(lastSeek.latitude <= venue.latitude && lastSeek.longitude >= venue.longitude)
        {
            return new LatLng(pointToBeMovedToTheRight.latitude+xShift, pointToBeMovedToTheRight.longitude+yShift);
        }
        // lowest on right side
        else if(lastSeek.latitude >= venue.latitude && lastSeek.longitude >= venue.longitude)
        {
            return new LatLng(pointToBeMovedToTheRight.latitude+xShift, pointToBeMovedToTheRight.longitude-yShift);
        }
        // leftmost on right side
        else
        {
            return new LatLng(pointToBeMovedToTheRight.latitude-xShift, pointToBeMovedToTheRight.longitude-yShift);
        }
    }

    /**
     * The marker is centered on latLng. Returns null when there is no map.
     */
    public static Marker drawMyLocationPointer(LatLng latLng, GoogleMap map)
    {
        Marker c = null;

        if(map==null)
            return null;
        else
        {
            c = map.addMarker(new MarkerOptions()
            .position(latLng)
            .anchor(0.5f, 0.5f)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_position_point)));
        }

        return c;
    }

    public static Marker drawMyLocationMarker(LatLng latLng, GoogleMap map, int drawable)
    {
        Marker c = null;

        if(map==null)
            return null;
        else
        {
            c = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(drawable)));
        }

        return c;
    }

    /**
     * Static map which is used to hold the "last known" camera position; weak keys let a map that is gone drop its entry
     */
    private static WeakHashMap<GoogleMap, OurCameraUpdate> lastWantedCameraUpdate = new WeakHashMap<>();

    /**
     * Generates a cancelable callback that always logs about cancelability
     * @return a CancelableCallback
     */
    private static GoogleMap.CancelableCallback getCancelableCallback(final GoogleMap map)
    {

        return new GoogleMap.CancelableCallback() {

            @Override
            public void onFinish() {

                // just for debugging
                Log.d("map_helper", "cancelableCallback - onFinish called");
            }

            @Override
            public void onCancel() {

                // just for debugging
                Log.d("map_helper", "cancelableCallback - onCancel called");
            }
        };
    }

    /**
     * Method animates the map to a demand
     * this version animates with a fixed duration - see other method overload
     * @param cameraUpdate - instance of the OurCameraUpdate that holds the demand
     *                     DEMANDS may be incomplete - the rest of the camera parameters
     *                     (zoom, tilt,...) will be calculated using the lastWantedCameraUpdate
     */
    public static void animateMap(GoogleMap map, OurCameraUpdate cameraUpdate)
    {
        // the default duration = 500
        animateMap(map, cameraUpdate, 500);

        // just for debugging
        Log.d("map_helper", "animateMap() "
                +"- cameraUpdate: tar="+cameraUpdate.getTarget()
                +" z="+cameraUpdate.getZoom()
                +" t="+cameraUpdate.getTilt()
                +" b="+cameraUpdate.getBearing());
    }

    /**
     * Method animates the map to a demand
     * @param cameraUpdate - instance of the OurCameraUpdate that holds the demand
     *                     DEMANDS may be incomplete - the rest of the camera parameters
     *                     (zoom, tilt,...) will be calculated using the lastWantedCameraUpdate
     * @param duration - duration of the animation in milliseconds
     */
    public static void animateMap(GoogleMap map, OurCameraUpdate cameraUpdate, int duration)
    {
        // no map no cry
        if (map==null) return;

        // we will store the camera update we will animate to
        OurCameraUpdate animateTo;

        // if the last wanted camera already exists
        if (lastWantedCameraUpdate.get(map) != null)
        {
            // calculate a camera update that fills the blank spaces
            animateTo = new OurCameraUpdate();
            // Missing fields are taken from the last requested update, not the live camera, so a
            // gesture by the user does not undo an animation that is still running.
            animateTo.setBearing( (cameraUpdate.getBearing() != null) ? cameraUpdate.getBearing() : lastWantedCameraUpdate.get(map).getBearing() );
            animateTo.setZoom( (cameraUpdate.getZoom() != null) ? cameraUpdate.getZoom() : lastWantedCameraUpdate.get(map).getZoom() );
            animateTo.setTilt( (cameraUpdate.getTilt() != null) ? cameraUpdate.getTilt() : lastWantedCameraUpdate.get(map).getTilt() );
            animateTo.setTarget( (cameraUpdate.getTarget() != null) ? cameraUpdate.getTarget() : lastWantedCameraUpdate.get(map).getTarget() );

            // store this most recent "programatical camera update" for further reference
            lastWantedCameraUpdate.put(map, animateTo);

        }
        // no update exists yet => create the last wanted camera
        else
        {
            // calculate a camera update that fills the blank spaces
            animateTo = new OurCameraUpdate();
            // On the first call for a map, missing fields fall back to the current camera
            // position.
            animateTo.setBearing( (cameraUpdate.getBearing() != null) ? cameraUpdate.getBearing() : map.getCameraPosition().bearing );
            animateTo.setZoom( (cameraUpdate.getZoom() != null) ? cameraUpdate.getZoom() : map.getCameraPosition().zoom );
            animateTo.setTilt( (cameraUpdate.getTilt() != null) ? cameraUpdate.getTilt() : map.getCameraPosition().tilt );
            animateTo.setTarget( (cameraUpdate.getTarget() != null) ? cameraUpdate.getTarget() : map.getCameraPosition().target );

            // store this most recent "programatical camera update" for further reference
            lastWantedCameraUpdate.put(map, animateTo);
        }

        // animate to a camera position
        map.animateCamera(CameraUpdateFactory.newCameraPosition(animateTo.toCameraPosition()), duration, getCancelableCallback(map));
    }

    /**
     * @param map the map whose last programmatically set location is wanted
     * @return target of the last camera update animated on this map, or null if there was none
     */
    public static LatLng getLastProgramaticallySetMapLocation(GoogleMap map)
    {
        LatLng l = null;

        // getting default from previously known programatical locations
        if (lastWantedCameraUpdate.get(map) != null)
            l = lastWantedCameraUpdate.get(map).getTarget();

        return l;
    }

    public static void removeExistingPolylines(GoogleMap map)
    {
        if(map==null) return;

        for (Polyline line : map.getPolylines())
        {
            line.remove();
        }
    }

    /** Method translates encoded route-path to actual points of route **/
    public static ArrayList<LatLng> decodePolylineHash(String encoded)
    {
        ArrayList<LatLng> poly = new ArrayList<LatLng>();
        // Google encoded polyline format: each value is 5-bit chunks plus 63, with 0x20 marking
        // that more chunks follow. Values are zigzag-signed deltas scaled by 1e5.
        int index = 0, len = encoded.length();
        long lat = 0, lng = 0;
        try
        {
            while (index < len)
            {
                long shift = 0, result = 0;
                long b;
                do {
                    // A string that ends in the middle of a latitude drops that point and returns
                    // the points decoded so far.
                    if(index>=len) return poly;
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                long dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
                lat += dlat;

                shift = 0;
                result = 0;
                do {
                    if(index>=len) break;
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                }
                while (b >= 0x20);
                // A latitude with no longitude after it is dropped as well.
                if(shift==0) return poly;
                long dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
                lng += dlng;
                LatLng p = new LatLng((((double) lat / 1E5)),
                        (((double) lng / 1E5)));
                poly.add(p);
            }
        }catch (Exception e)
        {
            Log.w("events_data", "decodePolylineHash error - "+e.getMessage());
            return poly;
        }
        return poly;
    }

    /** method returns degree of angle between compass directions. **/
    public static float getMinAngleBetweenDirections(float d1, float d2)
    {
        // Inputs are assumed to lie in 0 to 360. For example, 350 and 10 give 20, not 340.
        float minAngle = Math.abs(d1 - d2);
        float maxAngle = 360.f - minAngle;
        return Math.min(minAngle, maxAngle);
    }

    /** method returns to us using Haversine formula the distance between two location points. in meters **/
    public static double distanceBetweenPoints(LatLng point1,LatLng point2)
    {
        double Radius = 6371; // Radius of the earth in km
        double dLat = Math.toRadians(point2.latitude - point1.latitude);
        double dLon = Math.toRadians(point2.longitude - point1.longitude);
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(Math.toRadians(point1.latitude)) * Math.cos(Math.toRadians(point2.latitude)) *
                                Math.sin(dLon / 2) * Math.sin(dLon / 2)
                ;
        // The radius is in km, so the result is multiplied by 1000 to give meters.
        double c = 2.f * Math.atan2(Math.sqrt(a), Math.sqrt(1.f - a));
        double d = Radius * c; // Distance in km
        return d * 1000;
    }

    /** method returns to us using Haversine formula the distance between two location points. in meters **/
    public static double distanceBetweenPoints(Location point1,Location point2)
    {
        LatLng p1= new LatLng(point1.getLatitude(), point1.getLongitude());
        LatLng p2= new LatLng(point2.getLatitude(), point2.getLongitude());
        return distanceBetweenPoints(p1, p2);
    }

    /** method calculates whole length of route from flag-array of route - in meters **/
    public static double getRouteLengthInMeters(ArrayList<LatLng> flag)
    {
        double totalLength = 0;
        int pls = 0;
        LatLng c;
        for(int i=1; i<flag.size(); i++)
        {
            if(i==1)
            {
                totalLength+=distanceBetweenPoints(flag.get(i-1), flag.get(i));
                pls = i;
            }
            else
            {
                // c is the point before the last accepted one.
                c = flag.get(pls - 1);
                double d1 = distanceBetweenPoints(c, flag.get(i));
                double d2 = distanceBetweenPoints(c, flag.get(pls));
                if(d1>d2)
                {
                    totalLength+=distanceBetweenPoints(flag.get(pls), flag.get(i));
                    pls = i;
                }
            }
        }
        return totalLength;
    }

    /** method calculates whole length of route from flag-array of route - in meters **/
    public static double getRouteLengthInMeters(ArrayList<Location> flag, boolean dummy)
    {
        ArrayList<LatLng> ll = new ArrayList<LatLng>();
        for(int i=0; i<flag.size(); i++)
        {
            ll.add(new LatLng(flag.get(i).getLatitude(), flag.get(i).getLongitude()));
        }
        return getRouteLengthInMeters(ll);
    }

    /** method animates marker to target location gently.
     * - marker can after this animation stay invisible if param in called to do so.
     * - circle can be passed to resize simultaneously to radius also
     */
    public static void animateMarker(final GoogleMap map, final Marker marker, final LatLng toPosition, final boolean hideMarker, final Circle c, final double newCircleRadius)
    {
        try
        {
            // The Handler is tied to the calling thread's Looper, so this method must be called
            // from a thread that has one, normally the main thread.
            final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // The start position goes through a screen round trip, so it is snapped to the pixel grid
        // of the current projection.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final float radiusStart = (c!=null) ? (float)c.getRadius():0;
        final long duration = 500;
        // The circle radius is interpolated from its value at the start to newCircleRadius.
        final LinearInterpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable()
        {
            @Override
            public void run() {
                try
                {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // Past the 500 ms duration t stays at 1, so the last frame ends at toPosition.
                    float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration));
                    double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));

                    if (c != null) {
                        double r = (t * newCircleRadius) + (1 - t) * radiusStart;
                        c.setRadius(r);
                        c.setCenter(new LatLng(lat, lng));
                    }

                    // Roughly one frame at 60 fps.
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        if (hideMarker) {
                            marker.setVisible(false);
                        } else {
                            marker.setVisible(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Method returns polyline width on map; currently a fixed width regardless of the map's zoom. **/
    public static float getPolylineWidthDependingOnZoom(float mapZoom)
    {
        return 9.f;
    }

    /**
     * Returns a shift size that falls as zoom rises, for use as percentageToTheRight. For example,
     * zoom 12.5 gives 56 - 0.5*8 = 52. Above 21 it returns 0.
     */
    public static float getShiftDependingOnZoom(float zoom)
    {
        float g;

        if(zoom<=10.f)
        {
            // Zoom below 9 gives values above 90, and there is no upper bound.
            g = 90.f - ( (zoom-9.f) * 10.f);
        }
        else if(zoom>10.f&&zoom<=11.f)
        {
            g = 80.f - ( (zoom-10.f) * 13.f);
        }
        else if(zoom>11.f&&zoom<=12.f)
        {
            g = 63.f - ( (zoom-11.f) * 6.f);
        }
        else if(zoom>12.f&&zoom<=13.f)
        {
            g = 56.f - ( (zoom-12.f) * 8.f);
        }
        else if(zoom>13.f&&zoom<=14.f)
        {
            // Steps down from about 48 at zoom 13 to 30, so the curve is not continuous there.
            g = 30.f - ( (zoom-13.f) * 10.f);
        }
        else if(zoom>14.f&&zoom<=15.f)
        {
            g = 30.f - ( (zoom-14.f) * 8.f);
        }
        else if(zoom>15.f&&zoom<=16.f)
        {
            g = 18.f - ( (zoom-15.f) * 4.f);
        }
        else if(zoom>16.f&&zoom<=17.f)
        {
            g = 14.f - ( (zoom-16.f) * 7.f);
        }
        else if(zoom>17.f&&zoom<=18.f)
        {
            g = 8.f - ( (zoom-17.f) * 4.f);
        }
        else if(zoom>18.f&&zoom<=19.f)
        {
            g = 5.f - ( (zoom-18.f) * 2.f);
        }
        else if(zoom>19.f&&zoom<=20.f)
        {
            g = 2.f;
        }
        else if( zoom>20.f&&zoom<=21.f )
        {
            g = 2.f;
        }
        else
        {
            g = 0.f;
        }

        return g;
    }



}
