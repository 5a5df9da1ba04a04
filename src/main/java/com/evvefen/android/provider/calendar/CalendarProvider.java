/*
 * Describes each calendar store the app can read: a display title, the MIME type of its events, a
 * content URI base, the Android SDK range it exists on and, for stores served by another app, the
 * package that must host it. The URI getters append fixed paths to the base. getProjection picks
 * the column list matching the store's layout, and code reading a cursor by position must follow
 * the same list.
 */
package com.evvefen.android.provider.calendar;

/**
 * The calendar stores this widget reads: the platform's provider in its forms over the Android
 * versions, makers' own providers and Touchdown's. The ordinal is stored (provider_id and the
 * selected-providers preference), so new constants go at the end.
 */
public enum CalendarProvider {
	/**
	 * The min and max SDK values bound the versions each store is read on, so the platform store
	 * is GOOGLE up to 7, GOOGLE_8_PLUS from 8 to 13 and GOOGLE_14 from 14.
	 */
	GOOGLE("Google", "vnd.android.cursor.item/event", "content://calendar", 1, 7, null),
	GOOGLE_8_PLUS("Google (API 2.2+)", "vnd.android.cursor.item/event", "content://com.android.calendar", 8, 13, null),
	GOOGLE_14("Google (API 4.0+)", "vnd.android.cursor.item/event", "content://com.android.calendar", 14, Integer.MAX_VALUE, null),
	HTC("HTC Google", "vnd.android.cursor.item/event", "content://com.htc.calendar", 1, 13, null),
	LG("LG", "vnd.android.cursor.item/event", "content://com.lge.calendar", 1, 13, null),
	DROID("Droid Corporate", "vnd.android.cursor.item/eventEx", "content://com.motorola.calendar", 1, 13, null),
	/**
	 * The three last entries share one content URI and differ only by the package serving it.
	 */
	TOUCHDOWN("Touchdown", "vnd.android.cursor.item/event", "content://com.nitrodesk.dataproviders.TouchDownExt", 1, Integer.MAX_VALUE, "com.nitrodesk.nitroid"),
	TOUCHDOWN_2("Touchdown 2", "vnd.android.cursor.item/event", "content://com.nitrodesk.dataproviders.TouchDownExt", 1, Integer.MAX_VALUE, "com.nitrodesk.droid20.nitroid"),
	TOUCHDOWN_TAB("Touchdown Tab", "vnd.android.cursor.item/event", "content://com.nitrodesk.dataproviders.TouchDownExt", 1, Integer.MAX_VALUE, "com.nitrodesk.honey.nitroid");

	/**
	 * Columns of an instance query, read by position: 0 title, 1 begin, 2 end, 3 color, 4 event
	 * id, 5 all day, 6 location, 8 rrule, 10 start day, 11 end day, 12 calendar id.
	 */
	private static final String[] PROJECTION = new String[] { "title", "begin", "end", "color", "event_id", "allDay",
			"eventLocation", "duration", "rrule", "_id", "startDay", "endDay", "calendar_id" };

	/**
	 * Touchdown's instance columns, at the positions its services read (13 subject, 16 start, 19
	 * end, 11 color, 0 id, 10 all day, 6 location, 8 rrule, 14 calendar id, 23 uid).
	 */
	private static final String[] TOUCHDOWN_PROJECTION = new String[] { "_id", "end_day", "organizer", "status",
			"reminder", "category", "location", "start_day", "rrule", "timezone", "all_day", "color", "sensitivity",
			"subject", "calendar_id", "busy_status", "start_date", "start_time", "due_day", "due_date", "due_time",
			"attendees", "importance", "event_uid" };

	private final String title;
	private final String mimeType;
	private final String baseUri;
	private final int minSdk;
	private final int maxSdk;
	private final String packageName;

	private CalendarProvider(String title, String mimeType, String baseUri, int minSdk, int maxSdk, String packageName) {
		this.title = title;
		this.mimeType = mimeType;
		this.baseUri = baseUri;
		this.minSdk = minSdk;
		this.maxSdk = maxSdk;
		this.packageName = packageName;
	}

	public String getTitle() {
		return title;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getEventUri() {
		return baseUri + "/events";
	}

	/**
	 * The begin and end of the window are appended as two more path segments.
	 */
	public String getInstanceUri() {
		return baseUri + "/instances/when";
	}

	public String getCalendarUri() {
		return baseUri + "/calendars";
	}

	public String[] getProjection() {
		// A store served by another app uses the other column layout.
		return isTouchdown() ? TOUCHDOWN_PROJECTION : PROJECTION;
	}

	boolean isTouchdown() {
		// A package name is set only for stores served by another app, so it marks them.
		return packageName != null;
	}

	/**
	 * The Android versions this provider's store exists on, and the app that serves it, if any.
	 */
	boolean runsOn(int sdk) {
		// Both bounds are inclusive: SDK 13 matches GOOGLE_8_PLUS but not GOOGLE_14.
		return sdk >= minSdk && sdk <= maxSdk;
	}

	String getPackageName() {
		return packageName;
	}
}
