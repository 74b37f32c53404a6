/*
 * Manages an editable list of geofences that comes in through an intent extra and goes back as the
 * activity result. The list lives in mGeofenceList, and each entry has a row in mContainerView;
 * adding or deleting an entry rewrites the result intent with the whole list. New or changed
 * geofences come from EditGeofenceDialog, which can hand them to AdjustGeofenceDialog's map picker
 * and get them back, and then go into processGeofences, which replaces any entry with the same
 * request id. XML import and export pass request ids whose replies are handled in
 * onActivityResult, and a bound service supplies the keep-screen-on preference.
 */
package net.valvaria.gpsone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Locale;

public class GpsOneActivityGeofences extends AppCompatActivity {

	private static final String TAG = "GPS_ONE";
	private static final String logPrefix = "ActivityGeofences: ";

	/**
	 * Request codes handed to the file helpers and matched again in onActivityResult, so they must
	 * stay distinct.
	 */
	private static final int ACTIVITY_REQUEST_ID_OPEN_XML = 0;
	private static final int ACTIVITY_REQUEST_ID_SAVE_XML = 1;

	/**
	 * Map-based picker for one geofence's centre and radius. The user can tap the map, drag the
	 * marker or move a logarithmic seek bar. Either button dismisses the dialog and reopens the
	 * edit dialog through the activity, so changes are kept only after the edit dialog's OK is
	 * pressed.
	 */
	public static class AdjustGeofenceDialog extends DialogFragment implements OnMapReadyCallback {

		/**
		 * Original geofence from the arguments. It stays unchanged so that Cancel can restore it
		 * and Done can copy its non-location fields.
		 */
		private GpsOneGeofence mGeofence;
		private GoogleMap mMap;
		/**
		 * Current centre and radius in meters. Map clicks, marker drags and the seek bar update
		 * them, and Done reads them.
		 */
		private LatLng mLatLng;
		private MapView mMapView;
		private Marker mMarker;
		private float mRadius;
		private Circle mCircle;
		/**
		 * Both options objects are created in onMapReady and reused for every redraw, so they are
		 * null until the map is ready.
		 */
		private MarkerOptions mMarkerOptions;
		private CircleOptions mCircleOptions;

