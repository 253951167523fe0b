/*
 * Shows one event's details (title, location, description, update date and icon) above a small map
 * of the event's coordinates that cannot be moved by hand. The setters store each value in a field
 * and write it into the inflated view only when one exists, so values set before the view exists
 * are applied when onResume calls the setters again. On each resume a new MySupportMapFragment is
 * added to miniMapWrapper with a callback that asks for the map. When the map is ready, it zooms
 * to the event and draws its marker. onPause and onSaveInstanceState remove that map fragment, and
 * the saved Bundle refills the fields in onActivityCreated.
 */
package com.bellalix.eds;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellalix.data.MapHelper;
import com.bellalix.data.OurCameraUpdate;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class ListPageDetail extends Fragment implements GoogleMap.OnCameraChangeListener
{


  /**
   * Root of the most recent inflation; every setter touches widgets only through it and skips them
   * while it is null.
   */
  View view;
  /**
   * Points back at this fragment; set by the constructor and by getInstance.
   */
  public ListPageDetail listPageDetail;
  /**
   * Map centre and marker position; read when the map becomes ready and on camera changes, and
   * saved to the Bundle as two floats.
   */
  public LatLng eventCoordinates;


  /**
   * Shared by getInstance only; newInstance and the constructor never touch it.
   */
  private static ListPageDetail instance;

  private GoogleMap mMap;
  private MySupportMapFragment supportMapFragment;

  /**
   * Drawable resource id used both for the header icon and for the map marker; setImage(int) only
   * shows it when it is above zero.
   */
  private int eventIconId;
  /**
   * Set once the marker has been drawn on the current map; while it is false, onCameraChange keeps
   * trying to draw it.
   */
  private boolean mapWasInitialized;

  /**
   * Only stored and returned here; it is not written to the saved Bundle.
   */
  private int pageDetailId;

  /**
   * Null until a setter runs; onResume passes each of these back to its setter so a newly inflated
   * view shows them.
   */
  private String title = null;
  private String location = null;
  private String description = null;
  /**
   * Kept for getImage only; onResume restores the icon from eventIconId, not from this Drawable.
   */
  private Drawable image = null;
  private String actualisationDate = null;



  public ListPageDetail()
  {
    super();
    Log.d("list_page_detail", "ListPageDetail() called");
    listPageDetail=this;
  }

  /**
   * Returns the same shared fragment on every call and overwrites its id, so getInstance(3)
   * followed by getInstance(7) gives two references to one object whose id is 7.
   */
  public static ListPageDetail getInstance(int pageDetailId)
  {
    if ( instance == null)
    {
      instance = new ListPageDetail();
    }
    instance.listPageDetail=instance;
    instance.setPageDetailId( pageDetailId );
    return instance;
  }

  /**
   * Builds a separate fragment on each call; the id lives only in the field, not in the fragment's
   * arguments.
   */
  public static final ListPageDetail newInstance(int id)
  {
    Log.d("list_page_detail", "newInstance() called");
    ListPageDetail f = new ListPageDetail();

    f.setPageDetailId( id );
    return f;
  }







  /*------------------------------------------------------*\
   |*	Fragment Method Overriding
  \*------------------------------------------------------*/
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Log.d("list_page_detail", "onCreateView() called");
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.d("list_page_detail", "onCreateView() called");

    // Detaches a view left over from an earlier inflation so it no longer sits in its old parent;
    // the field is then replaced by the new view.
    if (view != null)
    {
      ViewGroup parent = (ViewGroup) view.getParent();
      if (parent != null)
      {
        parent.removeView(view);
      }
    }

    // attachToRoot is false because the fragment manager inserts the returned view into the
    // container itself.
    view = inflater.inflate(R.layout.list_page_detail, container, false);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    Log.d("list_page_detail", "onActivityCreated() called");
    // Reads the Bundle only when the coordinates are not already in memory, for example after the
    // system recreated the fragment; the keys match those written in onSaveInstanceState.
    if ( (eventCoordinates == null) && ( savedInstanceState != null) )
    {
      eventCoordinates     = new LatLng( savedInstanceState.getFloat("eventCoordinatesLatitude" ), savedInstanceState.getFloat("eventCoordinatesLongitude") );
      title                = savedInstanceState.getString( "title" );
      location             = savedInstanceState.getString( "location" );
      description          = savedInstanceState.getString( "description" );
      actualisationDate    = savedInstanceState.getString( "actualisationDate" );
      eventIconId          = savedInstanceState.getInt   ( "eventIconId" );
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Log.d("list_page_detail", "onResume() called");

    // A new map fragment on each resume, because onPause removed the previous one.
    supportMapFragment = new MySupportMapFragment();

    // MySupportMapFragment runs this callback; the callback clears the marker flag and then asks
    // for the map.
    supportMapFragment.RegisterCallback(new Handler.Callback()
    {
      @Override
      public boolean handleMessage(Message msg)
      {
        mapWasInitialized = false;
        supportMapFragment.getExtendedMapAsync( new OnMapReadyCallback()
        {
          @Override
          public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;
            // Registers this fragment as the camera listener so onCameraChange can draw the marker
            // if the attempt below fails.
            googleMap.setOnCameraChangeListener(ListPageDetail.this);
            // Gestures are turned off, so the user cannot pan or zoom this map.
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            // Moves the camera to the event at zoom 8.794 first; the block below moves to zoom
            // 12.0 and adds the marker.
            MapHelper.animateMap(googleMap, new OurCameraUpdate(eventCoordinates, 8.794f, null, null));

            // If this block throws, the flag stays false and the next camera change retries at
            // zoom 12.794.
            if (!mapWasInitialized)
            try
            {
              MapHelper.animateMap(googleMap, new OurCameraUpdate(eventCoordinates, 12.0f, null, null));
              MapHelper.drawMyLocationMarker(eventCoordinates, googleMap, eventIconId);
              mapWasInitialized = true;
            }
            catch (Exception e)
            {
              Log.w("list_page_detail", "onMapReady-exception(" + e.getMessage() + ")");
            }
          }
        });
        // Under the Handler.Callback contract, returning false reports the message as not handled
        // by this callback.
        return false;
      }
    });

    if (!supportMapFragment.isAdded())
    {
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      // Places the map inside this fragment's own layout; commit only schedules the transaction
      // and does not run it at once.
      transaction.add(R.id.miniMapWrapper, supportMapFragment);
      transaction.commit();
    }

    // Writes the stored values into the newly inflated view; a null or empty text hides its whole
    // row.
    setActualisationDate(actualisationDate);
    setDescription(description);
    setTitle(title);
    setLocation(location);
    setImage(eventIconId);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Removes the map fragment so that the next resume starts with a fresh one.
    tryToRemoveMapFragment();

    Log.d("list_page_detail", "onPause() called");
  }

  @Override
  public void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState( outState );
    Log.d("list_page_detail", "onSaveInstanceState() called");

    tryToRemoveMapFragment();

    // Coordinates are saved as floats, so a latitude of 50.0614833 comes back as about 50.06148.
    outState.putFloat("eventCoordinatesLatitude"   , (float) eventCoordinates.latitude   );
    outState.putFloat("eventCoordinatesLongitude"  , (float) eventCoordinates.longitude  );
    outState.putString( "title"                    , title );
    outState.putString( "location"                 , location );
    outState.putString( "description"              , description );
    outState.putString( "actualisationDate"        , actualisationDate );
    outState.putInt( "eventIconId"                 , eventIconId );
  }

  /*-------------------------------------*\
   |*	Set Methods
  \*-------------------------------------*/
  private void tryToRemoveMapFragment()
  {
    // Any failure during removal is printed and swallowed, so the lifecycle callback that called
    // this method still completes.
    try
    {
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.remove(supportMapFragment);
      transaction.commit();
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

  /**
   * The field is always updated, but the TextView changes only for a non-empty title while a view
   * exists; null or "" leaves the old text showing. Returns this so calls can be chained.
   */
  public ListPageDetail setTitle(String title)
  {
    Log.d("list_page_detail", "setTitle() called");
    this.title = title;
    try
    {
      if ( (title != null) && (title.compareTo("")!=0) )
      {
        if (this.view != null)
        {
          ((TextView) this.view.findViewById(R.id.event_title)).setText(title);
        }
      }
    }
    catch( Exception e )
    {
      Log.w("list_page_detail", "setTitle-exception(" + e.getMessage() + ")");
    }
    return this;
  }

  /**
   * A non-empty description fills event_description and shows its parent row; a null or empty one
   * hides that parent row, which is cast to LinearLayout.
   */
  public ListPageDetail setDescription(String description)
  {
    Log.d("list_page_detail", "setDescription() called");
    this.description = description;
    TextView event_description;
    LinearLayout row;
    try
    {
      if ( (description != null) && (description.compareTo("")!=0) && (this.view != null) )
      {
        event_description = ((TextView) this.view.findViewById(R.id.event_description));
        event_description.setText(description);
        ((View) event_description.getParent()).setVisibility(View.VISIBLE);
      }
      else
      {
        row = ( (LinearLayout) (this.view.findViewById(R.id.event_description)).getParent() );
        row.setVisibility(View.GONE);
      }
    }
    catch( Exception e )
    {
      Log.w("list_page_detail", "setDescription-exception(" + e.getMessage() + ")");
    }
    return this;
  }

  /**
   * Same pattern as setDescription: "" or null hides the parent row of event_actualisation_date,
   * while any other text fills it and shows the row.
   */
  public ListPageDetail setActualisationDate(String actualisation_date)
  {
    Log.d("list_page_detail", "setActualisationDate() called");
    TextView event_actualisation_date;
    LinearLayout row;
    this.actualisationDate = actualisation_date;
    Log.d("list_page_detail", "actualisation_date == " + actualisation_date);
    try
    {
      if ( (actualisation_date != null) && (actualisation_date.compareTo("")!=0) && (this.view != null) )
      {
        event_actualisation_date = ((TextView) this.view.findViewById(R.id.event_actualisation_date));
        event_actualisation_date.setText(actualisation_date);
        ((View) event_actualisation_date.getParent()).setVisibility(View.VISIBLE);
      }
      else
      {
        row = ( (LinearLayout) (this.view.findViewById(R.id.event_actualisation_date)).getParent() );
        row.setVisibility(View.GONE);
      }
    }
    catch( Exception e )
    {
      Log.w("list_page_detail", "setActualisationDate-exception(" + e.getMessage() + ")");
    }
    return this;
  }

  /**
   * Same show-or-hide logic, applied to the event_location row.
   */
  public ListPageDetail setLocation(String location)
  {
    Log.d("list_page_detail", "setLocation() called");
    this.location = location;
    TextView event_location;
    LinearLayout row;
    try
    {
      if ( (location != null) && (location.compareTo("")!=0) && (this.view != null) )
      {
        event_location = ((TextView) this.view.findViewById(R.id.event_location));
        event_location.setText(location);
        ((View) event_location.getParent()).setVisibility(View.VISIBLE);
      }
      else
      {
        row = ( (LinearLayout) (this.view.findViewById(R.id.event_location)).getParent() );
        row.setVisibility(View.GONE);
      }
    }
    catch( Exception e )
    {
      Log.w("list_page_detail", "setLocation-exception(" + e.getMessage() + ")");
    }
    return this;
  }

  /**
   * An id of zero or below is stored but leaves the icon unchanged; if setting the resource
   * throws, the icon falls back to map_icon_bg.
   */
  public ListPageDetail setImage(int eventIconId)
  {
    Log.d("list_page_detail", "setImage(int) called");
    this.eventIconId = eventIconId;
    if (eventIconId > 0)
    {
      try
      {
        if (this.view != null)
        {
          ((ImageView) this.view.findViewById(R.id.event_icon)).setImageResource(eventIconId);
        }
      }
      catch (Exception e)
      {
        Log.w("list_page_detail", "setImage-exception(" + e.getMessage() + ")");

        ImageView iv = ((ImageView) this.view.findViewById(R.id.event_icon));
        if (iv != null)
        {
          iv.setImageResource(R.drawable.map_icon_bg);
        }
      }
    }
    return this;
  }

  /**
   * A null Drawable is stored but leaves the current icon in place.
   */
  public ListPageDetail setImage(Drawable image)
  {
    Log.d("list_page_detail", "setImage() called");
    this.image = image;
    if (image != null)
    {
      try
      {
        if (this.view != null)
        {
          ((ImageView) this.view.findViewById(R.id.event_icon)).setImageDrawable(image);
        }
      }
      catch (Exception e)
      {
        Log.w("list_page_detail","setImage(Drawable image)-exception(" + e.getMessage() + ")" );
      }
    }
    return this;
  }

  /**
   * Before the marker exists, this only stores the point, which is used when the map is next
   * ready; mMap is set whenever the flag is true, because only the map callbacks set the flag.
   */
  public ListPageDetail setLatLng( float latitude, float longitude )
  {
    Log.d("list_page_detail_calls", "setLatLng() called");
    eventCoordinates = new LatLng( latitude, longitude );
    // Once the map has its marker, the flag is cleared so that onCameraChange draws the new point.
    if ( mapWasInitialized )
    {
      mapWasInitialized = false;
      onCameraChange( mMap.getCameraPosition() );
    }
    return this;
  }

  /**
   * Only stores the id; it takes effect at the next resume or the next time the marker is drawn.
   */
  public ListPageDetail setEventIconId(int eventIconId)
  {
    Log.d("list_page_detail_calls", "setEventIconId() called");
    this.eventIconId = eventIconId;
    return this;
  }

  /*-------------------------------------*\
   |*	Get Methods
  \*-------------------------------------*/

  public int getPageDetailId()
  {
    return pageDetailId;
  }

  public void setPageDetailId( int id )
  {
    this.pageDetailId = id;
  }

  public String getTitle()
  {
    return title;
  }

  public String getDescription()
  {
    return description;
  }

  public String getActualisationDate()
  {
    return actualisationDate;
  }

  public String getLocation()
  {
    return location;
  }

  public Drawable getImage()
  {
    return image;
  }
  /*-------------------------------------*\
   |*	Map runtime interaction
  \*-------------------------------------*/
  @Override
  public void onCameraChange( CameraPosition cameraPosition )
  {
    // Does work only on the first camera change after the flag was cleared: it zooms to 12.794,
    // draws the marker and sets the flag; if this throws, the flag stays false and the next change
    // tries again.
    if(  (mMap != null ) && !mapWasInitialized )
    try
    {
      MapHelper.animateMap(mMap, new OurCameraUpdate(eventCoordinates, 12.794f, null, null));
      MapHelper.drawMyLocationMarker(eventCoordinates, mMap, eventIconId);
      mapWasInitialized = true;
    }
    catch ( Exception e )
    {
      Log.w("list_page_detail", "onCameraChange-exception(" + e.getMessage() + ")");
    }
  }
}
