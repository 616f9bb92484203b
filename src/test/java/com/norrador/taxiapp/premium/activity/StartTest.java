package com.norrador.taxiapp.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensHomeScreenAndFinishes() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();

		Intent next = Shadows.shadowOf(start).getNextStartedActivity();
		assertEquals(MainNew.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
	}
}
