/*
 * Immutable value of a type code, a text payload and a timestamp, all fixed at construction and
 * only read through the getters.
 */
package com.torvetia.app.sdk;

/** One item of SDK data handed to the processors; the type codes are the indexes of DataConstants.typeNames. */
class ProcessorData {
	private final int type;
	private final String payload;
	private final long timestamp;

	ProcessorData(int type, String payload, long timestamp) {
		this.type = type;
		this.payload = payload;
		this.timestamp = timestamp;
	}

	int getType() {
		return type;
	}

	String getPayload() {
		return payload;
	}

	long getTimestamp() {
		return timestamp;
	}
}
