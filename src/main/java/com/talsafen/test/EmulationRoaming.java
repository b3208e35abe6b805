package com.talsafen.test;

/**
 * Debug switch that makes the app behave as if the device were roaming
 * (PMTNetUtils.setDebugRoaming), to try the traffic-saving path at home. Off unless a debug
 * build turns it on.
 */
public class EmulationRoaming {

	public static boolean ENABLE = false;

	/**
	 * Called when real roaming is found: the emulation is no longer wanted, so it is switched off.
	 */
	public static void hide() {
		ENABLE = false;
	}
}
