/*
 * Collects analytics for an Android app into one JSON buffer: logged and timed events, and a value
 * history for each named state. It saves the buffer to app-private storage and posts it to a
 * backend. It also fetches a separate liftpass document of attributes and goods, whose
 * availability rules are evaluated locally by a parser. init or getSharedClient creates the single
 * instance; the constructor loads both documents from disk and registers with HTTPTask, whose
 * callbacks come back to HTTPRequestFinished or HTTPRequestFailed. The updateRequest and
 * liftpassRequest strings mark requests in flight, and a remoteKill flag read from the liftpass
 * turns syncing into discarding queued events.
 */
package io.gondola.android;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GondolaClient implements HTTPListener {

	private static final String GondolaClientVersion = "2.0";
	private static final String GondolaClientBackendServer = "https://api.telemetry.example";
	private static final String GondolaClientLiftpassServer = "https://passes.telemetry.example";
	/**
	 * Replaces both fixed servers in request URLs whenever localServer is true; it is public and
	 * non-final, so callers can reassign it before syncing.
	 */
	public static String GondolaClientLocalServer = "http://127.0.0.1:29029";
	
	/**
	 * Both flags are static, yet the constructor resets them to false, so they only take effect
	 * when set after the instance exists; debug gates the diagnostic prints and stack traces.
	 */
	public static boolean debug;
	public static boolean localServer;

	private static GondolaClient instance = null;
	
	
	/**
	 * Persisted document holding applicationID, applicationVersion, userID, the queued event
	 * array, the states object and a time record; its full text is the body of each update POST.
	 */
	private JSONObject buffer;
	/**
	 * Liftpass document read for attributes, goods and remoteKill; replaced as a whole when the
	 * server sends a new one without an error key.
	 */
	private JSONObject liftpass;
	/**
	 * Names that the public state methods refuse to set or reset; updateUserInfo writes them
	 * through the private updateState overload, which skips this check.
	 */
	private JSONArray reservedStates;
	/**
	 * Events started but not yet ended, keyed by name; an event reaches the buffer only when
	 * endEvent moves it there.
	 */
	private JSONObject activeEvents;
	
	private boolean bufferLoaded;
	
	/**
	 * Non-null while the matching request is in flight; the sync methods start a request only when
	 * it is null, and the HTTP callbacks set it back to null.
	 */
	private String updateRequest;
	private String liftpassRequest;
	/**
	 * Snapshots taken just before an update is sent, used after a successful reply to trim exactly
	 * the events and state history that the POST covered.
	 */
	private double syncStateEnd;
	private int syncEventCount;
	
	/**
	 * Set true by a blocking sync and cleared by either HTTP callback, which ends the wait loop.
	 */
	private boolean blocked = false;
	
	private Context context;
	
	
	/**
	 * Epoch seconds recorded by beginSession; runningTime measures elapsed time from it.
	 */
	private double launchTime;
	
	public boolean remoteKill;

	
	/**
	 * Order matters here: liftpass must already be a non-null object before loadOrCreateBuffer
	 * synchronizes on it, and the buffer must exist before setTime writes into it. A null context
	 * is only reported; fileWithName then returns null, so both documents start empty.
	 */
	private GondolaClient(Context ctx) {
        
		if(ctx == null) {
			System.out.println("[Gondola] Init of gondola client without a valid context");
		}
		
		context = ctx;
		debug = false;
		localServer = false;
		bufferLoaded = false;
		liftpass = new JSONObject();
		remoteKill = false;
		
		activeEvents = new JSONObject();
		
		reservedStates = new JSONArray();
		reservedStates.put("ScreenSize");
		reservedStates.put("DeviceName");
		reservedStates.put("OperatingSystem");
		reservedStates.put("OperatingVersion");
		reservedStates.put("Timezone");
		reservedStates.put("AdIdentifier");
		reservedStates.put("Language");
		reservedStates.put("GameCenter");
		reservedStates.put(null);
		
		// Registers for HTTPTask callbacks; finalize unregisters this instance.
		HTTPTask.addHTTPListener(this);
		
		loadOrCreateBuffer();
		
	    // Stamps the current time with runningTime 0, replacing any time record loaded from disk.
	    setTime(buffer,false);
	    
	}
	
	public static GondolaClient getSharedClient() {
		// Creates the instance with a null context if init has not run; a later init call then
		// returns false and leaves this instance in place.
		if(instance == null) {
			instance = new GondolaClient(null);
		}
		return instance;
	}
	
    @Override
    protected void finalize() {
    	HTTPTask.removeHTTPListener(this);
    }
	
	public static boolean init(Context ctx) {
		// Returns true only for the call that creates the instance; later calls ignore their
		// context.
		boolean out = false;
		if(instance == null) {
			instance = new GondolaClient(ctx);
			out = true;
		}
		
		return out;
	}
	
	// UTILITY //
	
	private void setTime(JSONObject dic) {
		setTime(dic, true);
	}
	
	private void setTime(JSONObject dic, boolean updateRunningTime) {
		try {
			// Builds the time record: epoch seconds, the UTC offset in hours and, when asked,
			// runningTime. Example: an offset of 19800000 ms divided by 3600000 gives 5.5.
			JSONObject timeDic = new JSONObject();
			timeDic.put("time",getTime());
			timeDic.put("timezone",Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis())/3600000.);
			timeDic.put("runningTime", updateRunningTime ? runningTime() : 0.0);
			
			dic.put("time", timeDic);
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
	}
	
	private static double getTime() {
		return System.currentTimeMillis()/1000.;
	}
	
	private void setEventParameters(JSONObject event, JSONObject parameters) {
		// Copies every key of parameters into the event's property object, replacing keys that
		// already exist; an exception stops the copy part way.
		try {
			JSONObject property = event.getJSONObject("property");
			Iterator<String> keys = parameters.keys();
			while( keys.hasNext() ){
			    String key = keys.next();
			    property.put(key, parameters.get(key));
			}
		} catch (Exception ex) {
			if(debug) { ex.printStackTrace(); }
		}
	}
			
	// BUFFER OF EVENTS //

	public void setApplicationID(String value) {
		try {
			buffer.put("applicationID", value);
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
	}
	
	public String getApplicationID() {
		String value = "";
		try {
			value = buffer.getString("applicationID");
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
		return value;
	}
	
	public String getUserID() {
		String value = "";
		try {
			value = buffer.getString("userID");
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
		return value;
	}

	public void setApplicationVersion(String value) {
		try {
			buffer.put("applicationVersion",value);
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
	}
	
	public String getApplicationVersion() {
		String value = "";
		try {
			value = buffer.getString("applicationVersion");
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
		return value;
	}
	
	public double runningTime() {
		double value = 0;
		// Adds the seconds since launchTime to the runningTime stored in the buffer's time record.
		// Example: a stored 0.0, launchTime 1000.0 and now 1090.5 give 90.5. Returns 0 when the
		// time record is missing.
		try {
			JSONObject timeDic = buffer.getJSONObject("time");
			double rt = timeDic.getDouble("runningTime");
			value = getTime()+rt-launchTime;
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
		return value;
	}
	
	private JSONObject createEventWithName(String name, JSONObject parameters) {
		// The event gets the time of its creation, so an event begun by startEvent carries its
		// start time, which endEvent later reads.
		JSONObject event = new JSONObject();
		try {
			event.put("name", name);
			event.put("property", new JSONObject());
			setTime(event);
			setEventParameters(event, parameters);
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
		
		return event;
	}
	
	public void logEvent(String name) {
		logEvent(name, new JSONObject());
	}
	
	public void logEvent(String name, JSONObject parameters) {
		// Appends straight to the queued array; nothing leaves the device until a sync.
		try {
			JSONObject event = createEventWithName(name, parameters);
			JSONArray eventArray = buffer.getJSONArray("event");
			eventArray.put(event);
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
	}

	public void startEvent(String name) {
		startEvent(name, new JSONObject());
	}
	
	public void startEvent(String name, JSONObject parameters) {
		// A second start under a name that is still active is ignored, so the original start time
		// and parameters are kept.
		if(activeEvents.has(name)) {
			if(debug) { System.out.println("[Gondola] Error trying to start event that "
					+ "has already been started"); }
		}
		else {
			JSONObject event = createEventWithName(name,parameters);
			if(debug) { System.out.println("[Gondola] Event started: "+name); }
			try {
				activeEvents.put(name, event);
			} catch (Exception e) {
				if(debug) { e.printStackTrace(); }
			}
		}
	}
	
	public void endEvent(String name) {
		JSONObject event = null;
		try {
			// getJSONObject throws for an unknown name, which leaves event null.
			event = activeEvents.getJSONObject(name);
		} catch (Exception e) { }
		if(event == null) {
			if(debug) { System.out.println("[Gondola] Error trying to end event that "
					+ "never started"); }
		}
		else {
			// Removed before the duration is added, so the name can be started again; the event is
			// still queued even if the duration step fails.
			activeEvents.remove(name);
			try {
				JSONObject timeDic = event.getJSONObject("time");
				double startTime = timeDic.getDouble("time");
				JSONObject prop = new JSONObject();
				// Example: an event started at 100.0 and ended at 112.5 gets a _duration of 12.5
				// seconds.
				prop.put("_duration", getTime()-startTime);
				setEventParameters(event, prop);
			} catch (Exception e) {
				if(debug) { e.printStackTrace(); }
			}
			if(debug) { System.out.println("[Gondola] Event ended: "+name); }
			try {
				JSONArray eventArray = buffer.getJSONArray("event");
				eventArray.put(event);
			} catch (Exception e) {
				if(debug) { e.printStackTrace(); }
			}
		}
	}
	
	public void updateEvent(String name, JSONObject parameters) {
		JSONObject event = null;
		try {
			event = activeEvents.getJSONObject(name);
		} catch (Exception e) { }
		if(event == null) {
			if(debug) { System.out.println("[Gondola] Error updating event that "
					+ "doesn't exist"); }
		}
		else {
			// Merges into the active event's properties, replacing existing keys; once the event
			// has ended, updates only print an error in debug.
			setEventParameters(event, parameters);
		}
	}
	
	private void loadOrCreateBuffer() {
		
		// Runs once per instance. It reads the stored buffer, fills in defaults, ensures a
		// 32-character userID, and then loads the liftpass.
		if(!bufferLoaded) {
			String fileName = fileWithName("buffer");
			
			buffer = initWithContentsOfFile(fileName);
		    // initWithContentsOfFile returns an empty object on any failure, so an unreadable file
		    // and a missing one both start a fresh buffer.
		    if(buffer == null || buffer.length() <= 0) {
		    	try {
					buffer = new JSONObject();
					buffer.put("applicationVersion", "");
					buffer.put("event", new JSONArray());
				} catch (Exception e) {
					if(debug) { e.printStackTrace(); }
				}
		    }
		    if(!buffer.has("states")) {
		    	try {
					buffer.put("states", new JSONObject());
				} catch (Exception e) {
					if(debug) { e.printStackTrace(); }
				}
		    }
		    // Any stored userInfo key is removed, so it is not posted with later updates.
		    if(buffer.has("userInfo")) {
		    	buffer.remove("userInfo");
		    }
		    
		    try {
		    	// A UUID string has 36 characters including four hyphens; removing them leaves 32
		    	// hex digits. Any stored ID of another length is replaced with a new one.
		    	if(!(buffer.has("userID")) || buffer.getString("userID").length() != 32) {
		    		UUID uid = UUID.randomUUID();
		    		String userID = uid.toString().replace("-","");
		    		buffer.put("userID", userID);
		    	}
		    } catch (Exception e) {
				if(debug) { e.printStackTrace(); }
		    }
		    
		    synchronized(liftpass) {
			    fileName = fileWithName("liftpass");
			    
			    // When the stored liftpass has no content, a second file in the app's file
			    // directory is tried instead.
			    liftpass = initWithContentsOfFile(fileName);
			    if(liftpass.length() == 0 && context != null) {
			    	File file = context.getFileStreamPath("Gondola");
			    	if(file != null && file.exists()) {
			    		liftpass = initWithContentsOfFile(file.getAbsolutePath());
			    	}
			    }
			    
				// optBoolean gives false when the key is absent.
				remoteKill = liftpass.optBoolean("remoteKill");
		    }
		    
		    
		    bufferLoaded = true;
		}
	}
	
	private void updateUserInfo() {
		
		// Records device facts as states through the private overload. Each one is appended only
		// when it differs from its last recorded value. Needs a non-null context.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		
		updateState("ScreenSize", displaymetrics.widthPixels+"x"+displaymetrics.heightPixels, false);
		updateState("DeviceName", Build.MODEL, false);
		updateState("OperatingSystem", "Android", false);
		updateState("OperatingVersion", Build.VERSION.RELEASE, false);
		updateState("Timezone", Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis())/3600000., false);
		updateState("AdIdentifier","",false);
		String isoLanguage = Locale.getDefault().getLanguage().replace('_', '-');
		updateState("Language",isoLanguage,false);
		updateState("GameCenter","",false);
	}
	
	public void beginSession() {
		// launchTime is set first, so the _session event and the device states measure their
		// running time from this moment.
		launchTime = getTime();
		startEvent("_session");
		updateUserInfo();
	}
	
	public void endSession() {
	    // Ends the session event, stamps the buffer with the current running time and saves it;
	    // events not yet synced are kept for the next launch.
	    endEvent("_session");
	    setTime(buffer);
	    writeToFile(buffer,"buffer");
	}
	
	private void writeToFile(JSONObject json, String fileName) {
		
		// MODE_PRIVATE replaces earlier file contents; bytes use the platform default charset, and
		// failures only print in debug.
		try (FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			outputStream.write(json.toString().getBytes());
			outputStream.flush();
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
		
	}
	
	private JSONObject initWithContentsOfFile(String fileName) {
		
		
		// Returns an empty object, never null, for a null path or on any read or parse failure;
		// the lines are rejoined with the system line separator before parsing.
		JSONObject data = new JSONObject();
		if(fileName != null) {
			try {
			    File file = new File(fileName);
			    StringBuilder text = new StringBuilder((int)file.length());
			    Scanner scanner = new Scanner(file);
			    String separator = System.getProperty("line.separator");
			    try {
			        while (scanner.hasNextLine()) {        
			            text.append(scanner.nextLine() + separator);
			        }
			        data = new JSONObject(text.toString());
			    } finally{
			        scanner.close();
			    }
			} catch (Exception e) {
				if(debug) { e.printStackTrace(); }
			}
		}
		
		return data;
		
	}
	
	private String fileWithName(String fileName) {
	    // Returns the absolute path only for an existing regular file and otherwise null, which
	    // initWithContentsOfFile turns into an empty object.
	    String value = null;
		try {
			File file = context.getFileStreamPath(fileName);
			if(file.exists() && !file.isDirectory()) {
				value = file.getAbsolutePath();
			}
		} catch (Exception e) { }
		return value;
	}
	
	// CONNECTION WITH SERVER //
	
	public void sync() {
		// Non-blocking: returns once the POST is handed to HTTPTask, and HTTPRequestFinished trims
		// what was sent later. Under remote kill, queued events are discarded instead.
		try {
			if(remoteKill) {
				if(debug) { System.out.println("[Gondola] This application has been disabled remotely"); }
				buffer.put("event", new JSONArray());
			}
			else if(updateRequest == null) {
				synchronized(this) {
		    		syncBufferWithBlocking(false);
		    	}
			}
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
	}
	
	public void syncLiftpass() {
		// Blocks the caller, rechecking every 100 ms, until the liftpass request succeeds or
		// fails.
		if(remoteKill) {
			if(debug) { System.out.println("[Gondola] This application has been disabled remotely"); }
		}
		else if(liftpassRequest == null) {
			synchronized(this) {
				syncLiftpassWithBlocking(true);
			}
		}
	}
	
	public void forceSync() {
		// Same as sync, except that it waits for the update response before returning.
		try {
			if(remoteKill) {
				if(debug) { System.out.println("[Gondola] This application has been disabled remotely"); }
				buffer.put("event", new JSONArray());
			}
			else if(updateRequest == null) {
	            synchronized(this) {
	            	syncBufferWithBlocking(true);
	            }
			}
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}		
	}

	
    private void syncLiftpassWithBlocking(boolean block) {

    	// The liftpass URL carries the client version, application ID and user ID; the update URL
    	// carries only the version and application ID.
    	if(liftpassRequest == null) {
    	    if(localServer) {
        		liftpassRequest = String.format("%s/liftpass/%s/%s/%s/",GondolaClientLocalServer,GondolaClientVersion,getApplicationID(),getUserID());
    	    }
    	    else {
        		liftpassRequest = String.format("%s/liftpass/%s/%s/%s/",GondolaClientLiftpassServer,GondolaClientVersion,getApplicationID(),getUserID());
    	    }
	    
		    blocked = block;
		    new HTTPTask().execute(liftpassRequest, "GET");
		    // wait(100) releases the monitor on this object, which callers hold through
		    // synchronized(this), and rechecks blocked every 100 ms; an interrupt also ends the
		    // wait.
		    while(blocked) {
		    	try {
					wait(100);
				} catch (Exception e) {
					blocked = false;
				}
		    }
    	}
    }
    
    private void syncBufferWithBlocking(boolean block) {

    	if(updateRequest == null) {
	
		    if(localServer) {
		    	updateRequest = String.format("%s/update/%s/%s",GondolaClientLocalServer,GondolaClientVersion,getApplicationID());
		    }
		    else {
		    	updateRequest = String.format("%s/update/%s/%s",GondolaClientBackendServer,GondolaClientVersion,getApplicationID());
		    }
		    	
		    try {
		    	// Snapshots are taken before the POST, so events logged while it is in flight lie
		    	// beyond syncEventCount and stay queued. Example: 5 events queued at send and 2
		    	// more logged meanwhile leave those 2 after success.
		    	syncStateEnd = runningTime();
		    	syncEventCount = buffer.has("event") ? buffer.getJSONArray("event").length() : 0;
			    	
			    blocked = block;
			    new HTTPTask().execute(updateRequest, "POST", buffer.toString());
			    while(blocked) {
			    	try {
						wait(100);
					} catch (Exception e) {
						blocked = false;
					}
			    }
		    } catch (Exception e) {
				if(debug) { e.printStackTrace(); }
		    }
		    
    	}
    
    }
	
	// STATES //
    
    private void updateState(String name, Object state, boolean progress) {
    	
    	// Appends a {state, time} entry only when the value differs from the newest entry. Strings
    	// compare by content and numbers as doubles, so 3 and 3.0 count as equal; mixed kinds are
    	// rejected without appending. The first value for a name is always recorded.
    	synchronized(buffer) {

	    	JSONArray stateArray = null;
	    	JSONObject states;
	    	
	    	try {
				states = buffer.getJSONObject("states");
				
				try {
					stateArray = states.getJSONArray(name);
				} catch (Exception e) { }
				
				
				if(stateArray == null) {
					stateArray = new JSONArray();
					states.put(name, stateArray);
				}
				boolean changed = stateArray.length() == 0;
				if(!changed) {
					Object lastState = stateArray.getJSONObject(stateArray.length()-1).get("state");
					if(lastState instanceof String && state instanceof String) {
						changed = ((String)lastState).compareTo((String)state) != 0;
					}
					else if(lastState instanceof Number && state instanceof Number) {
						changed = Double.compare(((Number)lastState).doubleValue(), ((Number)state).doubleValue()) != 0;
					}
					else {
						if(debug) { System.out.println("[Gondola] Attempt to update state ("+name+") with different kinds of value"); }
					}
				}
				if(changed) {
					
					//Create JSON Object with state
					JSONObject stateObj = new JSONObject();
					stateObj.put("state",state);
					setTime(stateObj);
					
					stateArray.put(stateObj);
					if(debug) { System.out.println("[Gondola] Updating state "+name+" with value "+state); }
				}
			} catch (Exception e) {
				if(debug) { e.printStackTrace(); }
			}
    	}
    }
    
    
    private Object stateValue(String name) {
    	
    	// Returns the value of the newest entry, or null when the name has no history.
    	synchronized(buffer) {
	    	Object value = null;
	    	try {
				JSONObject states = buffer.getJSONObject("states");
				JSONArray stateArray = states.getJSONArray(name);
				if(stateArray.length() > 0) {
					value = stateArray.getJSONObject(stateArray.length()-1).get("state");
				}
			} catch (Exception e) {
				if(debug) { e.printStackTrace(); }
			}
	    	
	    	return value;
    	}
    }
    
    // PRIVATE METHODS //
    
    private void resetStateAux(String name) {
    	
    	// Logs a _state.reset event and then drops the entire history for the name.
    	synchronized(buffer) {
	    	try {
				JSONObject parameters = new JSONObject();
				parameters.put("name", name);
				
				logEvent("_state.reset", parameters);
				
				JSONObject states = buffer.getJSONObject("states");
				states.remove(name);
			} catch (Exception e) {
				if(debug) { e.printStackTrace(); }
			}
    	}
    	
    }
    
    private boolean jsonArrayContains(JSONArray arr, Object value) {
    	// Uses equals, so names match reserved strings by content; any exception gives false.
    	try {
	    	for(int i = 0 ; i < arr.length() ; i++) {
	    		if(arr.get(i).equals(value)) {
	    			return true;
	    		}
	    	}
    	} catch (Exception e) { }
    	return false;
    }
    
    
	
	// STATES + LIFT PASS //
    
    public void updateState(String name, Object state) {
    	
    	// Reserved names are only reported in debug; the state is left unchanged.
    	if(jsonArrayContains(reservedStates, name)) {
    		if(debug) { System.out.println("[Gondola] Attempt to set reserved state ("+name+") with new value"); }
    	}
    	else {
    		updateState(name, state, false);
    	}
    	
    }
    
    public Object currentState(String name) {
    	return stateValue(name);
    }
    
    public void resetState(String name) {
    	
    	if(!jsonArrayContains(reservedStates, name)) {
    		resetStateAux(name);
    	}
    	else {
    		if(debug) { System.out.println("[Gondola] Reserved state ("+name+") cannot be reset"); }
    	}
    }
    
    public void updateProgress(String name, Object progress) {
    	
    	// Shares storage with updateState, so currentProgress and currentState read the same
    	// history.
    	if(jsonArrayContains(reservedStates, name)) {
    		if(debug) { System.out.println("[Gondola] Attempt to set reserved state ("+name+") with new value"); }
    	}
    	else {
    		updateState(name, progress, true);
    	}
    }
    
    public Object currentProgress(String name) {
    	return stateValue(name);
    }
    
    public void resetProgress(String name) {
    	
    	if(!jsonArrayContains(reservedStates, name)) {
    		resetStateAux(name);
    	}
    	else {
    		if(debug) { System.out.println("[Gondola] Reserved state ("+name+") cannot be reset"); }
    	}
    }
    
    // LIFT PASS //
    
    public boolean isAttributeDefined(String name) {
    	boolean flag = false;
    	// getJSONObject or get throws when the attributes object or the name is missing, which
    	// leaves false.
    	try {
			flag = liftpass.getJSONObject("attributes").get(name) != null;
		} catch (Exception e) { }
    	return flag;
    }
    
    public Object getAttributeWithName(String name) {
    	
    	// Returns the value only when the attribute's isAvailable rules pass. A JSONObject value,
    	// a missing name or failing rules give an empty string, and a liftpass without attributes
    	// gives an empty JSONObject.
    	JSONObject attributes;
		try {
			attributes = liftpass.getJSONObject("attributes");
			if(attributes == null) {
	    		return "";
	    	}
		} catch (Exception e) {
			return new JSONObject();
		}
    	
    	JSONObject attr;
		try {
			attr = attributes.getJSONObject(name);
	    	if(attr == null) {
	    		return "";
	    	}
		} catch (Exception e) {
			return "";
		}
    	
		JSONArray expressionArray;
		try {
			expressionArray = attr.getJSONArray("isAvailable");
			if(evaluateExpressions(expressionArray)) {
				Object value = attr.get("value");
				if(value instanceof JSONObject) {
					if(debug) { System.out.println("Expected Double, String or JSONArray but found JSONObject for attribute "+name); }
				}
				else {
					return value;
				}
		    	return "";
			}
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
		
    	return "";
    }
    
    
    public GondolaGood getGoodWithName(String name) {
    	// Fills each field through the matching getter, and each getter repeats the goods lookup;
    	// an unknown good yields a default GondolaGood.
    	GondolaGood g;
		try {
			JSONObject goods = liftpass.getJSONObject("goods");
			if(!goods.has(name)) {
				if(debug) { System.out.println("[Gondola] Attempt to get non-existent good ("+name+")"); }
				g = new GondolaGood();
			}
			else {
				g = new GondolaGood();
				g.prices = getGoodPrices(name);
				g.name = name;
				g.properties = getGoodProperties(name);
				g.isAvailable = isGoodAvailable(name);
				g.isConsumable = isGoodConsumable(name);
				g.goodValue = getGoodValues(name);
				g.monetaryValue = getGoodMonetaryValues(name);
			}
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
			g = new GondolaGood();
		}
		
		return g;
    	
    }
    
    
    public boolean isGoodAvailable(String name) {
    	// An empty isAvailable array makes the good available, while a missing one throws and
    	// gives false.
    	boolean available = false;
    
    	try {
			JSONObject goods = liftpass.getJSONObject("goods");
			if(!goods.has(name)) {
				if(debug) { System.out.println("[Gondola] Attempt to get non-existent good ("+name+")"); }
			}
			else {
				JSONObject good = goods.getJSONObject(name);
				JSONArray expressionArray = good.getJSONArray("isAvailable");
				available = evaluateExpressions(expressionArray);
			}
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
    	
    	return available;
    }
    
    public boolean isGoodConsumable(String name) {
    	boolean consumable=false;
    	
    	try {
			JSONObject goods = liftpass.getJSONObject("goods");
			if(!goods.has(name)) {
				if(debug) { System.out.println("[Gondola] Attempt to get non-existent good ("+name+")"); }
			}
			else {
				JSONObject good = goods.getJSONObject(name);
				JSONArray arr = good.getJSONArray("isConsumable");
				consumable = evaluateExpressions(arr);
			}
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
    	
    	return consumable;
    	
    }
    
    public HashMap<String,Object> getGoodProperties(String name) {
    	// Keeps only properties whose own isAvailable rules pass; any malformed entry discards the
    	// whole map.
    	HashMap<String,Object> properties;
		try {
			JSONObject goods = liftpass.getJSONObject("goods");
			if(!goods.has(name)) {
				if(debug) { System.out.println("[Gondola] Attempt to get non-existent good ("+name+")"); }
				properties = new HashMap<String,Object>();
			}
			else {
				JSONArray propertyArray = goods.getJSONObject(name).getJSONArray("properties");
				properties = new HashMap<String,Object>();
				for(int i = 0 ; i < propertyArray.length() ; i++) {
					JSONObject property = propertyArray.getJSONObject(i);
					if(evaluateExpressions(property.getJSONArray("isAvailable"))) {
						properties.put((String)property.get("name"),property.get("value"));
					}
				}
			}
		} catch (Exception e) {
			properties = new HashMap<String,Object>();
		}
    	
    	return properties;
    	
    }
    
    public String getGoodPricesJSONString(String name) {
    	// Returns the raw prices array text without availability filtering, or an empty string.
    	String priceJSON;
    	try {
			JSONObject goods = liftpass.getJSONObject("goods");
			if(!goods.has(name)) {
				if(debug) { System.out.println("[Gondola] Attempt to get non-existent good ("+name+")"); }
				priceJSON = "";
			}
			else {
				JSONObject good = goods.getJSONObject(name);
				JSONArray price = good.getJSONArray("prices");
				priceJSON = price.toString();
			}
		} catch (Exception exception) {
			if(debug) { exception.printStackTrace(); }
			priceJSON = "";
		}
    	
    	return priceJSON;
    	
    }
    
    public ArrayList<GondolaCurrency> getGoodPrices(String name) {
    	// Only prices whose isAvailable rules pass are converted into GondolaCurrency objects.
    	ArrayList<GondolaCurrency> prices;
		try {
			JSONObject goods = liftpass.getJSONObject("goods");
			if(!goods.has(name)) {
				if(debug) { System.out.println("[Gondola] Attempt to get non-existent good ("+name+")"); }
				prices = new ArrayList<GondolaCurrency>();
			}
			else {
				JSONObject good = goods.getJSONObject(name);
				JSONArray priceArray = good.getJSONArray("prices");
				prices = new ArrayList<GondolaCurrency>();
				for(int i = 0 ; i < priceArray.length() ; i++) {
					JSONObject price = priceArray.getJSONObject(i);
					if(evaluateExpressions(price.getJSONArray("isAvailable"))) {
						GondolaCurrency currency = new GondolaCurrency(price);
						prices.add(currency);
					}
				}
				System.out.println(prices.toString());
			}
		} catch (Exception exception) {
			if(debug) { exception.printStackTrace(); }
			prices = new ArrayList<GondolaCurrency>();
		}
    	
    	return prices;
    	
    }
    
    public String getGoodPriceJSONString(String name, String currencyName) {
    	// Returns the first price in this currency whose rules pass, as JSON text, or null when
    	// none does.
    	String value = null;
    	try {
			JSONObject goods = liftpass.getJSONObject("goods");
			if(goods.has(name)) {
				JSONObject good = goods.getJSONObject(name);
				JSONArray price = good.getJSONArray("prices");
				for(int i = 0 ; i < price.length() ; i++) {
					JSONObject c =  price.getJSONObject(i);
					if(((String)c.get("currency")).equals(currencyName) && evaluateExpressions(c.getJSONArray("isAvailable"))) {
						value = c.toString();
						break;
					}
				}
			}
			else {
				if(debug) { System.out.println("[Gondola] Attempt to get non-existent good ("+name+")"); }
			}
		} catch (Exception exception) {
			if(debug) { exception.printStackTrace(); }
		}
    	
    	return value;
    	
    }
    
    public GondolaCurrency getGoodPrice(String name, String currencyName) {
    	// Same selection as the JSON-string variant, but an empty GondolaCurrency replaces null
    	// when nothing matches.
    	GondolaCurrency value;
		try {
			JSONObject goods = liftpass.getJSONObject("goods");
			if(goods.has(name)) {
				JSONObject good = goods.getJSONObject(name);
				JSONArray price = good.getJSONArray("prices");
				value = null;
				for(int i = 0 ; i < price.length() ; i++) {
					JSONObject c =  price.getJSONObject(i);
					if(((String)c.get("currency")).equals(currencyName) && evaluateExpressions(c.getJSONArray("isAvailable"))) {
						value = new GondolaCurrency(c);
						break;
					}
				}
				if(value == null) {
					value = new GondolaCurrency();
				}
			}
			else {
				if(debug) { System.out.println("[Gondola] Attempt to get non-existent good ("+name+")"); }
				value = new GondolaCurrency();
			}
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
			value = new GondolaCurrency();
		}
    	
    	return value;
    	
    }
    
    public ArrayList<String> getGoodValues(String name) {
    	ArrayList<String> values;
		try {
			JSONObject goods = liftpass.getJSONObject("goods");
			if(!goods.has(name)) {
				if(debug) { System.out.println("[Gondola] Attempt to get non-existent good ("+name+")"); }
				values = new ArrayList<String>();
			}
			else {
				JSONObject good = goods.getJSONObject(name);
				values = new ArrayList<String>();
				JSONArray valueArray = good.getJSONArray("values");
				for(int i = 0 ; i < valueArray.length() ; i++) {
					String value = valueArray.getString(i);
					values.add(value);
				}
			}
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
			values = new ArrayList<String>();
		}
    	
    	return values;
    	
    }
    
    public ArrayList<GondolaCurrency> getGoodMonetaryValues(String name) {
    	ArrayList<GondolaCurrency> values;
		try {
			JSONObject goods = liftpass.getJSONObject("goods");
			if(!goods.has(name)) {
				if(debug) { System.out.println("[Gondola] Attempt to get non-existent good ("+name+")"); }
				values = new ArrayList<GondolaCurrency>();
			}
			else {
				JSONObject good = goods.getJSONObject(name);
				JSONArray valueArray = good.getJSONArray("monetaryValue");
				values = new ArrayList<GondolaCurrency>();
				for(int i = 0 ; i < valueArray.length() ; i++) {
					JSONObject value = valueArray.getJSONObject(i);
					GondolaCurrency currency = new GondolaCurrency(value);
					values.add(currency);
				}
			}
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
			values = new ArrayList<GondolaCurrency>();
		}
    	
    	return values;
    	
    }
    
    public void purchaseGood(String good, String currency, double price) {
    	
    	// Logs a _ve.purchase event and a _ve.income event with the same price, so a virtual
    	// purchase is also counted as income in that currency.
    	try {
			JSONObject parameters = new JSONObject();
			parameters.put("name",good);
			parameters.put("price",price);
			parameters.put("currency",currency);
			logEvent("_ve.purchase",parameters);
			incomeForCurrency(currency,price);
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
    }
    
    public void purchaseGood(String good, GondolaCurrency currency) {
    	purchaseGood(good,currency.name,currency.amount);
    }
    
    public void purchaseInAppGood(String good) {
    	// Logs only the purchase, with no price and no income event.
    	try {
			JSONObject parameters = new JSONObject();
			parameters.put("name",good);
			logEvent("_ve.purchase",parameters);
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
    }
    
    public void updateBalanceForCurrency(String currency, double amount) {
    	try {
			JSONObject parameters = new JSONObject();
			parameters.put("amount",amount);
			parameters.put("currency",currency);
			logEvent("_ve.balance",parameters);
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
    }
    
    public void incomeForCurrency(String currency, double amount) {
    	try {
			JSONObject parameters = new JSONObject();
			parameters.put("amount",amount);
			parameters.put("currency",currency);
			logEvent("_ve.income",parameters);
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
    }
    
    // UTILITIES
    
    private void cleanGameState(JSONObject obj, double maxRunningTime) {
    	
    	// For each state with two or more entries, keeps the newest entry before the last whose
    	// runningTime is below maxRunningTime, plus every later entry; the last entry is always
    	// kept. Example: running times 10, 20, 30, 40 with a limit of 25 keep 20, 30, 40. If none
    	// is below the limit, index reaches -1 and all entries stay.
    	try {
	    	Iterator<String> states = obj.keys();
	
			while( states.hasNext() ){
			    String name = states.next();
			    JSONArray array = obj.getJSONArray(name);
			    if(array.length() >= 2) {
			    	
			    	int index = array.length()-2;
			    	while(index >= 0) {
			    		JSONObject stateObject = array.getJSONObject(index);
			    		double stateTime = stateObject.getJSONObject("time").getDouble("runningTime");
			    		if(stateTime < maxRunningTime) {
			    			break;
			    		}
			    		--index;
			    	}
			    	
			    	JSONArray newArray = new JSONArray();
			    	for(int i = Math.max(index, 0) ; i < array.length(); ++i) {
			    		newArray.put(array.get(i));
			    	}
			    	obj.put(name, newArray);
			    }
			}
		} catch (Exception e) {
			if(debug) { e.printStackTrace(); }
		}
    }
    
    private boolean evaluateExpressions(JSONArray expressionArray) {
    	// The entries are ORed together: a null or empty array passes, otherwise the first true
    	// expression passes; an entry that throws is skipped.
    	if(expressionArray == null || expressionArray.length() == 0) {
    		return true;
    	}
    	else {
			for(int i = 0 ; i < expressionArray.length() ; i++) {
				try {
					String expression = expressionArray.getString(i);
					if(debug) { System.out.println("[Gondola] Evaluating expression: "+expression); }
					if(evaluateExpression(expression)) {
						return true;
					}
				} catch (Exception e) {
					if(debug) { e.printStackTrace(); }
				}
			}
			return false;
    	}
    }
    
    public boolean evaluateExpression(String expressionString) {
        boolean yes = false;

        // A NUL character is appended before parsing. The result is true when the parsed value is
        // non-zero or a string, and false on a syntax error or exception.
        StringReader in = new StringReader(expressionString+'\0');
        
        int errorCode;
        
        Parser parser = new Parser(in);
        try {
        	
        	errorCode = parser.yyparse();
	        if(parser.result == null) {
	        	if(debug) { System.out.println("[Gondola] Condition syntax error: "+expressionString+"\nerror code: "+errorCode); }
	        } else {
	            yes = parser.result.dval != 0 || parser.result.sval != null;
	        }
        	
        } catch(Exception e) {
        	if(debug) { System.out.println("Error parsing expression '"+expressionString+"'\n"+e.getMessage()); }
        }

        return yes;
    }
    
    
	@Override
	public void HTTPRequestFailed(String request, String errorDescription) {
		// Matches by reference against the stored URL string and clears the matching one so a
		// later sync can run; blocked is cleared in every case to release a waiting sync.
		if(request == updateRequest) {
		
		    if(debug) { System.out.println("[Gondola] Failed to send update to Gondola server with error: "+errorDescription); }
			updateRequest = null;
		}
		else if(request == liftpassRequest) {
			if(debug) { System.out.println("[Gondola] Failed to get liftpass data from Gondola server with error: "+errorDescription); }
			liftpassRequest = null;
		}
		blocked = false;
	}
	@Override
	public void HTTPRequestFinished(HttpResponse response, String request) {
		if(request == updateRequest) {
			if(debug) { System.out.println("[Gondola] Update sent"); }
		
		    try {
				// Removes only the syncEventCount events that were in the POST body, from the
				// front of the array, where they sit because events are only ever appended.
				JSONArray events = buffer.has("event") ? buffer.getJSONArray("event") : new JSONArray();
				for(int i = 0 ; i < syncEventCount ; ++i) {
					events.remove(0);
				}
				buffer.put("event", events);
			} catch (Exception e) {
				if(debug) { e.printStackTrace(); }
			}
		    
		    //Clean gameState here
		    try {
		    	// Trims each state history up to the running time captured when the update was
		    	// sent.
		    	cleanGameState(buffer.getJSONObject("states"),syncStateEnd);
		    } catch (Exception e) {
				if(debug) { e.printStackTrace(); }
		    }
			updateRequest = null;
		}
		else if(request == liftpassRequest) {
			
			synchronized(liftpass) {
				try {
					String body = EntityUtils.toString(response.getEntity());
					JSONObject dic = new JSONObject(body);
					// A reply containing an error key leaves the current liftpass in place.
					if(dic.has("error")) {
						if(debug) {
							System.out.println("[Gondola] Liftpass returns error: "+ dic.get("error"));
						}
					}
					else {
						liftpass = dic;
						// remoteKill is only ever set to true here; a later liftpass without the
						// key does not clear it during this run.
						if(liftpass.has("remoteKill") && liftpass.getBoolean("remoteKill")) {
							remoteKill = true;
						}
						// Saved so that loadOrCreateBuffer finds it on the next launch.
						writeToFile(liftpass,"liftpass");
						if(debug) { System.out.println("[Gondola] Liftpass updated"); }
					}
				} catch (Exception e) {
					if(debug) { System.out.println("[Gondola] Error parsing liftpass data with error: "+e.getMessage()); }
				}
			}
			liftpassRequest = null;
		}
		blocked = false;
	}

}
