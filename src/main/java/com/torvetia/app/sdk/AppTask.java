/*
 * Each execute starts a new thread named after the task plus a counter value, such as "SdkSend_7",
 * so runs can overlap.
 */
package com.torvetia.app.sdk;

/** A piece of the core's work that runs on a thread of its own each time it is executed. */
class AppTask {
	private final String name;
	private final Runnable work;

	AppTask(String name, Runnable work) {
		this.name = name;
		this.work = work;
	}

	void execute() {
		new Thread(work, name + "_" + DemographicInfo.uniqueId()).start();
	}
}
