/*
 * Tests GondolaClient against a local GameServer stub that records each posted update as its
 * application ID and JSON body. Before each test, a fresh activity and shared client are launched,
 * and the client is pointed at the stub with the application ID sample-game. Tests read results
 * back with update and eventNames, and use await where the client posts on another thread.
 */
package io.gondola.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.gondola.stubs.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameServerTest {

	private GameServer server;
	private ActivityController<GondolaActivity> controller;
	private GondolaClient client;

	@Before
	public void start() throws Exception {
		server = new GameServer(0, new File("stubs/liftpass"));
		launch();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * GondolaActivityTest.launch clears the shared client, so tests that relaunch call this again
	 * to set up the new one.
	 */
	private void launch() throws Exception {
		controller = GondolaActivityTest.launch();
		client = GondolaClient.getSharedClient();
		GondolaClient.localServer = true;
		GondolaClient.GondolaClientLocalServer = server.address();
		client.setApplicationID("sample-game");
	}

	private JSONObject update(int index) throws Exception {
		// Element 0 of a record is the application ID taken from the request path; element 1 is
		// the body.
		return new JSONObject(server.updates.get(index)[1]);
	}

	private static String eventNames(JSONObject update) throws Exception {
		JSONArray events = update.getJSONArray("event");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < events.length(); i++) {
			names.append(events.getJSONObject(i).getString("name")).append(' ');
		}
		// An empty event array gives the empty string, which tests use to show that the buffer was
		// emptied.
		return names.toString().trim();
	}

	/**
	 * Polls up to 100 times, 50 ms apart, so it fails after about five seconds.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	@Test
	public void forceSyncPostsTheBufferAndEmptiesIt() throws Exception {
		client.logEvent("level_up");
		// The result is read back at once with no await, so the test expects forceSync to finish
		// its post before returning.
		client.forceSync();
		assertEquals("sample-game", server.updates.get(0)[0]);
		JSONObject update = update(0);
		assertEquals("sample-game", update.getString("applicationID"));
		assertEquals(client.getUserID(), update.getString("userID"));
		assertTrue(update.has("states") && update.has("time"));
		assertEquals("level_up", eventNames(update));

		client.forceSync();
		assertEquals("", eventNames(update(1)));
	}

	@Test
	public void syncPostsWithoutWaiting() throws Exception {
		client.logEvent("level_up");
		client.sync();
		await(() -> server.updates.size() == 1);
		// forceSync is retried until a second update arrives. Its empty event list shows that the
		// first sync had already taken level_up out of the buffer.
		await(() -> {
			client.forceSync();
			return server.updates.size() == 2;
		});
		assertEquals("", eventNames(update(1)));
	}

	@Test
	public void eventsLoggedWhileAnUpdateIsInFlightAreKept() throws Exception {
		// Registered before launch. It logs late from inside the first finished request and then
		// removes itself, and the test expects that event in the second update, not the first.
		HTTPTask.addHTTPListener(new HTTPListener() {
			public void HTTPRequestFinished(HttpResponse response, String request) {
				HTTPTask.removeHTTPListener(this);
				client.logEvent("late");
			}
			public void HTTPRequestFailed(String request, String errorDescription) { }
		});
		launch();
		client.logEvent("early");
		client.sync();
		await(() -> {
			client.forceSync();
			return server.updates.size() == 2;
		});
		assertEquals("early", eventNames(update(0)));
		assertEquals("late", eventNames(update(1)));
	}

	@Test
	public void eventsStayWhileTheServerIsDown() throws Exception {
		server.stop();
		client.logEvent("kept");
		client.forceSync();
		// A new stub starts on a new free port, and @After then stops it. Its list starts empty,
		// so update(0) holds the event kept while the old stub was down.
		server = new GameServer(0, new File("stubs/liftpass"));
		GondolaClient.GondolaClientLocalServer = server.address();
		client.forceSync();
		assertEquals("kept", eventNames(update(0)));
	}

	@Test
	public void historyIsTrimmedAfterAnUpdate() throws Exception {
		// Written before launch so the new client starts from this buffer; mode 0 is
		// Context.MODE_PRIVATE.
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("buffer", 0);
		out.write(("{\"states\": {\"later\": [{\"state\": 1, \"time\": {\"runningTime\": 1e9}},"
				+ " {\"state\": 2, \"time\": {\"runningTime\": 2e9}}]}}").getBytes());
		out.close();
		launch();
		client.updateState("level", 1);
		client.updateState("level", 2);
		client.updateState("level", 3);
		Thread.sleep(10);
		client.forceSync();
		client.forceSync();
		// In the second update the buffered later entries remain, while level keeps only two
		// entries starting at 2, so its first value was trimmed after the first update.
		JSONObject states = update(1).getJSONObject("states");
		assertEquals(2, states.getJSONArray("later").length());
		assertEquals(2, states.getJSONArray("level").length());
		assertEquals(2, states.getJSONArray("level").getJSONObject(0).getInt("state"));
	}

	@Test
	public void liftpassIsStoredAndReadBackAtStart() throws Exception {
		client.syncLiftpass();
		assertTrue(client.isAttributeDefined("greeting"));
		assertTrue(new File(controller.get().getFilesDir(), "liftpass").isFile());

		launch();
		assertFalse(client.remoteKill);
		assertTrue(client.isAttributeDefined("greeting"));

		// The stub answers an unknown ID with an error object, which must leave the earlier
		// attributes in place.
		client.setApplicationID("unknown-game");
		client.syncLiftpass();
		assertTrue(client.isAttributeDefined("greeting"));
	}

	@Test
	public void remoteKillStopsAllSync() throws Exception {
		client.setApplicationID("killed-game");
		client.syncLiftpass();
		assertTrue(client.remoteKill);
		client.logEvent("dropped");
		client.forceSync();
		client.sync();
		client.setApplicationID("sample-game");
		client.syncLiftpass();
		assertFalse(client.isAttributeDefined("greeting"));
		server.stop();
		// The list is empty even after the forceSync and sync above, so nothing was posted once
		// remote kill was set.
		assertTrue(server.updates.isEmpty());
	}

	@Test
	public void storeFollowsTheLiftpassAndTheStates() throws Exception {
		client.syncLiftpass();
		client.updateState("level", 5);
		GondolaGood sword = client.getGoodWithName("sword");
		assertTrue(sword.isAvailable);
		assertFalse(sword.isConsumable);
		assertEquals(1, sword.prices.size());
		assertEquals("gold", sword.prices.get(0).name);
		assertEquals(100.0, sword.prices.get(0).amount, 0);
		assertEquals(12, sword.properties.get("damage"));
		assertEquals(1, sword.properties.size());
		assertEquals("common", sword.goodValue.get(0));
		assertEquals(0.99, sword.monetaryValue.get(0).amount, 0);
		assertEquals("sword", new JSONObject(sword.toString()).getString("name"));
		// A price the good lacks at this level gives an object with a null name rather than null,
		// while its JSON string form is null.
		assertNull(client.getGoodPrice("sword", "gems").name);
		assertNull(new GondolaCurrency(client.getGoodPrice("sword", "gems")).name);
		assertNull(client.getGoodPriceJSONString("sword", "gems"));
		assertEquals(100, new JSONObject(client.getGoodPriceJSONString("sword", "gold")).getInt("amount"));
		assertEquals(2, new JSONArray(client.getGoodPricesJSONString("sword")).length());

		// Level 10 adds a gems price of 5, and level 1 then makes the sword unavailable.
		client.updateState("level", 10);
		assertEquals(2, client.getGoodPrices("sword").size());
		assertEquals(5.0, client.getGoodPrice("sword", "gems").amount, 0);
		client.updateState("level", 1);
		assertFalse(client.isGoodAvailable("sword"));

		assertEquals(2, client.getAttributeWithName("difficulty"));
		assertEquals("welcome", client.getAttributeWithName("greeting"));
		assertEquals(3, ((JSONArray) client.getAttributeWithName("levels")).length());
		// bonus, layout and the undefined missing all read as the empty string.
		assertEquals("", client.getAttributeWithName("bonus"));
		assertEquals("", client.getAttributeWithName("layout"));
		assertEquals("", client.getAttributeWithName("missing"));
		assertFalse(client.isAttributeDefined("missing"));
		// An unknown good gives an object with a null name, an empty price list and an empty JSON
		// string.
		assertNull(client.getGoodWithName("shield").name);
		assertTrue(client.getGoodPrices("shield").isEmpty());
		assertEquals("", client.getGoodPricesJSONString("shield"));
	}

	@Test
	public void purchasesReachTheServer() throws Exception {
		client.syncLiftpass();
		client.purchaseGood("sword", "gold", 100);
		client.purchaseGood("sword", client.getGoodPrice("sword", "gold"));
		client.purchaseInAppGood("gem_pack");
		client.updateBalanceForCurrency("gold", 50);
		client.incomeForCurrency("gold", 10);
		client.forceSync();
		JSONObject update = update(0);
		// purchaseGood adds a purchase and then an income event, and purchaseInAppGood adds a
		// purchase alone; balance and income follow, so index 4 is the in-app purchase.
		assertEquals("_ve.purchase _ve.income _ve.purchase _ve.income _ve.purchase _ve.balance _ve.income",
				eventNames(update));
		assertEquals("gem_pack", update.getJSONArray("event").getJSONObject(4).getJSONObject("property").getString("name"));
	}
}