		// Placing a marker and a radius circle on the map.
		void placeMarkerAndCircle(float mapWidthInDp, LatLng latLng) {
			// The old marker and circle are removed first, or each call would leave another pair
			// on the map. This needs mMap and the options set in onMapReady, so it must only run
			// after the map is ready.
			if (mMarker != null) mMarker.remove();
			if (mCircle != null) mCircle.remove();

			mLatLng = latLng;

			mMarkerOptions.position(mLatLng);
			mMarker = mMap.addMarker(mMarkerOptions);

			mCircleOptions.center(mLatLng);
			mCircleOptions.radius(mRadius);
			mCircle = mMap.addCircle(mCircleOptions);

			int zoom = computeZoomLevel(mapWidthInDp, mRadius * 2.0f);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, zoom));
		}

		@NonNull
		@Override
		public CreationExtras getDefaultViewModelCreationExtras() {
			// Supplies no creation extras to view-model factories for this fragment.
			return CreationExtras.Empty.INSTANCE;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The map is requested only here, after onCreateDialog has set mMapView. onMapReady
			// then draws the first marker and circle.
			mMapView.getMapAsync(this);
		}

		// Computing a zoom level to fit mRadius (multiplied by 2 to make sure the whole
		// circle is visible).
		private int computeZoomLevel(float mapWidthInDp, float numMeters) {
			// Counts the halvings needed before one map width of pixels covers no more than
			// numMeters. For a 360 dp map and a 100 m radius (200 m), the product first drops to
			// 200 or below after 19 halvings, so zoom is 19 and 17 is returned. A span at least as
			// wide as the zoom-0 width returns 0.
			int zoom = 0;
			// Starts at 156543.03m per pixel and halves it for each further zoom level.
			for (float numPixels = 156543.03f; numPixels * mapWidthInDp > numMeters; numPixels /= 2)
				zoom++;
			// Zooms out by up to two levels.
			return zoom >= 2 ? zoom - 2 : (zoom >= 1 ? zoom - 1 : zoom);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = View.inflate(getContext(), R.layout.dialog_geofence_adjust, null);

			Bundle arguments = getArguments();
			// Unlike the edit dialog, this dialog has no fallback, so callers must supply a
			// "geofence" parcelable.
			mGeofence = arguments.getParcelable("geofence");
			mLatLng = new LatLng(mGeofence.getLatitude(), mGeofence.getLongitude());
			mRadius = mGeofence.getRadius();

			mMapView = view.findViewById(R.id.MapView);
			// A MapView needs its host's lifecycle calls forwarded to it. This call starts that
			// chain, and onResume, onPause, onSaveInstanceState, onLowMemory and onDestroy
			// continue it.
			mMapView.onCreate(savedInstanceState);

			final SeekBar radiusSeekBar = view.findViewById(R.id.GeofenceRadiusSeekBar);

			// We are going to measure once geometry is complete (aka layout).
			final ViewTreeObserver observer = radiusSeekBar.getViewTreeObserver();
			// Widths are zero before layout, so the seek bar range and the map width are worked
			// out in a one-shot global layout listener.
			if (observer.isAlive()) {
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself at once so that later layout passes do not
						// reset the range or the user's progress.
						radiusSeekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						final float mapWidthInDp = GpsOneUtils.convertPixelsToDp(getContext(), mMapView.getWidth());
						// The seek bar has one step per pixel of its width.
						int seekBarWidth = radiusSeekBar.getWidth();
						radiusSeekBar.setMax(seekBarWidth);

						// Logarithmic scale: exp(seekBarScalingFactor * progress) covers the range [1, 10,000,000].
						double seekBarScalingFactor = Math.log(10000000) / seekBarWidth;
						// This is the inverse of the mapping in onProgressChanged. With a 1000 px
						// bar the factor is ln(10,000,000)/1000 ≈ 0.01612, so a 100 m radius gives
						// ln(100)/0.01612 ≈ 285.7, rounded to progress 286.
						int progress = (int) Math.round(Math.log(mRadius) / seekBarScalingFactor);
						// The change listener is attached only after this call, so the starting
						// position leaves mRadius as loaded. Otherwise the radius would be rounded
						// to the step value, exp(0.01612 × 286), about 100.5 m.
						radiusSeekBar.setProgress(progress);

						radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Progress 0 gives 1 m and full progress gives 10,000,000 m. Each
								// step multiplies the radius by exp(factor), about 1.6 % on a 1000
								// px bar.
								mRadius = (float) Math.exp(seekBarScalingFactor * progress);
								// The bar can move before onMapReady has run. In that case only
								// mRadius changes, and onMapReady draws the circle with it.
								if (mMap != null) {
									if (mCircle != null) mCircle.remove();
									mCircleOptions.center(mLatLng);
									mCircleOptions.radius(mRadius);
									mCircle = mMap.addCircle(mCircleOptions);
									int zoom = computeZoomLevel(mapWidthInDp, mRadius * 2.0f);
									mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, zoom));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) { }

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) { }
						});
					}
				});
			}

			view.findViewById(R.id.GeofenceAdjustCancelButton)
				.setOnClickListener((View v) -> {
					// Reopens the edit dialog with the unchanged original, dropping every
					// adjustment made here.
					dismiss();
					((GpsOneActivityGeofences) getActivity()).editGeofence(mGeofence);
				});

			view.findViewById(R.id.GeofenceAdjustDoneButton)
				.setOnClickListener((View v) -> {
					dismiss();
					GpsOneGeofence geofence = mGeofence;
					// Only the centre and radius change; the request id, transitions, expiration,
					// loitering delay and responsiveness are copied. If the constructor rejects
					// the values, the toast is shown and the original geofence is passed on
					// instead.
					try {
						geofence = new GpsOneGeofence(mGeofence.getRequestId(),
								mLatLng.latitude, mLatLng.longitude, mRadius, mGeofence.getTransitionTypes(),
								mGeofence.getExpirationDuration(), mGeofence.getLoiteringDelayMs(),
								mGeofence.getNotificationResponsivenessMs());
					} catch (IllegalArgumentException e) {
						GpsOneUtils.showLongToast(getContext(), R.string.toast_invalid_geofence);
						Log.e(TAG, logPrefix + "Invalid geofence exception: " + e.getMessage());
						e.printStackTrace();
					}
					((GpsOneActivityGeofences) getActivity()).editGeofence(geofence);
				});

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(view);
			// The dialog is not cancelable, so it can only be left through its two buttons, and
			// each of them leads back to the edit dialog.
			setCancelable(false);

			return builder.create();
		}

		@Override
		public void onDestroy() {
			mMapView.onDestroy();
			super.onDestroy();
		}

		@Override
		public void onLowMemory() {
			mMapView.onLowMemory();
			super.onLowMemory();
		}

		@Override
		public void onMapReady(GoogleMap map) {
			mMap = map;
			Context context = getContext();
			// Measured once and shared by the drag and click handlers for every later zoom
			// computation.
			final float mapWidthInDp = GpsOneUtils.convertPixelsToDp(context, mMapView.getWidth());

			mMarkerOptions = new MarkerOptions();
			mMarkerOptions.title(mGeofence.getRequestId());
			mMarkerOptions.position(mLatLng);
			// Only this marker is draggable, and the drag listener below moves the centre with it.
			mMarkerOptions.draggable(true);
			mMarker = mMap.addMarker(mMarkerOptions);

			mCircleOptions = new CircleOptions();
			mCircleOptions.strokeColor(ContextCompat.getColor(context, R.color.green));
			mCircleOptions.strokeWidth(GpsOneUtils.convertDpToPixel(context, 2));
			mCircleOptions.center(mLatLng);
			mCircleOptions.radius(mRadius);
			mCircle = mMap.addCircle(mCircleOptions);

			// A new geofence gets a centre of exactly (0, 0) by default, so in that case the
			// camera stays where it is.
			if (mLatLng.latitude != 0 || mLatLng.longitude != 0) {
				int zoom = computeZoomLevel(mapWidthInDp, mRadius * 2.0f);
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, zoom));
			}

			GoogleMap.OnMarkerDragListener markerDragListener = new GoogleMap.OnMarkerDragListener() {

				@Override
				public void onMarkerDrag(Marker marker) { }

				@Override
				public void onMarkerDragEnd(Marker marker) {
					// Reads mMarker rather than the callback argument. The circle removed in
					// onMarkerDragStart is redrawn at the new centre with the current radius.
					mLatLng = mMarker.getPosition();
					mCircleOptions.center(mLatLng);
					mCircleOptions.radius(mRadius);
					mCircle = mMap.addCircle(mCircleOptions);
					int zoom = computeZoomLevel(mapWidthInDp, mRadius * 2.0f);
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, zoom));
				}

				@Override
				public void onMarkerDragStart(Marker marker) {
					// Hides the Circle on the Map while the Marker is being Moved
					if (mCircle != null) mCircle.remove();
				}
			};
			mMap.setOnMarkerDragListener(markerDragListener);

			// Map taps are passed to AdjustGeofenceDialogListener, together with this dialog and
			// the measured map width.
			mMap.setOnMapClickListener(new AdjustGeofenceDialogListener(this, mapWidthInDp));
		}

		@Override
		public void onPause() {
			mMapView.onPause();
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
			mMapView.onResume();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			mMapView.onSaveInstanceState(outState);
			super.onSaveInstanceState(outState);
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onStop() {
			super.onStop();
		}
	}

	/**
	 * Form for creating or editing one geofence. The fields are filled from the "geofence"
	 * argument or from defaults. OK parses them back and passes the one result to the activity's
	 * processGeofences, while openAdjustDialog hands the parsed geofence to AdjustGeofenceDialog.
	 */
	public static class EditGeofenceDialog extends DialogFragment {

		private EditText mName, mLatitude, mLongitude, mRadius,
				mLoiteringDelay, mNotificationResponsiveness, mExpirationDuration;
		private ImageButton mGeofenceAdjustButton;
		private CheckBox mTransitionEnter, mTransitionExit, mTransitionDwell;

		@NonNull
		@Override
		public CreationExtras getDefaultViewModelCreationExtras() {
			return CreationExtras.Empty.INSTANCE;
		}

		/**
		 * Parses every form field into a new geofence. If any number fails to parse (an empty
		 * field included) or the constructor rejects the values, it shows a toast, logs the error
		 * and returns null, so callers must check for null.
		 */
		private GpsOneGeofence getGeofence() {
			try {
				String name = mName.getText().toString();
				double latitude = Double.parseDouble(mLatitude.getText().toString());
				double longitude = Double.parseDouble(mLongitude.getText().toString());
				float radius = Float.parseFloat(mRadius.getText().toString());

				// Transition bits: 1 = enter, 2 = exit, 4 = dwell.
				int transitionTypes = 0;
				transitionTypes |= mTransitionEnter.isChecked() ? GpsOneGeofence.GEOFENCE_TRANSITION_ENTER : 0;
				transitionTypes |= mTransitionExit.isChecked() ? GpsOneGeofence.GEOFENCE_TRANSITION_EXIT : 0;
				transitionTypes |= mTransitionDwell.isChecked() ? GpsOneGeofence.GEOFENCE_TRANSITION_DWELL : 0;

				long expirationDuration = Long.parseLong(mExpirationDuration.getText().toString());
				int loiteringDelay = Integer.parseInt(mLoiteringDelay.getText().toString());
				int notificationResponsiveness = Integer.parseInt(mNotificationResponsiveness.getText().toString());

				return new GpsOneGeofence(name, latitude, longitude, radius,
						transitionTypes, expirationDuration, loiteringDelay, notificationResponsiveness);
			} catch (NumberFormatException e) {
				GpsOneUtils.showLongToast(getContext(), R.string.toast_invalid_geofence);
				Log.e(TAG, logPrefix + "Invalid geofence exception: " + e.getMessage());
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				GpsOneUtils.showLongToast(getContext(), R.string.toast_invalid_geofence);
				Log.e(TAG, logPrefix + "Invalid geofence exception: " + e.getMessage());
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Switches to the map picker only when the form currently parses; otherwise the edit
		 * dialog stays open and shows the toast. This dialog is dismissed first, and the picker
		 * later opens a fresh one through the activity, so edits not yet saved travel inside the
		 * parcelled geofence.
		 */
		void openAdjustDialog(View view) {
			GpsOneGeofence geofence = getGeofence();
			if (geofence != null) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("geofence", geofence);
				dismiss();
				AdjustGeofenceDialog adjustGeofenceDialog = new AdjustGeofenceDialog();
				adjustGeofenceDialog.setArguments(bundle);
				adjustGeofenceDialog.show(getActivity().getSupportFragmentManager(), "adjustGeofence");
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = View.inflate(getContext(), R.layout.dialog_geofence_edit, null);
			mGeofenceAdjustButton = view.findViewById(R.id.GeofenceAdjustButton);
			mName = view.findViewById(R.id.GeofenceId);
			mLatitude = view.findViewById(R.id.GeofenceLatitude);
			mLongitude = view.findViewById(R.id.GeofenceLongitude);
			mRadius = view.findViewById(R.id.GeofenceRadius);
			mTransitionEnter = view.findViewById(R.id.GeofenceTransitionEnter);
			mTransitionExit = view.findViewById(R.id.GeofenceTransitionExit);
			mTransitionDwell = view.findViewById(R.id.GeofenceTransitionDwell);
			mLoiteringDelay = view.findViewById(R.id.GeofenceLoiteringDelay);
			mNotificationResponsiveness = view.findViewById(R.id.GeofenceNotificationResponsiveness);
			mExpirationDuration = view.findViewById(R.id.GeofenceExpirationDuration);

			Bundle arguments = getArguments();
			GpsOneGeofence geofence;
			// With no argument, the form starts from a default geofence: empty name, (0, 0), 100
			// m, enter and exit, never expiring. The empty name keeps OK disabled until a name is
			// typed.
			if ((arguments == null) || ((geofence = arguments.getParcelable("geofence")) == null))
				geofence = new GpsOneGeofence("", 0.0d, 0.0d, 100.0f,
						GpsOneGeofence.GEOFENCE_TRANSITION_ENTER | GpsOneGeofence.GEOFENCE_TRANSITION_EXIT,
						GpsOneGeofence.NEVER_EXPIRE,
						GpsOneGeofence.LOITERING_DELAY_MS_DEFAULT,
						GpsOneGeofence.NOTIFICATION_RESPONSIVENESS_MS_DEFAULT);

			mName.setText(geofence.getRequestId());
			// Locale.US keeps '.' as the decimal separator, so the parse calls in getGeofence can
			// read the text back. %f gives six decimals, so 48.8566 shows as 48.856600.
			mLatitude.setText(String.format(Locale.US, "%f", geofence.getLatitude()));
			mLongitude.setText(String.format(Locale.US, "%f", geofence.getLongitude()));
			// The radius is shown in whole meters, so 123.6 shows as 124. Saving the form without
			// touching this field therefore rounds the radius.
			mRadius.setText(String.format(Locale.US, "%d", Math.round(geofence.getRadius())));
			mTransitionEnter.setChecked((geofence.getTransitionTypes() & GpsOneGeofence.GEOFENCE_TRANSITION_ENTER) != 0);
			mTransitionExit.setChecked((geofence.getTransitionTypes() & GpsOneGeofence.GEOFENCE_TRANSITION_EXIT) != 0);
			mTransitionDwell.setChecked((geofence.getTransitionTypes() & GpsOneGeofence.GEOFENCE_TRANSITION_DWELL) != 0);
			mLoiteringDelay.setText(String.format(Locale.US, "%d", geofence.getLoiteringDelayMs()));
			mNotificationResponsiveness.setText(String.format(Locale.US, "%d", geofence.getNotificationResponsivenessMs()));
			mExpirationDuration.setText(String.format(Locale.US, "%d", geofence.getExpirationDuration()));

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(view)
				.setPositiveButton(R.string.dialog_ok, (DialogInterface dialog, int id) -> {
					GpsOneGeofence newGeofence = getGeofence();
					if (newGeofence != null) {
						ArrayList<GpsOneGeofence> newGeofenceList = new ArrayList<GpsOneGeofence>();
						newGeofenceList.add(newGeofence);
						((GpsOneActivityGeofences) getActivity()).processGeofences(newGeofenceList);
					}
				})
				.setNegativeButton(R.string.dialog_cancel, (DialogInterface dialog, int id) -> dismiss());
			setCancelable(false);

			AlertDialog dialog = builder.create();

			// OK is enabled only while the name is non-empty. The name becomes the request id that
			// processGeofences matches on.
			mName.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() != 0);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) { }
			});

			mGeofenceAdjustButton.setOnClickListener(new FragmentClickListener(this, 0));

			return dialog;
		}

		/**
		 * AlertDialog buttons exist only once the dialog is shown, so the starting enabled state
		 * is set here. The watcher above reacts only to later edits.
		 */
		@Override
		public void onStart() {
			super.onStart();
			((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
					.setEnabled(mName.length() != 0);
		}
	}

	/**
	 * Intent extra key for the geofence list, used both for the list passed in and for the result
	 * passed back.
	 */
	public static final String GEOFENCES_EXTRA = "net.valvaria.gpsone.GEOFENCES_EXTRA";

	/**
	 * Working list that is returned as the result. Each row in mContainerView shows one of its
	 * entries by request id.
	 */
	private ArrayList<GpsOneGeofence> mGeofenceList;
	private ViewGroup mContainerView;

	/**
	 * Only mConnection sets mBound and mService, and mService is usable only while mBound is true.
	 */
	private boolean mBound;
	private GpsOneService mService;

	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, logPrefix + "onServiceConnected");
			GpsOneService.LocalBinder binder = (GpsOneService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			// The preference is applied here as well as in onResume because the binding may finish
			// after onResume has already run.
			setKeepScreenOn();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, logPrefix + "onServiceDisconnected");
			mBound = false;
			mService = null;
		}
	};

	/**
	 * Inflates one row with the request id, a delete button and a tap-to-edit label, then inserts
	 * it at the top so the newest geofence is listed first. The empty-list message is hidden
	 * before the first row is added.
	 */
	private void addGeofenceView(final GpsOneGeofence geofence) {
		if (mContainerView.getChildCount() == 0) {
			View emptyMessageView = findViewById(R.id.FenceListEmpty);
			if (emptyMessageView != null) {
				emptyMessageView.setVisibility(View.GONE);
			}
		}
		final ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.list_item_geofence,
				mContainerView, false);

		((TextView) view.findViewById(R.id.GeofenceText)).setText(geofence.getRequestId());

		// This handler is the single removal path: removeGeofence and removeAllGeofences trigger
		// it through callOnClick, so the view, the list and the result change together.
		view.findViewById(R.id.GeofenceDeleteButton).setOnClickListener((View v) -> {
			Log.i(TAG, logPrefix + "Removes old geofence(" + geofence.getRequestId() + ")");
			mContainerView.removeView(view);
			if (mContainerView.getChildCount() == 0) {
				View emptyMessageView = findViewById(R.id.FenceListEmpty);
				if (emptyMessageView != null) {
					emptyMessageView.setVisibility(View.VISIBLE);
				}
			}
			// The list removal relies on GpsOneGeofence equality with the object captured when the
			// row was made.
			mGeofenceList.remove(geofence);
			Intent intent = new Intent();
			intent.putParcelableArrayListExtra(GpsOneActivityGeofences.GEOFENCES_EXTRA, mGeofenceList);
			setResult(Activity.RESULT_OK, intent);
		});

		view.findViewById(R.id.GeofenceText).setOnClickListener((View v) -> {
			Log.i(TAG, logPrefix + "Edit geofence(" + geofence.getRequestId() + ")");
			editGeofence(geofence);
		});

		mContainerView.addView(view, 0);
	}

	/**
	 * A null geofence opens the dialog without arguments, so the dialog fills in defaults.
	 */
	private void editGeofence(GpsOneGeofence geofence) {
		EditGeofenceDialog editGeofenceDialog = new EditGeofenceDialog();
		if (geofence != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("geofence", geofence);
			editGeofenceDialog.setArguments(bundle);
		}
		editGeofenceDialog.show(getSupportFragmentManager(), "editGeofence");
	}

	private void openXmlFile() {
		// onActivityResult matches the request id passed here to process the chosen file.
		GpsOneUtils.openFile(this, "text/xml", ACTIVITY_REQUEST_ID_OPEN_XML);
	}

	/**
	 * Merges incoming geofences by request id. An identical existing entry is kept and the new one
	 * skipped, while a differing entry with the same id is deleted and the new one added. For
	 * example, an existing "home" with 100 m and a new "home" with 200 m leave only the 200 m
	 * entry, now at the top. The result intent is rewritten once at the end.
	 */
	private void processGeofences(ArrayList<GpsOneGeofence> newGeofenceList) {
		for (GpsOneGeofence newGeofence : newGeofenceList) {
			boolean newRequestId = true;
			for (GpsOneGeofence oldGeofence : mGeofenceList) {
				if (newGeofence.getRequestId().equals(oldGeofence.getRequestId())) {
					if (newGeofence.equals(oldGeofence)) {
						Log.i(TAG, logPrefix + "Skips existing geofence(" + oldGeofence.getRequestId() + ")");
						newRequestId = false;
					} else
						removeGeofence(oldGeofence);
					// Stopping here is needed because removeGeofence removes from mGeofenceList;
					// going on with this iteration would throw ConcurrentModificationException.
					break;
				}
			}
			if (newRequestId) {
				Log.i(TAG, logPrefix + "Adds new geofence(" + newGeofence.getRequestId() + ")");
				mGeofenceList.add(newGeofence);
				addGeofenceView(newGeofence);
			}
		}
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra(GpsOneActivityGeofences.GEOFENCES_EXTRA, mGeofenceList);
		setResult(Activity.RESULT_OK, intent);
	}

	private void processXmlFile(Uri uri) {
		// Whatever readXml returns goes straight to processGeofences, so imported entries merge
		// with the existing ones instead of replacing the list.
		ArrayList<GpsOneGeofence> newGeofenceList = GpsOneGeofence.readXml(this, uri);
		processGeofences(newGeofenceList);
	}

	private void removeAllGeofences() {
		// Walks backwards because each simulated click removes the current child and shifts the
		// later indices down.
		for (int index = mContainerView.getChildCount() - 1; index >= 0; index--) {
			mContainerView.getChildAt(index).findViewById(R.id.GeofenceDeleteButton).callOnClick();
		}
	}

	private void removeGeofence(GpsOneGeofence geofence) {
		// Finds the row by its displayed text, which addGeofenceView set to the request id, and
		// deletes only the first match.
		for (int index = 0; index < mContainerView.getChildCount(); index++) {
			View view = mContainerView.getChildAt(index);
			String requestId = ((TextView) view.findViewById(R.id.GeofenceText)).getText().toString();
			if (requestId.equals(geofence.getRequestId())) {
				view.findViewById(R.id.GeofenceDeleteButton).callOnClick();
				break;
			}
		}
	}

	private void saveGeofences() {
		// The suggested file name includes the current time, formatted down to the second.
		String fileName = "geofences_"
				+ DateFormat.format("yyyy-MM-dd-kk.mm.ss", System.currentTimeMillis()).toString()
				+ ".xml";

		GpsOneUtils.createFile(this, fileName, "text/xml", ACTIVITY_REQUEST_ID_SAVE_XML);
	}

	private void saveXmlFile(Uri uri) {
		// writeXml reports success as a boolean, and the success toast names the URI path.
		if (GpsOneGeofence.writeXml(this, mGeofenceList, uri))
			GpsOneUtils.showLongToast(this,
					GpsOneUtils.append(this, R.string.toast_geofences_saved_in, uri.getPath()));
		else
			GpsOneUtils.showLongToast(this, R.string.toast_geofences_xml_save_error);
	}

	private void setKeepScreenOn() {
		// Does nothing until the service is bound; the connection callback calls it again once
		// binding succeeds.
		if (mBound) {
			boolean keepScreenOn = mService.getPreferences().getKeepScreenOn();
			if (keepScreenOn)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onActivityResult(int requestId, int result, Intent data) {
		// Each branch returns as soon as a URI has been handled. A cancelled picker or a missing
		// URI only logs the result code, and request ids not listed here go to the superclass.
		switch (requestId) {
			case ACTIVITY_REQUEST_ID_OPEN_XML:
				if (result == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						Log.i(TAG, logPrefix + "File selection succeeded (" + uri.getPath() + ")");
						processXmlFile(uri);
						return;
					}
				}
				Log.i(TAG, logPrefix + "File selection failed (" + result + ")");
				break;

			case ACTIVITY_REQUEST_ID_SAVE_XML:
				if (result == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						Log.i(TAG, logPrefix + "File creation succeeded (" + uri.getPath() + ")");
						saveXmlFile(uri);
						return;
					}
				}
				Log.i(TAG, logPrefix + "File creation failed (" + result + ")");
				break;

			default:
				super.onActivityResult(requestId, result, data);
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geofences);

		mBound = false;
		// Bound with auto-create. mBound stays false until onServiceConnected runs, and onDestroy
		// releases the binding.
		bindService(new Intent(this, GpsOneService.class), mConnection, Context.BIND_AUTO_CREATE);

		Toolbar toolbar = findViewById(R.id.GeofencesToolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mContainerView = findViewById(R.id.FenceListContainer);

		// The caller must pass a list under GEOFENCES_EXTRA, because it is iterated without a null
		// check.
		mGeofenceList = getIntent().getParcelableArrayListExtra(GpsOneActivityGeofences.GEOFENCES_EXTRA);
		for (GpsOneGeofence geofence : mGeofenceList)
			addGeofenceView(geofence);

		// The result is set up front so that leaving without changes still returns RESULT_OK with
		// the list.
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra(GpsOneActivityGeofences.GEOFENCES_EXTRA, mGeofenceList);
		setResult(Activity.RESULT_OK, intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_geofences, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The binding made in onCreate is released even when the service never connected or has
		// disconnected.
		unbindService(mConnection);
		mBound = false;
	}

	/**
	 * Opens the edit dialog with defaults for a new geofence. Its View parameter matches the
	 * signature of a click handler declared in layout XML.
	 */
	public void onGeofenceCreate(View view) {
		editGeofence(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.GeofencesMenuOpen:
				openXmlFile();
				return true;
			case R.id.GeofencesMenuSave:
				saveGeofences();
				return true;
			// Remove all clicks every row's delete button, so the list and the result are updated
			// as each row goes.
			case R.id.GeofencesMenuRemoveAll:
				removeAllGeofences();
				return true;
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				// Items not matched above go to the superclass and are logged as a warning if it
				// does not handle them either.
				final boolean itemHandled = super.onOptionsItemSelected(item);
				if (!itemHandled) {
					Log.w(TAG, logPrefix + "Menu item NOT HANDLED !!!");
				}
				return itemHandled;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the preference on every resume in case it changed while another screen was
		// shown. Before binding this does nothing.
		setKeepScreenOn();
	}
}
