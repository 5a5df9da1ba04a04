/*
 * Draws a drawable resource into a new ARGB_8888 bitmap of the given size, tinted by a colour and
 * faded by an alpha, for views whose tint a RemoteViews cannot set. The helper keeps only the
 * application context and holds no other state between calls.
 */
package com.fenrevel.agenda.layout.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Draws a drawable resource, tinted with a colour and alpha, into a bitmap of a given size, for
 * views whose tint a RemoteViews cannot set.
 */
public class BitmapHelper {
	private final Context mContext;

	public BitmapHelper(Context context) {
		// Keeps the application context, so the helper does not hold on to the context it was
		// given.
		mContext = context.getApplicationContext();
	}

	public Bitmap generateBitmap(int color, int alpha, int drawableRes, int height, int width) {
		// Each side is at least 1, so a zero or negative size still gives a bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		// mutate makes the colour filter and alpha below apply to this copy only, not to other
		// users of the same resource.
		Drawable drawable = mContext.getResources().getDrawable(drawableRes).mutate();
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// MULTIPLY scales each channel by the colour, so white areas take the colour exactly and
		// dark areas stay dark.
		drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		drawable.setAlpha(alpha);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}
}
