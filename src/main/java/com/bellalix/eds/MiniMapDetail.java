/*
 * Small map with an event icon and title; unlike ListPageDetail, the user can pan and zoom it.
 * Values come in through chainable setters and are written into the view on each resume. When the
 * map is ready, the camera moves to zoom 8.794. The first camera change after each resume then
 * centres on the event and draws its marker. Only the coordinates and the icon id go into the
 * saved Bundle.
 */
package com.bellalix.eds;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellalix.data.MapHelper;
import com.bellalix.data.OurCameraUpdate;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Small map with event icon and title. The map fragment is added in onCreate, and again on a resume
 * after onSaveInstanceState removed it; its map is fetched again on every resume.
 */
public class MiniMapDetail extends Fragment implements GoogleMap.OnCameraChangeListener
{
  /**
   * Last inflated root; the setters update widgets only while it is non-null.
   */
  View view;

  private GoogleMap mMap;
  private MySupportMapFragment supportMapFragment;

  /**
   * Cleared on every resume and set once onCameraChange has drawn the marker, so the marker is
   * drawn only once per resume.
   */
  private boolean mapWasInitialized;

  public MiniMapDetail miniMapDetail;
  public LatLng eventCoordinates;

  private int eventIconId;
  /**
   * Starts as ""; it is not put into the saved Bundle.
   */
  String title = "";
  private Drawable image = null;

  public MiniMapDetail()
  {
    super();
    Log.d("mini_map_detail", "ListPageDetail() called");
    miniMapDetail=this;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Log.d("mini_map_detail", "onCreateView() called");
    super.onCreate(savedInstanceState);

    // Created once for each fragment instance and reused on later resumes.
    supportMapFragment = new MySupportMapFragment();

    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.add(R.id.miniMapDetailMapWrapper, supportMapFragment);
    transaction.commit();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.d("mini_map_detail", "onCreateView() called");

    if (view != null)
    {
      ViewGroup parent = (ViewGroup) view.getParent();
      if (parent != null)
      {
        parent.removeView(view);
      }
    }

    // The fragment manager attaches the returned view, so attachToRoot stays false.
    view = inflater.inflate(R.layout.mini_map_detail, container, false);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    Log.d("mini_map_detail", "onActivityCreated() called");
    // Restores the coordinates and icon only when they are not already held in memory.
    if ( (eventCoordinates == null) && ( savedInstanceState != null) )
    {
      eventCoordinates     = new LatLng( savedInstanceState.getFloat("eventCoordinatesLatitude" ), savedInstanceState.getFloat("eventCoordinatesLongitude") );
      eventIconId          = savedInstanceState.getInt   ( "eventIconId" );
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Log.d("mini_map_detail", "onResume() called");
    // Reset so that the first camera change on the new map draws the marker.
    mapWasInitialized = false;

    // onSaveInstanceState removed the map fragment; a fragment that lives on gets it back here.
    if (!supportMapFragment.isAdded())
    {
      getChildFragmentManager().beginTransaction().add(R.id.miniMapDetailMapWrapper, supportMapFragment).commit();
    }

    // Captured because, inside the anonymous callback, this would refer to the callback rather
    // than the fragment.
    final MiniMapDetail myfragment = this;

    supportMapFragment.getExtendedMapAsync( new OnMapReadyCallback()
    {
      @Override
      public void onMapReady(GoogleMap map)
      {
        mMap = map;
        mMap.setOnCameraChangeListener(myfragment);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        // No marker is drawn here; the camera change caused by this move triggers onCameraChange,
        // which draws it.
        MapHelper.animateMap(mMap, new OurCameraUpdate(eventCoordinates, 8.794f, null, null));

      }
    });

    // Shows the stored icon and title in the current view.
    setImage(eventIconId);
    setTitle(title);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    Log.d("mini_map_detail", "onPause() called");
  }

  @Override
  public void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState( outState );
    Log.d("mini_map_detail", "onSaveInstanceState() called");

    // Removes the map fragment before state is written; onResume adds it back if this fragment
    // lives on.
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.remove(supportMapFragment);
    transaction.commit();

    // Stored as floats under the same keys that onActivityCreated reads.
    outState.putFloat("eventCoordinatesLatitude"   , (float) eventCoordinates.latitude   );
    outState.putFloat("eventCoordinatesLongitude"  , (float) eventCoordinates.longitude  );
    outState.putInt( "eventIconId"                 , eventIconId );
  }


