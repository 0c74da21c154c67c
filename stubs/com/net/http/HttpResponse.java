package com.net.http;

import java.util.List;
import java.util.Map;

/**
 * A small working replacement for the outside HTTP library's response: status, headers and body
 * of one finished request.
 */
public final class HttpResponse {
	private final int statusCode;
	private final Map<String, List<String>> headers;
	private final String body;

	public HttpResponse(int statusCode, Map<String, List<String>> headers, String body) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public String getBody() {
		return body;
	}
}
