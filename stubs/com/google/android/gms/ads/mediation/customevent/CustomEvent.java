// Stand-in for the Google Mobile Ads SDK (not served): lifecycle of a custom-event mediation adapter.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {

    void onDestroy();

    void onPause();

    void onResume();
}
