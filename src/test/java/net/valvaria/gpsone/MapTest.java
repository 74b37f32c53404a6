/*
 * Tests the map screen opened from the main screen's map menu item, and the map shown beside the
 * pages on large landscape screens. Before each test all location permissions are granted, GPS is
 * enabled and the active network is cleared. Tests launch the main screen, start a page's source
 * with the FAB, open the map activity from the intent the menu started, then inject GPS fixes one
 * second apart and inspect either the osmdroid MapView's overlays or the GoogleMap's markers,
 * circles and camera. The "map_type" preference picks the map: left unset the osmdroid fragment
 * appears, "1" gives Google Maps. With "fused_location_max_wait_time" at "5", tests idle five
 * seconds for fused fixes to be handed over as a batch.
 */
package net.valvaria.gpsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.class)
public class MapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /**
     * Runs before each test, so every launch has its permissions and GPS provider ready.
     */
    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // No network here: osmdroid's tile downloader sees none and stays off.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void mapMenuShowsOsmMapOfGnssPageAndRecentresAfterUserScroll() throws Exception {
        Activity main = AndroidHost.launch().get();
        main.findViewById(R.id.MainFab).performClick();                 // start GNSS
        AppCompatActivity map = openMap(main);
        MapView mapView = osmView(map);

        // Accuracy 12 m and bearing 90: the first fix adds compass, marker and accuracy circle,
        // zooms to 18 and centres on the fix.
        fix(48.8584, 2.2945, 12f, 90f);
        assertTrue(has(mapView, CompassOverlay.class));
        Marker marker = only(mapView, Marker.class);
        assertEquals(48.8584, marker.getPosition().getLatitude(), 1e-6);
        // A bearing of 90 appears as marker rotation -90, with the sign flipped.
        assertEquals(-90f, marker.getRotation(), 0f);                     // the marker with bearing
        assertTrue(only(mapView, Polygon.class).isEnabled());             // accuracy circle
        assertEquals(18.0, mapView.getZoomLevelDouble(), 0);
        assertCentre(mapView, 48.8584, 2.2945);

        // Bearing -1 leaves the fix without a bearing; while following, the map pans and the
        // centre button stays hidden.
        fix(48.86, 2.30, 0f, -1f);                                        // later fix pans
        assertCentre(mapView, 48.86, 2.30);
        View centre = map.findViewById(R.id.MapCenterButton);
        assertFalse(centre.isShown());

        // Scrolling 200 by 100 pixels stops following and shows the centre button; the next fix no
        // longer pans.
        mapView.scrollBy(200, 100);                                       // the user moves the map
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(centre.isShown());
        fix(48.87, 2.31, 0f, -1f);                                        // no longer follows
        // Clicking centre recentres on the latest fix, 48.87 and 2.31, and hides the button again.
        centre.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertCentre(mapView, 48.87, 2.31);
        assertFalse(centre.isShown());
    }

    @Test
    public void googleMapTypeShowsLocationAndCentreButtonAfterGesture() throws Exception {
        // Committed before launch so the map activity reads Google Maps as its type.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_type", "1").commit();
        Activity main = AndroidHost.launch().get();
        main.findViewById(R.id.MainFab).performClick();
        AppCompatActivity map = openMap(main);
        GoogleMap google = googleMap(map);

        // One fix gives one marker, a circle of radius 20 from the accuracy, and camera zoom 18.
        fix(45.0, 5.0, 20f, -1f);
        assertEquals(1, google.getMarkers().size());
        assertEquals(20.0, google.getCircles().get(0).getRadius(), 0);
        assertEquals(18f, google.getCameraPosition().zoom, 0);

        View centre = map.findViewById(R.id.MapCenterButton);
        // Moving the camera away from the fix shows the centre button; clicking it returns the
        // target to latitude 45.
        google.performCameraMove(CameraUpdateFactory.newLatLng(new LatLng(44, 4)));
        ShadowLooper.idleMainLooper();
        assertTrue(centre.isShown());
        centre.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(45.0, google.getCameraPosition().target.latitude, 1e-9);
        assertFalse(centre.isShown());
    }

    @Test
    public void googleMapOfFusedLocationPageShowsTheBatch() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_type", "1")
                .putString("fused_location_max_wait_time", "5").commit();
        Activity main = AndroidHost.launch().get();
        // Page 1 is Fused Location; its FAB starts the fused source.
        selectPage(main, 1);
        main.findViewById(R.id.MainFab).performClick();                   // start fused location
        GoogleMap google = googleMap(openMap(main));

        // Three fixes a second apart, then a five-second idle: two batch markers plus the location
        // marker, the last at 45.002.
        fix(45.0, 5.0, 20f, -1f);
        fix(45.001, 5.0, 20f, -1f);
        fix(45.002, 5.0, 20f, -1f);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);                 // the batch is handed over
        // The batch's earlier fixes as batch markers, the last one as the location marker.
        assertEquals(3, google.getMarkers().size());
        assertEquals(45.002, google.getMarkers().get(2).getPosition().latitude, 1e-9);
    }

    @Test
    public void osmMapOfFusedLocationPageKeepsOnlyTheLastBatch() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fused_location_max_wait_time", "5").commit();
        Activity main = AndroidHost.launch().get();
        selectPage(main, 1);
        main.findViewById(R.id.MainFab).performClick();
        AppCompatActivity map = openMap(main);
        // Two batches of two fixes each, every batch flushed by a five-second idle.
        for (int batch = 0; batch < 2; batch++) {
            fix(45.0, 5.0, 20f, -1f);
            fix(45.001, 5.0, 20f, -1f);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        // The fragment's own marker list for the batch is read by reflection, since the map offers
        // no public way to tell which markers belong to it.
        List<Marker> tracked = ReflectionHelpers.getField(mapFragment(map), "mMarkerBatch");
        assertFalse(tracked.isEmpty());
        assertTrue(osmView(map).getOverlays().containsAll(tracked)); // the first batch's markers are gone
    }

    @Test
    public void changedMapTypeReplacesTheMapOnReturn() throws Exception {
        Activity main = AndroidHost.launch().get();
        main.findViewById(R.id.MainFab).performClick();
        ActivityController<AppCompatActivity> controller = mapController(main);
        fix(45.0, 5.0, 20f, -1f);
        assertTrue(mapFragment(controller.get()) instanceof GpsOneFragmentMapOsm);
        // The type changes while the map activity is paused; resume must swap the osmdroid
        // fragment for the Google one.
        controller.pause();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_type", "1").commit();
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(mapFragment(controller.get()) instanceof GpsOneFragmentMapGms);
        // The page's fix is drawn again on the new map, without a new fix.
        assertEquals(1, googleMap(controller.get()).getMarkers().size());   // the page's fix, drawn again
    }

    @Test
    @Config(qualifiers = "large-land")
    public void twoPaneShowsMapBesidePagesFollowingSelectedPage() throws Exception {
        Activity main = AndroidHost.launch().get();
        ShadowLooper.idleMainLooper();
        // In two-pane the map fragment sits in the main activity itself, in the container the map
        // activity uses.
        Fragment side = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.MapFragmentContainer);
        assertTrue(side instanceof GpsOneFragmentMapOsm);
        MapView mapView = (MapView) ((ViewGroup) side.getView().findViewById(R.id.MapViewContainer)).getChildAt(0);

        Menu menu = optionsMenu(main);
        // With the map on screen the map menu item is hidden; the GNSS page's menu is merged into
        // the main toolbar and its own toolbar is gone.
        assertFalse(menu.findItem(R.id.MainMenuMap).isVisible());
        assertNotNull(menu.findItem(R.id.GnssMenuSingleShot));            // the GNSS page's menu
        assertEquals(View.GONE, main.findViewById(R.id.GnssToolbar).getVisibility());
        assertTrue(menu.performIdentifierAction(R.id.GnssMenuNmea, 0));   // and it acts on the page
        // The NMEA item moves the GNSS page's inner pager to item 2.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.GnssViewPager)).getCurrentItem());

        selectPage(main, 0);                                              // Geofencing: fences handed back by the editor
        main.findViewById(R.id.MainFab).performClick();
        // On the Geofencing page the FAB starts the fence editor; its result is delivered straight
        // back to the main activity.
        Intent editor = shadowOf(main).getNextStartedActivity();
        ArrayList<GpsOneGeofence> fences = new ArrayList<>();
        fences.add(new GpsOneGeofence("home", 40.0, -3.0, 150f,
                GpsOneGeofence.GEOFENCE_TRANSITION_ENTER | GpsOneGeofence.GEOFENCE_TRANSITION_EXIT, GpsOneGeofence.NEVER_EXPIRE, 1000, 0));
        // The returned list with one fence becomes one titled marker and one circle on the side
        // map.
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(GpsOneActivityGeofences.GEOFENCES_EXTRA, fences));
        ShadowLooper.idleMainLooper();
        assertEquals("home", only(mapView, Marker.class).getTitle());
        only(mapView, Polygon.class);                                      // the fence's circle

        selectPage(main, 3);                                              // GNSS: its fix replaces the fences
        main.findViewById(R.id.MainFab).performClick();
        fix(40.001, -3.001, 5f, -1f);
        assertEquals(40.001, only(mapView, Marker.class).getPosition().getLatitude(), 1e-9);
    }

    // ---- helpers ----

    private ActivityController<AppCompatActivity> mapController(Activity main) {
        // The map menu item must start GpsOneActivityMap; that intent then builds the activity
        // here.
        shadowOf(main).clickMenuItem(R.id.MainMenuMap);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GpsOneActivityMap.class.getName(), intent.getComponent().getClassName());
        // Cast through Class<?> so every helper can share one controller type over
        // AppCompatActivity.
        @SuppressWarnings("unchecked")
        Class<AppCompatActivity> type = (Class<AppCompatActivity>) (Class<?>) GpsOneActivityMap.class;
        // setup brings the activity to resumed; idling then runs the map fragment's posted work.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private AppCompatActivity openMap(Activity main) {
        return mapController(main).get();
    }

    private static Fragment mapFragment(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.MapFragmentContainer);
    }

    private static MapView osmView(AppCompatActivity activity) {
        // The map view is the first child of its container.
        return (MapView) ((ViewGroup) activity.findViewById(R.id.MapViewContainer)).getChildAt(0);
    }

    private static GoogleMap googleMap(AppCompatActivity activity) {
        com.google.android.gms.maps.MapView view = (com.google.android.gms.maps.MapView)
                ((ViewGroup) activity.findViewById(R.id.MapViewContainer)).getChildAt(0);
        // The map arrives through a callback, so a one-element array holds it; idling lets the
        // callback run, and null is returned if it never did.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static void selectPage(Activity main, int row) {
        ((ListView) main.findViewById(R.id.NavList)).performItemClick(null, row, row);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);                 // the FAB's hide and show
    }

    private static Menu optionsMenu(Activity activity) {
        // Invalidating and idling rebuilds the toolbar's menu for the current page before it is
        // read.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.MainToolbar)).getMenu();
    }

    private void fix(double latitude, double longitude, float accuracy, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Zero accuracy or negative bearing leave the field unset, so the fix reports having no
        // accuracy or no bearing.
        if (accuracy > 0) location.setAccuracy(accuracy);
        if (bearing >= 0) location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Idling a second per fix puts successive fixes one second apart in simulated time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);                // fixes come a second apart
    }

    private static boolean has(MapView view, Class<? extends Overlay> type) {
        for (Overlay overlay : view.getOverlays()) if (type.isInstance(overlay)) return true;
        return false;
    }

    /**
     * Fails unless exactly one overlay of the type is on the map, then returns it.
     */
    private static <T extends Overlay> T only(MapView view, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Overlay overlay : view.getOverlays()) if (type.isInstance(overlay)) found.add(type.cast(overlay));
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Compares the map centre to within 1e-4 degrees of latitude and longitude.
     */
    private static void assertCentre(MapView view, double latitude, double longitude) {
        GeoPoint centre = (GeoPoint) view.getMapCenter();
        assertEquals(latitude, centre.getLatitude(), 1e-4);
        assertEquals(longitude, centre.getLongitude(), 1e-4);
    }
}
