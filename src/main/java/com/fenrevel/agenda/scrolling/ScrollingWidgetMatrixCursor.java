/*
 * MatrixCursor that turns Bitmap values into lossless PNG byte arrays as each row is added. The
 * conversion writes into the caller's array, replacing each bitmap element with its bytes.
 */
package com.fenrevel.agenda.scrolling;

import android.database.MatrixCursor;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * The cursor the scrolling widgets read their rows from. Bitmap values (colour chips, dividers and
 * row backgrounds built for hosts that can't post-process) are stored as PNG bytes, so they
 * reach the host as blobs.
 */
public class ScrollingWidgetMatrixCursor extends MatrixCursor {

	public ScrollingWidgetMatrixCursor(String[] columnNames) {
		super(columnNames);
	}

	public ScrollingWidgetMatrixCursor(String[] columnNames, int initialCapacity) {
		super(columnNames, initialCapacity);
	}

	@Override
	public void addRow(Object[] columnValues) {
		for (int i = 0; i < columnValues.length; i++) {
			// All other values pass through unchanged. The quality argument does not affect PNG
			// output, which is lossless.
			if (columnValues[i] instanceof Bitmap) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				((Bitmap) columnValues[i]).compress(Bitmap.CompressFormat.PNG, 100, out);
				columnValues[i] = out.toByteArray();
			}
		}
		super.addRow(columnValues);
	}
}
