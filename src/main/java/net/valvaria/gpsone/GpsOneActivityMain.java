package net.valvaria.gpsone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * The application activity class responsible to interact with the user,
 * control the lifecycle of the application and launch other application and android activities.
 * 
 * Its main responsibility is to show an action bar navigation drawer detailing
 * the main five fragments associated with the five application services.
 * <ol>
 * 	<li>Geofences</li>
 * 	<li>Fused Location</li>
 * 	<li>Network Location</li>
 * 	<li>GNSS</li>
 * 	<li>Automation</li>
 * </ol>
 * 
 * To navigate through them, one can click on the appropriate navigation title and fragment
 * is then replaced by the selected one.  
 * 
 * @see net.valvaria.gpsone.GpsOneService
 * @see net.valvaria.gpsone.GpsOneFragmentGeofencing
 * @see net.valvaria.gpsone.GpsOneFragmentFusedLocation
 * @see net.valvaria.gpsone.GpsOneFragmentNetwork
 * @see net.valvaria.gpsone.GpsOneFragmentGnss
 * @see net.valvaria.gpsone.GpsOneFragmentAutomation
 * @see net.valvaria.gpsone.GpsOneFragmentMapOsm
 */
public class GpsOneActivityMain extends AppCompatActivity {
	private static final String TAG = "GPS_ONE";
	private static final String LOG_PREFIX = "ActivityMain: ";
	private static final boolean DEBUG = true;
	private static final int ACTIVITY_REQUEST_ID_MAP = 0;
	private static final int ACTIVITY_REQUEST_ID_PREFERENCE = 1;
	private static final int ACTIVITY_REQUEST_ID_BLUETOOTH_DISCOVERABLE = 2;
	private static final int PERMISSION_REQUEST = 0;
	
	/** Tells whether the service is bound to this activity or not **/
	private boolean mBound;
	
	/** Reference to the list view navigation **/
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mActionBarDrawerToggle;
	
	private ViewPager mPager;
	private GpsOneFragmentsPager mGpsOneFragmentsPager;
	private GpsOneFragmentMap mMapfragment;
	private int mCurrentMapType;
	
	private boolean mPermissionLocationCoarse;
	private boolean mPermissionLocationFine;
	private boolean mPermissionLocationBackground;
	
	/** The service to be used by any of the fragments **/
	private GpsOneService mService;
	
