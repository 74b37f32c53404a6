package net.valvaria.gpsone;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.a_2;
import androidx.appcompat.app.d_2;
import androidx.appcompat.app.e_2;
import androidx.appcompat.widget.Toolbar;

abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    private d_2 mDelegate;

    public AppCompatPreferenceActivity() {}

    /**
     * Both delegate calls run before super.onCreate. Teardown and post-callbacks below use the
     * reverse order, calling super first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getDelegate().k();
        getDelegate().o(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().p();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().q(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().r();
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().u();
    }

    /**
     * The toolbar goes to the delegate, and getSupportActionBar reads back through the same
     * delegate.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().A(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().i();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().x(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().y(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().z(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().c(view, params);
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().C(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().n(newConfig);
    }

    public a_2 getSupportActionBar() {
        return getDelegate().j();
    }

    /**
     * Does not call super, so the delegate alone handles menu invalidation.
     */
    @Override
    public void invalidateOptionsMenu() {
        getDelegate().l();
    }

    /**
     * Created on first use and then shared by every call. The first use is normally the delegate
     * call at the top of onCreate.
     */
    private d_2 getDelegate() {
        if (mDelegate == null) {
            // Delegate without an AppCompat callback, hosted by this activity.
            mDelegate = new e_2(this, null, null, this);
        }
        return mDelegate;
    }
}
