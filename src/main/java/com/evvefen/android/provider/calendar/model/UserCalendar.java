/*
 * Holds one calendar's identity, title, colour and widget settings. Instances are filled through
 * the nested Builder; afterwards setColor is the only mutator, and since colour plays no part in
 * equals or hashCode, changing it leaves the object's place in a hash set or map unchanged.
 */
package com.evvefen.android.provider.calendar.model;

import com.evvefen.android.provider.calendar.CalendarProvider;

/**
 * A calendar of the phone, or this app's selection of one for a widget. Two are equal when they
 * name the same calendar of the same provider, whatever their colour or widget.
 */
public class UserCalendar {
	private String id;
	private String title;
	private String databaseId;
	private boolean selected;
	private CalendarProvider provider;
	private int widgetId;
	private int color;
	private boolean sync;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDatabaseId() {
		return databaseId;
	}

	public CalendarProvider getProvider() {
		return provider;
	}

	public int getWidgetId() {
		return widgetId;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UserCalendar))
			return false;
		UserCalendar other = (UserCalendar) o;
		return provider == other.provider
				&& (databaseId == null ? other.databaseId == null : databaseId.equals(other.databaseId));
	}

	@Override
	public int hashCode() {
		// A null databaseId or provider hashes as 0, matching equals, which treats two null
		// databaseIds as equal.
		return (databaseId == null ? 0 : databaseId.hashCode()) * 31 + (provider == null ? 0 : provider.hashCode());
	}

	@Override
	public String toString() {
		// Returns the title, which is null when the builder never set one.
		return title;
	}

	public static class Builder {
		/**
		 * Each setter writes straight into this one instance and build hands out that same object,
		 * so setter calls made after build change the calendar already returned.
		 */
		private final UserCalendar calendar = new UserCalendar();

		public Builder id(String id) {
			calendar.id = id;
			return this;
		}

		public Builder title(String title) {
			calendar.title = title;
			return this;
		}

		public Builder databaseId(String databaseId) {
			calendar.databaseId = databaseId;
			return this;
		}

		public Builder selected(boolean selected) {
			calendar.selected = selected;
			return this;
		}

		public Builder provider(CalendarProvider provider) {
			calendar.provider = provider;
			return this;
		}

		public Builder widgetId(int widgetId) {
			calendar.widgetId = widgetId;
			return this;
		}

		public Builder color(int color) {
			calendar.color = color;
			return this;
		}

		public Builder sync(boolean sync) {
			calendar.sync = sync;
			return this;
		}

		public UserCalendar build() {
			return calendar;
		}
	}
}
