/*
 * Clipboard translator of the ONE application: translates with the application's connector
 * (ONEApplication.getConnector), the same one the translator screen uses; ONEApplication is a
 * PMTApplication, so ClipboardTranslatorOffline already reaches it.
 */
package com.talsafen.services;

public class ClipboardTranslatorONE extends ClipboardTranslatorOffline {
}
