/*
 * Finds which calendar providers the device can serve by checking each CalendarProvider constant
 * in turn: its Android version range, whether its app package is installed, and whether a content
 * provider client can be acquired for its calendar URI. providerValid reruns that whole scan for
 * one provider, so each call costs a package lookup and a client acquisition per constant.
 */
package com.evvefen.android.provider.calendar;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class CalendarUtils {

	/**
	 * The providers whose calendar store this device serves: one for this Android version whose
	 * authority answers, and for an app's store, only while that app is installed.
	 */
	public static List<CalendarProvider> getAvailableCalendarProviders(Context context) {
		List<CalendarProvider> result = new ArrayList<CalendarProvider>();
		for (CalendarProvider provider : CalendarProvider.values()) {
			if (provider.runsOn(Build.VERSION.SDK_INT) && isInstalled(context, provider.getPackageName())) {
				ContentProviderClient client = context.getContentResolver()
						.acquireContentProviderClient(Uri.parse(provider.getCalendarUri()));
				// The client is only a probe, so it is released at once; a null client means no
				// provider answers that authority.
				if (client != null) {
					client.release();
					result.add(provider);
				}
			}
		}
		return result;
	}

	/**
	 * Whether this device serves the provider's calendar store now.
	 */
	public static boolean providerValid(Context context, CalendarProvider provider) {
		return getAvailableCalendarProviders(context).contains(provider);
	}

	private static boolean isInstalled(Context context, String packageName) {
		// A provider with no package name counts as installed, so only its version range and
		// authority are checked.
		if (packageName == null)
			return true;
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
