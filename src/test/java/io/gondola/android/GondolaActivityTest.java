/*
 * Tests that start-up and pause save the session, the device states and the user ID to the buffer
 * file. launch nulls GondolaClient's private static instance field by reflection, so
 * getSharedClient builds a new client, then runs the activity through setup. Other test classes
 * reuse launch, clearClient and readFile.
 */
package io.gondola.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GondolaActivityTest {

	/** Launches the activity with a new client, as a fresh start of the game would. */
	static ActivityController<GondolaActivity> launch() throws Exception {
		clearClient();
		return Robolectric.buildActivity(GondolaActivity.class).setup();
	}

	static void clearClient() throws Exception {
		Field instance = GondolaClient.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static JSONObject readFile(GondolaActivity activity, String name) throws Exception {
		File file = new File(activity.getFilesDir(), name);
		// Reads the whole file from the activity's files folder as UTF-8 JSON; a missing file
		// throws.
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void sessionIsWrittenToTheBufferFile() throws Exception {
		ActivityController<GondolaActivity> controller = launch();
		GondolaActivity activity = controller.get();
		assertEquals("io.gondola.android", activity.getPackageName());
		// The buffer is read only after pause, and the test expects the session event from that
		// pause to be last in the event list.
		controller.pause();

		JSONObject buffer = readFile(activity, "buffer");
		JSONArray events = buffer.getJSONArray("event");
		JSONObject session = events.getJSONObject(events.length() - 1);
		assertEquals("_session", session.getString("name"));
		assertTrue(session.getJSONObject("property").getDouble("_duration") >= 0);
		JSONObject states = buffer.getJSONObject("states");
		assertEquals("Android", states.getJSONArray("OperatingSystem").getJSONObject(0).get("state"));
		assertTrue(states.getJSONArray("ScreenSize").getJSONObject(0).getString("state").matches("\\d+x\\d+"));
		String userID = buffer.getString("userID");
		assertEquals(32, userID.length());

		launch();
		// A relaunch with a new client must keep the same 32-character user ID.
		assertEquals(userID, GondolaClient.getSharedClient().getUserID());
	}
}
