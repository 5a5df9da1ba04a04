/*
 * Base class for the scrolling cursor maps, which turn DateRow lists into cursor columns. The
 * constructor reads the widget's divider, row background, global colour and skin settings once and
 * records the current time. Subclasses implement loadCursor and call the protected helpers to
 * build each column value. mPostProcessing chooses between two output forms. When it is false,
 * colour, divider and row background come out as small bitmaps and text is wrapped in size tags.
 * When it is true, colour becomes a "resource,color" string, the divider and background are null,
 * and text is bare HTML.
 */
package com.fenrevel.agenda.scrolling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import com.evvefen.android.agenda.compat.APIWrapper;
import com.evvefen.android.domain.DateRow;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.layout.format.AgendaEventFormatter;
import com.fenrevel.agenda.layout.util.AgendaWidgetClickHelper;
import com.fenrevel.agenda.layout.util.BitmapHelper;
import com.fenrevel.agenda.skin.ResourceSkin;
import com.fenrevel.agenda.skin.util.SkinHelper;

import java.net.URISyntaxException;
import java.util.List;

abstract class AbstractScrollingCursorMap {
	
	protected static final String TAG = "AbstractScrollingCursorMap";
	
	Context mContext;
	SharedPreferences mPreferences;
	BitmapHelper mBitmapHelper;
	AgendaWidgetClickHelper mAgendaWidgetClickHelper;
	ResourceSkin mSkin;
	String[] mProjection;
	int mAppWidgetId;
	/**
	 * A single timestamp taken at construction, so every row built by one map is measured against
	 * the same moment.
	 */
	long mNow;
	Time mTime;
	
	/**
	 * Set once in the constructor; every helper branches on it.
	 */
	protected boolean mPostProcessing;

	protected int mRowBackgroundTransparency;
	int mDividerColor;
	int mDividerTransparency;
	private boolean mUseDivider;

	protected int mRowBackgroundColor;
	boolean mGlobalBackgroundColor;
	
	public AbstractScrollingCursorMap(Context context,
			SharedPreferences preferences,
			int appWidgetId,
			String[] projection) {
		mPreferences = preferences;
		mContext = context;
		mProjection = projection;
		mAppWidgetId = appWidgetId;
		
		mBitmapHelper = new BitmapHelper(mContext);
		mAgendaWidgetClickHelper = new AgendaWidgetClickHelper(mContext, mPreferences, mAppWidgetId);
	
		mUseDivider = mPreferences.getBoolean(
				mContext.getString(R.string.use_row_divider_uri), true);

		mSkin = SkinHelper.getCurrentResourceSkin(mContext, mAppWidgetId);
		// The skin background is taken from row 5 of BACKGROUND_RESOURCES, indexed by the global
		// colour symbol preference (default 0).
		mSkin.setColorBackground(
				SkinHelper.BACKGROUND_RESOURCES[5][mPreferences.getInt(
						mContext.getString(R.string.global_color_symbol_uri), 0)]);
		
		
		mNow = System.currentTimeMillis();
		mTime = new Time();
    	
    	mTime.set(mNow);
		
		boolean hasFourPointTwo = false;

		// hasFourPointTwo is false, so only SDK_INT decides: below 11 gives bitmap output, and 11
		// or higher gives post-processed strings.
		if (android.os.Build.VERSION.SDK_INT < 11 && !hasFourPointTwo) {
			mPostProcessing = false;
		} else {
			mPostProcessing = true;
		}
		
		
		mDividerColor =
				mPreferences.getInt(
						mContext.getString(R.string.row_divider_color_uri),
						mContext.getResources().getInteger(R.integer.row_divider_color_default));

		mDividerTransparency = 
				mPreferences.getInt(
						mContext.getString(R.string.row_divider_transparency_uri),
						mContext.getResources().getInteger(R.integer.row_divider_transparency_default));

		// Defaults to opaque black when unset. Its alpha is overridden later by
		// mRowBackgroundTransparency when the bitmap is drawn.
		mRowBackgroundColor = mPreferences.getInt(
				mContext.getString(R.string.row_background_colour_uri), Color.BLACK);
		mRowBackgroundTransparency =
				mPreferences.getInt(
						mContext.getString(R.string.row_background_transparency_uri),
						mContext.getResources().getInteger(R.integer.row_background_transparency_default));


		mGlobalBackgroundColor = mPreferences.getBoolean(
				mContext.getString(R.string.use_global_color_symbol_uri), true);

	}
	
	protected int getAppWidgetId() {
		return mAppWidgetId;
	}
	
