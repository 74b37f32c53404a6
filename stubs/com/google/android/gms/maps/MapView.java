// Stand-in for Google Maps' MapView: a plain view that draws no map. It holds one GoogleMap, which
// getMapAsync hands over once the view is on screen, and the compass button (tagged
// "GoogleMapCompass" as in the real view), whose tap turns the camera back north.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MapView extends FrameLayout {

    private final GoogleMap mMap = new GoogleMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ImageView compass = new ImageView(context);
        compass.setTag("GoogleMapCompass");
        // The camera has no bearing here, so the tap only moves it where it is.
        compass.setOnClickListener(view -> mMap.moveCamera(new CameraUpdate(null, null),
                GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION));
        addView(compass);
    }

    // Runs after the view is attached and laid out, so the callback sees its size.
    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(mMap));
    }

    // Lifecycle calls: with nothing rendered, there is nothing to create, save or free.
    public final void onCreate(Bundle savedInstanceState) { }

    public final void onResume() { }

    public final void onPause() { }

    public final void onDestroy() { }

    public final void onLowMemory() { }

    public final void onSaveInstanceState(Bundle outState) { }
}
