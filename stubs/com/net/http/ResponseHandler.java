package com.net.http;

/**
 * A small working replacement for the outside HTTP library's response handler: HttpClient calls
 * one of these on the requesting thread's Looper (or its worker thread) when a request ends.
 */
public abstract class ResponseHandler {
	public abstract void onResponse(HttpResponse response);

	public abstract void onFailure(Exception error);
}