	/**
	 * Returns the Julian day of now, moved back by the stored past span in days, with "-1" meaning
	 * no shift. For example, a span of "3" on Julian day J returns J-3. A non-numeric span makes
	 * parseInt throw.
	 */
	protected int getStartTime(Time time, long now) {
		String pastSpan = mPreferences
				.getString((String) mContext.getResources().getText(R.string.past_refresh_uri), "0");
		
		int start;
		if (Integer.parseInt(pastSpan) == -1)
			start = Time.getJulianDay(now, time.gmtoff);
		else
			start = Time.getJulianDay(now, time.gmtoff) - Integer.parseInt(pastSpan);
		return start;
	}
	
	protected String getRowClick(DateRow e) {

		String rowClick = null;
		Intent clicker = null;

		// Returns null when the helper gives no intent, or when the URI conversion below fails and
		// only logs.
		clicker = mAgendaWidgetClickHelper.getRowClickIntent(e);
		// :TODO: determine whether not having any clicker is possible
		if (clicker != null) {
			/**
			 * Intent.toUri(int) is used from API level 4 on; older
			 * versions fall back to Intent.toURI().
			 */
			if (android.os.Build.VERSION.SDK_INT >= 4)
				try {
					// From API 4 on, the intent is serialised with the intent: scheme through
					// APIWrapper; older versions use the deprecated toURI.
					rowClick = APIWrapper.toUri(clicker,
							Intent.URI_INTENT_SCHEME);
				} catch (URISyntaxException ex) {
					Log.d(TAG, "could not parse clicker");
				}
			else
				rowClick = clicker.toURI();
		}
		return rowClick;
	}
	
	protected Spannable getCurrentDateText(final AgendaEventFormatter p) {
		SpannableStringBuilder b = new SpannableStringBuilder();
		
		// The two keys here are literal strings, not resources. A custom format is used only when
		// the simple format is switched off; otherwise LONG and MEDIUM pick long patterns and any
		// other value gives MM/dd/yy.
		if (!mPreferences.getBoolean("use_simple_current_date_format", true))
			b.append(formatTodayDateWithFormatString(
					mPreferences.getString(
							mContext.getString(R.string.current_date_format_uri),
							mContext.getString(R.string.current_date_format_default)))
					.toString());
		else {
			String selection = 
					mPreferences.getString("current_date_simple", "LONG");
			if (selection.equals("LONG"))
				b.append(formatTodayDateWithFormatString("EEEE, MMMM dd, yyyy"));
			else if (selection.equals("MEDIUM"))
				b.append(formatTodayDateWithFormatString("MMMM dd, yyyy"));
			else
				b.append(formatTodayDateWithFormatString("MM/dd/yy"));
		}
		
		// Applied after all text is appended, so the appearance covers the whole date string.
		p.applyTextAppearanceAndSize(b, "current_date_text", true);
		
		return b;
		
	}
	
	protected static CharSequence formatTodayDateWithFormatString(final String format) {
		long now = System.currentTimeMillis();
		
		String formatted;
		
		// Every "w" in the pattern, even inside literal text, is replaced by the week number
		// before formatting. For example, "MMM dd w" in week 7 becomes "MMM dd 7".
		if (format.contains("w")) {
			Time t = new Time();
			
			t.set(now);
			
			formatted = format.replace("w", String.valueOf(t.getWeekNumber()));
		} else
			formatted = format;
		return DateFormat.format(formatted, System.currentTimeMillis()).toString();
	}

	protected Object getRowColor(DateRow e, AgendaEventFormatter p,
			BitmapHelper helper, ResourceSkin skin, int placeboResource) {
		Object color;

		int bgDrawable;
		// A row uses the skin's background when the global colour is on, and the caller's
		// placeboResource otherwise.
		if (mGlobalBackgroundColor)
			bgDrawable = skin.colorBackground;
		else
			bgDrawable = placeboResource;
		
		if (!mPostProcessing) {
			int height;

			int symbol = mPreferences.getInt(
					mContext.getString(R.string.global_color_symbol_uri), 0);
			// Symbols 6 and 9 get a 140-pixel bitmap; every other value, including unknown ones,
			// gets 20.
			switch (symbol) {
			case 0:
				height = 20;
				break;
			case 1:
				height = 20;
				break;
			case 2:
				height = 20;
				break;
			case 3:
				height = 20;
				break;
			case 4:
				height = 20;
				break;
			case 5:
				height = 20;
				break;
			case 6:
				height = 140;
				break;
			case 7:
				height = 20;
				break;
			case 8:
				height = 20;
				break;
			case 9:
				height = 140;
				break;
			default:
				height = 20;
				break;
			}

			// Shows e.color at full alpha when calendar colours are on. Padding alone draws an
			// empty bitmap of the same width, so the text stays aligned.
			if (p.showCalendarColor())
				color = helper.generateBitmap(e.color, 255,
						bgDrawable, height,
						mContext.getResources().getDimensionPixelSize(
								R.dimen.icon_cal_color_width));
			else if (p.calendarColorPadding)
				color = helper.generateBitmap(0, 255,
						R.drawable.empty_color_nine, height, mContext
								.getApplicationContext().getResources()
								.getDimensionPixelSize(
										R.dimen.icon_cal_color_width));
			else
				color = null;

		} else {

			/*
			 * post-processed rows get the background resource and the
			 * colour as a comma-separated string
			 */
			if (p.showCalendarColor())
				color = bgDrawable + "," + e.color;
			else if (p.calendarColorPadding)
				color = "2130837662" + ',' + "-1";
			else
				color = null;
		}
		// A null result means the row gets no colour value.
		return color;
	}

