/*
 * Builds the home-zone choices as two parallel arrays of zone ids and labels. It keeps region
 * zones, always adds the current choice, and sorts them by offset and then by id.
 */
package com.evvefen.android.agenda.adapter;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The time zones a home time zone can be chosen from: the regions' zones ("Europe/Berlin"),
 * sorted by their offset from GMT now, each shown with that offset. The zone given (the current
 * choice) is always among them.
 */
public class TimezoneAdapter {

	private final String mCurrentTimezone;

	public TimezoneAdapter(Context context, String currentTimezone) {
		mCurrentTimezone = currentTimezone;
	}

	/**
	 * Index 0 holds the zone ids (the values), index 1 the names shown, in the same order.
	 */
	public CharSequence[][] getAllTimezones() {
		List<TimeZone> zones = new ArrayList<TimeZone>();
		for (String id : TimeZone.getAvailableIDs()) {
			// && binds tighter than ||, so the current zone is kept even if it is an Etc/ or
			// SystemV/ id or has no slash.
			if (id.indexOf('/') > 0 && !id.startsWith("Etc/") && !id.startsWith("SystemV/") || id.equals(mCurrentTimezone)) {
				zones.add(TimeZone.getTimeZone(id));
			}
		}
		if (!TextUtils.isEmpty(mCurrentTimezone) && !Arrays.asList(TimeZone.getAvailableIDs()).contains(mCurrentTimezone)) {
			zones.add(TimeZone.getTimeZone(mCurrentTimezone));
		}
		// One instant is used for sorting and for labels, so the order and the offsets shown
		// agree.
		final long now = System.currentTimeMillis();
		Collections.sort(zones, new Comparator<TimeZone>() {
			public int compare(TimeZone a, TimeZone b) {
				int offsetA = a.getOffset(now);
				int offsetB = b.getOffset(now);
				if (offsetA != offsetB) {
					return offsetA < offsetB ? -1 : 1;
				}
				// Zones with the same offset are ordered by id, so the order is stable.
				return a.getID().compareTo(b.getID());
			}
		});
		CharSequence[][] result = new CharSequence[2][zones.size()];
		for (int i = 0; i < zones.size(); i++) {
			TimeZone zone = zones.get(i);
			// Example: an offset of 19800000 ms gives 330 minutes and the label "GMT+05:30
			// Asia/Kolkata"; -12600000 ms gives "GMT-03:30".
			int minutes = zone.getOffset(now) / 60000;
			result[0][i] = zone.getID();
			result[1][i] = String.format(Locale.US, "GMT%c%02d:%02d %s", minutes < 0 ? '-' : '+',
					Math.abs(minutes) / 60, Math.abs(minutes) % 60, zone.getID().replace('_', ' '));
		}
		return result;
	}
}
