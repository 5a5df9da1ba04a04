/*
 * Subclass of AgendaProvider whose static initializer adds the gold authority's calendar routes to
 * the inherited matcher.
 */
package com.fenrevel.agenda.gold;

import com.evvefen.android.agenda.AgendaProvider;

/**
 * Registers the calendar routes under the gold authority.
 */
public class AgendaWidgetGoldProvider extends AgendaProvider {
    static {
        // The bare calendars path matches code 1, and calendars followed by a numeric segment
        // matches code 2.
        sUriMatcher.addURI(com.fenrevel.agenda.gold.Agenda.AUTHORITY, "calendars", 1);
        sUriMatcher.addURI(com.fenrevel.agenda.gold.Agenda.AUTHORITY, "calendars/#", 2);
    }
}
