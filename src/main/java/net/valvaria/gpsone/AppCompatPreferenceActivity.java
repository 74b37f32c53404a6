/*
 * Gives a PreferenceActivity the AppCompat support action bar, menu inflater and content-view
 * handling by passing lifecycle callbacks and view calls to an AppCompatDelegate that is created
 * on first use. Order matters: onCreate sets up the delegate before the platform onCreate runs,
 * while the later lifecycle callbacks run the platform step first and then tell the delegate.
 */
package net.valvaria.gpsone;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    /**
     * Created lazily by getDelegate and kept for the life of this activity instance, so every
     * forwarded call reaches the same delegate.
     */
    private AppCompatDelegate mDelegate;

    public AppCompatPreferenceActivity() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The AppCompat view factory must be installed before super.onCreate, otherwise views
        // inflated during creation would not get AppCompat widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Mirrors each title change into the delegate so the support action bar shows the same
        // title as the platform window.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Sent to the delegate rather than super so the support action bar's menu is rebuilt.
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Any forwarded call made before onCreate also creates the delegate here, so the first caller
     * decides when it exists.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // Delegate without an AppCompat callback, hosted by this activity.
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
