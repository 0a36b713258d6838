package com.cmcc.sso.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

	@Test
	public void valueWrittenIsReadBack() {
		Context context = RuntimeEnvironment.getApplication();
		ConfigStore.putString(context, "k", "v1");
		assertEquals("v1", ConfigStore.getString(context, "k", null));
		assertNull(ConfigStore.getString(context, "other", null));
	}
}
