package com.torvetia.app.sdk;

import java.util.List;
import java.util.Map;

/**
 * body is null unless the status was below 300 and reading succeeded. headers is set only for 301,
 * 302 and 303.
 */
class AppRequestManager$HttpResponse {
	int statusCode = 0;
	String body = null;
	Map<String, List<String>> headers = null;

	AppRequestManager$HttpResponse(int code, String body, Map<String, List<String>> headers) {
		statusCode = code;
		this.body = body;
		this.headers = headers;
	}

	int getStatusCode() {
		return statusCode;
	}

	String getBody() {
		return body;
	}

	Map<String, List<String>> getHeaders() {
		return headers;
	}
}