	protected Object getDivider() {
		Bitmap divider;
		
		// Paints a 1x1 bitmap only in bitmap mode with dividers enabled. setAlpha after setColor
		// replaces the colour's own alpha with the transparency preference.
		if (!mPostProcessing && mUseDivider) {
			final Canvas canvas = new Canvas();
			final Paint p = new Paint();
			p.setColor(mDividerColor);
			p.setAlpha(mDividerTransparency);
			divider = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(divider);
			canvas.drawPaint(p);
		} else
			divider = null;
		
		return divider;
	}

	protected Object getRowBackgroundColor(AgendaEventFormatter p) {
		Bitmap rowBackgroundColor;
		
		// Drawn the same way as the divider, but gated by the formatter's useRowBackground flag
		// instead of the divider preference.
		if (!mPostProcessing && p.useRowBackground) {
			// row background is handled as bitmap for cursors only
			final Canvas canvas = new Canvas();
			final Paint paint = new Paint();
			paint.setColor(mRowBackgroundColor);
			paint.setAlpha(mRowBackgroundTransparency);
			rowBackgroundColor = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(rowBackgroundColor);
			canvas.drawPaint(paint);
		} else
			rowBackgroundColor = null;
		
		return rowBackgroundColor;
	}

	protected String applyFontSize(SpannableStringBuilder p, String prefix) {
		String scrollingColumn;
		
		// Post-processed output returns bare HTML. Otherwise the preference
		// "<prefix>_scrolling_size" picks the tag; for example, prefix "event_text" with value 3
		// gives "<big>…</big>".
		if (mPostProcessing)
			scrollingColumn = removeParagraph(p);
		else {
		
			int i = mPreferences.getInt(prefix +
					"_scrolling_size", 2 /*medium is default*/);
			String scrollingSize = getScrollingSize(i);
		
			// The closing tag comes from replacing "<" with "</", so "<small>" closes with
			// "</small>".
			scrollingColumn = scrollingSize + removeParagraph(p)
					+ scrollingSize.replace("<", "</");
		}
		
		return scrollingColumn;
	}
	
	protected String getScrollingSize(int i) {
		String s;
		// 1 maps to small and 3 to big; 2 and any other value fall back to normal.
		switch (i) {
		case 1:
			s =  "<small>";
			break;
		case 2:
			s =  "<normal>";
			break;
		case 3:
			s =  "<big>";
			break;
		default:
			s =  "<normal>";
			break;
		}
		
		return s;
	}
	
	protected String getDateRowDescription(DateRow r, AgendaEventFormatter p,
										   long now, 
										   boolean startTime,
										   boolean endTime) {
		/*
		 * Create a size tag according to the column size settings provided
		 * by the user
		 */
		
		// a string builder gives us mutability
		SpannableStringBuilder description = new SpannableStringBuilder();
		
		// The formatter builds the time text from the start and end flags. The result is then
		// sized under the "event_text" preference prefix.
		description.append(p.createRowTimeDescription(r, now, startTime, endTime));
		
				
		return applyFontSize(description, "event_text");
	}
	
	/**
	 * Each subclass turns the rows into a cursor laid out according to mProjection.
	 */
	public abstract Cursor loadCursor(List<DateRow> rows);

	protected String removeParagraph(final Spanned v) {
	
		// The HTML conversion can open a paragraph with or without a dir attribute, quoted or
		// unquoted. All four forms are removed below along with the plain tags.
		String p = Html.toHtml(v);
		
		/*
		 * Strip the paragraph tags, since the value gets wrapped
		 * in size tags
		 */
	
		p = p.replace("<p>", "");
		p = p.replace("</p>", "");
	
		p = p.replace("<p dir=ltr>", "");
		p = p.replace("<p dir=rtl>", "");
		p = p.replace("<p dir=\"ltr\">", "");
		p = p.replace("<p dir=\"rtl\">", "");
	
		return p;
	}
	
	protected Object[] doRow(int len) {
		// Returns an all-null array. Callers fill only the columns they know, so the other slots
		// stay null.
		return new Object[len];

	}

}
