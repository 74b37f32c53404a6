/*
 * Automation page: a FAB starts and stops automation in the bound service, and menu items open or
 * save a CSV report through system file pickers. Picker results come back in onActivityResult,
 * told apart by request code, and are handed to the service only while it is bound. A display
 * client is registered once the service is bound, the view exists and a menu has been inflated.
 * Registration is therefore retried from onActivityCreated, onServiceConnection and
 * onPrepareOptionsMenu, whichever comes last, and onDestroy unregisters it.
 */
package net.valvaria.gpsone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

public class GpsOneFragmentAutomation extends GpsOneFragment {

    private static final String TAG = "GPS_ONE";
    private static final String LOG_PREFIX = "FragmentAutomation: ";
    /**
     * These request codes let onActivityResult tell the open picker's result from the save
     * picker's.
     */
    private static final int ACTIVITY_REQUEST_ID_OPEN_REPORT = 0;
    private static final int ACTIVITY_REQUEST_ID_SAVE_REPORT = 1;


    //-----------------------------//
    // Fragment's lifecycle method //
    //-----------------------------//

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With a toolbar the menu is inflated at once. On two panes it waits for
        // onCreateOptionsMenu, which is why onPrepareOptionsMenu retries registration.
        setOptionsMenu(R.id.AutomationToolbar, R.menu.fragment_automation);
        setupFab(savedInstanceState, onAutomationStartStop, R.drawable.ic_repeat_white,
                ContextCompat.getColor(mActivity, R.color.theme_accent));
        registerDisplayClient();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case ACTIVITY_REQUEST_ID_OPEN_REPORT:
                // A cancelled picker, a missing intent or a missing URI is only logged.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        Log.i(TAG, LOG_PREFIX + "File selection succeeded (" + uri.getPath() + ")");
                        // If the service is no longer bound, the chosen file is ignored.
                        if(mBound){
                            mService.automationLoadReport(uri);
                        }
                    } else {
                        Log.i(TAG, LOG_PREFIX + "File selection failed (" + resultCode + ")");
                    }
                } else {
                    Log.i(TAG, LOG_PREFIX + "File selection failed (" + resultCode + ")");
                }
                break;
            case ACTIVITY_REQUEST_ID_SAVE_REPORT:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        Log.i(TAG, LOG_PREFIX + "File creation succeeded (" + uri.getPath() + ")");
                        if(mBound){
                            mService.automationSaveReport(uri);
                        }
                    } else {
                        Log.i(TAG, LOG_PREFIX + "File creation failed (" + resultCode + ")");
                    }
                } else {
                    Log.i(TAG, LOG_PREFIX + "File creation failed (" + resultCode + ")");
                }
                break;
            default:
                Log.w(TAG, LOG_PREFIX + "Activity result for request Code: " + requestCode + " NOT HANDLED !!!");
                break;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_automation, container, false);
    }
    @Override
    public void onDestroy() {
        // Guarded by mBound because mService stays null until a connection is reported.
        if (mBound) mService.automationUnregisterDisplay();
        super.onDestroy();
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Called whenever the activity's options menu is prepared; registration only proceeds once
        // mOptionsMenu has been set.
        registerDisplayClient();
    }

    //---------------//
    // Local methods //
    //---------------//

    @Override
    public boolean menuHandler(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.AutomationMenuOpenReport:
                openReport();
                return true;
            case R.id.AutomationMenuSaveReport:
                saveReport();
                return true;
            default:
                Log.w(TAG, LOG_PREFIX + "Menu item NOT HANDLED !!!");
                return false;
        }
    }

    @Override
    public void onServiceConnection(GpsOneService service, boolean bound) {
        super.onServiceConnection(service, bound);
        registerDisplayClient();
    }

    /**
     * Package-private; does nothing while the service is not bound.
     */
    void startStop(View view) {
        if (mBound) mService.automationStartStop();
    }

    private void openReport() {
        if (mBound) {
            // Report files cannot be opened or saved while automation is running; the user gets a
            // toast instead.
            if (mService.isAutomationStarted()) {
                GpsOneUtils.showToast(mActivity, R.string.toast_automation_still_in_progress);
            } else {
                GpsOneUtils.openFile(this, "text/comma-separated-values", ACTIVITY_REQUEST_ID_OPEN_REPORT);
            }
        }
    }

    private void registerDisplayClient() {
        // All three conditions are needed, and any entry point may run before the others are true,
        // so every call retries.
        if (mBound && mViewCreated && (mOptionsMenu != null)) {
            GpsOneDisplayAutomation.Client client = new GpsOneDisplayAutomation.Client(
                    mActivity, mFab);
            mService.automationRegisterDisplay(client, mOptionsMenuVisible);
        }
    }

    private void saveReport() {
        if (mBound) {
            if (mService.isAutomationStarted()) {
                GpsOneUtils.showToast(mActivity, R.string.toast_automation_still_in_progress);
            } else {
                // No file dialog is shown without a report date. Otherwise the suggested name is
                // built from the date, so a date string of "abc" gives log_abc.csv.
                String date = mService.getReportDate();
                if (date != null) {
                    GpsOneUtils.createFile(this, "log_" + date + ".csv", "text/comma-separated-values", ACTIVITY_REQUEST_ID_SAVE_REPORT);
                }
            }
        }
    }

    //-----------//
    // Listeners //
    //-----------//

    private final View.OnClickListener onAutomationStartStop = new FragmentClickListener(this, 1);

}
