/*
 * Turns a list of DateRow entries into the rows of a ScrollingWidgetMatrixCursor whose columns
 * follow the projection. The loop in loadCursor tracks the day of the previous row to decide
 * whether each row starts a new day. That newDay flag then drives two helpers. buildDescription
 * leaves out the date when only one date per day is shown. shouldPad and getPadding put that same
 * date-and-divider prefix into the inline_padding column instead. One SimpleEventFormatter is
 * shared by every step and supplies the layout flags, dividers and text pieces.
 */
package com.fenrevel.agenda.scrolling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.layout.format.SimpleEventFormatter;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.provider.ScrollingInlineDataProvider;

import java.util.List;

/**
 * This class maps rows of data to values to place in the cursor.
 */
public class NativeInlineScrollingCursorMap extends AbstractScrollingCursorMap {
    /**
     * Built once per map and reused for every row; its flags alternateRowLayout, oneLineForText,
     * oneDatePerDay and indentNoDateRows choose which text goes into which column.
     */
    SimpleEventFormatter mFormatter;

    public NativeInlineScrollingCursorMap(Context context, SharedPreferences preferences,
                                    int appWidgetId,
                                    String[] projection) {
        super(context, preferences, appWidgetId, projection);
        mFormatter = new SimpleEventFormatter(mContext, mAppWidgetId);
    }

