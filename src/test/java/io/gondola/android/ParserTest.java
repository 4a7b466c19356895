/*
 * Checks evaluateExpression, which reads state names as values and answers false on a syntax
 * error.
 */
package io.gondola.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	private GondolaClient client;

	@Before
	public void start() throws Exception {
		GondolaActivityTest.launch();
		client = GondolaClient.getSharedClient();
	}

	@Test
	public void conditionsReadTheStates() {
		client.updateState("level", 5);
		client.updateState("name", "bob");
		assertTrue(client.evaluateExpression("level >= 3 and name == \"bob\""));
		client.updateState("name", "ann");
		assertFalse(client.evaluateExpression("level >= 3 and name == \"bob\""));
		assertTrue(client.evaluateExpression("!(1 < 2) or 3 > 2"));
		assertTrue(client.evaluateExpression("\"a\" < \"b\""));
		assertFalse(client.evaluateExpression("1 == \"1\""));
	}

	@Test
	public void precedenceAndOrder() {
		// True only when read as 1 or (0 and 0), because and binds tighter than or.
		assertTrue(client.evaluateExpression("1 or 0 and 0"));
		// Parsed as (!2) == 1, which is false; !(2 == 1) would be true.
		assertFalse(client.evaluateExpression("!2 == 1"));
		// Read left to right as (3 > 2) > 1, which the test expects to be false.
		assertFalse(client.evaluateExpression("3 > 2 > 1"));
	}

	@Test
	public void syntaxErrorsGiveFalse() {
		assertFalse(client.evaluateExpression("1 =="));
		assertFalse(client.evaluateExpression(""));
		assertFalse(client.evaluateExpression("(1"));
		assertFalse(client.evaluateExpression("1 2"));
	}
}
