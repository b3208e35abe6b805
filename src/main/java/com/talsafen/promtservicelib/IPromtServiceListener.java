package com.talsafen.promtservicelib;

/**
 * What a connector reports to the screen that uses it. Calls may come from any thread.
 */
public interface IPromtServiceListener {
    PMTActivityHelper getHelper();

    /** The active source language is written right to left (true) or left to right. */
    void setRTLGravity(boolean enabled);

    /** The directions or templates held by the connector have changed. */
    void onChangedServiceData();

    /** The connector changed the active direction itself (for example after detecting the source language). */
    void onChangeDirection();
}