	/**
	 * Creates Activity views and initialize locations service.
	 * 
	 * Initializes the fragments and selects the one saved in the
	 * instance state, if any.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (DEBUG) Log.d(TAG, LOG_PREFIX + "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// Hide "MainFab"
		findViewById(R.id.MainFab).setVisibility(View.INVISIBLE);
		
		// Assign default map member state
		mMapfragment = null;
		// -1 never equals a preference map type, so the first bound check always creates the map
		// fragment.
		mCurrentMapType = -1;
		
		// Assign default service state
		mService = null;
		
		// Make sure this service is started even if application is not bound. 
		startService(new Intent(this, GpsOneService.class));
		
		// Bind to this application service using mConnection callback
		mBound = false;
		Intent intent = new Intent(this, GpsOneService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
		// Retrieve the saved fragment position, GNSS by default.
		int fragmentNumber = GpsOneFragmentsPager.FRAGMENT_GNSS;
		// "position" is written in onSaveInstanceState from the pager's current item.
		if (savedInstanceState != null) fragmentNumber = savedInstanceState.getInt("position");
		
		mGpsOneFragmentsPager = new GpsOneFragmentsPager(getSupportFragmentManager(), fragmentNumber);
		
		// Initialize the swipe views and navigation elements
		mPager = findViewById(R.id.Pager);
		mPager.setAdapter(mGpsOneFragmentsPager.getAdapter());
		mPager.addOnPageChangeListener(mSimpleOnPageChangeListener);
		// Keep all the other fragments alive
		mPager.setOffscreenPageLimit(GpsOneFragmentsPager.FRAGMENT_NUMBER - 1);
		
		// 1. Set the toolbar as actionbar
		final Toolbar toolbar = findViewById(R.id.MainToolbar);
		setSupportActionBar(toolbar);
		
		// 2. Set the adapter for the list view
		mDrawerList = findViewById(R.id.NavList);
        mDrawerList.setAdapter(new GpsOneNavigationDrawer(this).getAdapter());
        // 3. Set the list's click listener
        mDrawerList.setOnItemClickListener(mOnNavigationListener);
        
        mDrawerLayout = findViewById(R.id.DrawerLayout);
        mActionBarDrawerToggle = new ActionBarDrawerToggle(
        		this,									// host Activity
        		mDrawerLayout,							// DrawerLayout object
        		toolbar, 								// toolbar for the main activity 
        		R.string.drawer_open, 					// "open drawer" description for accessibility
        		R.string.drawer_close) {				// "close drawer" description for accessibility
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				invalidateOptionsMenu();
				// Set the title on the action bar
				ActionBar actionbar = getSupportActionBar();
				// The title comes from the drawer row at the pager's current position, which
				// relies on both having the same order.
				if (actionbar != null) actionbar.setTitle(mDrawerList.getAdapter().getItem(mPager.getCurrentItem()).toString());
			}
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                // Set the title on the action bar
                ActionBar actionbar = getSupportActionBar();
                if (actionbar != null) actionbar.setTitle(R.string.app_name);
            }
        };
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);
		
		// 4. Select the initial fragment and set its title
		mPager.setCurrentItem(fragmentNumber);
		mDrawerList.setItemChecked(fragmentNumber, true);
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) actionbar.setTitle(mDrawerList.getAdapter().getItem(fragmentNumber).toString());
		
		// 5. Initialize Google Mobile Ads SDK if device supports ADS and not Automotive or Wear OS
		AdView adView = findViewById(R.id.AdView);
		if (adView != null) {
			PackageManager packageManager = getPackageManager();
			if (packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE) || packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)) {
				adView.setVisibility(View.GONE);
			} else {
				// Ads are loaded only off automotive and watch devices. Elsewhere the view is
				// removed from the layout.
				MobileAds.initialize(this);
				AdRequest.Builder adBuilder = new AdRequest.Builder();
				AdRequest adRequest = adBuilder.build();
				adView.loadAd(adRequest);
			}
		}
		
		// 6. Initialize foreground & background permissions
		mPermissionLocationCoarse = false; mPermissionLocationFine = false; mPermissionLocationBackground = false;
		checkPermissions(true);
		
		// The launching intent can ask for these dialogs. onNewIntent handles the same extras when
		// the activity already exists.
		if (getIntent().getBooleanExtra("StopAutomationDialog", false)) {
			StopAutomationDialog dialog = new StopAutomationDialog();
			dialog.show(getSupportFragmentManager(), "StopAutomationDialog");
		}
		if (getIntent().getBooleanExtra("BluetoothDisconnectDialog", false)) {
			BluetoothDisconnectDialog dialog = new BluetoothDisconnectDialog();
			dialog.show(getSupportFragmentManager(), "BluetoothDisconnectDialog");
		}
	}
	
	/**
	 * Establishes a connection with the service. We use an explicit
	 * class name because we want a specific service implementation that
	 * we know will be running in our own process (and thus won't be
	 * supporting component replacement by other applications).
	 * 
	 * @see android.content.ServiceConnection
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,	IBinder service) {
            if (DEBUG) Log.i(TAG, LOG_PREFIX + "onServiceConnected");
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            GpsOneService.LocalBinder binder = (GpsOneService.LocalBinder) service;
            mService = binder.getService();
            // mBound is set to true inside the call, before the fragments get the service. The
            // three calls below all test mBound and would do nothing if they ran first.
            mGpsOneFragmentsPager.setService(mService, (mBound = true));
            setKeepScreenOn();
            checkPermissions(false);
            checkAndCreateMapFragment();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
            if (DEBUG) Log.i(TAG, LOG_PREFIX + "onServiceDisconnected");
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mGpsOneFragmentsPager.setService((mService = null), (mBound = false));
            setMapService(mService, mBound);
		}
	};
	
	private void checkPermissions(boolean request) {
		ArrayList<String> list = new ArrayList<String>();
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (request) list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		} else if (!mPermissionLocationCoarse) {
			mPermissionLocationCoarse = true; Log.i(TAG, LOG_PREFIX + "Permission ACCESS_COARSE_LOCATION = " + mPermissionLocationCoarse);
			// mService is null until bound, so the event is sent only while bound.
			if (mBound) {
				Bundle bundle = new Bundle();
				bundle.putString("permission", Manifest.permission.ACCESS_COARSE_LOCATION);
				mService.sendEvent(GpsOneEvent.EVENT_PERMISSION, bundle);
			}
			// From Android 11 (SDK above Q) background location cannot be asked together with
			// foreground location, so it is queued only once coarse access is first seen as
			// granted. This happens even when request is false, so a re-check after a grant can
			// raise the background prompt.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (request) list.add(Manifest.permission.ACCESS_FINE_LOCATION);
		} else if (!mPermissionLocationFine) {
			mPermissionLocationFine = true; Log.i(TAG, LOG_PREFIX + "Permission ACCESS_FINE_LOCATION = " + mPermissionLocationFine);
			if (mBound) {
				Bundle bundle = new Bundle();
				bundle.putString("permission", Manifest.permission.ACCESS_FINE_LOCATION);
				mService.sendEvent(GpsOneEvent.EVENT_PERMISSION, bundle);
			}
			// Same rule as for coarse access: on Android 11+ a fresh fine-location grant queues
			// the separate background request.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// On Android 10 (exactly Q) background location is asked in the same request as
				// the foreground permissions, but only when request is true. Below Q the
				// permission does not exist and is never checked.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && request) list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			} else if (!mPermissionLocationBackground) {
				mPermissionLocationBackground = true; Log.i(TAG, LOG_PREFIX + "Permission ACCESS_BACKGROUND_LOCATION = " + mPermissionLocationBackground);
				if (mBound) {
					Bundle bundle = new Bundle();
					bundle.putString("permission", Manifest.permission.ACCESS_BACKGROUND_LOCATION);
					mService.sendEvent(GpsOneEvent.EVENT_PERMISSION, bundle);
				}
			}
		}
		
		// All location requests share one request code, handled in onRequestPermissionsResult.
		// Nothing is asked when every needed permission is held.
		if (!list.isEmpty()) ActivityCompat.requestPermissions(this, list.toArray(new String[0]), PERMISSION_REQUEST);
	}
	
	private void finishGracefully() {
		// The prompt appears only while bound and while geofences exist or any service mode runs.
		// If not bound, the service is stopped without asking.
		if (mBound && (!mService.getGeofenceList().isEmpty() || mService.isFusedLocationStarted() || mService.isNetworkStarted() || mService.isGnssStarted() || mService.isAutomationStarted())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_msg_exit)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_exit, (dialog, id) -> {
					// The activity is still bound here, so the service ends only once onDestroy
					// unbinds.
					stopService(new Intent(getApplicationContext(), GpsOneService.class));
					finish();
				})
				.setNegativeButton(R.string.dialog_cancel, (dialog, id) -> dialog.dismiss());
				
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			stopService(new Intent(this, GpsOneService.class));
			finish();
		}
	}
	
	private void checkAndCreateMapFragment() {
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			if (mBound) {
				final int mapType = mService.getPreferences().getMapType();
				// This also runs on every onResume, so a map type changed in the preferences
				// screen replaces the fragment when the user returns. An unchanged type leaves it
				// alone.
				if (mapType != mCurrentMapType) {
					FragmentManager fragmentManager = getSupportFragmentManager();
					// The old map is unregistered before the replacement is committed, so the
					// service never holds two maps.
					mService.unregisterMap();
					androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					switch (mapType) {
					// Map type 1 selects GpsOneFragmentMapGms; any other value falls back to
					// GpsOneFragmentMapOsm.
					case 1: mMapfragment = new GpsOneFragmentMapGms(); break;
					default: mMapfragment = new GpsOneFragmentMapOsm(); break;
					}
					fragmentTransaction.replace(R.id.MapFragmentContainer, mMapfragment);
					fragmentTransaction.commit();
					// The new fragment gets the service first, then is registered with the current
					// page index.
					setMapService(mService, mBound);
					mService.registerMap(mMapfragment, mPager.getCurrentItem());
		    		mCurrentMapType = mapType;
				}
			}
		}
	}
	
	private void registerMap(int fragmentNumber) {
		if (getResources().getBoolean(R.bool.has_two_panes) && mBound && mMapfragment != null) {
			mService.unregisterMap();
			mService.registerMap(mMapfragment, fragmentNumber);
		}
	}
	
	private void setKeepScreenOn() {
		if (mBound) {
			if (mService.getPreferences().getKeepScreenOn()) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
	
	private void setMapService(GpsOneService service, boolean bound) {
		if (getResources().getBoolean(R.bool.has_two_panes) && mMapfragment != null) {
    		mMapfragment.onServiceConnection(service, bound);
    	}
	}
	
	private void unregisterMap() {
		if (getResources().getBoolean(R.bool.has_two_panes) && mBound) {
			mService.unregisterMap();
		}
	}
	
	
	/**
	 * Receive the result from a previous call to
	 * {@link #startActivityForResult(Intent, int)}.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    	switch(requestCode) {
    	case ACTIVITY_REQUEST_ID_BLUETOOTH_DISCOVERABLE:
    		if (resultCode == Activity.RESULT_CANCELED) {
    			Log.i(TAG, LOG_PREFIX + "Bluetooth discoverability cancelled");
    		} else {
    			Log.i(TAG, LOG_PREFIX + "Bluetooth discoverability granted (" + resultCode + ")");
    			// Any result other than cancel counts as granted, and the value is only logged.
    			if (mBound) mService.bluetoothWaitPeerConnection();
    		}
    		break;
    	// Results are ignored here. Preference changes are picked up in onResume through
    	// setKeepScreenOn and checkAndCreateMapFragment.
    	case ACTIVITY_REQUEST_ID_MAP:
    	case ACTIVITY_REQUEST_ID_PREFERENCE:
    		break;
		default: super.onActivityResult(requestCode, resultCode, data);
    	}
    }
	
	/**
	 * Invoked when the activity may be temporarily destroyed,
	 * to save the states of all the fragments.
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("position", mPager.getCurrentItem());
        super.onSaveInstanceState(savedInstanceState);
    }
	
	private Intent getGeoUriShareIntent(Location location) {
		if (location != null) {
			// Example: latitude 48.8584 and longitude 2.2945 give "geo:48.8584,2.2945".
			Uri geoLocation = Uri.parse("geo:" + location.getLatitude() + "," + location.getLongitude());
			
			Intent intent = new Intent().setAction(Intent.ACTION_SEND);
			// Both the androidx and the older support-library key names are set, so a receiver
			// reading either finds the calling package and activity.
			intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", this.getPackageName());
			intent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", this.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			
			Activity activity = null;
			// Unwraps ContextWrapper layers until an Activity is found. Here this is the activity
			// itself, so the first pass matches.
			for (Context context = this; context instanceof ContextWrapper; context = ((ContextWrapper)context).getBaseContext()) {
				if (context instanceof Activity) {
					activity = (Activity)context;
					break;
				}
			}
			if (activity != null) {
				android.content.ComponentName componentName = activity.getComponentName();
				intent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", componentName);
				intent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", componentName);
			}
			
	        intent.setType("text/plain");
	        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.dialog_share_my_location_subject));
	        intent.putExtra(Intent.EXTRA_TEXT, (CharSequence) (
	        	geoLocation.toString() + "\n\n" +
	        	"https://www.google.com/maps/@" + location.getLatitude() + "," + location.getLongitude() + ",19z \n\n" +
	        	"http://www.openstreetmap.org/#map=19/" + location.getLatitude() + "/" + location.getLongitude() + "\n\n"
	        ));
	        intent.setAction("android.intent.action.SEND");
	        intent.removeExtra("android.intent.extra.STREAM");
	        
	        intent.setClipData(null); intent.setFlags(intent.getFlags() & ~Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        
	        return intent;
		}
		return null;
	}
	
	/*
	 * The callback interface detailing the requested permissions
	 * of the calling application
	 * 
	 * @see androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		if (DEBUG) Log.d(TAG, LOG_PREFIX + "onRequestPermissionsResult");
		switch(requestCode) {
		case PERMISSION_REQUEST:
			// permissions and grantResults are parallel arrays. The grant value is not read,
			// because checkPermissions queries the real state again.
			for (int index = 0; index < grantResults.length; ++index)
				switch (permissions[index]) {
				case Manifest.permission.ACCESS_COARSE_LOCATION:
				case Manifest.permission.ACCESS_FINE_LOCATION:
				case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
					// Re-checking with request false never re-prompts foreground access, but on
					// Android 11+ it can queue the background request after a fresh foreground
					// grant.
					checkPermissions(false);
					break;
				}
			break;
		default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Unregister the map and unbind from the service.
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (DEBUG) Log.d(TAG, LOG_PREFIX + "onDestroy");
		// Unregisters the map before unbinding, while mService is still usable.
		unregisterMap();
		super.onDestroy();
		// The binding made in onCreate is released even when the service never connected or has
		// disconnected, and the flag is cleared so no later path uses the service.
		unbindService(mConnection);
		mBound = false;
	}
	
	/**
	 * To call {@link #finishGracefully() finishGracefully} method when back button is pressed.
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
	    finishGracefully();
	}
	
	@Override
	public void onStart() {
		if (GpsOneActivityMain.DEBUG) Log.d(TAG, LOG_PREFIX + "onStart");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		if (DEBUG) Log.d(TAG, LOG_PREFIX + "onResume");
		super.onResume();
		setKeepScreenOn();
		checkPermissions(false);
		checkAndCreateMapFragment();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (DEBUG) Log.d(TAG, LOG_PREFIX + "onNewIntent");
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("StopAutomationDialog", false)) {
			StopAutomationDialog dialog = new StopAutomationDialog();
			dialog.show(getSupportFragmentManager(), "StopAutomationDialog");
		}
		if (intent.getBooleanExtra("BluetoothDisconnectDialog", false)) {
			BluetoothDisconnectDialog dialog = new BluetoothDisconnectDialog();
			dialog.show(getSupportFragmentManager(), "BluetoothDisconnectDialog");
		}
	}
	
	@Override
	public void onPause() {
		if (GpsOneActivityMain.DEBUG) Log.d(TAG, LOG_PREFIX + "onPause");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if (GpsOneActivityMain.DEBUG) Log.d(TAG, LOG_PREFIX + "onStop");
		super.onStop();
	}
	
	/**
	 * Synchronize the state of the navigation drawer
	 * from the ActionBarDrawerToggle.
	 * 
	 * @see androidx.appcompat.app.AppCompatActivity#onPostCreate(android.os.Bundle)
	 */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
    	if (DEBUG) Log.d(TAG, LOG_PREFIX + "onPostCreate");
        super.onPostCreate(savedInstanceState);
        // Runs after state restore, so the drawer indicator matches the restored drawer state.
        mActionBarDrawerToggle.syncState();
    }
	
	/**
	 * Tell the {@link ActionBarDrawerToggle ActionBarDrawerToggle} that the
	 * configuration has changed to properly resize the hamburger drawable.
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (DEBUG) Log.d(TAG, LOG_PREFIX + "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		
		mActionBarDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	
	////////////////////////////////////////////////////////
	/////// OPTIONS MENU IN ACTION BAR CALLBACKS /////////// 
	////////////////////////////////////////////////////////
	
	/**
	 * A menu is instantiated the first time it is needed and then the {@link #onPrepareOptionsMenu onPrepareOptionsMenu} method
	 * is called to prepare the menu. 
	 * 
	 * Inflate the menu; this adds items to the action bar if it is present.
	 * 
	 * @see R.menu#activity_main
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The {@link #onOptionsItemSelected onOptionsItemSelected} is called to manage menu drop down items selection.
	 * 
	 * @return true if the menu item has been handled, false otherwise.
	 * @see R.id#MainMenuAbout
	 * @see R.id#MainMenuMap
	 * @see R.id#MainMenuSettings
	 * @see R.id#MainMenuExit
	 * 
	 * @param item The one selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the touched item to ActionBarDrawerToggle, if it handled
	    // the touched item, do nothing else
	    if (mActionBarDrawerToggle.onOptionsItemSelected(item)) return true;
	    
		switch (item.getItemId()) {
	    
	    case R.id.MainMenuShareLocation:
			Location location = null;
			// Geofencing shows the fused location and automation shows the GNSS location. When
			// unbound, location stays null and the toast is shown.
			if (mBound)
				switch (mPager.getCurrentItem()) {
				case GpsOneFragmentsPager.FRAGMENT_GEOFENCING:
				case GpsOneFragmentsPager.FRAGMENT_FUSED_LOCATION:
					location = mService.fusedLocationGetLastLocation(); break;
				case GpsOneFragmentsPager.FRAGMENT_NETWORK: location = mService.networkGetLastLocation(); break;
				case GpsOneFragmentsPager.FRAGMENT_GNSS:
				case GpsOneFragmentsPager.FRAGMENT_AUTOMATION:
					location = mService.gnssGetLastLocation(); break;
				}
			if (location != null) {
				// location is non-null here, so getGeoUriShareIntent does not return null.
				startActivity(Intent.createChooser(getGeoUriShareIntent(location), getResources().getText(R.string.dialog_share_my_location_with)));
			} else {
				GpsOneUtils.showToast(this, R.string.toast_no_location_available);
			}
			return true;
	    
	    case R.id.MainMenuMap:
	        Intent mapIntent = new Intent(this, GpsOneActivityMap.class);
	        // The map activity receives the current page index so it can show the same service.
	        mapIntent.putExtra("net.valvaria.gpsone.MAP_EXTRA", mPager.getCurrentItem());
	        startActivityForResult(mapIntent, ACTIVITY_REQUEST_ID_MAP);
	        return true;
	        
	    case R.id.MainMenuSettings: {
	    	Intent preferenceIntent = new Intent(this, GpsOneActivityPreference.class);
	        startActivityForResult(preferenceIntent, ACTIVITY_REQUEST_ID_PREFERENCE);
	        return true;
	    } case R.id.MainMenuBluetooth:
	    	if (mBound) mService.bluetoothEnableDiscoverability(this, ACTIVITY_REQUEST_ID_BLUETOOTH_DISCOVERABLE);
	    	return true;
	    case R.id.MainMenuAbout:
	    	AboutDialog aboutDialog = new AboutDialog();
	    	aboutDialog.show(getSupportFragmentManager(), "AboutDialog");
	    	return true;
	    case R.id.MainMenuExit:
	    	finishGracefully();
	    	return true;
	    }
	    
	    // Items not handled above, including fragment menu items, fall through to the superclass.
	    boolean handled = super.onOptionsItemSelected(item);
	    if (!handled) Log.w(TAG, LOG_PREFIX + "Menu item NOT HANDLED !!!");
	    return handled;
	}
	
	/**
	 * Prepare the Screen's standard options menu to be displayed. This is
	 * called right before the menu is shown, every time it is shown.
	 * 
	 * @param menu The options menu as last shown or first initialized.
	 * 
	 * @return true if the menu is to be displayed, false otherwise.
	 * 
	 * @see R.id#MainMenuMap
	 * @see R.id#MainMenuBluetooth
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the nav drawer is open, hide action items related to the content view
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		menu.setGroupVisible(Menu.NONE, !drawerOpen);
		
		// Hide menu item Map if there are two panes
		if (getResources().getBoolean(R.bool.has_two_panes)) {
	        MenuItem item = menu.findItem(R.id.MainMenuMap);
	        // Two-pane layouts show the map beside the pages, so the separate map activity is not
	        // offered.
	        item.setEnabled(false);
	        item.setVisible(false);
		}
		
		// Hide menu item Bluetooth if device doesn't support Bluetooth
		if (BluetoothAdapter.getDefaultAdapter() == null) {
	        MenuItem item = menu.findItem(R.id.MainMenuBluetooth);
	        item.setEnabled(false);
	        item.setVisible(false);
		}
		
		// Toggle visibility of fragments option menu items
		mGpsOneFragmentsPager.setOptionsMenuVisible(!drawerOpen);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	///////////////////////////////////////////////////////////////////////
	///////// NAVIGATION DRAWER IN ACTION BAR CALLBACKS //////////////////// 
	///////////////////////////////////////////////////////////////////////
	
	/**
	 * Updates the title, the drawer selection, the map and the FAB when a page is selected.
	 */
	private final ViewPager.SimpleOnPageChangeListener mSimpleOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			ActionBar actionbar = getSupportActionBar();
			if (actionbar != null) actionbar.setTitle(mDrawerList.getAdapter().getItem(position).toString());
			mDrawerList.setItemChecked(position, true);
			// Re-registers the map with the new page so the side map follows the selected service.
			registerMap(position);
			mGpsOneFragmentsPager.animateFab(position);
        } 
    };
	
    /**
     * Listener for navigation through the drawer list view. It shows the chosen item in the drawer view. 
     */
	private final AdapterView.OnItemClickListener mOnNavigationListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			mPager.setCurrentItem(position);
			mDrawerLayout.closeDrawer(mDrawerList, true);
		}
	};
	
	
	/////////////////////////////////////////////////
	//////////// INNER HELPER CLASSES ///////////////
	/////////////////////////////////////////////////
	
	public static class AboutDialog extends DialogFragment {
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	        Context context = getContext();
	        
	        View view = View.inflate(context, R.layout.dialog_about, null);
	        TextView aboutVersion = view.findViewById(R.id.AboutVersion);
			String version = "";
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, LOG_PREFIX + e.getMessage());
			}
			// If the package lookup fails, version stays empty and only the label is shown.
			aboutVersion.setText(getResources().getString(R.string.dialog_about_version) + version);
			
	        TextView aboutOsm = view.findViewById(R.id.AboutCreditOsm);
	        aboutOsm.setMovementMethod(LinkMovementMethod.getInstance());
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setView(view);
	        
	        return builder.create();
		}
		
	}
	
	public static class BluetoothDisconnectDialog extends DialogFragment {
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	        View view = View.inflate(getContext(), R.layout.dialog_bt_disconnected, null);
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setView(view);
	        
	        return builder.create();
		}
		
	}
	
	public static class StopAutomationDialog extends DialogFragment {
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(R.string.dialog_msg_stop_automation)
	            .setPositiveButton(R.string.dialog_stop, (dialog, id) -> {
	            	GpsOneActivityMain activity = (GpsOneActivityMain) getActivity();
	            	// Stops automation if running, otherwise GNSS, never both in one tap. Nothing
	            	// happens while unbound.
	            	if (activity.mBound) {
		            	if (activity.mService.isAutomationStarted()) activity.mService.automationStop();
		    	    	else if (activity.mService.isGnssStarted()) activity.mService.gnssStop();
	            	}
	            })
	            .setNegativeButton(R.string.dialog_cancel, (dialog, id) -> dismiss());
	        
	        // Back and outside taps do not dismiss; only the two buttons close the dialog.
	        setCancelable(false);
	        
	        // Create the AlertDialog object and return it
	        return builder.create();
		}
		
	}
	
	/**
	 * Item order here must match the pager order and the FRAGMENT_* constants. Titles are looked
	 * up by pager position and clicks set the pager to the clicked row.
	 */
	public class GpsOneNavigationDrawer {
		
		public class Item {
			private final int mIcon;
			private final int mTitle;
			
			private Item(int icon, int title) {
				super(); mIcon = icon; mTitle = title;
			}
			
			@Override
			public String toString() {
				return getString(mTitle);
			}
		}
		
		public class Adapter extends ArrayAdapter<Item> {
			private final int mLayoutResourceId;
			private final Context mContext;
			private final Item[] mItems;
			
			private Adapter(Context context, int layoutResourceId, Item[] items) {
				super(context, layoutResourceId, items);
				mLayoutResourceId = layoutResourceId; mContext = context; mItems = items;
			}
		
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				Holder holder = null;
		        // A recycled row reuses the holder stored in its tag. Only a new row inflates the
		        // layout and looks up its views.
		        if(row == null) {
		        	// mContext must be an AppCompatActivity; the drawer is built with this
		        	// activity.
		        	LayoutInflater inflater = ((AppCompatActivity) mContext).getLayoutInflater();
		            row = inflater.inflate(mLayoutResourceId, parent, false);
		            holder = new Holder();
		            holder.imgIcon = row.findViewById(R.id.Icon);
		            holder.txtTitle = row.findViewById(R.id.Title);
		            row.setTag(holder);
		        } else {
		            holder = (Holder) row.getTag();
		        }
		        Item item = mItems[position];
		        holder.imgIcon.setImageResource(item.mIcon);
		        holder.txtTitle.setText(item.mTitle);
		        return row;
			}
			
			public class Holder
		    {
		        private ImageView imgIcon;
		        private TextView txtTitle;
		        
		        private Holder() {}
		    }
		}
		
		private final Adapter mAdapter;
		
		private GpsOneNavigationDrawer(Context context) {
			super();
			Item[] items = {
					new Item(R.drawable.ic_geofence_white, R.string.fragment_geofencing),
					new Item(R.drawable.ic_fused_location_white, R.string.fragment_fused_location),
					new Item(R.drawable.ic_leak_add_white, R.string.fragment_network),
					new Item(R.drawable.ic_satellites_white, R.string.fragment_gnss),
					new Item(R.drawable.ic_repeat_white, R.string.fragment_automation)
					};
			mAdapter = new Adapter(context, R.layout.list_item_navigation_drawer, items);
		}
		
		private Adapter getAdapter() {
			return mAdapter;
		}
	}
	
	
	/**
	 * Five fragments: <b>Geofencing</b>, <b>Fused Location</b>, <b>Network</b>,
	 * <b>GNSS (Global Navigation Satellite System)</b>, <b>Automation</b>.
	 * 
	 * The swipe views fragments objects are created at the same time the activity gets created.
	 * 
	 * @see net.valvaria.gpsone.GpsOneFragmentGeofencing
	 * @see net.valvaria.gpsone.GpsOneFragmentFusedLocation
	 * @see net.valvaria.gpsone.GpsOneFragmentNetwork 
	 * @see net.valvaria.gpsone.GpsOneFragmentGnss
	 * @see net.valvaria.gpsone.GpsOneFragmentAutomation
	 */
	public class GpsOneFragmentsPager {
		/**
		 * These values are pager positions and also drawer row indices, saved and restored under
		 * "position".
		 */
		private static final int FRAGMENT_GEOFENCING = 0;
		private static final int FRAGMENT_FUSED_LOCATION = 1;
		private static final int FRAGMENT_NETWORK = 2;
		private static final int FRAGMENT_GNSS = 3;
		private static final int FRAGMENT_AUTOMATION = 4;
		
		/**
		 * Must equal the length of the pager items and of the drawer items, because loops index 0
		 * to FRAGMENT_NUMBER - 1.
		 */
		private static final int FRAGMENT_NUMBER = 5;
		
		public class Adapter extends FragmentPagerAdapter {
			private final GpsOneFragment[] mItems;
			/**
			 * Holds whatever instantiateItem returned, keyed by position. getFragment reads this
			 * map, never mItems, so it returns only pages that are currently instantiated and null
			 * for the rest.
			 */
			private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();
			
			private Adapter(FragmentManager fm, GpsOneFragment[] items) {
				// only the current fragment is resumed
				super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
				mItems = items;
			}
			
			private GpsOneFragment getFragment(int index) {
				// Returns null for a position not yet instantiated or already destroyed, so every
				// caller checks for null.
				return (GpsOneFragment) mFragments.get(index);
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				mFragments.remove(position);
				super.destroyItem(container, position, object);
			}
			
			/** return the number of fragments **/
			@Override
			public int getCount() {
				return mItems.length;
			}
			
			/** Return the Fragment associated to position **/
			@Override
			public Fragment getItem(int position) {
				return mItems[position];
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Fragment fragment = (Fragment) super.instantiateItem(container, position);
				mFragments.put(position, fragment);
				if (mBound) ((GpsOneFragment) fragment).onServiceConnection(mService, mBound);
				return fragment;
			}
		}
		
		
		private final Adapter mAdapter;
		
		private GpsOneFragmentsPager(FragmentManager fm, int first) {
			super();
			GpsOneFragment[] items = {
				new GpsOneFragmentGeofencing(),
				new GpsOneFragmentFusedLocation(),
				new GpsOneFragmentNetwork(),
				new GpsOneFragmentGnss(),
				new GpsOneFragmentAutomation()
			};
			Bundle args = new Bundle();
			args.putBoolean("show", true);
			// first indexes the items array, so it must be 0 to 4. Only that fragment gets the
			// "show" argument.
			items[first].setArguments(args);
			mAdapter = new Adapter(fm, items);
		}
		
		private Adapter getAdapter() {
			return mAdapter;
		}
		
		/**
		 * Fragments instantiated later get the service in instantiateItem.
		 */
		private void setService(GpsOneService service, boolean bound) {
			for (int index = 0; index < FRAGMENT_NUMBER; ++index) {
				if (mAdapter.getFragment(index) != null) mAdapter.getFragment(index).onServiceConnection(service, bound);
            }
	    }
		
		private final FloatingActionButton.OnVisibilityChangedListener mOnFabChangeListener = new FloatingActionButton.OnVisibilityChangedListener() {
			@Override
			public void onShown(FloatingActionButton fab) {
			}
			@Override
			public void onHidden(FloatingActionButton fab) {
				// Reads the pager at hide time rather than using a stored position, so fast page
				// changes end with the FAB of the page actually showing.
				final int pos = mPager.getCurrentItem();
				if (mAdapter.getFragment(pos) != null) mAdapter.getFragment(pos).showFab(mOnFabChangeListener);
			}
		};
		
		/**
		 * Hides the first page FAB found shown. Its onHidden callback then shows the FAB of the
		 * page current at that moment. Example: going from page 3 to page 0 hides page 3's FAB,
		 * then page 0's appears.
		 */
		private void animateFab(int pos) {
			int index = 0;
			for (; index < FRAGMENT_NUMBER; ++index)
				if (mAdapter.getFragment(index) != null) {
					if (mAdapter.getFragment(index).isFabShown()) {
						mAdapter.getFragment(index).hideFab(mOnFabChangeListener);
			            break;
					}
				}
			// index reaching FRAGMENT_NUMBER means no FAB was shown, so there is no hide callback
			// to chain from and the current one is shown directly.
			if (index >= FRAGMENT_NUMBER) if (mAdapter.getFragment(pos) != null) mAdapter.getFragment(pos).showFab(mOnFabChangeListener);
		}
		
		private void setOptionsMenuVisible(boolean visible) {
			for (int index = 0; index < FRAGMENT_NUMBER; ++index)
				if (mAdapter.getFragment(index) != null) mAdapter.getFragment(index).onOptionsMenuVisible(visible);
		}
		
	}
	
}
