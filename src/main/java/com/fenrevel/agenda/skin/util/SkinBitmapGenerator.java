/*
 * Describes skin images to the app's theme content provider by inserting one row per image under
 * the images path. Each generate method builds a portrait and a landscape name from a prefix,
 * takes the source resource from the current skin, and passes sizes, color and alpha through
 * putResource. The backgroundSize array holds portrait width and height at indices 0 and 1, and
 * landscape width and height at 2 and 3. generateAll runs the toolbar, background and row steps
 * only when the portrait size is positive.
 */
package com.fenrevel.agenda.skin.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.fenrevel.agenda.Agenda;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.skin.ResourceSkin;

import java.io.File;

public class SkinBitmapGenerator {
	/**
	 * Holds the most recently created generator.
	 */
	private static SkinBitmapGenerator _instance;

	private ResourceSkin skin;

	private Uri mContentUri;
	private File outputPath;

	private Context mContext;

	protected SkinBitmapGenerator(Context context, ResourceSkin skin) {
		this.skin = skin;
		String authority = Agenda.getAuthority(context);
		mContentUri = Uri.parse("content://" + authority + ".theme" + "/images");
		// The output folder is recorded only when external storage is mounted; otherwise
		// outputPath stays null and rows carry no path key.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			outputPath = SkinHelper.getCurrentSDFolder();
		} else {
			outputPath = null;
		}
		mContext = context;
	}

	/**
	 * Builds a fresh generator on each call, so the skin and context passed last apply to it,
	 * while earlier instances keep their own.
	 */
	public static SkinBitmapGenerator getSkinBitmapGenerator(Context context, ResourceSkin skin) {
		_instance = new SkinBitmapGenerator(context, skin);

		return _instance;
	}

	/**
	 * Later generate calls read their resource ids from the new skin.
	 */
	public void setSkin(ResourceSkin newSkin) {
		skin = newSkin;
	}

	/**
	 * Sends a single-row bulkInsert; a null color, a null alpha or a null outputPath leaves that
	 * key out of the row.
	 */
	private void putResource(String filename, int resource, int width, int height, Integer color, Integer alpha) {
		ContentValues[] values = new ContentValues[1];

		values[0] = new ContentValues();
		values[0].put("id", resource);
		values[0].put("filename", filename);
		values[0].put("width", width);
		values[0].put("height", height);
		if (outputPath != null) {
			values[0].put("path", outputPath.getPath());
		}
		if (color != null) {
			values[0].put("color", color);
		}
		if (alpha != null) {
			values[0].put("alpha", alpha);
		}

		mContext.getContentResolver().bulkInsert(mContentUri, values);
	}

	/**
	 * Takes height before width; both variants get the same size and no color or alpha.
	 */
	public void generateRowColors(CharSequence prefix, int height, int width) {
		putResource(prefix + "event_color_port", skin.colorBackground, width, height, null, null);
		putResource(prefix + "event_color_land", skin.colorBackground, width, height, null, null);
	}

	/**
	 * Header heights use toolbarHeight, but footers always use the default_toolbar_height
	 * dimension, truncated from its float pixel value; portrait widths come from index 0 and
	 * landscape widths from index 2.
	 */
	public void generateToolbars(String prefix, int toolbarHeight, int[] backgroundSize, int color, int alpha) {
		putResource(prefix + "header_bg_port", skin.headerBackground, backgroundSize[0], toolbarHeight, color, alpha);
		putResource(prefix + "header_bg_land", skin.headerBackground, backgroundSize[2], toolbarHeight, color, alpha);

		putResource(prefix + "footer_bg_port", skin.footerBackground, backgroundSize[0],
				(int) mContext.getResources().getDimension(R.dimen.default_toolbar_height), color, alpha);
		putResource(prefix + "footer_bg_land", skin.footerBackground, backgroundSize[2],
				(int) mContext.getResources().getDimension(R.dimen.default_toolbar_height), color, alpha);
	}

	public void generateBackgrounds(String prefix, int footerOffset, int[] backgroundSize, int color, int alpha) {
		// Portrait uses indices 0 and 1, landscape indices 2 and 3.
		putResource(prefix + "container_bg_port", skin.middleBackground, backgroundSize[0], backgroundSize[1], color, alpha);
		putResource(prefix + "container_bg_land", skin.middleBackground, backgroundSize[2], backgroundSize[3], color, alpha);
	}

	public void generateRowBackgrounds(String prefix, int rowHeight, int[] backgroundSize, int color, int alpha) {
		// Both orientations share rowHeight; only the width differs by orientation.
		putResource(prefix + "row_bg_port", skin.rowBackground, backgroundSize[0], rowHeight, color, alpha);
		putResource(prefix + "row_bg_land", skin.rowBackground, backgroundSize[2], rowHeight, color, alpha);
	}

	public void generateAll(String prefix, int[] backgroundSize, int backgroundColor, int headerColor, int alpha, int rowColor, int rowAlpha,
			int footerOffset) {
		// Only the portrait width and height gate the calls; landscape values at indices 2 and 3
		// are passed through as given.
		if (backgroundSize[0] > 0 && backgroundSize[1] > 0) {
			// The header height also comes from default_toolbar_height in pixels, so headers and
			// footers end up the same height here.
			generateToolbars(prefix, (int) mContext.getResources().getDimension(R.dimen.default_toolbar_height), backgroundSize, headerColor, alpha);
			generateBackgrounds(prefix, footerOffset, backgroundSize, backgroundColor, alpha);
			// Rows use the tall_row_height dimension and their own rowColor and rowAlpha instead
			// of the shared alpha.
			generateRowBackgrounds(prefix, (int) mContext.getResources().getDimension(R.dimen.tall_row_height), backgroundSize, rowColor, rowAlpha);
		}
	}
}
