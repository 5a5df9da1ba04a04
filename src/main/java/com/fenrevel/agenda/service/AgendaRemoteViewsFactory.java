/*
 * Supplies the rows of a scrollable app widget collection by reading a content provider cursor and
 * turning each row into RemoteViews. The constructor and onDataSetChanged both compile the
 * font-size pattern and load per-widget preferences. onDataSetChanged also closes the old cursor
 * and queries the content URI again, and getCount and getViewAt then read from that cursor. In
 * grid mode the collection holds a single item made by a lazily created grid builder. Otherwise
 * buildListView assembles each row from a colour bullet, an optional date column, optional padding
 * text and the HTML description, turning font sizes into absolute-size spans and attaching a click
 * fill-in intent that carries the row's _id.
 */
package com.fenrevel.agenda.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.layout.impl.ScrollingGridAppWidgetLayoutBuilder;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.provider.ScrollingInlineDataProvider;
import com.fenrevel.agenda.skin.util.SkinHelper;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.fenrevel.agenda.util.Tracer;
import com.fenrevel.agenda.util.WidgetHelper;
import com.fenrevel.agenda.widget.WidgetConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.fenrevel.agenda.provider.ScrollingInlineDataProvider.DataProviderColumns._id;
import static com.fenrevel.agenda.provider.ScrollingInlineDataProvider.DataProviderColumns.date;
import static com.fenrevel.agenda.provider.ScrollingInlineDataProvider.DataProviderColumns.icon;
import static com.fenrevel.agenda.provider.ScrollingInlineDataProvider.DataProviderColumns.icon_text;
import static com.fenrevel.agenda.provider.ScrollingInlineDataProvider.DataProviderColumns.img_color;
import static com.fenrevel.agenda.provider.ScrollingInlineDataProvider.DataProviderColumns.inline_padding;
import static com.fenrevel.agenda.provider.ScrollingInlineDataProvider.DataProviderColumns.row_background_header;

/**
 * One instance serves one widget id, and every row view is built from the preferences and cursor
 * that the last onDataSetChanged loaded.
 */
