/*
 * Turns a widget's stored skin and button preferences into a ResourceSkin. The skin's name picks a
 * column of BACKGROUND_RESOURCES, and each button's stored action picks an image. It also keeps
 * generated skin images on external storage: it makes their folder, accepts only paths inside it,
 * and checks whether a placed widget's images exist.
 */
package com.fenrevel.agenda.skin.util;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.provider.ThemeOverlayProvider;
import com.fenrevel.agenda.skin.ResourceSkin;
import com.fenrevel.agenda.util.AWPreferenceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The built-in skins and the images a widget chooses among.
 */
public class SkinHelper {

	/**
	 * The built-in skins, in the order of the first five rows of BACKGROUND_RESOURCES.
	 */
	private static final int[] SKINS = { R.string.array_skin_default, R.string.array_skin_classic,
			R.string.array_skin_dark_square, R.string.array_skin_bubble, R.string.array_skin_white,
			R.string.array_skin_semi_white };

	/**
	 * Rows 0 to 4: header, footer, middle, row and day row backgrounds, one per built-in skin.
	 * Row 5: the symbols beside a row (0 to 9, as the theme presets choose them). Row 6: the images
	 * of the button actions (add, settings, refresh, buttons, quick agenda). Row 7: the date icon
	 * backgrounds. Row 8: the day header backgrounds of scrolling widgets (0 to 6, as the theme
	 * presets choose them).
	 */
	public static final int[][] BACKGROUND_RESOURCES = {
		{ R.drawable.skin_header_dark, R.drawable.skin_header_dark, R.drawable.skin_header_dark,
			R.drawable.skin_header_dark, R.drawable.skin_header_light, R.drawable.skin_header_light },
		{ R.drawable.skin_footer_dark, R.drawable.skin_footer_dark, R.drawable.skin_footer_dark,
			R.drawable.skin_footer_dark, R.drawable.skin_footer_light, R.drawable.skin_footer_light },
		{ R.drawable.skin_middle_dark, R.drawable.skin_middle_dark, R.drawable.skin_middle_dark,
			R.drawable.skin_middle_dark, R.drawable.skin_middle_light, R.drawable.skin_middle_light },
		{ R.drawable.white_square_nine, R.drawable.white_square_nine, R.drawable.white_square_nine,
			R.drawable.white_square_nine, R.drawable.white_square_nine, R.drawable.white_square_nine },
		{ R.drawable.day_row_bg, R.drawable.day_row_bg, R.drawable.day_row_bg,
			R.drawable.day_row_bg, R.drawable.day_row_bg, R.drawable.day_row_bg },
		{ R.drawable.symbol_bar, R.drawable.symbol_square, R.drawable.symbol_circle, R.drawable.symbol_tall_bar,
			R.drawable.symbol_small_square, R.drawable.symbol_small_circle, R.drawable.symbol_wide_bar,
			R.drawable.symbol_dot, R.drawable.symbol_long_bar, R.drawable.symbol_tall_wide_bar },
		{ R.drawable.ic_menu_add, R.drawable.ic_menu_preferences, R.drawable.ic_menu_refresh,
			R.drawable.ic_menu_agenda, R.drawable.quick_agenda_icon },
		{ R.drawable.date_icon_bg },
		{ R.drawable.day_row_bg, R.drawable.white_square_nine, R.drawable.skin_header_dark,
			R.drawable.skin_header_light, R.drawable.skin_middle_dark, R.drawable.skin_middle_light,
			R.drawable.row_bg_white_no_padding }
	};

