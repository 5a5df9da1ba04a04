/*
 * Holds two package-name strings as public constants.
 */
package com.fenrevel.agenda;

public class ProviderConstants {
	public static final String GOT_TO_DO_PAID = "com.slamjibe.android.gottodo";
	public static final String GTO_PAID = "com.tinjasoft.tasks";
}
