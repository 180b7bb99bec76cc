/*
 * Checks DB's stored flags on a fresh Robolectric application: auto login and the user agreement
 * flag start false and read back true once set, and the unregister flag is kept per key, so
 * setting it for 42 leaves 7 false.
 */
package com.ralbelia.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

	@Test
	public void flagsAreStoredAndUnregisterIsPerKey() {
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(DB.isAutoLogin(context));
		DB.setAutoLogin(context, true);
		assertTrue(DB.isAutoLogin(context));

		assertFalse(DB.isShowUserAgreement(context));
		DB.setShowUserAgreement(context, true);
		assertTrue(DB.isShowUserAgreement(context));

		DB.setUnregister(context, "42", true);
		assertTrue(DB.isUnregister(context, "42"));
		assertFalse(DB.isUnregister(context, "7"));
	}
}
