/*
 * Tests the geofence editor activity and the main activity's Geofencing page on Robolectric, with
 * AndroidHost so the app's service runs. The editor is built by hand from the intent the main
 * button records, passed through a Parcel as the system would pass it, and its result goes back
 * the same way. Dialogs are found by their fragment tags and filled in field by field. The tests
 * cover adding, editing and removing fences, the map adjust dialog, fence files saved and opened
 * through recorded picker requests, bad input, the permission and connection checks, registering
 * the handed-back list, and the log lines written when simulated fixes enter, dwell in and leave a
 * fence.
 */
package net.valvaria.gpsone;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.class)
public class GeofencingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity main;
    /**
     * The request the main activity recorded for the editor. leave answers exactly this request,
     * so openEditor has to run before it.
     */
    private ShadowActivity.IntentForResult editorIntent;

    // The launcher activity, on the Geofencing page picked from the drawer.
    private void openGeofencingPage(String... granted) throws Exception {
        // Permissions are granted before launch because the page checks them at start; the button
        // test leaves background location out to reach its toast.
        shadowOf(app).grantPermissions(granted);
        main = AndroidHost.launch().get();
        ShadowLooper.idleMainLooper();
        ListView drawer = main.findViewById(R.id.NavList);
        // Position 0 of the drawer is the Geofencing page; the click needs no child view.
        drawer.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    private GpsOneActivityGeofences openEditor() {
        main.findViewById(R.id.MainFab).performClick();
        editorIntent = shadowOf(main).getNextStartedActivityForResult();
        // The button only records the start request. The test builds the editor from a parcelled
        // copy of that request and runs it to the resumed state.
        return Robolectric.buildActivity(GpsOneActivityGeofences.class, parcelled(editorIntent.intent)).setup().get();
    }

    // Android hands an activity a copy of the intent that went through the system, not the caller's.
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The extras hold GpsOneGeofence objects, which need the app's class loader to be read
        // back from the parcel.
        copy.setExtrasClassLoader(GpsOneGeofence.class.getClassLoader());
        return copy;
    }

    // Leaving the editor (back): its result goes back to the main activity.
    private void leave(GpsOneActivityGeofences editor) {
        editor.getOnBackPressedDispatcher().onBackPressed();
        // The editor set its result when back finished it. The main activity gets that code and a
        // parcelled copy of the result intent as the answer to editorIntent.
        shadowOf(main).receiveResult(editorIntent.intent, shadowOf(editor).getResultCode(), parcelled(shadowOf(editor).getResultIntent()));
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog dialog(GpsOneActivityGeofences editor, String tag) {
        // Idles first so the transaction that shows the dialog has committed; the fragment is
        // looked up by tag and has to exist.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The add button, then the edit dialog filled in.
    private AlertDialog addDialog(GpsOneActivityGeofences editor, String name, String lat, String lon, String radius) {
        // The add button is taken as the fourth child of the container that holds the empty-list
        // text, so this depends on that layout's order.
        View add = ((ViewGroup) editor.findViewById(R.id.FenceListEmpty).getParent()).getChildAt(3);
        add.performClick();
        AlertDialog dialog = dialog(editor, "editGeofence");
        type(dialog, R.id.GeofenceId, name);
        type(dialog, R.id.GeofenceLatitude, lat);
        type(dialog, R.id.GeofenceLongitude, lon);
        type(dialog, R.id.GeofenceRadius, radius);
        return dialog;
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static List<String> rows(GpsOneActivityGeofences editor) {
        ViewGroup list = editor.findViewById(R.id.FenceListContainer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.GeofenceText)).getText().toString());
        }
        return rows;
    }

    private static View row(GpsOneActivityGeofences editor, String name) {
        // indexOf gives -1 for a name not shown, and getChildAt then returns null, so the caller
        // fails on its next call.
        return ((ViewGroup) editor.findViewById(R.id.FenceListContainer)).getChildAt(rows(editor).indexOf(name));
    }

    @Test
    public void editorAddsEditsAndRemovesFences() throws Exception {
        openGeofencingPage(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        GpsOneActivityGeofences editor = openEditor();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.FenceListEmpty).getVisibility());

        AlertDialog dialog = addDialog(editor, "", "48.85", "2.35", "200");
        // An empty name keeps OK disabled; typing one enables it without closing the dialog.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        type(dialog, R.id.GeofenceId, "Home");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) dialog.findViewById(R.id.GeofenceTransitionDwell)).setChecked(true);
        ok(dialog);
        ok(addDialog(editor, "Work", "48.80", "2.30", "100"));
        // The newest fence is listed first: Work, added last, sits above Home.
        assertEquals(List.of("Work", "Home"), rows(editor));
        assertEquals(View.GONE, editor.findViewById(R.id.FenceListEmpty).getVisibility());

        // A tap on a row edits that fence: the same name with a new radius replaces it.
        row(editor, "Home").findViewById(R.id.GeofenceText).performClick();
        dialog = dialog(editor, "editGeofence");
        // The dialog is refilled from the stored fence, with the latitude in six decimals and the
        // dwell box still checked.
        assertEquals("48.850000", ((EditText) dialog.findViewById(R.id.GeofenceLatitude)).getText().toString());
        assertTrue(((CheckBox) dialog.findViewById(R.id.GeofenceTransitionDwell)).isChecked());
        type(dialog, R.id.GeofenceRadius, "300");
        ok(dialog);
        // Saving Home with a new radius replaces it instead of adding a second Home, and moves it
        // to the top.
        assertEquals(List.of("Home", "Work"), rows(editor));

        row(editor, "Work").findViewById(R.id.GeofenceDeleteButton).performClick();
        assertEquals(List.of("Home"), rows(editor));
        shadowOf(editor).clickMenuItem(R.id.GeofencesMenuRemoveAll);
        assertEquals(List.of(), rows(editor));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.FenceListEmpty).getVisibility());
    }

    @Test
    public void adjustDialogMovesTheFenceOnTheMap() throws Exception {
        openGeofencingPage(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        GpsOneActivityGeofences editor = openEditor();
        AlertDialog edit = addDialog(editor, "Home", "48.85", "2.35", "200");
        edit.findViewById(R.id.GeofenceAdjustButton).performClick();

        AlertDialog adjust = dialog(editor, "adjustGeofence");
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) adjust.findViewById(R.id.MapView)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        SeekBar radius = adjust.findViewById(R.id.GeofenceRadiusSeekBar);
        radius.setProgress(radius.getMax() / 2);     // sqrt(10,000,000) m
        map[0].performMapClick(new LatLng(48.86, 2.36));
        // A map tap and then a drag of the fence's marker both move the fence; the drag's point is
        // the one kept, and a single circle remains.
        map[0].performMarkerDrag(map[0].getMarkers().get(0), new LatLng(48.87, 2.37));
        assertEquals(1, map[0].getCircles().size());
        adjust.findViewById(R.id.GeofenceAdjustDoneButton).performClick();

        edit = dialog(editor, "editGeofence");
        assertEquals("Home", ((EditText) edit.findViewById(R.id.GeofenceId)).getText().toString());
        assertEquals("48.870000", ((EditText) edit.findViewById(R.id.GeofenceLatitude)).getText().toString());
        assertEquals("2.370000", ((EditText) edit.findViewById(R.id.GeofenceLongitude)).getText().toString());
        // Half of the bar's maximum gives sqrt(10,000,000), about 3162.28 m, shown as 3162; the
        // name survives the round trip through the adjust dialog.
        assertEquals("3162", ((EditText) edit.findViewById(R.id.GeofenceRadius)).getText().toString());
    }

    @Test
    public void savedFileOpensToTheSameFences() throws Exception {
        openGeofencingPage(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        GpsOneActivityGeofences editor = openEditor();
        ok(addDialog(editor, "Home", "48.85", "2.35", "200"));
        ok(addDialog(editor, "Work", "48.8", "2.3", "100"));

        File file = new File(app.getCacheDir(), "fences.xml");
        shadowOf(editor).clickMenuItem(R.id.GeofencesMenuSave);
        ShadowActivity.IntentForResult save = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        shadowOf(editor).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The toast names the file's path, and the XML holds each fence under a name attribute.
        assertEquals(app.getString(R.string.toast_geofences_saved_in) + file.getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("name=\"Work\""));

        shadowOf(editor).clickMenuItem(R.id.GeofencesMenuRemoveAll);
        shadowOf(editor).clickMenuItem(R.id.GeofencesMenuOpen);
        ShadowActivity.IntentForResult open = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        shadowOf(editor).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // After remove-all, opening the file restores both fences in the same listed order.
        assertEquals(List.of("Work", "Home"), rows(editor));

        // Opening it again changes nothing: equal fences are skipped.
        shadowOf(editor).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(List.of("Work", "Home"), rows(editor));

        // A fence without its latitude is skipped with a toast; the rest of the file is read.
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Only Home was written with lat="48.85", since Work has 48.8. Only Home loses its
        // latitude and is skipped.
        Files.write(file.toPath(), xml.replace(" lat=\"48.85\"", "").getBytes(StandardCharsets.UTF_8));
        shadowOf(editor).clickMenuItem(R.id.GeofencesMenuRemoveAll);
        shadowOf(editor).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(List.of("Work"), rows(editor));
        assertEquals(app.getString(R.string.toast_invalid_geofence), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badNumberShowsToastAndAddsNothing() throws Exception {
        openGeofencingPage(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        GpsOneActivityGeofences editor = openEditor();
        // A comma is not taken as a decimal point, so the latitude does not parse and a toast is
        // shown; a latitude of 91 below is out of range and is not added either.
        ok(addDialog(editor, "Home", "48,85", "2.35", "200"));
        assertEquals(app.getString(R.string.toast_invalid_geofence), ShadowToast.getTextOfLatestToast());
        ok(addDialog(editor, "Pole", "91", "2.35", "200"));
        assertEquals(List.of(), rows(editor));
    }

    @Test
    public void fabOpensNothingWithoutPermissionOrConnection() throws Exception {
        openGeofencingPage(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        shadowOf(main).getNextStartedActivityForResult();   // the app's own request for the missing permission
        main.findViewById(R.id.MainFab).performClick();
        // Background location is still missing, so the button only shows a toast and starts
        // nothing.
        assertEquals(app.getString(R.string.toast_missing_permission_location_background), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        app.stopService(new Intent(app, GpsOneService.class));   // the service and its client go down
        main.findViewById(R.id.MainFab).performClick();
        // With the permission granted, the lost connection to the service is the check that fails.
        assertEquals(app.getString(R.string.toast_gms_disconnected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void handedBackListIsRegisteredAndSaved() throws Exception {
        openGeofencingPage(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        GpsOneActivityGeofences editor = openEditor();
        ok(addDialog(editor, "Home", "48.85", "2.35", "200"));
        ok(addDialog(editor, "Work", "48.8", "2.3", "100"));
        // Leaving hands the list back: the page counts two fences, names GMS as provider, logs
        // each addition and writes the list to .geofences.xml.
        leave(editor);
        assertEquals("2", text(main, R.id.GeofencingFenceNoValue));
        assertEquals(app.getString(R.string.value_provider_gms), text(main, R.id.GeofencingProviderValue));
        String log = text(main, R.id.GeofencingLog);
        assertTrue(log, log.contains("adding fence Home") && log.contains("adding fence Work") && log.contains("added fence"));
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), ".geofences.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("name=\"Home\"") && saved.contains("name=\"Work\""));

        editor = openEditor();
        assertEquals(List.of("Work", "Home"), rows(editor));
        row(editor, "Work").findViewById(R.id.GeofenceDeleteButton).performClick();
        leave(editor);
        assertEquals("1", text(main, R.id.GeofencingFenceNoValue));
        log = text(main, R.id.GeofencingLog);
        // Removing Work is logged, and the saved file no longer holds it.
        assertTrue(log, log.contains("removing fence Work") && log.contains("removed fence"));
        saved = new String(Files.readAllBytes(new File(app.getFilesDir(), ".geofences.xml").toPath()), StandardCharsets.UTF_8);
        assertFalse(saved, saved.contains("Work"));
    }

    /**
     * Wall time is a fixed base plus the given seconds, and elapsed realtime is exactly those
     * seconds, so the four fixes below lie 0, 10, 25 and 40 s from the start.
     */
    private static Location fix(double lat, double lon, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(1_700_000_000_000L + seconds * 1000);
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        return location;
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")     // a large screen: the page and its map side by side
    public void fixesEnteringDwellingAndLeavingAreLogged() throws Exception {
        openGeofencingPage(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        GpsOneActivityGeofences editor = openEditor();
        AlertDialog dialog = addDialog(editor, "Home", "48.85", "2.35", "200");
        ((CheckBox) dialog.findViewById(R.id.GeofenceTransitionDwell)).setChecked(true);
        // Dwelling is reported once a fix stays inside for 10000 ms.
        type(dialog, R.id.GeofenceLoiteringDelay, "10000");
        ok(dialog);
        leave(editor);

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Home is a 200 m circle around 48.85, 2.35. At 0 s, 48.80 is 0.05 degree south, about 5.6
        // km away, so outside. At 10 s, 48.8501 is about 11 m from the centre: entering. At 25 s
        // it is still inside, 15 s after entering and past the 10 s delay: dwelling. At 40 s it is
        // back at 48.80: exiting.
        for (Location location : new Location[]{fix(48.80, 2.35, 0), fix(48.8501, 2.35, 10), fix(48.8502, 2.35, 25), fix(48.80, 2.35, 40)}) {
            shadowOf(locationManager).simulateLocation(location);
            ShadowLooper.idleMainLooper();
            // The stand-in sent the fence's intent: the host runs GpsOneGeofenceTransition on its worker.
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            ShadowLooper.idleMainLooper();
        }
        String[] lines = text(main, R.id.GeofencingLog).split("\n");
        assertEquals(String.join("\n", lines), 6, lines.length);
        assertTrue(lines[3], lines[3].matches("..:..:..  entering fence Home Location\\[gps 48.850100,2.350000 .*"));
        assertTrue(lines[4], lines[4].matches("..:..:..  dwelling fence Home Location\\[gps 48.850200,2.350000 .*"));
        assertTrue(lines[5], lines[5].matches("..:..:..  exiting fence Home Location\\[gps 48.800000,2.350000 .*"));
        GpsOneFragmentMap map = (GpsOneFragmentMap) ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.MapFragmentContainer);
        // On this wide layout the map fragment holds the last fix, back at 48.80, as its location.
        assertEquals(48.80, map.mLocation.getLatitude(), 1e-9);
    }
}
