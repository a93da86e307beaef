/*
 * Checks that an ArrayComponentTypeRule passes when its key is absent or null, and fails when an
 * element is of the wrong type.
 */
package com.evsavio.android.json;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The validator's rules give a validation result. */
@RunWith(RobolectricTestRunner.class)
public class JsonObjectValidatorTest {
	@Test
	public void anArrayRuleLeavesAnAbsentOrNullValueToTheKeyRule() throws Exception {
		JsonObjectValidator validator = new JsonObjectValidator();
		validator.addRule("colors", new JsonObjectValidator.ArrayComponentTypeRule(Integer.class));
		assertFalse(validator.validate(new JSONObject("{}"), false).isError());
		assertFalse(validator.validate(new JSONObject("{\"colors\":null}"), false).isError());
		// A string element under an Integer rule is an error.
		assertTrue(validator.validate(new JSONObject("{\"colors\":[\"red\"]}"), false).isError());
	}
}
