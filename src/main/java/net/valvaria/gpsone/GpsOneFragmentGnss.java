/*
 * GNSS page: a view pager shows three child pages (bar chart, radar chart and NMEA), and the FAB
 * starts and stops GNSS status listening in the bound service. Menu items either send GNSS
 * commands to the service (clear aiding data, NTP time and Xtra injection, single shot) or switch
 * pages. The current page is saved and restored across recreation, and each page change asks the
 * service to update the select-view menu icon. A display client carrying the fragment, FAB and
 * options menu is registered once the service is bound, the view exists and the menu is inflated,
 * retried from onActivityCreated, onServiceConnection and onPrepareOptionsMenu.
 */
package net.valvaria.gpsone;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class GpsOneFragmentGnss extends GpsOneFragment {

    private static final String TAG = "GPS_ONE";
    private static final String LOG_PREFIX = "FragmentGnss: ";

    /**
     * Set in onActivityCreated; menuHandler and onSaveInstanceState read it.
     */
    private ViewPager mViewPager;

    //-----------------------------//
    // Fragment's lifecycle method //
    //-----------------------------//

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Page 0 is the default on first creation; after recreation the saved page is restored.
        int position = 0; // GNSS bar chart
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
        }
        // Uses the child fragment manager, since the pages are nested inside this fragment.
        final GpsOneGnssViewPager gnssViewPager = new GpsOneGnssViewPager(getChildFragmentManager());
        mViewPager = mActivity.findViewById(R.id.GnssViewPager);
        mViewPager.setAdapter(gnssViewPager.getAdapter());
        mViewPager.addOnPageChangeListener(mSimpleOnPageChangeListener);
        // A limit of FRAGMENT_NUMBER - 1, which is 2, keeps all three pages alive off screen, so
        // switching pages does not recreate their views.
        mViewPager.setOffscreenPageLimit(GpsOneGnssViewPager.FRAGMENT_NUMBER - 1);
        mViewPager.setCurrentItem(position);
        // Called after the pager setup and before registerDisplayClient, which needs the resulting
        // menu.
        setOptionsMenu(R.id.GnssToolbar, R.menu.fragment_gnss);
        setupFab(savedInstanceState, onGnssStartStop, R.drawable.ic_satellites_white,
                ContextCompat.getColor(mActivity, R.color.theme_accent));
        registerDisplayClient();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_gnss, container, false);
    }
    @Override
    public void onDestroy() {
        // Unregistered only when bound, as mService is set by onServiceConnection.
        if (mBound) mService.gnssUnregisterDisplay();
        super.onDestroy();
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        registerDisplayClient();
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saved before calling super, which adds the FAB state to the same bundle; read back as
        // "position" in onActivityCreated.
        outState.putInt("position", mViewPager.getCurrentItem()); // save position
        super.onSaveInstanceState(outState);
    }

    //---------------------------//
    // Specific classes for Gnss //
    //---------------------------//

    public static class GpsOneFragmentGnssBarChart extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            return inflater.inflate(R.layout.fragment_gnss_bar_chart, container, false);
        }
    }
    public static class GpsOneFragmentGnssRadarChart extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            return inflater.inflate(R.layout.fragment_gnss_radar_chart, container, false);
        }
    }
    public static class GpsOneFragmentGnssNmea extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            return inflater.inflate(R.layout.fragment_gnss_nmea, container, false);
        }
    }
    /**
     * Builds the three page fragments once, at fixed indices, and wraps them in a pager adapter.
     * The index constants are also the page numbers used by menuHandler and the page change
     * listener.
     */
    public class GpsOneGnssViewPager {

        private static final int FRAGMENT_GNSS_BAR_CHART = 0;
        private static final int FRAGMENT_GNSS_RADAR_CHART = 1;
        private static final int FRAGMENT_GNSS_NMEA = 2;
        private static final int FRAGMENT_NUMBER = 3;

        private final Adapter mAdapter;

        private GpsOneGnssViewPager(FragmentManager fm) {
            // Each page is placed at its constant's index, so index 2, for example, is always the
            // NMEA page.
            final Fragment[] items = new Fragment[FRAGMENT_NUMBER];
            items[FRAGMENT_GNSS_BAR_CHART] = new GpsOneFragmentGnssBarChart();
            items[FRAGMENT_GNSS_RADAR_CHART] = new GpsOneFragmentGnssRadarChart();
            items[FRAGMENT_GNSS_NMEA] = new GpsOneFragmentGnssNmea();
            mAdapter = new Adapter(fm, items);
        }
        private GpsOneGnssViewPager.Adapter getAdapter() {
            return mAdapter;
        }
        public class Adapter extends FragmentPagerAdapter {

            private final Fragment[] mItems;

            private Adapter(FragmentManager fm, Fragment[] items) {
                // With this behavior only the page on screen is resumed; the others stay started.
                super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                mItems = items;
            }
            @Override
            public int getCount() {
                return mItems.length;
            }

            @NonNull
            @Override
            public Fragment getItem(int index) {
                // Returns the prebuilt instance; the index must be 0 to 2, as getCount reports 3.
                return mItems[index];
            }
        }
    }
    @Override
    public boolean menuHandler(MenuItem menuItem) {
        // Cases ending in break fall through to the final return true, so every listed item counts
        // as handled. That includes Inject and SelectView, which do nothing here. Only unknown ids
        // return false.
        switch(menuItem.getItemId()) {
            case R.id.GnssMenuDeleteAidingData:
                if (mBound) mService.gnssClearAGps();
                return true;
            case R.id.GnssMenuInject:
                break;
            case R.id.GnssMenuInjectNtpTime:
                if (mBound) mService.gnssInjectNtpTime();
                break;
            case R.id.GnssMenuInjectXtra:
                if (mBound) mService.gnssInjectXtra();
                return true;
            case R.id.GnssMenuSelectView:
                return true;
            case R.id.GnssMenuSingleShot:
                if (mBound) mService.gnssStartSingleShot();
                break;
            case R.id.GnssMenuNmea:
                // Page switches need no service, so they work while unbound.
                mViewPager.setCurrentItem(GpsOneGnssViewPager.FRAGMENT_GNSS_NMEA);
                return true;
            case R.id.GnssMenuSvBarChart:
                mViewPager.setCurrentItem(GpsOneGnssViewPager.FRAGMENT_GNSS_BAR_CHART);
                return true;
            case R.id.GnssMenuSvRadarChart:
                mViewPager.setCurrentItem(GpsOneGnssViewPager.FRAGMENT_GNSS_RADAR_CHART);
                return true;
            default:
                Log.w(TAG, LOG_PREFIX + "Menu item NOT HANDLED !!!");
                return false;
        }
        return true;
    }
    @Override
    public void onServiceConnection(GpsOneService service, boolean bound) {
        super.onServiceConnection(service, bound);
        registerDisplayClient();
    }

    //---------------//
    // Local methods //
    //---------------//

    private void registerDisplayClient() {
        // Unlike the other pages, the Gnss client is given the options menu, so registration waits
        // until that menu is inflated.
        if (mBound && mViewCreated && (mOptionsMenu != null)) {
            GpsOneDisplayGnss.Client client =
                    new GpsOneDisplayGnss.Client(this, mFab, mOptionsMenu);
            mService.gnssRegisterDisplay(client, mOptionsMenuVisible);
        }
    }

    //-----------//
    // Listeners //
    //-----------//

    // Start/Stop Gnss listening for status updates
    private final View.OnClickListener onGnssStartStop = view -> {
        if (mBound) {
            mService.gnssStartStop();
        }
    };

    private final ViewPager.SimpleOnPageChangeListener mSimpleOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Maps each page to the icon shown on the select-view menu item; nothing is sent while
            // unbound.
            switch (position) {
                case GpsOneGnssViewPager.FRAGMENT_GNSS_BAR_CHART:
                    if (mBound)
                        mService.gnssUpdateSelectViewMenuItem(R.drawable.ic_equalizer_white);
                    break;
                case GpsOneGnssViewPager.FRAGMENT_GNSS_RADAR_CHART:
                    if (mBound)
                        mService.gnssUpdateSelectViewMenuItem(R.drawable.ic_track_changes_white);
                    break;
                case GpsOneGnssViewPager.FRAGMENT_GNSS_NMEA:
                    if (mBound)
                        mService.gnssUpdateSelectViewMenuItem(R.drawable.ic_attach_money_white);
                    break;
                default:
                    break;
            }
        }
    };
}
