/*
 * Checks that GPSUtil returns null when no provider has a last known location, the network
 * provider's location when only it has one, and the GPS provider's location once GPS has one too;
 * the static getLocation(Context) is checked in that last case.
 */
package com.android.lib.network.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPSUtilTest {

	@Test
	public void lastKnownLocationFromGpsThenNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		GPSUtil gps = new GPSUtil(context);
		assertNull(gps.getLocation());
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		// Robolectric's LocationManager shadow lets the test set the last known location of each
		// provider.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		assertEquals(LocationManager.NETWORK_PROVIDER, gps.getLocation().getProvider());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		assertEquals(LocationManager.GPS_PROVIDER, GPSUtil.getLocation(context).getProvider());
	}
}
