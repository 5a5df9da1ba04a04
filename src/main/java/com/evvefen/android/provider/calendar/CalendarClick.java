/*
 * A fixed table of calendar apps that a tap can open. Each constant holds a MIME type, a package
 * name, a month activity class, an agenda activity class and a display title, all set once by the
 * private constructor. `PreferenceHelper.getCalendarClickFromPreference` looks constants up by
 * ordinal, so the declaration order is part of what stored preferences mean. Class names are
 * written either with a leading dot or fully qualified, and a fully qualified name's package can
 * differ from the constant's package name, as in the Calendar Pad entries.
 */
package com.evvefen.android.provider.calendar;

public enum CalendarClick {
	
	/**
	 * `GOOGLE` and `GALAXY_TAB_7` share a package, as do `GOOGLE_8_PLUS` and `MOTOROLA_CALENDAR`,
	 * so only the class names tell those pairs apart.
	 */
	GOOGLE("vnd.android.cursor.item/event", "com.android.calendar", ".LaunchActivity", ".AgendaActivity", "Google"),
	/**
	 * The only constant whose MIME type is not the plain event item type.
	 */
	DROID("vnd.android.cursor.item/eventEx", "com.motorola.calendar", ".LaunchActivity", ".DayActivity", "Droid Corporate"),
	HTC("vnd.android.cursor.item/event", "com.htc.calendar", ".MonthActivity", ".DayEventListActivity", "HTC Google"),
	GOOGLE_8_PLUS("vnd.android.cursor.item/event", "com.google.android.calendar", ".LaunchActivity", ".AgendaActivity", "Google (API 2.2+)"),
	LG("vnd.android.cursor.item/event", "com.lge.calendar", ".LaunchActivity", ".AgendaActivity", "LG"),
	TOUCHDOWN("vnd.android.cursor.item/event", "com.nitrodesk.nitroid", ".calendar.CalendarView", ".calendar.CalendarView", "Touchdown"),
	JORTE("vnd.android.cursor.item/event", "jp.co.johospace.jorte", ".MainActivity", ".MainActivity", "Jorte"),
	GEMINI("vnd.android.cursor.item/event", "com.gemini.calendar", ".CalendarMain", ".CalendarMain", "Gemini"),
	CALENDAR_PAD("vnd.android.cursor.item/event", "jp.ne.gate.calpad", "jp.ne.gate.calpadc.ui.MainActivity", "jp.ne.gate.calpadc.ui.MainActivity", "Calendar Pad"),
	CALENDAR_PAD_PRO("vnd.android.cursor.item/event", "jp.ne.gate.calpadpro", "jp.ne.gate.calpadc.ui.MainActivity", "jp.ne.gate.calpadc.ui.MainActivity", "Calendar Pad Pro"),
	TOUCH_CALENDAR("vnd.android.cursor.item/event", "uk.co.olilan.touchcalendar.trial", "uk.co.olilan.touchcalendar.CalendarActivity", "uk.co.olilan.touchcalendar.CalendarActivity", "Touch Calendar"),
	TOUCH_CALENDAR_PAID("vnd.android.cursor.item/event", "uk.co.olilan.touchcalendar", "uk.co.olilan.touchcalendar.CalendarActivity", "uk.co.olilan.touchcalendar.CalendarActivity", "Touch Calendar (Paid)"),
	SONY_CALENDAR("vnd.android.cursor.item/event", "com.sonyericsson.calendar", ".LaunchActivity", "AgendaActivity", "Sony Calendar"),
	MOTOROLA_CALENDAR("vnd.android.cursor.item/event", "com.google.android.calendar", ".LaunchActivity", ".LaunchActivity","Motorola"),
	BUSINESS_CALENDAR("vnd.android.cursor.item/event", "netgenius.bizcal", ".main", ".AppointmentListActivity","Business Calendar"),
	CALENGOO("vnd.android.cursor.item/event", "com.calengoo.android", ".controller.MainActivityFinal", ".controller.MainActivityFinal","CalenGoo"),
	POCKET_INFORMANT("vnd.android.cursor.item/event", "net.webis.pocketinformant", ".MainActivity", ".MainActivity","Pocket Informant"),
	GALAXY_TAB_7("vnd.android.cursor.item/event", "com.android.calendar", ".CalendarTabActivity", ".CalendarTabActivity  ","Samsung Galaxy Tab"),
	BUSINESS_CALENDAR_PRO("vnd.android.cursor.item/event", "mikado.bizcalpro", ".main", ".AppointmentListActivity","Business Calendar Pro");
	
	/**
	 * All five fields are final and set only in the constructor, so each constant's data is fixed.
	 */
	private final String mimeType;

	private final String packageName;
	private final String monthClass;
	private final String agendaClass;
	private final String title;

	public String getMimeType() {
		return mimeType;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getMonthClass() {
		return monthClass;
	}

	public String getAgendaClass() {
		return agendaClass;
	}
	
	
	/**
	 * Human-readable name for this constant.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Parameters follow the order of the constant arguments above: MIME type, package, month
	 * class, agenda class, title.
	 */
	private CalendarClick(String mimeType, String packageName, String monthClass, String agendaClass, String title) {
		this.mimeType = mimeType;
		this.packageName = packageName;
		this.monthClass = monthClass;
		this.agendaClass = agendaClass;
		this.title = title;
	}

}
