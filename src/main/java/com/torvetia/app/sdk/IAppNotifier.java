/*
 * The app receives each event as a numeric code with readable text.
 */
package com.torvetia.app.sdk;

/** The app's callback for SDK events. */
public interface IAppNotifier {
	void notifyEvent(int eventCode, String description);
}
