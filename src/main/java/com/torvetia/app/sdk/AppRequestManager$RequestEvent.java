package com.torvetia.app.sdk;

/**
 * Event types: 0 idle, 1 started, 2 failed, 3 finished. AppRequest passes its request id in the
 * url argument.
 */
class AppRequestManager$RequestEvent {
	int type = 0;
	String url = null;
	long time = 0;
	AppRequestManager$HttpResponse response = null;
	Exception error = null;

	AppRequestManager$RequestEvent(int evType, int requestType, String url, long evTime, long threadNo, long threadCnt, AppRequestManager$HttpResponse responseObj, String reqIdError, Exception errorObj) {
		type = evType;
		this.url = url;
		time = evTime;
		response = responseObj;
		error = errorObj;
	}

	int getType() {
		return type;
	}

	String getUrl() {
		return url;
	}

	long getTime() {
		return time;
	}

	AppRequestManager$HttpResponse getResponse() {
		return response;
	}

	Exception getError() {
		return error;
	}
}
