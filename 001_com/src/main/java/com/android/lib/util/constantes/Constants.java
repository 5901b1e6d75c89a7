package com.android.lib.util.constantes;

import android.content.Context;
import android.provider.Settings;

public class Constants {

	/**
	 * The device's id: Settings.Secure.ANDROID_ID, which needs no permission.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
