/*
 * Tests how the shared client keeps state values and their saved history, the Timezone state, use
 * before any activity exists, and HTTPTask's compress and decompress. history renders a state
 * array as its values separated by spaces.
 */
package io.gondola.android;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GondolaClientStateTest {

	private static String history(JSONArray array) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			text.append(array.getJSONObject(i).get("state")).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void stateHistoryRecordsEachChange() throws Exception {
		ActivityController<GondolaActivity> controller = GondolaActivityTest.launch();
		GondolaClient client = GondolaClient.getSharedClient();
		client.updateState("level", 2);
		client.updateState("level", 2.0);
		client.updateState("level", 3.5);
		client.updateState("level", "high");
		client.updateState("name", "bob");
		client.updateState("name", "ann");
		client.updateState("OperatingSystem", "Other");
		// The history 2 3.5 below shows that 2.0 after 2 counts as no change and that high is not
		// kept. OperatingSystem keeps the value the client set, with one entry.
		assertEquals(3.5, client.currentState("level"));
		assertEquals("ann", client.currentState("name"));
		assertEquals("Android", client.currentState("OperatingSystem"));

		controller.pause();
		JSONObject states = GondolaActivityTest.readFile(controller.get(), "buffer").getJSONObject("states");
		assertEquals("2 3.5", history(states.getJSONArray("level")));
		assertEquals("bob ann", history(states.getJSONArray("name")));
		assertEquals(1, states.getJSONArray("OperatingSystem").length());
	}

	@Test
	public void wholeDoubleReadBackFromTheBufferStillUpdates() throws Exception {
		GondolaActivityTest.launch().pause();
		GondolaClient.getSharedClient().updateState("score", 5.0);
		GondolaClient.getSharedClient().endSession();

		GondolaActivityTest.launch();
		GondolaClient client = GondolaClient.getSharedClient();
		// 5.0 comes back from the buffer as the integer 5, and the following 6.0 must still count
		// as a change.
		assertEquals(5, client.currentState("score"));
		client.updateState("score", 6.0);
		assertEquals(6.0, client.currentState("score"));
	}

	@Test
	public void timezoneIsInHours() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// GMT+01:00 should read as 1.0 hours. The finally block restores the default zone for the
		// tests that follow.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
		try {
			ActivityController<GondolaActivity> controller = GondolaActivityTest.launch();
			assertEquals(1.0, GondolaClient.getSharedClient().currentState("Timezone"));
			controller.pause();
			JSONObject buffer = GondolaActivityTest.readFile(controller.get(), "buffer");
			assertEquals(1.0, buffer.getJSONObject("time").getDouble("timezone"), 0);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void sharedClientBeforeInitWorksWithoutAContext() throws Exception {
		// Cleared without launching, so the client is made with no activity behind it.
		GondolaActivityTest.clearClient();
		GondolaClient client = GondolaClient.getSharedClient();
		client.updateState("level", 4);
		assertEquals(true, client.evaluateExpression("level == 4"));
	}

	@Test
	public void compressRoundTripKeepsMultibyteText() throws Exception {
		// Each ü takes two bytes in UTF-8, so the round trip only holds if compress and decompress
		// agree on the encoding.
		String text = "Grüße: " + "ü".repeat(40);
		assertEquals(text, HTTPTask.decompress(HTTPTask.compress(text)));
	}
}
