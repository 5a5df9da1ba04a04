/*
 * Adds the calendars list and item URIs, codes 1 and 2, to the inherited matcher.
 */
package com.fenrevel.agenda;

import com.evvefen.android.agenda.AgendaProvider;

public class AgendaWidgetProvider extends AgendaProvider {

	static {
		sUriMatcher.addURI(Agenda.FREE_AUTHORITY, "calendars", 1);
		sUriMatcher.addURI(Agenda.FREE_AUTHORITY, "calendars/#", 2);
	}

}
