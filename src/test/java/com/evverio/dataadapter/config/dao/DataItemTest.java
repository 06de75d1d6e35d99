/*
 * Checks isValid with a JSON object, null properties, a JSON array, unparsable text and a zero
 * poll time; only the first case is valid.
 */
package com.evverio.dataadapter.config.dao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataItemTest {

	@Test
	public void isValidOnlyWithAJsonObjectAndAPositivePolltime() {
		assertTrue(new DataItem(1, "alias", "key", 1000, "{\"object_id\":\"2\"}").isValid());
		assertFalse(new DataItem(1, "alias", "key", 1000, null).isValid());
		assertFalse(new DataItem(1, "alias", "key", 1000, "[\"2\"]").isValid());
		// Malformed JSON must not escape the constructor as an exception.
		assertFalse(new DataItem(1, "alias", "key", 1000, "{object_id").isValid());
		assertFalse(new DataItem(1, "alias", "key", 0, "{}").isValid());
	}
}
