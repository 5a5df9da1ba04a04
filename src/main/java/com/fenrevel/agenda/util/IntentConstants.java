/*
 * Holds a widget content URI prefix and a separator character as mutable statics.
 */
package com.fenrevel.agenda.util;

public class IntentConstants {

	public static String APP_WIDGET_URI = "content://com.fenrevel.agenda/widget/";

	public static char split = '_';
}
