/*
 * Hosts the app's pages in a ViewPager and drives its background refresh and audio player. Startup
 * waits for fine-location permission and then runs AppInit, which builds or restores the pages,
 * keeps static references to them and loads events. Each resume starts two threads that reload
 * events and map routes every minute, and each pause stops them; calling reloadEvents or
 * reloadPolylines wakes them early. PagerAdapter keeps the page list in a static field, so page
 * navigation goes through its insert and replace calls. A menu or button starts a streamed
 * recording, which shows its progress on a seek bar.
 */
package com.bellalix.eds;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bellalix.data.Config;
import com.bellalix.data.DebugToast;
import com.bellalix.data.General;
import com.bellalix.data.MyRunnable;
import com.bellalix.data.MyThread;
import com.bellalix.data.RouteAnalyzer;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements
        MenuItem.OnMenuItemClickListener, View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    
    /**
     * Static page references are shared with the adapter's instantiateItem, which overwrites them
     * whenever the pager builds or restores a page, so they follow the fragment instances the
     * pager actually shows.
     */
    public static MapPage mapPage;
    public static Fragment listPage;
    public static Fragment listPageCombo;
    public static Fragment settingsPage;
    public static Fragment helpPage;
    public static Fragment myRoutesPage;
    public static Fragment aboutPage;
    public static RouteAnalyzer routeAnalyzer;
    public static ViewPager mViewPager;
    public static Fragment sendReportPage;
    /**
     * Kept across recreation through the saved-state bundle (written in onSaveInstanceState, read
     * in onCreate); this class does not otherwise change it.
     */
    public int display_rotation;
    private PagerAdapter pagerAdapter=null;
    private boolean activityIsResumed = false;
    private MediaPlayer mediaPlayer;
    private MyThread eventsUpdateThread;
    private MyThread routesUpdateThread;
    /**
     * Wall-clock milliseconds of the last onPause; stays 0 until the first pause.
     */
    private long suspendedAt = 0;
    private boolean isJellyBeanOrGreater = Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN;
    private boolean inited = false;
    /**
     * Set in onCreateOptionsMenu so that onConfigurationChanged can close and rebuild the menu;
     * null until the menu is first created.
     */
    private Menu menu;
    /**
     * -1 matches no Configuration orientation value, so the first configuration change always
     * counts as a new orientation.
     */
    private int lastOrientation=-1;
    /**
     * Set only in onPrepared, once playback has started; stopping it ends the thread that moves
     * the seek bar.
     */
    private MediaObserver mediaObserver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        Log.d("main_activity", "onCreate() called");

        super.onCreate(savedInstanceState);

        // The application keeps this instance; the events thread reads it back when it checks the
        // location permission.
        MyApp.mainActivity = MainActivity.this;


        if (savedInstanceState != null)
        {
            display_rotation = savedInstanceState.getInt("display_rotation");
        }

        // AppInit runs now only if location access is already granted; otherwise it runs from
        // onRequestPermissionsResult after the user answers.
        CheckPermissionsAndInit();

    }

    void CheckPermissionsAndInit()
    {
        // Code 11111 is matched in onRequestPermissionsResult. Requesting permission shows the
        // system prompt and returns at once, so the layout stays unset until AppInit runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11111);
        }
        else
        {
            AppInit();
        }
    }

    void AppInit()
    {
        inited = true;

        try
        {
            // Sets the hidden sHasPermanentMenuKey flag to false, so the toolbar shows an overflow
            // button even on devices with a hardware menu key. If the field cannot be found or
            // set, the stack trace is printed and startup continues.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        SharedPreferences shPrefs = getApplication().getSharedPreferences("eds_user_settings", Context.MODE_PRIVATE);
        // The keep-screen-on setting defaults to true when it has never been saved.
        if (shPrefs.getBoolean("settings_do_not_turn_off_display", true))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.activity_main);

        // Config.RUN_FIRST_TIME is a static flag, so the route sync with the server runs once
        // while the flag stays set, not on every activity creation.
        if (!Config.RUN_FIRST_TIME)
        {
            Config.RUN_FIRST_TIME = true;

            syncWithServer();

        }

        // This branch runs when AppInit is called again on an activity whose adapter already holds
        // pages. It only copies the page references back from the adapter's list and leaves the
        // pager as it is.
        if (pagerAdapter != null && pagerAdapter.getCount() > 0)
        {

            Log.d("main_activity", "pagerAdapter != null && pagerAdapter.getCount() > 0");

            for (Fragment fragment : pagerAdapter.getAllFragments())
            {
                if (fragment instanceof MapPage)
                {
                    mapPage = (MapPage) fragment;
                }

                if (fragment instanceof ListPage || fragment instanceof ListPageCombo)
                {
                    listPage = fragment;
                }

                if (fragment instanceof SettingsPage)
                {
                    settingsPage = fragment;
                }

                if (fragment instanceof HowToUse)
                {
                    helpPage = fragment;
                }

                if (fragment instanceof  List2RoutesPage)
                {
                    myRoutesPage = fragment;
                }

                if (fragment instanceof AboutPage)
                {
                    aboutPage = fragment;
                }

                if (fragment instanceof SendPage)
                {
                    sendReportPage = fragment;
                }
            }
        }
        else
        {
            FragmentManager.enableDebugLogging(true);

            pagerAdapter = new PagerAdapter(getSupportFragmentManager());
            // The static list may still hold the pages of an earlier activity; this one's pages
            // are the restored ones below, or new ones.
            pagerAdapter.removeAllFragments();

            // After the activity is recreated, the fragment manager already holds the restored
            // pages; reusing them keeps the static references on the live instances and avoids
            // creating duplicates.
            if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0)
            {
                for (Fragment fragment : getSupportFragmentManager().getFragments())
                {
                    if (fragment instanceof MapPage)
                    {
                        mapPage = (MapPage) fragment;
                    }

                    if (fragment instanceof ListPage || fragment instanceof ListPageCombo)
                    {
                        listPage = fragment;
                    }

                    if (fragment instanceof SettingsPage)
                    {
                        settingsPage = fragment;
                    }

                    if (fragment instanceof HowToUse)
                    {
                        helpPage = fragment;
                    }

                    if (fragment instanceof  List2RoutesPage)
                    {
                        myRoutesPage = fragment;
                    }

                    if (fragment instanceof AboutPage)
                    {
                        aboutPage = fragment;
                    }

                    if (fragment instanceof SendPage)
                    {
                        sendReportPage = fragment;
                    }
                }
            }
            else
            {
                mapPage = new MapPage();
                // A horizontal tablet gets the combined list layout, and any other device gets the
                // plain list.
                listPage = General.isHorizontalTablet(getApplicationContext()) ? new ListPageCombo() : new ListPage();

                // When the app is opened from a notification, that notification is cancelled and
                // its coordinates are passed to the new map page. The coordinates are read as
                // floats from the intent extras.
                if (wasNotification(getIntent()))
                {
                    Log.d("main_activity", "MainActivity - was notif - onCreate()");
                    DebugToast.makeText(this, "MainActivity - was notif - onCreate()", Toast.LENGTH_LONG);
                    removeNotification(getIntent().getExtras().getInt("notificationId"));

                    float lat = getIntent().getExtras().getFloat("latitude");
                    float lng = getIntent().getExtras().getFloat("longitude");

                    mapPage.showNotification(new LatLng(lat, lng));
                }


            }

            mViewPager = (ViewPager) findViewById(R.id.mainPageHolder);
            mViewPager.setId(R.id.mainPageHolder);
            mViewPager.setAdapter(pagerAdapter);

            pagerAdapter.addFragment(0, mapPage);
            pagerAdapter.addFragment(1, listPage);

            // Up to three pages on each side of the visible one are kept alive, so moving between
            // nearby pages does not rebuild them.
            mViewPager.setOffscreenPageLimit(3);

            mViewPager.setCurrentItem(0);

        }

        // Passing the map page lets the reload deliver events to it; without a map page the
        // overload without arguments is used.
        if (mapPage != null)
        {
            ((MyApp) getApplication()).eventsDataObject.reloadEvents(mapPage);
        }
        else
        {
            ((MyApp) getApplication()).eventsDataObject.reloadEvents();
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // 11111 is the code sent in CheckPermissionsAndInit. The result arrays are empty when
            // the request was cancelled, so that case leads to the dialog as well.
            case 11111:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    AppInit();

                }
                else
                {
                    // The dialog cannot be dismissed. Its only button opens this app's system
                    // details screen, and on return onActivityResult checks the permission again,
                    // so the user stays in this cycle until access is granted.
                    AlertDialog.Builder  alertDialog = new AlertDialog.Builder(MainActivity.this);

                    alertDialog.setMessage("Aplikácia potrebuje povolenie na prístup k vašej polohe. Povoľte prístup k polohe");

                    alertDialog.setTitle("");

                    alertDialog.setPositiveButton("Nastavenia", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                        }
                    });

                    alertDialog.setCancelable(false); // dialog cannot be cancelled

                    // Showing Alert Message
                    alertDialog.create().show();

                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // hands the results of its pages' requests (the report form's map picker) on to them
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the code of the settings screen opened from the permission dialog. Rechecking
        // either runs AppInit or asks for the permission again.
        if (requestCode == 101)
        {
            CheckPermissionsAndInit();
        }
    }

    @Override
    public void onStart()
    {
        Log.d("main_activity", "onStart() called");

        super.onStart();

        EasyTracker.getInstance(this).activityStart(this);

        SharedPreferences shPrefs = getApplicationContext().getSharedPreferences("eds_user_settings", Context.MODE_PRIVATE);
        // The analyzer is static, so one instance outlives activity recreation; it is created only
        // when the anonymous-data setting is on (default true) and none is running.
        if (shPrefs.getBoolean("settings_set_anonymous_data", true))
        {
            if (routeAnalyzer == null)
            {
                routeAnalyzer = new RouteAnalyzer(MainActivity.this);
                Log.d("main_activity", "new routeAnalyzer started");
            }
        }

    }

    @Override
    protected void onResume()
    {

        Log.d("main_activity", "onResume() called");

        super.onResume();
        // isPaused reports the opposite of this flag, so it is true before the first resume and
        // after each pause.
        activityIsResumed = true;
        // startUpdateThreads always stops any previous threads first, so repeated resumes never
        // leave two loops of the same kind running.
        startUpdateThreads();

    }

    @Override
    public void onPause()
    {

        Log.d("main_activity", "onPause() called");

        super.onPause();
        // The pause time is recorded before the threads are stopped; getSuspendTime returns it.
        suspendedAt = System.currentTimeMillis();
        activityIsResumed = false;
        stopUpdateThreads();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {

        Log.d("main_activity", "onSaveInstanceState() called");

        super.onSaveInstanceState(bundle);
        bundle.putBoolean("activity_already_created", true);
        bundle.putInt("display_rotation", display_rotation);
    }

    @Override
    protected void onStop()
    {

        Log.d("main_activity", "onStop() called");

        super.onStop();
        // Stop the analytics tracking
        EasyTracker.getInstance(this).activityStop(this);

        // stop the analyzer only when it is idle
        if (routeAnalyzer != null)
        {
            // An analyzer that is still busy keeps running after the activity stops, and the
            // static reference keeps it for the next onStart.
            if (routeAnalyzer.isIdle())
            {
                Log.d("route_analyzer", "isIdle - is stopping");
                routeAnalyzer.stopAnalyzer();
                routeAnalyzer = null;
            }
        }

    }

    @Override
    public void onDestroy()
    {

        Log.d("main_activity", "onDestroy() called");

        super.onDestroy();
        // Releases the stream player and stops its seek-bar observer.
        killMediaPlayer();
    }

    @Override
    public void onNewIntent(Intent intent)
    {

        Log.d("main_activity", "onNewIntent() called");

        // The activity is already running here, so the notification's coordinates go to the
        // current mapPage instead of a new one.
        if (wasNotification(intent))
        {
            Log.d("main_activity", "onNewIntent() - was notification");

            DebugToast.makeText(this, "MainActivity - was notif - onNewIntent()", Toast.LENGTH_LONG);

            removeNotification(intent.getExtras().getInt("notificationId"));

            float lat = intent.getExtras().getFloat("latitude");
            float lng = intent.getExtras().getFloat("longitude");

            mapPage.showNotification(new LatLng(lat, lng));

            Log.d("notification_debug", "mapPage4 - " + mapPage.toString());
        }
        else
        {
            Log.d("main_activity", "onNewIntent() - was NOT notification");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d("main_activity", "onConfigurationChanged() called");

        super.onConfigurationChanged(newConfig);

        if (menu!=null)
        {
            // Only a real orientation change rebuilds the menu. Clearing it and invalidating makes
            // onCreateOptionsMenu run again, which re-adds the items for the new layout.
            if (newConfig.orientation!=lastOrientation)
            {
                lastOrientation = newConfig.orientation;
                menu.close();
                menu.clear();
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Log.d("main_activity", "onPrepareOptionsMenu() called");

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d("main_activity", "onCreateOptionsMenu() called");

        this.menu = menu;

        getSupportActionBar().setLogo(R.drawable.logo);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Map and list share group 1, and every other item has its own group. The order arguments
        // 1 to 8 fix the item order in the toolbar.
        HashMap<String, Integer> groups = new HashMap<String, Integer>();
        HashMap<String, Integer> showAsAction = new HashMap<String, Integer>();

        groups.put("map", 1);
        groups.put("list", 1);
        groups.put("routes", 2);
        groups.put("stream", 3);
        groups.put("call", 4);
        groups.put("report", 5);
        groups.put("settings", 6);
        groups.put("info", 7);

        showAsAction.put("map", MenuItem.SHOW_AS_ACTION_ALWAYS);
        showAsAction.put("list", MenuItem.SHOW_AS_ACTION_ALWAYS);
        showAsAction.put("routes", MenuItem.SHOW_AS_ACTION_ALWAYS);
        showAsAction.put("stream", MenuItem.SHOW_AS_ACTION_ALWAYS);
        showAsAction.put("report", MenuItem.SHOW_AS_ACTION_ALWAYS);
        showAsAction.put("call", MenuItem.SHOW_AS_ACTION_ALWAYS);
        showAsAction.put("settings", MenuItem.SHOW_AS_ACTION_NEVER);
        showAsAction.put("info", MenuItem.SHOW_AS_ACTION_NEVER);

        // On tablets the bottom toolbar is hidden, and map, list and routes are added to the top
        // toolbar instead. On other devices these three items are not added.
        if (General.isTablet(MainActivity.this))
        {
            Toolbar bottomToolbar = (Toolbar) findViewById(R.id.bottom_toolbar);
            bottomToolbar.setVisibility(View.GONE);

            MenuItem mapItem = menu.add(groups.get("map"), R.id.action_menu_map, 1, getResources().getString(R.string.main_menu_map));
            mapItem.setOnMenuItemClickListener(MainActivity.this);
            MenuItemCompat.setShowAsAction(mapItem, showAsAction.get("map"));

            MenuItem listItem = menu.add(groups.get("list"), R.id.action_menu_list, 2, getResources().getString(R.string.main_menu_list));
            listItem.setOnMenuItemClickListener(MainActivity.this);
            MenuItemCompat.setShowAsAction(listItem, showAsAction.get("list"));

            MenuItem routesItem = menu.add(groups.get("routes"), R.id.action_menu_routes, 3, getResources().getString(R.string.main_menu_routes));
            routesItem.setOnMenuItemClickListener(MainActivity.this);
            MenuItemCompat.setShowAsAction(routesItem, showAsAction.get("routes"));
        }

        // Stream, call and report are always shown in the toolbar. Settings and info stay in the
        // overflow menu, which the menu-key change in AppInit makes visible.
        MenuItem streamItem = menu.add(groups.get("stream"), R.id.action_menu_stream, 4, getResources().getString(R.string.main_menu_stream));
        streamItem.setOnMenuItemClickListener(MainActivity.this);
        streamItem.setIcon(R.drawable.stream_icon);
        MenuItemCompat.setShowAsAction(streamItem, showAsAction.get("stream"));

        MenuItem callItem = menu.add(groups.get("call"), R.id.action_menu_call, 5, getResources().getString(R.string.main_menu_call));
        callItem.setOnMenuItemClickListener(MainActivity.this);
        callItem.setIcon(R.drawable.call_icon);
        MenuItemCompat.setShowAsAction(callItem, showAsAction.get("call"));

        MenuItem reportItem = menu.add(groups.get("report"), R.id.action_menu_report_event, 6, getResources().getString(R.string.main_menu_send));
        reportItem.setOnMenuItemClickListener(MainActivity.this);
        reportItem.setIcon(R.drawable.message_icon);
        MenuItemCompat.setShowAsAction(reportItem, showAsAction.get("report"));

        MenuItem settingsItem = menu.add(groups.get("settings"), R.id.action_menu_settings, 7, getResources().getString(R.string.main_menu_setup));
        settingsItem.setOnMenuItemClickListener(MainActivity.this);
        settingsItem.setIcon(R.drawable.menu_settings);
        MenuItemCompat.setShowAsAction(settingsItem, showAsAction.get("settings"));

        MenuItem infoItem = menu.add(groups.get("info"), R.id.action_menu_info, 8, getResources().getString(R.string.main_menu_info));
        infoItem.setOnMenuItemClickListener(MainActivity.this);
        infoItem.setIcon(R.drawable.menu_info);
        MenuItemCompat.setShowAsAction(infoItem, showAsAction.get("info"));

        return true;
    }

    /**
     * Runs for every item because onMenuItemClick returns false. Returning false here too leaves
     * the event to any further handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        Log.i("onMenuItemClick", "clicked on " + item.getItemId());

        if (item.getItemId() == R.id.action_menu_stream)
        {
            showStreamLayout();
        }
        else if (item.getItemId() == R.id.action_menu_report_event)
        {
            showSendDialogLayout();
        }
        else if (item.getItemId() == R.id.action_menu_call)
        {
            // A dialog already tagged "dialog" is removed in the same transaction before the new
            // one is shown, so two call dialogs never stack. The back stack entry lets Back close
            // the dialog.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null)
            {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            CallDialog.newInstance().show(ft, "dialog");
        }
        else if (item.getItemId() == R.id.action_menu_map)
        {
            GoToMap();
        }
        else if (item.getItemId() == R.id.action_menu_list)
        {
            GoToList();
        }
        else if (item.getItemId() == R.id.action_menu_routes)
        {
            GoToRoutes();
        }
        else if (item.getItemId() == R.id.action_menu_settings)
        {
            // If the settings page is already in the pager, the pager only scrolls to it.
            // Otherwise it goes to position 1, which drops every page after the map, for example
            // [map, list, routes] becomes [map, settings].
            if (pagerAdapter.getRealFragmentPosition(settingsPage) >= 0)
            {
                mViewPager.setCurrentItem(pagerAdapter.getRealFragmentPosition(settingsPage), true);
            }
            else
            {
                if (settingsPage == null)
                {
                    settingsPage = new SettingsPage();
                }
                goToPage(settingsPage, 1);
            }

        }
        else if (item.getItemId() == R.id.action_menu_info)
        {
            if (pagerAdapter.getRealFragmentPosition(aboutPage) >= 0)
            {
                mViewPager.setCurrentItem(pagerAdapter.getRealFragmentPosition(aboutPage), true);
            }
            else
            {
                if (aboutPage == null)
                {
                    aboutPage = new AboutPage();
                }
                goToPage(aboutPage, 1);
            }
        }


        return false;
    }

    /**
     * Slot 0 must already exist, because replace uses ArrayList.set, which does not add a slot.
     */
    public void GoToMap()
    {
        pagerAdapter.replace(0, mapPage);
        mViewPager.setCurrentItem(0, true);
    }


    public void GoToList()
    {
        int position;

        // The existing list page keeps its slot but is swapped for the type that fits the current
        // orientation. For example, a ListPage at position 1 on a tablet turned to landscape
        // becomes a new ListPageCombo at position 1.
        if (pagerAdapter.getRealFragmentPosition(listPage) >= 0)
        {
            position = pagerAdapter.getRealFragmentPosition(listPage);

            if (General.isHorizontalTablet(getApplicationContext()))
            {

                if (listPage instanceof ListPage)
                {
                    listPage = new ListPageCombo();
                }

            }
            else
            {
                if (listPage instanceof ListPageCombo)
                {
                    listPage = new ListPage();
                }
            }

            pagerAdapter.replace(position, listPage);
            mViewPager.setCurrentItem(position, true);

        }
        else
        {

            // With no list page in the pager, a new one of the right type goes to position 1 and
            // replaces everything after the map.
            if (General.isHorizontalTablet(getApplicationContext()))
            {
                listPage = new ListPageCombo();
            }
            else
            {
                listPage = new ListPage();
            }

            goToPage(listPage, 1);

        }

    }

    public void GoToRoutes()
    {
        // As with settings, an existing routes page is only scrolled to; a missing one is placed
        // at position 1, cutting off the later pages.
        if (pagerAdapter.getRealFragmentPosition(myRoutesPage) >= 0)
        {
            mViewPager.setCurrentItem(pagerAdapter.getRealFragmentPosition(myRoutesPage), true);
        }
        else
        {
            if (myRoutesPage == null)
            {
                myRoutesPage = new List2RoutesPage();
            }
            goToPage(myRoutesPage, 1);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {

        // A long press on Back ends the app immediately, without going back page by page.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showApplicationQuitDialog();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed()
    {
        goOnePageBackwardOrShowQuitDialog();
    }

    /**
     * Handling Back on key release as well makes a release step back one page and returns true, so
     * the event goes no further.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            goOnePageBackwardOrShowQuitDialog();
            return true;
        }

        return false;
    }

    /**
     * The stored route ids are read and the database closed before any network work. The sync is
     * sent only when a push token has been saved; with no token, nothing is sent.
     */
    private void syncWithServer()
    {
        ArrayList<String> routeIds;
        DbsRoutes dbs = new DbsRoutes(getApplicationContext());
        routeIds = dbs.getRouteIds();
        dbs.close();

        SharedPreferences shpFile = getSharedPreferences("user_push_token", MODE_PRIVATE);
        String pushToken = shpFile.getString(Config.PUSH_TOKEN, "");

        if (!pushToken.equals(""))
        {
            SendRouteOnServer syncRoute = new SendRouteOnServer("sync", routeIds, pushToken, false);
            syncRoute.execute();
        }
    }

    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public ViewPager getViewPager()
    {
        return mViewPager;
    }

    public PagerAdapter getPageAdapter()
    {
        return pagerAdapter;
    }

    public ArrayList<Fragment> getCurrentFragments()
    {
        return getPageAdapter().getAllFragments();
    }


    /**
     * The fragment is created through its no-argument constructor. It is inserted just after the
     * current page, and the pages after it are dropped. For example, with current item 2 of [a, b,
     * c, d] the pager becomes [a, b, c, new] and shows position 3. Any failure, such as a class
     * without an accessible constructor, is only logged.
     */
    public void goToPage(Class<? extends Fragment> fragmentClass)
    {
        try
        {
            Fragment f = fragmentClass.newInstance();

            int position = mViewPager.getCurrentItem() + 1;
            pagerAdapter.addWithRemovement(position, f);

            mViewPager.setCurrentItem(position, true);
        }
        catch (Exception e)
        {
            Log.w("main_activity", "goToPage(Class<? extends Fragment>c)-exception(" + e.getMessage() + ")");
        }

    }

    public void goToPage(Fragment fragment)
    {

        // On a horizontal tablet the fragment is added into the events_combo_layout container
        // instead of the pager, so the pager pages stay unchanged.
        if (General.isHorizontalTablet(MainActivity.this))
        {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.events_combo_layout, fragment);
            fragmentTransaction.commit();

        }
        else
        {
            int position = mViewPager.getCurrentItem() + 1;
            pagerAdapter.addWithRemovement(position, fragment);

            mViewPager.setCurrentItem(position, true);

        }

    }

    public void goToPage(Fragment fragment, int position)
    {

        // Every page at the given position and after it is dropped first, so the new page becomes
        // the last one in the pager.
        pagerAdapter.addWithRemovement(position, fragment);
        mViewPager.setCurrentItem(position, true);
    }

    public void setVisiblePage(int position)
    {
        mViewPager.setCurrentItem(position);

    }

    public void reloadPolylines()
    {
        Log.d("main_activity", "reloadPolylines() called");

        // Interrupting a live thread cuts its one-minute sleep short, so its loop reloads at once
        // instead of waiting.
        if (routesUpdateThread != null && routesUpdateThread.isAlive())
        {
            routesUpdateThread.interrupt();
        }
        else
        {
            if (routesUpdateThread != null)
            {
                routesUpdateThread.start();
            }
            else
            {
                routesUpdateThread = new MyThread(new RoutesUpdateRunnable());
                routesUpdateThread.start();
            }
        }
    }

    public void reloadEvents()
    {

        Log.d("main_activity", "reloadEvents() called");

        // Works like reloadPolylines: interrupting the live thread makes the events loop run its
        // next reload at once.
        if (eventsUpdateThread != null && eventsUpdateThread.isAlive())
        {
            eventsUpdateThread.interrupt();
        }
        else
        {
            if (eventsUpdateThread != null)
            {
                eventsUpdateThread.start();
            }
            else
            {
                eventsUpdateThread = new MyThread(new EventsUpdateRunnable());
                eventsUpdateThread.start();
            }
        }

    }


    public void stopUpdateThreads()
    {

        if (eventsUpdateThread != null && eventsUpdateThread.isAlive())
        {
            eventsUpdateThread.stopThread();
        }
        // Both fields are cleared even when the thread had already ended, so the next start or
        // reload builds a new thread.
        eventsUpdateThread = null;

        if (routesUpdateThread != null && routesUpdateThread.isAlive())
        {
            routesUpdateThread.stopThread();
        }
        routesUpdateThread = null;

    }

    public void startUpdateThreads()
    {

        stopUpdateThreads();

        try
        {
            // Each thread is started in its own try block, so a failure to start one still lets
            // the other start.
            eventsUpdateThread = new MyThread(new EventsUpdateRunnable());
            eventsUpdateThread.start();

        }
        catch (IllegalThreadStateException e)
        {
            Log.w("main_activity", "startUpdateThreads() exception(events) - " + e.getMessage());
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.events_update_thread_could_not_start), Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            Log.w("main_activity", "startUpdateThreads() exception(events) - " + e.getMessage());
        }


        try
        {
            routesUpdateThread = new MyThread(new RoutesUpdateRunnable());
            routesUpdateThread.start();
        }
        catch (IllegalThreadStateException e)
        {
            Log.w("main_activity", "startUpdateThreads() exception(routes) - " + e.getMessage());
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.routes_update_thread_could_not_start), Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            Log.w("main_activity", "startUpdateThreads() exception(routes) - " + e.getMessage());
        }

    }


    public long getSuspendTime()
    {
        return suspendedAt;
    }


    public void showApplicationQuitDialog()
    {
        // Ends the whole process at once with status 0; no dialog is shown.
        System.exit(0);
    }


    public void showInformationDialog()
    {

        SharedPreferences shPreferences = getSharedPreferences("eds_user_settings", MODE_PRIVATE);
        // The flag defaults to false, so the dialog appears on the first call only. It is set to
        // true and saved with a synchronous commit before the dialog is shown.
        boolean showNewFeaturesInfo = shPreferences.getBoolean("settings_show_new_features_info", false);

        if (!showNewFeaturesInfo)
        {
            // save that we were showing info about new features window
            // and do not show it during next applications start
            SharedPreferences.Editor editor = getSharedPreferences("eds_user_settings", MODE_PRIVATE).edit();
            editor.remove("settings_show_new_features_info").putBoolean("settings_show_new_features_info", true);
            editor.commit();

            // Inflate the layout for the dialog
            View view = getLayoutInflater().inflate(R.layout.new_feature_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                    .setView(view)
                    .setInverseBackgroundForced(true)
                    .setPositiveButton(R.string.cancel, null);

            AlertDialog dialog = builder.create();
            dialog.show();

        }
    }


    private void goOnePageBackwardOrShowQuitDialog()
    {
        // Without a pager the current item counts as 0, so Back ends the app.
        int crnt = 0;
        if (mViewPager != null)
        {
            crnt = mViewPager.getCurrentItem();
        }

        if (crnt > 0)
        {
            mViewPager.setCurrentItem(crnt - 1);
        }
        else
        {
            showApplicationQuitDialog();
        }
    }

    public void removeNotification(int notificationId)
    {
        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
        Log.d("main_activity", "removeNotification() called. NotificationId=" + notificationId);
    }

    private boolean wasNotification(Intent iten)
    {

        boolean returnVal = false;

        // Only the presence of the "isNotification" key counts; its value is never read.
        if (iten.getExtras() != null)
        {

            if (iten.getExtras().containsKey("isNotification"))
            {
                returnVal = true;
            }

        }

        return returnVal;
    }


    public boolean isPaused()
    {
        return !activityIsResumed;
    }


    public boolean isShowClosestEventEnabled()
    {
        SharedPreferences shPrefs = getSharedPreferences("eds_user_settings", MODE_PRIVATE);
        // Defaults to true when the setting has never been saved.
        return shPrefs.getBoolean("settings_show_closest_event", true);
    }

    @Override
    public void onClick(View view)
    {

        int id = view.getId();

        if (id == R.id.stream_icon_menu)
        {
            showStreamLayout();
        }
        else if (id == R.id.stream_stop_button)
        {
            // The observer is stopped before the player is released, so its polling loop ends
            // instead of reading a released player.
            if (mediaObserver != null)
            {
                mediaObserver.stop();
            }

            hideStreamLayout();
            killMediaPlayer();
        }
        else if (id == R.id.message_icon_menu)
        {
            showSendDialogLayout();
        }
        else if (id == R.id.ListButton)
        {
            GoToList();
        }
        else if (id == R.id.RoutesButton)
        {
            GoToRoutes();
        }
        else if (id == R.id.MapButton)
        {
            GoToMap();
        }
    }

    private void showStreamLayout()
    {

        // The player controls are reset first: the stop button and seek bar stay hidden and the
        // spinner shows until onPrepared runs.
        RelativeLayout streamLayout = (RelativeLayout) findViewById(R.id.stream_player_layout);
        streamLayout.setVisibility(View.VISIBLE);

        ImageView stopButton = (ImageView) findViewById(R.id.stream_stop_button);
        if (stopButton != null)
        {
            stopButton.setVisibility(View.GONE);
            stopButton.setOnClickListener(null);
        }

        SeekBar seek_bar = (SeekBar) findViewById(R.id.SEEK_BAR);
        if (seek_bar != null)
        {
            seek_bar.setProgress(0);
            seek_bar.setVisibility(View.GONE);
        }

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.stream_progress_menu);
        progressBar.setVisibility(View.VISIBLE);

        try
        {

            playAudio("http://radio.example/records/lastDS.mp3");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void hideStreamLayout()
    {
        // Undoes what onPrepared shows, then hides the whole player layout and stops playback; the
        // player is not released here.
        ImageView stopButton = (ImageView) findViewById(R.id.stream_stop_button);
        if (stopButton != null)
        {
            stopButton.setVisibility(View.GONE);
            stopButton.setOnClickListener(null);
        }

        SeekBar seek_bar = (SeekBar) findViewById(R.id.SEEK_BAR);
        if (seek_bar != null)
        {
            seek_bar.setProgress(0);
            seek_bar.setVisibility(View.GONE);
        }

        RelativeLayout streamLayout = (RelativeLayout) findViewById(R.id.stream_player_layout);
        streamLayout.setVisibility(View.GONE);

        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
        }

    }

    private void playAudio(String Url) throws Exception
    {
        // Any earlier player and its observer are released first. Preparation runs in the
        // background, and onPrepared then finishes the setup.
        killMediaPlayer();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(Url);
        mediaPlayer.prepareAsync(); // might take long for buffering.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Stops the player's observer too. The field keeps pointing to the released player, so stop
     * calls that follow go to a released object.
     */
    private void killMediaPlayer()
    {
        if (mediaObserver != null)
        {
            mediaObserver.stop();
        }
        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPrepared(android.media.MediaPlayer mp)
    {
        // Runs once buffering is done: the spinner is replaced by the stop button, which this
        // activity then handles in onClick.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.stream_progress_menu);
        progressBar.setVisibility(View.GONE);

        ImageView stopButton = (ImageView) findViewById(R.id.stream_stop_button);
        if (stopButton != null)
        {
            stopButton.setVisibility(View.VISIBLE);
            stopButton.setOnClickListener(this);
        }

        SeekBar seek_bar = (SeekBar) findViewById(R.id.SEEK_BAR);
        if (seek_bar != null)
        {
            seek_bar.setVisibility(View.VISIBLE);
            seek_bar.setProgress(0);
            // the seek bar only shows progress; user changes are reverted
            seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                int originalProgress;

                @Override
                public void onStartTrackingTouch(android.widget.SeekBar seekBar)
                {
                    originalProgress = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(android.widget.SeekBar seekBar)
                {

                }

                @Override
                public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        seekBar.setProgress(originalProgress);
                    }
                }
            });
        }

        TextView streamTitleText = (TextView) findViewById(R.id.stream_title_text);
        // On API 9 and lower a fixed service name is shown as the title instead of the recording's
        // metadata.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD)
        {
            String set_title = getResources().getString(R.string.traffic_service);
            if (streamTitleText != null)
            {
                streamTitleText.setText(set_title);
            }
        }
        else
        {
            // The recording is fetched on its own thread; a failed fetch leaves the title as it is.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Reading the metadata downloads from the stream address, so it runs off
                        // the UI thread, and the title is set back on the UI thread.
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        {
                            metaRetriever.setDataSource("http://radio.example/records/lastDS.mp3", new HashMap<String, String>());
                        }
                        else
                        {
                            metaRetriever.setDataSource("http://radio.example/records/lastDS.mp3");
                        }
                        // the title holds the recording timestamp
                        String date = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        try
                        {
                            metaRetriever.release();
                        }
                        catch (java.io.IOException e)
                        {
                            e.printStackTrace();
                        }
                        if (date != null)
                        {
                            // The title is rearranged by character position: "ABCDEFGHIJKL"
                            // becomes "GH.EF. IJ:KL". A title shorter than 12 characters throws
                            // StringIndexOutOfBoundsException, a RuntimeException caught below, so
                            // the title stays unchanged.
                            final String set_title = date.substring(6, 8) + "." + date.substring(4, 6) + ". " +
                                    date.substring(8, 10) + ":" + date.substring(10, 12);

                            if (streamTitleText != null)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        streamTitleText.setText(set_title);
                                    }
                                });
                            }
                        }
                    }
                    catch (RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();

        }

        if (mediaPlayer != null)
        {
            mediaPlayer.start();
            mediaPlayer.setVolume(1.0f, 1.0f);

            if (seek_bar != null)
            {
                // The seek bar's range is the recording length in milliseconds, the same unit as
                // getCurrentPosition, which the observer writes into it.
                seek_bar.setMax(mediaPlayer.getDuration());
                seek_bar.setClickable(false);
                seek_bar.setFocusable(false);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    // On API 16 and later the thumb is made fully transparent, so the bar looks
                    // like a progress indicator; mutate keeps this from affecting other bars that
                    // share the drawable.
                    seek_bar.getThumb().mutate().setAlpha(0);
                }
                mediaObserver = new MediaObserver(seek_bar);

                new Thread(mediaObserver).start();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Runs when the recording has finished playing and undoes the player setup: observer
        // first, then the layout, then the player itself.
        if (mediaObserver != null)
        {
            mediaObserver.stop();
        }

        hideStreamLayout();
        killMediaPlayer();
    }

    private class RoutesUpdateRunnable extends MyRunnable
    {

        @Override
        public void run()
        {
            // Each pass waits until the map page is resumed and has a camera target, then reloads
            // the routes around that target and sleeps one minute.
            while (running)
            {

                // A thread stopped during this wait ends without a reload.
                while (true)
                {
                    if (!running)
                    {
                        return;
                    }

                    if (mapPage != null && mapPage.isResumed() && mapPage.getLastMapTarget() != null)
                    {
                        break;
                    }

                    try
                    {
                        // The map is checked once a second. An interrupt during this wait is only
                        // logged, so the wait continues.
                        Thread.sleep(1000);
                    } catch (Exception e)
                    {
                        Log.w("main_activity", "RoutesUpdateRunnable run() exception (when waiting for map initialisation) - " + e.getMessage());
                    }
                }

                ((MyApp) getApplication()).eventsDataObject.reloadRoutes(mapPage.getLastMapTarget(), mapPage);

                try
                {
                    // An interrupt from reloadPolylines ends this sleep early; the loop then goes
                    // straight back to the map check and reloads.
                    Thread.sleep(60000);
                }
                catch (InterruptedException e)
                {
                    Log.d("main_activity", "RoutesUpdateRunnable run() exception - " +
                            "thread has been interrupted. It's correct behaviour, because" +
                            "this causes update of routes on MapPage");
                }
                catch (Exception e)
                {
                    Log.w("main_activity", "RoutesUpdateRunnable run() exception - " + e.getMessage());
                }
            }

        }
    }

    private class EventsUpdateRunnable extends MyRunnable
    {

        @Override
        public void run()
        {
            // Every pass shows the map's progress indicator and reloads the events for the map and
            // list pages; the reload is skipped while location permission is missing.
            while (running)
            {

                try
                {

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // The UI-thread call is wrapped so that a missing map page only
                                // prints a stack trace.
                                mapPage.showProgress();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                    });

                    if (ContextCompat.checkSelfPermission(MyApp.mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        ((MyApp) getApplication()).eventsDataObject.reloadEvents(mapPage, (Handler.Callback) listPage);
                    }


                    // A one-minute period. An interrupt from reloadEvents, or any other exception,
                    // only ends the current pass; the loop goes on while running is set.
                    Thread.sleep(60000);
                }
                catch (InterruptedException e)
                {
                    Log.d("main_activity", "EventsUpdateRunnable run() exception - " +
                            "thread has been interrupted. It's correct behaviour, because" +
                            "this causes update of events on MapPage and on ListPage");
                }
                catch (Exception e)
                {
                    Log.w("main_activity", "EventsUpdateRunnable run() exception - " + e.getMessage());
                }

            }

        }

    }

    private class MediaObserver implements Runnable
    {
        private AtomicBoolean stop = new AtomicBoolean(false);
        private SeekBar seek_bar = null;

        public MediaObserver(SeekBar seek_bar)
        {
            this.seek_bar = seek_bar;
        }

        public void stop()
        {
            stop.set(true);
        }

        @Override
        public void run()
        {
            // Every 200 ms the current position of whichever player the activity holds now is
            // copied into the seek bar, until stop() is called.
            while (!stop.get())
            {
                try
                {
                    seek_bar.setProgress(mediaPlayer.getCurrentPosition());
                }
                catch (IllegalStateException e)
                {
                    // the player was released meanwhile
                    return;
                }
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returning false leaves every menu click to onOptionsItemSelected, which does the actual
     * dispatch.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {

        return false;

    }

    public static class PagerAdapter extends FragmentStatePagerAdapter
    {

        /**
         * Static, so every adapter instance shares one page list; AppInit clears it when it builds
         * a new adapter.
         */
        private static ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

        public PagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        public ArrayList<Fragment> getAllFragments()
        {
            return mFragments;
        }

        public void removeAllFragments()
        {
            mFragments.clear();
            notifyDataSetChanged();
        }

        public void addFragment(Fragment fragment)
        {
            mFragments.add(fragment);
            notifyDataSetChanged();
        }

        public void addFragment(int position, Fragment fragment)
        {
            mFragments.add(position, fragment);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return mFragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {

            // The base class may return a fragment restored from saved state instead of the list's
            // entry. The list slot and the static references are overwritten with that instance,
            // so lookups by identity find the page that is really on screen.
            Object o = super.instantiateItem(container, position);
            mFragments.set(position, (Fragment) o);

            Log.d("main_activity", "instantiateItem - o instanceof " + o.getClass().getName());

            if (o instanceof MapPage)
            {
                Log.d("map_page", "instantiate MapPage");
                mapPage = (MapPage) o;
            }
            else if (o instanceof ListPage || o instanceof ListPageCombo)
            {
                listPage = (ListPage) o;
            }
            else if (o instanceof SettingsPage)
            {
                settingsPage = (SettingsPage) o;
            }
            else if (o instanceof HowToUse)
            {
                helpPage = (HowToUse) o;
            }
            else if (o instanceof List2RoutesPage)
            {
                myRoutesPage = (List2RoutesPage) o;
            }
            else if (o instanceof AboutPage)
            {
                aboutPage = (AboutPage) o;
            }

            return o;
        }

        @Override
        public Fragment getItem(int position)
        {
            Log.d("main_activity", "FragmentStatePagerAdapter - getItem " + position);

            // A position past the end of the list yields no fragment.
            if (mFragments != null)
            {
                if (mFragments.size() > position)
                {
                    return mFragments.get(position);
                }
            }
            return null;
        }

        @Override
        public int getItemPosition(Object object)
        {

            Log.d("main_activity", "FragmentStatePagerAdapter - getItemPositionCalled " + object.getClass().getCanonicalName() + mFragments.indexOf(object));

            // A page still in the list reports its current index. A page no longer listed reports
            // POSITION_NONE, so after notifyDataSetChanged the pager removes it.
            if (mFragments.contains(object))
            {
                return mFragments.indexOf(object);
            }

            return POSITION_NONE;
        }

        public void removeFragment(int position)
        {
            try
            {
                // An out-of-range position is caught and only logged, and the list stays
                // unchanged.
                mFragments.remove(position);
                notifyDataSetChanged();
            }
            catch (Exception e)
            {
                Log.w("main_activity", "FragmentPagerAdapter removeFragment() exeption - " + e.getMessage());
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
        }

        public void replace(int position, Fragment fragment)
        {
            // The position must be an existing slot. The old fragment drops out of the list, so
            // getItemPosition reports POSITION_NONE for it and the pager replaces it.
            mFragments.set(position, fragment);
            notifyDataSetChanged();
        }

        public void addWithRemovement(int position, Fragment fragment)
        {

            // drop every page from the given position onwards
            for (int k = mFragments.size() - 1; k >= position; k--)
            {
                // Pages are removed from the end backwards, down to the given position, so no
                // index shifts during the loop. For example, [map, list, routes] with position 1
                // becomes [map], and the add then gives [map, fragment]. A position past the
                // current size makes the add throw IndexOutOfBoundsException.
                mFragments.remove(k);
            }

            mFragments.add(position, fragment);
            notifyDataSetChanged();
        }

        public boolean containsFragment(Fragment fragment)
        {
            return mFragments.contains(fragment);
        }

        public int getRealFragmentPosition(Fragment fragment)
        {

            // Lookup is by equals, which fragments inherit as identity. A page that is not in the
            // list, including a null reference, gives -1, which callers treat as "not in the
            // pager".
            if (containsFragment(fragment))
            {
                return mFragments.indexOf(fragment);
            }

            return -1;
        }
    }

    public void showSendDialogLayout()
    {

        if (General.isTablet(MainActivity.this))
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.send_dialog_layout);

            // A second request while the form is showing does nothing, so the form is never added
            // twice.
            if (layout.getVisibility() == View.VISIBLE)
            {
                return;
            }

            layout.setVisibility(View.VISIBLE);

            LinearLayout actionlayout = new LinearLayout(MainActivity.this);
            actionlayout.setOrientation(LinearLayout.HORIZONTAL);
            // a fragment's container needs an id
            actionlayout.setId(View.generateViewId());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The commit runs later on the UI thread, and the container is attached to the layout
            // just below, before the transaction executes and needs it.
            ft.add(actionlayout.getId(), SendPage.newInstance(), "someTag1");
            ft.commit();

            layout.addView(actionlayout);


        }
        else
        {
            // On other devices each call creates a new form at pager position 1, dropping every
            // page after the map.
            sendReportPage = SendPage.newInstance();
            goToPage(sendReportPage, 1);
        }

    }


    public void hideSendDialogLayout()
    {

        LinearLayout layout = (LinearLayout) findViewById(R.id.send_dialog_layout);
        // Removing the children also drops the container that showSendDialogLayout created, so the
        // next call builds a fresh one.
        layout.removeAllViewsInLayout();
        layout.setVisibility(View.GONE);

    }

}
