package com.talsafen.promtservicelib.phrasebook;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTabHost;

import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.R;

/**
 * The phrase books of the device in two tabs: the installed ones (update, uninstall) and the ones
 * the server offers that are not installed (install). PhraseBookInstallerService's notification
 * opens it (extra "extraNotify") on the first tab, the installed ones.
 */
public class PhraseBookActivity extends GAActivity {

    private FragmentTabHost tabHost;

    private void addTab(Class<?> clss, int strTitle) {
        String title = getString(strTitle);
        tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title), clss, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pb_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMain);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.phrase_book_title);

        // The tab fragments look their list up in the activity, so only the shown one may have a
        // view: the tab host detaches the other.
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab(InstalledPhraseBookFragment.class, R.string.pb_tab_installed);
        addTab(NotInstalledPhraseBookFragment.class, R.string.pb_tab_not_installed);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
