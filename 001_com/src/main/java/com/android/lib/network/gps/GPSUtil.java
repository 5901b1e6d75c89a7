package com.android.lib.network.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GPSUtil {

	private Context context;
	private static LocationManager locationManager;

	public GPSUtil(Context context) {
		this.context = context;
	}
	
	public Location getLocation() {
		return getLocation(context);
	}

	/**
	 * Obtiene puntua actual del GPS<p>Debe estar permitido en los preferences de Android
	 * e incluir android.permission.ACCESS_FINE_LOCATION.
	 * @param context
	 * @return Location.
	 */
	public static Location getLocation(Context context) {
		Location location = null;
		// The manager is cached statically on the first call, so later calls reuse the service
		// obtained from whichever context came first.
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		// Obtener la ultima ubicacion por GPS
		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Si no se encuentra obtenerla por red
		if (location == null) {
			// Falls back to the network provider. The result is null when neither provider has a
			// last known fix.
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}
}