	/**
	 * The skin a widget is set to: its built-in skin's backgrounds, and the button images of the
	 * actions its buttons are set to.
	 */
	public static ResourceSkin getCurrentResourceSkin(Context context, int appWidgetId) {
		// The skin name defaults to the default skin when none is stored.
		SharedPreferences prefs = AWPreferenceUtils.fetchPreferences(context, appWidgetId);
		String current = prefs.getString(context.getString(R.string.current_skin_uri),
				context.getString(R.string.array_skin_default));
		// The index stays 0, the default skin, when no name matches. A later match would win, and
		// six names fit the six columns of rows 0 to 4.
		int index = 0;
		for (int i = 0; i < SKINS.length; i++) {
			if (context.getString(SKINS[i]).equals(current))
				index = i;
		}
		ResourceSkin skin = new ResourceSkin();
		skin.headerBackground = BACKGROUND_RESOURCES[0][index];
		skin.footerBackground = BACKGROUND_RESOURCES[1][index];
		skin.middleBackground = BACKGROUND_RESOURCES[2][index];
		skin.rowBackground = BACKGROUND_RESOURCES[3][index];
		skin.dayRowBackground = BACKGROUND_RESOURCES[4][index];
		// Every skin starts with the first row symbol, whatever the skin; setColorBackground can
		// change it afterwards.
		skin.colorBackground = BACKGROUND_RESOURCES[5][0];
		// Top and bottom toolbars default to actions 0, 1 and 2 in button order.
		skin.topToolbarButtonIcon1 = buttonImage(context, prefs, R.string.custom_skin_top_toolbar_button_icon_1_uri, 0);
		skin.topToolbarButtonIcon2 = buttonImage(context, prefs, R.string.custom_skin_top_toolbar_button_icon_2_uri, 1);
		skin.topToolbarButtonIcon3 = buttonImage(context, prefs, R.string.custom_skin_top_toolbar_button_icon_3_uri, 2);
		skin.toolbarButtonIcon1 = buttonImage(context, prefs, R.string.custom_skin_toolbar_button_icon_1_uri, 0);
		skin.toolbarButtonIcon2 = buttonImage(context, prefs, R.string.custom_skin_toolbar_button_icon_2_uri, 1);
		skin.toolbarButtonIcon3 = buttonImage(context, prefs, R.string.custom_skin_toolbar_button_icon_3_uri, 2);
		skin.rightButtonBackground1 = buttonImage(context, prefs, R.string.custom_skin_right_button_background_uri, 0);
		// Both right buttons always share one image.
		skin.rightButtonBackground2 = skin.rightButtonBackground1;
		return skin;
	}

	private static int buttonImage(Context context, SharedPreferences prefs, int key, int defaultAction) {
		int action = prefs.getInt(context.getString(key), defaultAction);
		int[] images = BACKGROUND_RESOURCES[6];
		// A stored action outside the image row falls back to the default. Example: action 7 with
		// five images gives the image of defaultAction.
		return images[action >= 0 && action < images.length ? action : defaultAction];
	}

	/**
	 * Where generated skin images are kept on external storage; made when missing.
	 */
	public static File getCurrentSDFolder() {
		// The folder is a hidden folder under the external storage root. The result of mkdirs is
		// ignored, so the folder may still be missing.
		File folder = new File(Environment.getExternalStorageDirectory(), ".com.fenrevel.agenda" + File.separator + "skin");
		folder.mkdirs();
		return folder;
	}

	//---the file at this path, which must lie inside the skin folder on the SD card---
	public static File getSkinFile(String path) throws FileNotFoundException {
		File file = new File(path);
		try {
			// Canonical paths resolve ".." and symbolic links before the prefix test. The added
			// separator rejects the folder itself and sibling folders whose names merely start
			// with "skin". An IOException falls through to the throw.
			if (file.getCanonicalPath().startsWith(getCurrentSDFolder().getCanonicalPath() + File.separator))
				return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new FileNotFoundException(path + " is not in the skin folder");
	}

	/**
	 * Whether the skin images SkinBitmapGenerator makes for a placed widget's size class are
	 * there, on external storage or in the app's own files. False for an id with no widget.
	 */
	public static boolean skinExists(Context context, int appWidgetId, boolean useSdCard) {
		// getAppWidgetInfo returns null for an id with no placed widget.
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
		if (info == null)
			return false;
		File folder = useSdCard ? getCurrentSDFolder() : context.getFilesDir();
		// Only the portrait container background is checked. Its name starts with the provider
		// class name, so each size class has its own file.
		return new File(folder, info.provider.getClassName() + "container_bg_port" + ThemeOverlayProvider.EXTENSION).exists();
	}
}
