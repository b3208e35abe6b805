/*
 * Enumerates the sources that SourceLogsHandler records and reports as the current one.
 */
package com.talsafen.promtservicelib.sourcelogs;

public enum SourceLogs {
	TEXT,
	VOICE,
	DIALOG_TEXT,
	DIALOG_VOICE,
	PHOTO,
	CLIPBOARD,
	CONTEXT_MENU,
	EXTERNAL_APP,
	HISTORY
}
