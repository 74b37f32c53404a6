/*
 * Base fragment for the app's pages, holding the state its subclasses share: the host activity,
 * the bound service and its bound flag, whether the view exists, the options menu and a floating
 * action button wrapper. Subclasses call setOptionsMenu and setupFab from onActivityCreated, then
 * register a display client with the service once both the view and the service connection are in
 * place. Menu clicks, whether from a toolbar or from the activity's options menu, end in
 * menuHandler, which subclasses override. The FAB's shown state survives recreation through the
 * saved instance state.
 */
package net.valvaria.gpsone;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class GpsOneFragment extends Fragment {

    private static final String TAG = "GPS_ONE";
    private static final String LOG_PREFIX = "Fragment: ";

    /**
     * Kept only when no toolbar is used; onCreateOptionsMenu inflates it into the activity's
     * options menu later.
     */
    private Integer mMenuRes;

    public GpsOneFab mFab;
    public FragmentActivity mActivity;
    public boolean mBound = false;
    public boolean mViewCreated = false;
    /**
     * Passed to the service with each display registration; onOptionsMenuVisible updates it.
     */
    public boolean mOptionsMenuVisible = true;
    /**
     * Set from whichever menu was inflated, toolbar or activity; subclasses that gate registration
     * on it wait until it is non-null.
     */
    public Menu mOptionsMenu = null;
    public GpsOneService mService = null;


    //-----------------------------//
    // Fragment's lifecycle method //
    //-----------------------------//

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Subclasses call super first, so their registration checks see the view as ready.
        mViewCreated = true;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here so the menu and FAB are rebuilt by the subclass's onActivityCreated.
        mViewCreated = false;
        mOptionsMenu = null;
        mMenuRes = null;
        mFab = null;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mMenuRes != null) {
            inflater.inflate(mMenuRes, menu);
            mOptionsMenu = menu;
        }
    }
    @Override
    public void onDestroyOptionsMenu() {
        mOptionsMenu = null;
    }
    @Override
    public void onDestroyView() {
        mViewCreated = false;
        super.onDestroyView();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The subclass handler runs first; the framework's default handling runs only when it
        // returns false.
        return menuHandler(menuItem) || super.onOptionsItemSelected(menuItem);
    }
    public void onOptionsMenuVisible(boolean visible) {
        mOptionsMenuVisible = visible;
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Read back by setupFab when the fragment is recreated.
        outState.putBoolean("isFabShown", isFabShown()); // save FAB status
        super.onSaveInstanceState(outState);
    }

    //---------------//
    // Local methods //
    //---------------//

    public void hideFab(FloatingActionButton.OnVisibilityChangedListener listener) {
        if (mFab != null) {
            mFab.hide(listener);
        }
    }
    public boolean isFabShown() {
        return (mFab != null) && mFab.isShown();
    }
    public boolean menuHandler(MenuItem menuItem) {
        // Default for subclasses without menu items: it logs and reports the item as unhandled.
        Log.e(TAG, LOG_PREFIX + "menuHandler() from base class !!!");
        return false;
    }
    public void onServiceConnection(GpsOneService service, boolean bound) {
        mService = service;
        mBound = bound;
    }
    public void setOptionsMenu(int barId, Integer menuRes) {
        // Needs mActivity, so this must run after onAttach.
        Toolbar toolbar = mActivity.findViewById(barId);
        // force toolbar to "gone" on twin-pane layout if applicable
        if ((toolbar != null) && (mActivity.getResources().getBoolean(R.bool.has_two_panes))) {
            toolbar.setVisibility(View.GONE);
            toolbar = null;
        }
        if (menuRes != null) {
            if (toolbar != null) {
                ActionMenuView menuView = toolbar.findViewById(R.id.amv);
                // Toolbar item clicks are routed through onOptionsItemSelected so they reach
                // menuHandler just like options-menu clicks.
                menuView.setOnMenuItemClickListener(mOnMenuItemClickListener);
                mActivity.getMenuInflater().inflate(menuRes, menuView.getMenu());
                mOptionsMenu = menuView.getMenu();
            } else { // no toolbar
                mMenuRes = menuRes;
                setHasOptionsMenu(true);
            }
        }
    }
    public void setupFab(Bundle savedInstanceState, View.OnClickListener listener,
                          int resource, int color) {
        // Saved state wins over the "show" argument. For example, a fragment first opened with
        // show true but recreated while hidden gets false. With neither present, the FAB starts
        // hidden.
        boolean shown = false;
        if (savedInstanceState != null) {
            shown = savedInstanceState.getBoolean("isFabShown");
        } else {
            Bundle args = getArguments();
            if (args != null) {
                shown = args.getBoolean("show");
            }
        }
        mFab = new GpsOneFab(mActivity.findViewById(R.id.MainFab), listener, resource, color, shown);
    }
    public void showFab(FloatingActionButton.OnVisibilityChangedListener listener) {
        if (mFab != null) {
            mFab.show(listener);
        }
    }

    //-----------//
    // Listeners //
    //-----------//

    private final ActionMenuView.OnMenuItemClickListener mOnMenuItemClickListener = this::onOptionsItemSelected;
}
