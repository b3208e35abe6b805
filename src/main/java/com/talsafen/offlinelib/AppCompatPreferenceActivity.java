package com.talsafen.offlinelib;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.e_2;
import androidx.appcompat.widget.Toolbar;

/**
 * Routes content, menu and action bar calls through one delegate so this PreferenceActivity can
 * use an AppCompat toolbar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    private e_2 mDelegate;

    /**
     * Created lazily on first use, so every override can reach it without a null check.
     */
    private e_2 getDelegate() {
        if (this.mDelegate == null) {
            this.mDelegate = e_2.a(this, null);
        }
        return this.mDelegate;
    }

    /**
     * All setContentView and addContentView variants go through the delegate, never straight to
     * the activity.
     */
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().a(view, layoutParams);
    }

    public MenuInflater getMenuInflater() {
        return getDelegate().c();
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().d();
    }

    public void invalidateOptionsMenu() {
        getDelegate().f();
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().a(configuration);
    }

    protected void onCreate(Bundle bundle) {
        // These delegate calls run before super.onCreate, unlike the other callbacks, which call
        // super first; keep this order.
        getDelegate().e();
        getDelegate().a(bundle);
        super.onCreate(bundle);
    }

    protected void onDestroy() {
        super.onDestroy();
        getDelegate().g();
    }

    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().b(bundle);
    }

    protected void onPostResume() {
        super.onPostResume();
        getDelegate().h();
    }

    protected void onStop() {
        super.onStop();
        getDelegate().j();
    }

    protected void onTitleChanged(CharSequence charSequence, int i) {
        super.onTitleChanged(charSequence, i);
        getDelegate().a(charSequence);
    }

    public void setContentView(int i) {
        getDelegate().c(i);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().a(toolbar);
    }

    public void setContentView(View view) {
        getDelegate().a(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().b(view, layoutParams);
    }
}
