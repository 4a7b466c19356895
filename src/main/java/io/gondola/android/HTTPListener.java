package io.gondola.android;

import org.apache.http.HttpResponse;

/**
 * Listeners are called on the background thread of HTTPTask, so any UI work must be posted back to
 * the main thread.
 */
public interface HTTPListener {

	// Invoked on a separate thread from the main activity
	public void HTTPRequestFinished(HttpResponse response, String url);
	
	public void HTTPRequestFailed(String url, String message);
	
}
