/*
 * Wraps construction of an AbsoluteSizeSpan, whose dip flag selects density-independent pixels
 * over raw pixels.
 */
package com.fenrevel.agenda.util;

import android.text.style.AbsoluteSizeSpan;

public class AbsoluteFontSizeWrapper {
	
	public static AbsoluteSizeSpan getAbsoluteSizeSpan(int size, boolean dip){
		return new AbsoluteSizeSpan(size, dip);
	}

}
