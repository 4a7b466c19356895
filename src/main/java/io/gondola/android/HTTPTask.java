/*
 * Runs one HTTP request on an AsyncTask background thread and reports the outcome to the
 * registered listeners. The caller passes the URL, the method, and for POST an optional JSON
 * payload that is gzip-compressed before sending. The listener list is static and shared by all
 * tasks, so every listener hears about every task's request. Callbacks run on the background
 * thread. Both branches return 0, so results reach callers only through the listeners.
 */
package io.gondola.android;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;

public class HTTPTask extends AsyncTask<String, Void, Integer> {

	/**
	 * Shared by all tasks; a copy-on-write list, so listeners may be added or removed while a
	 * request runs.
	 */
	private static CopyOnWriteArrayList<HTTPListener> listeners = new CopyOnWriteArrayList<HTTPListener>();
	
    /**
     * Set from the first parameter in doInBackground and passed back to listeners so they can tell
     * requests apart.
     */
    private String url;

    /**
     * Skips a listener that is already registered, so it is not notified twice for one request.
     */
    static public void addHTTPListener(HTTPListener listener) {
    	if (!listeners.contains(listener))
    		listeners.add(listener);
    }
    
    static public void removeHTTPListener(HTTPListener listener) {
    	listeners.remove(listener);
    }
    
    /**
     * Encodes the string with the platform default charset before gzipping. The initial buffer
     * size is only a capacity hint.
     */
    static public byte[] compress(String str) throws IOException {
        ByteArrayOutputStream byteStream=new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(byteStream);
        gzip.write(str.getBytes());
        gzip.close();
        byte[] compressed = byteStream.toByteArray();
        byteStream.close();
        return compressed;
    }

    /**
     * Inflates 32 bytes at a time until read returns -1. It then decodes the collected bytes with
     * the platform default charset.
     */
    static public String decompress(byte[] bytes) throws IOException {
        final int BUFFERSIZE = 32;
        ByteArrayInputStream inputstr = new ByteArrayInputStream(bytes);
        GZIPInputStream gunzip = new GZIPInputStream(inputstr, BUFFERSIZE);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[BUFFERSIZE];
        int count = 0;
        while (true) {
            count = gunzip.read(buf);
            if (count == -1)
                break;
            output.write(buf, 0, count);
        }
        gunzip.close();
        inputstr.close();
        return output.toString();
    }
    
    /**
     * Expects at least two parameters: the URL, then the method. A third parameter, if present, is
     * the POST body.
     */
    @Override
    protected Integer doInBackground(String... params) {
        url = params[0];
        
        if ("POST".equals(params[1])) {
        	HttpPost httppost = new HttpPost(url);
        	AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
        	// Allows 3000 ms to connect and 6000 ms of socket inactivity while waiting for data.
        	HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 3000);
        	HttpConnectionParams.setSoTimeout(httpclient.getParams(), 6000);

        	try {
        		if (params.length > 2) {
        			String payload = params[2];
        			// The headers tell the server the body is JSON compressed with gzip, matching
        			// what compress produces.
        			ByteArrayEntity byteentity = new ByteArrayEntity(compress(payload));
        			byteentity.setContentType(new BasicHeader("Content-Type", "application/json"));
        			byteentity.setContentEncoding(new BasicHeader("Content-Encoding", "gzip"));
        			httppost.setEntity(byteentity);
        		}
        		
        		// Listeners get the response before the finally block closes the client, so they
        		// must read its entity inside the callback.
        		HttpResponse response = httpclient.execute(httppost);
        		for (HTTPListener listener : listeners) {
        			listener.HTTPRequestFinished(response,url);
        		}
        	} catch (IOException e) {
        		for (HTTPListener listener : listeners) {
        			listener.HTTPRequestFailed(url,e.getMessage());
        		}
        	} finally {
        		httpclient.close();
        	}
        	return 0;
        }
        else {
        	HttpGet httpGet = new HttpGet(url);
        	AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
        	HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 3000);
        	HttpConnectionParams.setSoTimeout(httpclient.getParams(), 6000);
        
        	try {
        		HttpResponse response = httpclient.execute(httpGet);
        		for (HTTPListener listener : listeners) {
        			listener.HTTPRequestFinished(response,url);
        		}
        	} catch (IOException e) {
        		for (HTTPListener listener : listeners) {
        			listener.HTTPRequestFailed(url,e.getMessage());
        		}
        	} finally {
        		httpclient.close();
        	}
        	return 0;
        }
    }
}
