/*
 * Declares an empty class with no fields or methods.
 */
package com.fenrevel.agenda.util;

public class PreferenceUtils {
}