  /**
   * Values of zero or below are stored but do not change the icon; if the call throws,
   * miniMapDetailEventIcon falls back to map_icon_bg.
   */
  public MiniMapDetail setImage(int eventIconId)
  {
    Log.d("mini_map_detail", "setImage(int) called");
    this.eventIconId = eventIconId;
    if (eventIconId > 0)
    {
      try
      {
        if (this.view != null)
        {
          ((ImageView) this.view.findViewById(R.id.miniMapDetailEventIcon)).setImageResource(eventIconId);
        }
      }
      catch (Exception e)
      {
        Log.w("mini_map_detail", "setImage-exception(" + e.getMessage() + ")");

        ImageView iv = ((ImageView) this.view.findViewById(R.id.miniMapDetailEventIcon));
        if (iv != null)
        {
          iv.setImageResource(R.drawable.map_icon_bg);
        }
      }
    }
    return this;
  }

  /**
   * Stores the Drawable and, when it is non-null, shows it in the view with id event_icon.
   */
  public MiniMapDetail setImage(Drawable image)
  {
    Log.d("mini_map_detail", "setImage() called");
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
        Log.w("mini_map_detail","setImage(Drawable image)-exception(" + e.getMessage() + ")" );
      }
    }
    return this;
  }

  /**
   * Before the marker has been drawn, this only stores the point for the next time the map is
   * ready.
   */
  public MiniMapDetail setLatLng( float latitude, float longitude )
  {
    Log.d("mini_map_detail", "setLatLng() called");
    eventCoordinates = new LatLng( latitude, longitude );
    if ( mapWasInitialized )
    {
      // cleared so that onCameraChange shows the new point
      mapWasInitialized = false;
      onCameraChange( mMap.getCameraPosition() );
    }
    return this;
  }

  public MiniMapDetail setEventIconId(int eventIconId)
  {
    Log.d("mini_map_detail", "setEventIconId() called");
    this.eventIconId = eventIconId;
    return this;
  }

  /**
   * Only a non-empty title changes miniMapDetailEventTitle; null or "" is stored but leaves the
   * text on screen unchanged.
   */
  public MiniMapDetail setTitle(String title)
  {
    Log.d("mini_map_detail", "setTitle() called");
    this.title = title;
    try
    {
      if ( (title != null) && (title.compareTo("")!=0) )
      {
        if (this.view != null)
        {
          TextView t = (TextView) this.view.findViewById(R.id.miniMapDetailEventTitle);
          t.setText(title);
        }
      }
    }
    catch( Exception e )
    {
      Log.w("mini_map_detail", "setTitle-exception(" + e.getMessage() + ")");
    }
    return this;
  }

  /*-------------------------------------*\
   |*	Get Methods
  \*-------------------------------------*/

  public Drawable getImage()
  {
    return image;
  }

  public String getTitle()
  {
    return title;
  }

  @Override
  public void onCameraChange(CameraPosition cameraPosition)
  {
    // Centres on the event, passing no zoom to OurCameraUpdate, and draws the marker; any
    // exception is swallowed and leaves the flag false, so the next camera change tries again.
    if(  (mMap != null ) && !mapWasInitialized )
      try
      {
        MapHelper.animateMap(mMap, new OurCameraUpdate(eventCoordinates, null, null, null));
        MapHelper.drawMyLocationMarker(eventCoordinates, mMap, eventIconId);
        mapWasInitialized = true;
      }
      catch ( Exception e )
      {

      }
  }
}