    @Override
    public Cursor loadCursor(List<DateRow> dateRows) {
        long startTime = System.currentTimeMillis();

        ScrollingWidgetMatrixCursor ret = new ScrollingWidgetMatrixCursor(mProjection);
        // The preference key is read from a string resource and defaults to false, so the header
        // row is off unless it has been set.
        boolean topRowTodaysDate = mPreferences.getBoolean(mContext.getResources().getString(R.string.top_row_todays_date_uri), false);

        // today only seeds currentDay; the first event is forced to be a new day through
        // eventPosition, so this starting value never decides newDay.
        int today = Time.getJulianDay(mNow, mTime.gmtoff);
        int currentDay = today;

        try {
            int eventPosition = 0;

            /*
             * the todays date text as the first row, if configured
             */
            if(topRowTodaysDate) {
                Object[] values = new Object[mProjection.length];

                for(int i = 0, count = mProjection.length; i < count; ++i) {
                    String column = mProjection[i];

                    if(ScrollingInlineDataProvider.DataProviderColumns._id.toString().equals(column)) {
                        // The header's _id column holds the show-calendar intent serialized with
                        // Intent.URI_INTENT_SCHEME, while img_color, text and inline_padding stay
                        // null for this row.
                        values[i] = mAgendaWidgetClickHelper.getShowIntent(R.string.pref_show_calendar_uri).toUri(Intent.URI_INTENT_SCHEME);
                    } else if(ScrollingInlineDataProvider.DataProviderColumns.date.toString().equals(column)) {
                        SpannableStringBuilder value = new SpannableStringBuilder();
                        value.append(getCurrentDateText(mFormatter));
                        values[i] = applyFontSize(value, "current_date_text");
                    } else if(ScrollingInlineDataProvider.DataProviderColumns.img_color.toString().equals(column)) {
                        values[i] = null;
                    } else if(ScrollingInlineDataProvider.DataProviderColumns.text.toString().equals(column)) {
                        values[i] = null;
                    } else if(ScrollingInlineDataProvider.DataProviderColumns.row_background.toString().equals(column)) {
                        values[i] = getRowBackgroundColor(mFormatter);
                    } else if(ScrollingInlineDataProvider.DataProviderColumns.row_divider.toString().equals(column)) {
                        Object divider = getDivider();
                        // When getDivider returns null the divider column falls back to the row
                        // background color.
                        if(divider == null) divider = getRowBackgroundColor(mFormatter);
                        values[i] = divider;
                    } else if(ScrollingInlineDataProvider.DataProviderColumns.inline_padding.toString().equals(column)) {
                        values[i] = null;
                    }
                }

                ret.addRow(values);
            }

            for (int j = 0; j < dateRows.size(); ++j) {
                Object[] values = new Object[mProjection.length];
                DateRow row = dateRows.get(j);
                // With rows on Julian days 100, 100 and 101, newDay comes out true, false, true,
                // because each row is compared with the day of the row before it.
                boolean newDay = false;

                int rowDay = row.getJulianDay(mTime);
                String date = mFormatter.getDate(row);

                if (eventPosition == 0) {
                    newDay = true;
                } else if (currentDay == 0) {
                    newDay = true;
                } else if (currentDay != rowDay) {
                    newDay = true;
                }

                /*
                 * we may use time a couple of times, lets get it once here
                 */
                CharSequence time = mFormatter.getRowTime(row, true, true);

                for(int i = 0, count = mProjection.length; i < count; ++i) {
                    String column = mProjection[i];

                    if(ScrollingInlineDataProvider.DataProviderColumns._id.toString().equals(column)) {
                        values[i] = getRowClick(row);
                    } else if(ScrollingInlineDataProvider.DataProviderColumns.inline_padding.toString().equals(column)) {
                        /*
                         * add date padding into this view
                         */
                        SpannableStringBuilder padding = new SpannableStringBuilder();

                        // Padding is only built for the standard layout or when text is kept on
                        // one line; otherwise the column gets an empty builder with only the date
                        // span applied.
                        if(!mFormatter.alternateRowLayout || mFormatter.oneLineForText) {
                            // getPadding returns null when shouldPad is false, leaving the padding
                            // builder empty.
                            SpannableStringBuilder s = getPadding(new SpannableStringBuilder(date), shouldPad(row, newDay), time);
                            if(s != null) {
                                padding.append(s);
                            }
                        }

                        /*
                         * apply span to match it a little better
                         */
                        mFormatter.applyDateSpan(padding, row, mNow);

                        // The padding is sized with the same "event_text" key as the descriptions,
                        // so the prefix uses the same font size as the visible text.
                        values[i] = applyFontSize(padding, "event_text");
                    } else if(ScrollingInlineDataProvider.DataProviderColumns.date.toString().equals(column)) {
                        /*
                         * apply formatting and build description with everything but padding
                         */
                        if(mFormatter.alternateRowLayout && !mFormatter.oneLineForText) {
                            // The alternate layout ignores newDay and repeats the date on every
                            // dated row.
                            values[i] = buildAlternateDescription(row, time);
                        } else {
                            values[i] = buildDescription(row, date, newDay, time);
                        }
                    } else if(ScrollingInlineDataProvider.DataProviderColumns.img_color.toString().equals(column)) {
                        values[i] = getRowColor(row, mFormatter, mBitmapHelper, mSkin, AgendaWidgetPreferenceHelper.getRowColorIcon(mContext, mPreferences, row));
                    } else if(ScrollingInlineDataProvider.DataProviderColumns.text.toString().equals(column)) {
                        values[i] = row.description;
                    } else if(ScrollingInlineDataProvider.DataProviderColumns.row_background.toString().equals(column)) {
                        values[i] = getRowBackgroundColor(mFormatter);
                    } else if(ScrollingInlineDataProvider.DataProviderColumns.row_divider.toString().equals(column)) {
                        Object divider = getDivider();
                        if(divider == null) divider = getRowBackgroundColor(mFormatter);
                        values[i] = divider;
                    }
                }

                // currentDay is updated only after the row's columns are filled, so the next row
                // is compared against this row's day.
                currentDay = row.getJulianDay(mTime);
                eventPosition++;

                ret.addRow(values);
            }
        } catch (Exception e) {
            // Rows added before the failure remain in the cursor, so a partial list is returned
            // rather than nothing.
            e.printStackTrace();
        }

        Log.d("AbstractScrollingCursorMap", "query data refreshed in " + (System.currentTimeMillis() - startTime) + "ms");

        return ret;
    }