class AgendaRemoteViewsFactory implements
		RemoteViewsService.RemoteViewsFactory {
	private static final String TAG = "AgendaRemoteViewsFactory";
	
	/**
	 * Replaced on every onDataSetChanged and closed in onDestroy. It is null when the query
	 * returns no cursor, and getCount then reports zero rows.
	 */
	private Cursor mCursor;
	private Context mContext;
	private int mAppWidgetId;
	/**
	 * Taken from the intent extra when present, otherwise built from the package name and widget
	 * id. It is also set as the data of every click fill-in intent.
	 */
	private Uri mContentUri;
	private String mRowHeight;
	int mHeaderResource;		
	Pattern mPattern;
	private int mTextLayoutResource;
	private int mPaddingLayoutResource;
	private int mDividerColor;
	private int mRowBackgroundColor;
	private int mRowBackgroundTransparency;
	private int mDividerTransparency;
	private boolean mRowDivider;
	private boolean mRowBackground;
	/**
	 * True when the display type equals the grid value. It switches getCount to a single item and
	 * getViewAt to buildStackView.
	 */
	private boolean mIsGridView;
	/**
	 * Created on the first buildStackView call and then reused, so it keeps the preferences read
	 * at that moment even after later refreshes.
	 */
	ScrollingGridAppWidgetLayoutBuilder gridbuilder;
	int mHeaderColor;
	int mHeaderAlpha;
	/**
	 * A value of -1 means automatic width. buildListView sets an explicit width only when this is
	 * 0 or more.
	 */
	int mLeftDateWidth;
	private String mDayDateDisplay;
	private boolean mUseDateRowPadding;
	private boolean mRowHeightForScrolling;
	protected boolean mSingleLine;
	
	Tracer tracer;
    
    public AgendaRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		// If the extra is missing, mAppWidgetId stays 0. It must be set before the URI fallback
		// and initPreferences, because both depend on it.
		if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		if (intent.hasExtra("AgendaRemoteViewsFactory.EXTRA_URI")) {
			mContentUri = Uri.parse(intent.getStringExtra("AgendaRemoteViewsFactory.EXTRA_URI"));
		}else
            mContentUri = WidgetHelper.getScrollingUri(mContext.getPackageName(), mAppWidgetId);
		initPattern();
		initPreferences();
		tracer = new Tracer(false, false);
	}

    /**
     * Called again on every onDataSetChanged. getFontSizes is the only reader of the pattern.
     */
    private void initPattern()
    {
        // Group 1 captures a size value quoted with ' or ". It matches only when size directly
        // follows "<font" and one whitespace character, so other font tags are not counted.
        // Group 2 captures the size that Html.toHtml writes as CSS from Android 7 on.
        mPattern = Pattern.compile("<font(?:\\s)(?:size\\s*=\\s*(?:'|\")(.*?)(?:'|\"))>|font-size:(\\d+)px");
    }
	@Override
	public void onCreate() {
        //no-op
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// The cursor may be null if the last query returned none or no refresh has happened yet.
		if (mCursor != null)
			mCursor.close();
		else
			Log.d(TAG, "onDestroy null cursor");
	}

	@Override
	public int getCount() {
		// The grid is one item, the whole month.
		if (mIsGridView)
			return 1;
		int count = 0;
		if (mCursor != null) {
			count = mCursor.getCount();
		} else {
			// With no cursor, this asks UpdateService to refresh all widgets only when more than
			// 30 seconds have passed since the stored failure time. The time is rewritten on every
			// null-cursor call, so calls spaced under 30 seconds apart keep pushing the update
			// back. For example, failures at 0 s and 20 s followed by a call at 45 s do not
			// trigger an update, because 45000 is not greater than 50000.
			long lastFailTime = System.currentTimeMillis();
			long lastFailed = SharedPreferencesManager.globalPreferences(mContext).getLong("nativeScrollingLastFailed", 0);
			Log.d(TAG, "cursor is null, who knows why");
			if (lastFailTime > 30000 + lastFailed)
				UpdateService.startUpdating(mContext, new Intent("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS"), null);
			SharedPreferencesManager.globalPreferences(mContext).edit().putLong("nativeScrollingLastFailed", lastFailTime).commit();
		}
		return count;
	}

    /**
     * Returns one size for each pattern match, in the order found, using the quoted font size or
     * else the CSS pixel size. A value that will not parse becomes 13. For example, "<font
     * size='18'>a</font>…font-size:12px" gives [18, 12]. An empty string gives an empty list.
     */
    private List<Integer> getFontSizes(String string)
    {
        Matcher m = mPattern.matcher(string);
        List<Integer> fontSizes = new ArrayList<Integer>();
        if(!TextUtils.isEmpty(string))
        {
            while (m.find()) {
                try {
                    int size = Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2));
                    fontSizes.add(size);
                }catch(IllegalStateException exception)
                {
                    fontSizes.add(13);
                }catch(NumberFormatException exception)
                {
                    fontSizes.add(13);
                }
            }
        }
        return fontSizes;
    }

	private RemoteViews buildListView(int position) {
		tracer.reset();
		
        String desc = "";
        String iconText = "";
		// A value of -1 means the cursor gave no bullet image or colour.
		int iconPosition = -1, color = -1;
		String padding = "";
		boolean isHeader = false;
        int iconResourceId=0;
		String intentID = "";
		try {
			// If the position cannot be reached, the row is still built, using the empty defaults
			// above.
			if (mCursor != null && mCursor.moveToPosition(position)) {
				
				if (!mCursor.isNull(img_color.ordinal())) {
					String iconColorString = mCursor.getString(img_color.ordinal());
					// The column holds two comma-separated integers. The first is used as the
					// bullet's image resource and the second as its colour filter. A value without
					// a comma leaves one array element, so index 1 throws, and the catch below
					// keeps whatever was read before that point.
					String[] iconColorParams = iconColorString.split(",");
					iconPosition = Integer.parseInt(iconColorParams[0]);
					color = Integer.parseInt(iconColorParams[1]);
				}
				
				if (!mCursor.isNull(inline_padding.ordinal())) {
					padding = mCursor.getString(inline_padding.ordinal());
				}
				
				// Icon mode reads date text, icon text and an icon resource. A null icon becomes
				// -1, which later selects the empty drawable.
				if (mDayDateDisplay.equals(mContext.getString(R.string.array_day_date_icon))) {
					desc = mCursor.getString(date.ordinal());
					iconText = mCursor.getString(icon_text.ordinal());
                    if(!mCursor.isNull(icon.ordinal()))
					    iconResourceId = mCursor.getInt(icon.ordinal());
                    else
                        iconResourceId = -1;
				} else {
		    		desc = mCursor.getString(date.ordinal());
		    		if (!mCursor.isNull(row_background_header.ordinal())) {
		    			int headerStatus = mCursor.getInt(row_background_header.ordinal());
			    		// In other modes, only a header flag of exactly 1 marks the row as a
			    		// header.
			    		if (headerStatus == 1) {
			    			isHeader = true;
			    		} else {
			    			isHeader = false;
			    		}
		    		}
				}
				
				// Used as the item extras of the click fill-in intent.
				intentID = mCursor.getString(_id.ordinal());
			}
			
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.d(TAG, "array out of bounds error");
		}
		
		tracer.formattedCheckpoint(TAG, "%s to retrieve values");
		
		int rowLayout = WidgetHelper.getScrollingRowResourceLayout(mContext, mRowHeightForScrolling, mRowHeight);
		// Header rows ignore the row-height layout choice.
		if (isHeader) rowLayout = R.layout.widget_inline_list_element_header;
		
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), rowLayout);
		
		// Clears the container so that it holds only the children added below, in order: bullet,
		// date column, padding, description.
		rv.removeAllViews(R.id.row_text_container);
		
	    RemoteViews iconLayout = new RemoteViews(mContext.getPackageName(), R.layout.row_color_bullet);
		
		
		// The bullet is hidden by default. A header with date-row padding makes it INVISIBLE
		// instead, so it keeps its space and the header text lines up with bulleted rows.
		iconLayout.setViewVisibility(R.id.row_color, View.GONE);
		
		if (isHeader) {
			if (mUseDateRowPadding) iconLayout.setViewVisibility(R.id.row_color, View.INVISIBLE);
		} else {
			if (iconPosition != -1) {
				iconLayout.setImageViewResource(R.id.row_color, iconPosition);
				iconLayout.setViewVisibility(R.id.row_color, View.VISIBLE);
			}
			
			if (color != -1) {
				iconLayout.setInt(R.id.row_color, "setColorFilter", color);
			}
		}
		
		rv.addView(R.id.row_text_container, iconLayout);
		
		
		tracer.formattedCheckpoint(TAG, "%s to process color bullet values");
        // Icon mode adds a left date column before the description.
        if (mDayDateDisplay.equals(mContext.getString(R.string.array_day_date_icon))) {
            RemoteViews dateLayout = new RemoteViews(mContext.getPackageName(), R.layout.left_date_container);
            if (mLeftDateWidth >= 0) {
                dateLayout.setInt(R.id.icon_text, "setWidth", mLeftDateWidth);
            }
            String displayText = "";
            // Icon text takes priority. Padding text is the fallback, so the column still gets
            // measured content.
            if(!TextUtils.isEmpty(iconText))
                displayText = iconText;
            else if(!TextUtils.isEmpty(padding))
                displayText = padding;
            List<Integer> fontSizes = getFontSizes(displayText);
            // With no size found, 13 is used. Only the first size found is applied, and it covers
            // the whole column text.
            if(fontSizes.size() < 1)
                fontSizes.add(13);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(Html.fromHtml(displayText));
            CharacterStyle span = new AbsoluteSizeSpan(fontSizes.get(0), true);

            builder.setSpan(
                    span, 0, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // When there is no icon text but padding text is present, the view is made INVISIBLE.
            // It then takes the padding's width without showing it.
            if(!TextUtils.isEmpty(iconText) || TextUtils.isEmpty(padding)) {

            } else {
                dateLayout.setViewVisibility(R.id.icon_text, View.INVISIBLE);
            }
            dateLayout.setTextViewText(R.id.icon_text, builder);


            // A value of -1 comes from a null icon column.
            if (iconResourceId == -1) {
                dateLayout.setImageViewResource(WidgetConstants.SCROLLING_WIDGET_RESOURCES[5], R.drawable.empty_color_nine);
            } else {
                dateLayout.setViewVisibility(WidgetConstants.SCROLLING_WIDGET_RESOURCES[5], View.VISIBLE);
                dateLayout.setImageViewResource(WidgetConstants.SCROLLING_WIDGET_RESOURCES[5], iconResourceId);
            }
            rv.addView(R.id.row_text_container, dateLayout);
            tracer.formattedCheckpoint(TAG, "%s to process icon style values");
        }
		int textLayout = mTextLayoutResource;
		// Header rows always use the cozy text layout, whatever the padding preference.
		if (isHeader) textLayout = R.layout.row_text_cozy;
		RemoteViews textLayoutRemoteView = new RemoteViews(mContext.getPackageName(), textLayout);
		if(mSingleLine)
		{
			textLayoutRemoteView.setBoolean(R.id.time_description, "setSingleLine", true);
			textLayoutRemoteView.setInt(R.id.time_description, "setMaxLines", 1);
		}
        int largestSeen = 0;
        SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml(desc));
        ForegroundColorSpan[] spans = builder.getSpans(0, builder.length(), ForegroundColorSpan.class);

        // The i-th colour span gets the i-th font size found in the raw HTML, so the description
        // needs at least as many sizes as colour spans, or get(i) throws. For example, one span
        // with size 14 gets a 14dip span, and largestSeen becomes 14.
        List<Integer> fontSizes = getFontSizes(desc);
        for(int i = 0; i < spans.length; i++)
        {
            int size = fontSizes.get(i);
            int start = builder.getSpanStart(spans[i]);
            int end = builder.getSpanEnd(spans[i]);
            CharacterStyle span = new AbsoluteSizeSpan(size, true);
            builder.setSpan(
                    span,
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            largestSeen = Math.max(largestSeen, size);
        }
		tracer.formattedCheckpoint(TAG, "%s to process date sizes");
		// Inline mode puts the padding text before the description and sizes it to the largest
		// description size, so both match in height. It stays 0 if no colour spans were found.
		if(mDayDateDisplay.equals(mContext.getString(R.string.array_day_date_inline)) && !TextUtils.isEmpty(padding))
		{
            SpannableStringBuilder paddingText = new SpannableStringBuilder(Html.fromHtml(padding));
            paddingText.setSpan(new AbsoluteSizeSpan(largestSeen, true), 0, paddingText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            RemoteViews paddingFrame = new RemoteViews(mContext.getPackageName(), mPaddingLayoutResource);
            paddingFrame.setTextViewText(R.id.padding, paddingText);
            rv.addView(R.id.row_text_container, paddingFrame);
		}
        textLayoutRemoteView.setTextViewText(R.id.time_description, builder);
		tracer.formattedCheckpoint(TAG, "%s to process time_description");
        rv.addView(R.id.row_text_container, textLayoutRemoteView);
		
		// Ordinary rows get the optional divider and row background, tinted and faded by
		// preference. Header rows get the skin header image with the header colour and alpha
		// instead.
		if (!isHeader) {
			if (mRowDivider) {
				rv.setViewVisibility(R.id.row_divider, View.VISIBLE);
				rv.setImageViewResource(R.id.row_divider, R.drawable.row_bg_white_no_padding);
	    		rv.setInt(R.id.row_divider, "setColorFilter", mDividerColor);
	    		rv.setInt(R.id.row_divider, "setAlpha", mDividerTransparency);
			} else {
				rv.setViewVisibility(R.id.row_divider, View.GONE);
			}
			
	    	if (mRowBackground) {
		    	rv.setViewVisibility(WidgetConstants.SCROLLING_WIDGET_RESOURCES[4], View.VISIBLE);
				rv.setImageViewResource(WidgetConstants.SCROLLING_WIDGET_RESOURCES[4], R.drawable.white_square_nine);
	    		rv.setInt(WidgetConstants.SCROLLING_WIDGET_RESOURCES[4], "setColorFilter", mRowBackgroundColor);
	    		rv.setInt(WidgetConstants.SCROLLING_WIDGET_RESOURCES[4], "setAlpha", mRowBackgroundTransparency);
	    	} else {
		    	rv.setViewVisibility(WidgetConstants.SCROLLING_WIDGET_RESOURCES[4], View.INVISIBLE);
	    	}
		} else {
			rv.setImageViewResource(WidgetConstants.SCROLLING_WIDGET_RESOURCES[3], mHeaderResource);
			rv.setInt(WidgetConstants.SCROLLING_WIDGET_RESOURCES[3], "setColorFilter", mHeaderColor);
    		rv.setInt(WidgetConstants.SCROLLING_WIDGET_RESOURCES[3], "setAlpha", mHeaderAlpha);
		}
		tracer.formattedCheckpoint(TAG, "%s to process background");
		
		// The row's _id goes into two extras as a string. The intent is attached only to the
		// description view, so taps elsewhere on the row do not carry it.
		Intent fillInIntent = new Intent("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK");
        fillInIntent.setData(mContentUri);
		Bundle extras = new Bundle();
		extras.putString(Intent.EXTRA_INTENT, intentID);
		extras.putString("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", intentID);
		fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.time_description, fillInIntent);
		tracer.formattedCheckpoint(TAG, "%s to process intent");
		
		tracer.formattedTotal(TAG, "%s to process row");
		
		return rv;
	}
	
	@Override
	public RemoteViews getViewAt(int position) {
		return mIsGridView ? buildStackView(position) : buildListView(position);
	}

	/**
	 * The grid is one item, so position is normally 0. It is passed on to the builder unchanged.
	 */
	private RemoteViews buildStackView(int position) {
		if (gridbuilder == null) {
			gridbuilder = new ScrollingGridAppWidgetLayoutBuilder(mContext, mAppWidgetId,
	                AWPreferenceUtils.fetchPreferences(mContext, mAppWidgetId));
		}
		return gridbuilder.build(position);
	}

    @Override
    public RemoteViews getLoadingView()
    {
        // Shows the loading row only while the count is below 80 and otherwise returns null.
        // Calling getCount here can also trigger its refresh request when the cursor is null.
        return getCount()  < 80 ? new RemoteViews(mContext.getPackageName(), R.layout.loading_row) : null;
    }

    /**
	 * We have 3 basic row layouts
	 */
	@Override
	public int getViewTypeCount() {
		// The platform requires this to cover every distinct layout returned by getViewAt.
		return 3;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		// Item ids are just positions, so they are not tied to rows across refreshes.
		return false;
	}
	
	private void initPreferences() {
        SharedPreferences pref = AWPreferenceUtils.fetchPreferences(mContext, mAppWidgetId);

        mDividerColor = pref.getInt(mContext.getString(R.string.row_divider_color_uri), mContext.getResources()
                .getInteger(R.integer.row_divider_color_default));
        mDividerTransparency = pref.getInt(mContext.getString(R.string.row_divider_transparency_uri),
                mContext.getResources().getInteger(R.integer.row_divider_transparency_default));
        mRowBackground = pref.getBoolean(mContext.getString(R.string.use_row_background_skin_uri), true);
        mRowBackgroundColor = pref.getInt(mContext.getString(R.string.row_background_colour_uri), Color.BLACK);
        mRowBackgroundTransparency = pref.getInt(mContext.getString(R.string.row_background_transparency_uri),
                mContext.getResources().getInteger(R.integer.row_background_transparency_default));
        mRowDivider = pref.getBoolean(mContext.getString(R.string.use_row_divider_uri), true);
        mRowHeight = pref.getString( mContext.getString(R.string.row_height_uri), mContext.getString(R.string.array_row_height_standard));
        // The display type comes from the helper, not from these preferences. It decides the icon,
        // inline and grid paths.
        mDayDateDisplay = AgendaWidgetPreferenceHelper.getDefaultDisplayType(mContext, mAppWidgetId);
        mIsGridView = mDayDateDisplay.equals(mContext.getString(R.string.array_grid));
        mSingleLine = pref.getBoolean(mContext.getString(R.string.text_single_line_uri), false);

        mRowHeightForScrolling = pref.getBoolean(mContext.getString(R.string.use_row_height_scrolling_uri), false);
        
        
        mHeaderColor = pref.getInt(mContext.getResources().getString(R.string.row_header_color_uri), Color.BLACK);
		mHeaderAlpha = pref.getInt(mContext.getResources().getString(R.string.row_header_transparency_uri), 40);
		// The stored index picks an entry from the skin's header background table, and it defaults
		// to the first entry.
		mHeaderResource = SkinHelper.BACKGROUND_RESOURCES[8][pref.getInt(mContext.getString(R.string.day_header_background_uri), 0)];
		String sRowPadding = pref.getString(mContext.getString(R.string.row_padding_uri), mContext.getString(R.string.array_row_padding_cozy_value));
		mUseDateRowPadding = pref.getBoolean(mContext.getString(R.string.use_date_row_padding_uri), true);
		
		// The text and padding layouts are chosen from the same padding value, so they always
		// match in density.
		mTextLayoutResource = getTextResourceId(sRowPadding);
		mPaddingLayoutResource = getPaddingResourceId(sRowPadding);

        // Automatic width is stored as -1. Otherwise the stored width is used, which defaults to
        // 40.
        if(!pref.getBoolean(mContext.getString(R.string.left_date_width_auto_uri), false))
		    mLeftDateWidth = pref.getInt(mContext.getString(R.string.left_date_width_uri), 40);
        else
            mLeftDateWidth = -1;
	}
	
    /**
     * Cozy and comfortable map to their own layouts, and any other value, including an unknown
     * one, maps to compact.
     */
    public int getTextResourceId(String sRowPadding) {
    	int textLayoutResource;
		if (sRowPadding.equals(mContext.getString(R.string.array_row_padding_cozy_value))) {
			textLayoutResource = R.layout.row_text_cozy;
		} else if (sRowPadding.equals(mContext.getString(R.string.array_row_padding_comfortable_value))) {
			textLayoutResource = R.layout.row_text_comfortable;
		} else {
			textLayoutResource = R.layout.row_text_compact;
		}
		return textLayoutResource;
	}
    /**
     * Follows the same mapping as getTextResourceId, but for the padding frame layouts.
     */
    public int getPaddingResourceId(String sRowPadding) {
    	int paddingLayoutResource;
		if (sRowPadding.equals(mContext.getString(R.string.array_row_padding_cozy_value))) {
			paddingLayoutResource = R.layout.row_padding_cozy;
		} else if (sRowPadding.equals(mContext.getString(R.string.array_row_padding_comfortable_value))) {
			paddingLayoutResource = R.layout.row_padding_comfortable;
		} else {
			paddingLayoutResource = R.layout.row_padding_compact;
		}
		return paddingLayoutResource;
	}

	@Override
	public void onDataSetChanged() {
        // The previous cursor is closed before being replaced, so open cursors do not pile up
        // across refreshes.
        if(mCursor !=null)
		    mCursor.close();
        if(mContentUri == null)
            mContentUri = WidgetHelper.getScrollingUri(mContext.getPackageName(), mAppWidgetId);
        // Reloading here lets preference changes take effect on each refresh, though an existing
        // grid builder is not recreated.
        initPattern();
        initPreferences();
		// A null result is kept as null. getCount then reports zero and asks for a throttled
		// update.
		mCursor = mContext.getContentResolver().query(mContentUri, ScrollingInlineDataProvider.PROJECTION_APPWIDGETS, null, null, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		else
			Log.d(TAG, "onDataSetChanged null cursor");
	}

}