    /**
     * Reduces to: paddingDay(newDay) is true, indentNoDateRows is on, and the row is not a task
     * dated near the epoch.
     */
    boolean shouldPad(DateRow row, boolean newDay) {
        /*
         * pad only dated rows whose date is left out because it was
         * already shown for this day, when indenting is enabled
         */
        boolean noDateTask = false;
        // A task whose date is near the epoch counts as undated and is never padded.
        if(row.type == RowType.TASK && MoreDateUtils.isNearEpoch(row.date)) {
            noDateTask = true;
        }

        boolean hasText = false;
        if(row.type == RowType.TASK) {
            hasText = true;
        }

        boolean needsPadding = paddingDay(newDay);

        return (!noDateTask && needsPadding && mFormatter.indentNoDateRows && needsPadding)
            || ((mFormatter.indentNoDateRows && !noDateTask) && needsPadding);
    }

    /**
     * Returns the date followed by the divider that buildDescription would have used, or null when
     * shouldPad is false.
     */
    private SpannableStringBuilder getPadding(SpannableStringBuilder date, boolean shouldPad, CharSequence time) {
        SpannableStringBuilder sb = null;

        if(shouldPad) {
            sb = new SpannableStringBuilder();
            sb.append(date);

            if(TextUtils.isEmpty(time)) {
                sb.append(mFormatter.timeDescriptionDivider);
            } else {
                sb.append(mFormatter.dateTimeDivider);
            }
        }

        return sb;
    }

    /*
     * true when only one date per day is shown and this row is not the first of its day
     */
    boolean paddingDay(boolean newDay) {
        // Example: with oneDatePerDay on, the second row of a day gives true and the first gives
        // false; with it off, every row gives false.
        return mFormatter.oneDatePerDay && !newDay;
    }

    /**
     * Builds the date-and-divider prefix followed by the formatted time and description, then
     * applies the "event_text" font size.
     */
    private CharSequence buildDescription(DateRow row, String date, boolean newDay, CharSequence time) {
        SpannableStringBuilder value = new SpannableStringBuilder();

        boolean noDateTask = false;
        if(row.type == RowType.TASK && MoreDateUtils.isNearEpoch(row.date)) {
            noDateTask = true;
        }

        Spannable title = mFormatter.createRowTimeDescription(row, mNow, true, true);

        // The date is dropped for repeated rows of a day when only one date per day is shown, and
        // always for undated tasks.
        if(!paddingDay(newDay) && !noDateTask) {
            value.append(date);

            if(TextUtils.isEmpty(time)) {
                value.append(mFormatter.timeDescriptionDivider);
            } else {
                value.append(mFormatter.dateTimeDivider);
            }
        }

        // This runs before the title is appended, so at that moment the builder holds only the
        // date prefix, or nothing at all.
        mFormatter.applyDateSpan(value, row, mNow);
        value.append(title);
        return applyFontSize(value, "event_text");
    }

    private CharSequence buildAlternateDescription(DateRow row, CharSequence time) {
        SpannableStringBuilder value = new SpannableStringBuilder();
        // The date is recomputed here instead of being passed in, because this path does not
        // depend on newDay or padding.
        String date = mFormatter.getDate(row);
        Spannable title = mFormatter.createRowTimeDescription(row, mNow, true, true);

        boolean isTask = row.type == RowType.TASK;
        // This is true for every non-task row and for tasks with a real date; only near-epoch
        // tasks lose the prefix.
        if(!isTask || (isTask && !MoreDateUtils.isNearEpoch(row.date))) {
            value.append(date);

            if(TextUtils.isEmpty(time)) {
                value.append(mFormatter.timeDescriptionDivider);
            } else {
                value.append(mFormatter.dateTimeDivider);
            }
        }

        mFormatter.applyDateSpan(value, row, mNow);
        value.append(title);
        return applyFontSize(value, "event_text");
    }
}
