/*
 * Builds the rows of an agenda app widget as RemoteViews, with day headers followed by one row per
 * event or task, all appended to the widget's row container. buildView picks one of two passes
 * from a preference. buildNormal walks dateRows day by day. buildMultiDay also records events that
 * span several days in mMultipleDayList and repeats a row for each later day they cover. Both
 * passes share an UpdateDetail cursor (a position in dateRows plus the current julian day) that
 * addRow and incrementRow advance. Header fields carry state across loop iterations so the same
 * header is not added twice.
 */
package com.fenrevel.agenda.layout.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.provider.calendar.model.Event;
import com.fenrevel.agenda.AgendaWidget;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.layout.format.DateRowWidgetFormatter;
import com.fenrevel.agenda.model.UpdateDetail;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.widget.WidgetConstants;

import java.util.Iterator;
import java.util.LinkedList;

public class StaticRowViewAppWidgetLayoutBuilder extends StaticAppWidgetLayoutBuilder {

	/**
	 * Supplies the row and header text, the header colours and the layout flags (useRowBackground,
	 * alwaysShowRowDay) used throughout.
	 */
	private final DateRowWidgetFormatter formatterDate;
	private static final String TAG = StaticRowViewAppWidgetLayoutBuilder.class.getSimpleName();
	/**
	 * When true, rows dated before the current day are grouped under one overdue header instead of
	 * moving the starting day back to them.
	 */
	private boolean mUseOverdueHeader = false;

	/**
	 * This controls how the events that span multiple days appear.
	 * If this is enabled, multiday events get a row on every day they span,
	 * including the days between the first and the last.
	 */
	private boolean mShowMultiDayEvery;
	/**
	 * saves the julian date of the last header that was displayed,
	 * to prevent displaying headers twice in some cases.
	 */
	private int mLastHeaderJulian;
	/**
	 * When true, each header gets an invisible colour bullet in front of its text, taking the same
	 * space as a row's colour chip.
	 */
	private final boolean mUseDateRowPadding;
	/**
	 * Last header was tasks 
	 */
	boolean mLastHeaderWasTasks = false;
	/**
	 * Set once a header has been added for the day buildMultiDay is on; it is cleared at the end
	 * of each day iteration so each day gets at most one header there.
	 */
	boolean mDayHeaderAdded = false;
	/**
	 * Pending multi-day events whose later days still need rows; it is created anew in
	 * buildMultiDay and is only read from that pass and addMultidayRows.
	 */
	LinkedList<MultipleDayInfo> mMultipleDayList;
	/**
	 * Set after the overdue rows have been shown, so setHeader does not pick the overdue label
	 * again on later calls.
	 */
	boolean mUsedOverdueHeader = false;
	/*
	 * Whether a dated task was found before the current day.
	 */
	boolean mIsTasksBeforeToday = false;

	/**
	 * Reads three preferences whose defaults are padding on, per-day multi-day rows off and the
	 * overdue header on.
	 */
	public StaticRowViewAppWidgetLayoutBuilder(final Context context, final int appWidgetId, final SharedPreferences prefs) {
		super(context, appWidgetId, prefs);
		formatterDate = new DateRowWidgetFormatter(context.getApplicationContext(), appWidgetId);
		mUseDateRowPadding = mPrefs.getBoolean(mContext.getString(R.string.use_date_row_padding_uri), true);
		mShowMultiDayEvery = mPrefs.getBoolean(mContext.getString(R.string.show_multiday_for_each_day_uri), false);
		mUseOverdueHeader = mPrefs.getBoolean(mContext.getString(R.string.use_overdue_header_uri), true);
	}

	@Override
	protected void buildView() {
		if (mShowMultiDayEvery) {
			buildMultiDay();
		} else {
			buildNormal();
		}
		
	}

	/**
	 * Returns today's julian day minus the past-days preference, with -1 meaning today itself; for
	 * example, a preference of "3" on julian day 2460000 gives 2459997.
	 */
	private int getStartTime() {
		// start day of today - past days displayed
		final String pastTimeSpan = mPrefs.getString((String) mContext.getResources().getText(R.string.past_refresh_uri), "0");
		int result;
		if (Integer.parseInt(pastTimeSpan) == -1) {
			result = Time.getJulianDay(mNow, mTime.gmtoff);
		} else {
			result = Time.getJulianDay(mNow, mTime.gmtoff) - Integer.parseInt(pastTimeSpan);
		}
		return result;
	}

	/**
	 * Shows all rows before the current day.
	 * @param row
	 * @param updateDetails
	 */
	private void showOverdue(DateRow row, final UpdateDetail updateDetails) {
		// isMoreItems is tested before the row is used, because addRow returns null once the
		// cursor passes the last row; the loop ends at the first row on or after currentDay.
		while (updateDetails.isMoreItems() && row.isBeforeDay(updateDetails.currentDay, mTime)) {
			row = addRow(row, updateDetails);
		}
	}

	/**
	 * Creates a {@link RemoteViews}.
	 * Equivalent to
	 * {@code
	 * RemoteViews rowView = new RemoteViews(mContext.getPackageName(), rowResourceId);}
	 * @return new RemoteViews
	 */
	private RemoteViews createRowView() {
		// rowHeightPreference indexes ROW_LAYOUT_RESOURCES, so each row-height choice maps to its
		// own row layout.
		final int rowResourceId = WidgetConstants.ROW_LAYOUT_RESOURCES[rowHeightPreference];
		return new RemoteViews(mContext.getPackageName(), rowResourceId);
	}

	/**
	 * Increment the current update row
	 * @param updateDetails
	 * @return the row at the incremented position, or null
	 */
	private DateRow incrementRow(final UpdateDetail updateDetails) {
		// Once the cursor is advanced past the end, null is returned, and the callers' loops take
		// that as the end of the rows.
		updateDetails.nextItem();
		return updateDetails.isMoreItems() ? dateRows.get(updateDetails.eventsPosition) : null;
	}

	/**
	 * Contains the needed code to append a row to the view.
	 * @param row
	 * @param updateDetails
	 * @return the next row, or null
	 */
	private DateRow addRow(final DateRow row, final UpdateDetail updateDetails) {
		// The row is a colour chip followed by the time description, built with both flags true,
		// and is appended before the cursor moves on, so call order is display order.
		final RemoteViews rowView = createRowView();
		setRowBackgroundResource(rowView, formatterDate.useRowBackground);

		rowView.addView(R.id.row_text_container, getCalendarColorRemoteViews(formatterDate, row.color,
				AgendaWidgetPreferenceHelper.getRowColorIcon(mContext, mPrefs, row)));
		rowView.addView(R.id.row_text_container,
				getTimeDescriptionRemoteViews(formatterDate.createRowTimeDescription(row, mNow, true, true), row));
		addView(rowView);

		return incrementRow(updateDetails);
	}

	/**
	 * Contains the common code for multi day rows.
	 * @param row
	 * @param rowTimeDescription
	 */
	private void addMultiDay(final DateRow row,final RemoteViews rowTimeDescription) {
		// Builds the same row shape as addRow but leaves the cursor alone, since multi-day rows
		// are drawn again later from their stored dateRows positions.
		final RemoteViews rowView = createRowView();
		setRowBackgroundResource(rowView, formatterDate.useRowBackground);
		rowView.addView(R.id.row_text_container, getCalendarColorRemoteViews(formatterDate, row.color,
				AgendaWidgetPreferenceHelper.getRowColorIcon(mContext, mPrefs, row)));
		rowView.addView(R.id.row_text_container, rowTimeDescription);
		addView(rowView);
	}

	/**
	 * Passes true,false to createRowTimeDescription; the middle and end variants below pass
	 * false,false and false,true, while addRow passes true,true.
	 */
	private void addFirstMultiDayRow(final DateRow row) {
		addMultiDay(row, getTimeDescriptionRemoteViews(formatterDate.createRowTimeDescription(row, mNow, true, false), row));
	}

	private void addMiddleMultiDayRow(final DateRow row) {
		addMultiDay(row, getTimeDescriptionRemoteViews(formatterDate.createRowTimeDescription(row, mNow, false, false), row));
	}


	private void addEndMultiDayRow(final DateRow row) {
		addMultiDay(row, getTimeDescriptionRemoteViews(formatterDate.createRowTimeDescription(row, mNow, false, true), row));
	}

	/**
	 * Contructs non every day RemoteViews.
	 */
	protected void buildNormal() {
		// Days are counted as julian days in the widget's time zone offset, so today and
		// currentDay can be compared and stepped by one.
		final int today = Time.getJulianDay(mNow, mTime.gmtoff);
		final UpdateDetail updateDetails = new UpdateDetail(0,
				getRowHeight(rowHeightPreference), dateRows.size(), today);
		// Handle the case of the first event before current time.
		if (dateRows.get(0).isBeforeDay(updateDetails.currentDay, mTime) && !mUseOverdueHeader) {
			if (!MoreDateUtils.isNearEpoch(dateRows.get(0).date)) {
				// The first row is prior to now, and not an undated task.
				// set the time to be displayed to the first displayable row.
				updateDetails.currentDay =
						dateRows.get(0).getJulianDay(mTime);
			} else {
				// Leading undated tasks are skipped to find the first dated past row; for example,
				// with today 100, row 0 undated and row 1 on day 97, currentDay becomes 97, and it
				// stays 100 if no dated past row exists.
				int firstNonZeroIndex = 0;
				boolean set = false;
				for (int i = 0; !set && i < dateRows.size()
						&& dateRows.get(i).isBeforeDay(updateDetails.currentDay, mTime); i++) {
					if (!MoreDateUtils.isNearEpoch(dateRows.get(i).date)) {
						firstNonZeroIndex  = i;
						set = true;
					}
				}
				if(set) {
					updateDetails.currentDay =
							dateRows.get(firstNonZeroIndex).getJulianDay(mTime);
				}
			}
		}

		DateRow row;
		do {
			// The row is reread from the cursor each iteration, because showOverdue advances the
			// cursor without updating this local variable.
			row = dateRows.get(updateDetails.eventsPosition);
			// if the row is on the current day, add the header
			if (showHeader(row, updateDetails.currentDay) || (mLastHeaderWasTasks && row.isOnDay(updateDetails.currentDay, mTime))) {
				setHeader(row,
						formatterDate.rowHeaderColor,
						formatterDate.rowHeaderAlpha,
						skin.dayRowBackground,
						updateDetails.currentDay,
						mUsedOverdueHeader,
						mUseOverdueHeader);
				mLastHeaderWasTasks = false;
			}
			final boolean eventsOverdue = row.isBeforeDay(updateDetails.currentDay, mTime);
			final boolean eventsToday = row.isOnDay(updateDetails.currentDay, mTime);
			boolean needToIncrementDay = true;

			// With the overdue header, the day is held while overdue rows are drained, so the same
			// day is visited again for its own rows.
			if (eventsOverdue && mUseOverdueHeader) {
				needToIncrementDay = false;
			}

			// Dated rows before currentDay are all appended in one go by showOverdue; near-epoch
			// dates belong to undated tasks and are handled by the next branch instead.
			if (row.isBeforeDay(updateDetails.currentDay, mTime) && eventsOverdue && !MoreDateUtils.isNearEpoch(row.date)) {
				if (mUseOverdueHeader) {
					if(row.isBeforeDay(updateDetails.currentDay, mTime) && eventsOverdue) {
						showOverdue(row, updateDetails);
					}
					mUsedOverdueHeader = true;
				}
				else {
					showOverdue(row, updateDetails);
				}
			} else if (MoreDateUtils.isNearEpoch(row.date) && row.type == RowType.TASK) {
				while (updateDetails.isMoreItems() && row != null && MoreDateUtils.isNearEpoch(row.date) && row.type == RowType.TASK) {
					if (row != null) {
						row = addRow(row, updateDetails);
					}
				}
				mLastHeaderWasTasks = true;
				needToIncrementDay = false;
			} else if (row.isOnDay(updateDetails.currentDay, mTime) && eventsToday) {
				while (updateDetails.isMoreItems() && row != null && row.isOnDay(updateDetails.currentDay, mTime)) {
					if (row != null) {
						row = addRow(row, updateDetails);
					}
				}
			}

			// The loop also ends once currentDay reaches today plus 600, which bounds the walk
			// when the remaining rows lie far ahead.
			if(needToIncrementDay) {
				// Increment the current day
				updateDetails.currentDay++;
			}
		} while (row != null && updateDetails.isMoreItems() && updateDetails.currentDay < today + 600);
	}

	/**
	 * Whether a day header should be shown for the row on the given day
	 * @param row
	 * @param currentDay
	 * @return
	 */
	private boolean showHeader(final DateRow row, final int currentDay) {
		// With alwaysShowRowDay, a header is added for every visited day, including days that have
		// no rows, since currentDay steps one day at a time.
		return row.isBeforeDay(currentDay, mTime) || row.isOnDay(currentDay, mTime) ||
				formatterDate.alwaysShowRowDay;
	}

	/**
	 * Sets up and adds a row header to views
	 * @param row
	 * @param rowHeaderColor
	 * @param rowHeaderAlpha
	 * @param rowHeader
	 * @param currentDay
	 * @param usedOverdueHeader
	 * @param useOverdueHeader
	 */
	private void setHeader(final DateRow row, final int rowHeaderColor,
			final int rowHeaderAlpha, final int rowHeader,
			final int currentDay, final boolean usedOverdueHeader,
			final boolean useOverdueHeader) {
		// Header label has three cases: the tasks label for undated tasks, the user's overdue
		// label, or the day header; mLastHeaderJulian records 0, -1 or the day for the duplicate
		// checks in buildMultiDay.
		final RemoteViews headerView = new RemoteViews(mContext.getPackageName(),
				R.layout.row_flexible);

		RemoteViews text = new RemoteViews(mContext.getPackageName(),
				R.layout.row_text_cozy);
		if(row.type == RowType.TASK && MoreDateUtils.isNearEpoch(row.date)) {
			mLastHeaderJulian = 0;
			SpannableString headerText = new SpannableString(((AgendaWidget)mContext.getApplicationContext()).localize(R.string.tasks));
			formatterDate.applyTextAppearanceAndSize(headerText, "row_date_text", true);
			text.setTextViewText(R.id.time_description, headerText);
		}
		else if(row.isBeforeDay(currentDay, mTime) && !usedOverdueHeader && useOverdueHeader) {
			mLastHeaderJulian = -1;
			final String userLabel = mPrefs.getString(mContext.getString(R.string.ongoing_and_overdue_override_uri),
					mContext.getString(R.string.ongoing_and_overdue_override_default));
			SpannableString headerText = new SpannableString(userLabel);
			formatterDate.applyTextAppearanceAndSize(headerText, "row_date_text", true); 
			text.setTextViewText(R.id.time_description, headerText);
		}
		else {
			mLastHeaderJulian = currentDay;
			Spannable headerText = formatterDate.getDayRowHeader(currentDay);
			formatterDate.applyTextAppearanceAndSize(headerText, "row_date_text", true);
			text.setTextViewText(R.id.time_description, headerText);
		}


		text.setFloat(R.id.time_description, "setTextSize", 1);
		// Undated task headers open the task application chosen in preferences, while other
		// headers launch the date for the row via the click helper.
		if(row.type == RowType.TASK && MoreDateUtils.isNearEpoch(row.date)) {
			final PendingIntent launchTaskList = PendingIntent.getActivity(mContext, 0, agendaWidgetClickHelper.getShowIntent(R.string.pref_show_task_application_uri), PendingIntent.FLAG_UPDATE_CURRENT);
			headerView.setOnClickPendingIntent(R.id.row, launchTaskList);
		}
		else {
			headerView.setOnClickPendingIntent(R.id.row, agendaWidgetClickHelper.launchDateUnderCursor(row));
		}
		// The invisible bullet keeps header text aligned with row text, which sits after a colour
		// chip.
		if (mUseDateRowPadding) {
			final RemoteViews colorChip = getColorRemoteView();
			headerView.addView(R.id.row_text_container, colorChip);
		}
		headerView.addView(R.id.row_text_container, text);    	
		// The background image, alpha and colour filter are applied only on API level 8 and above;
		// on lower levels these calls are skipped.
		if (Build.VERSION.SDK_INT >= 8) {
			headerView.setImageViewResource(R.id.row_background, rowHeader);
			headerView.setInt(R.id.row_background, "setAlpha", rowHeaderAlpha);
			headerView.setInt(R.id.row_background, "setColorFilter", rowHeaderColor);
		}
		addView(headerView);
	}

	private void addView(final RemoteViews rowView) {
		// Every header and row goes into actual_row_container on the shared views, in call order.
		views.addView(R.id.actual_row_container, rowView);
	}

	private RemoteViews getColorRemoteView(){
		final RemoteViews rv = new RemoteViews(mContext.getPackageName(),
				R.layout.row_color_bullet);
		// The bullet is made invisible, so it only takes space and never shows the skin colour.
		rv.setViewVisibility(R.id.row_color, View.INVISIBLE);
		rv.setImageViewResource(R.id.row_color, skin.colorBackground);
		return rv;
	}

	protected void buildMultiDay() {
		final int today = Time.getJulianDay(mNow, mTime.gmtoff);

		final UpdateDetail updateDetails = new UpdateDetail(0, getRowHeight(rowHeightPreference), 
				dateRows.size(),
				today);

		// The multi-day list is rebuilt on each build, so no pending events carry over from a
		// previous update.
		mMultipleDayList = new LinkedList<MultipleDayInfo>();
		// Chooses whether the continuing rows of multi-day events go before or after each day's
		// own rows.
		final boolean multidayAtTop = mPrefs.getBoolean(
				mContext.getString(R.string.multi_day_events_at_top_uri), false);        

		// handle the case of the first event before current time.
		if (dateRows.get(0).isBeforeDay(updateDetails.currentDay, mTime)) {
			int firstNonZeroIndex = 0;
			for (int i = 0; i < dateRows.size()
					&& !mIsTasksBeforeToday && dateRows.get(i).isBeforeDay(updateDetails.currentDay, mTime); i++) {
				if (dateRows.get(i).type == RowType.TASK && !MoreDateUtils.isNearEpoch(dateRows.get(i).date)) {
					firstNonZeroIndex  = i;
					mIsTasksBeforeToday = true;
				}
			}
			if(!mUseOverdueHeader && mIsTasksBeforeToday) {
				updateDetails.currentDay =
						dateRows.get(firstNonZeroIndex).getJulianDay(mTime);
			}
		}

		DateRow row;
		do {
			row = dateRows.get(updateDetails.eventsPosition);

			// if the row is on the current day and no header has been added, add the header
			if ((showHeader(row, updateDetails.currentDay) && !mDayHeaderAdded) || 
					(mLastHeaderWasTasks && row.isOnDay(updateDetails.currentDay, mTime) && !mDayHeaderAdded)) {
				// Skips the header when the last header added was already for this day, for
				// example when addMultidayRows added it at the end of the previous iteration.
				if (updateDetails.currentDay != mLastHeaderJulian) {
					// Without past dated tasks, passing true,false keeps setHeader from choosing
					// the overdue label, so only a tasks or day header results.
					if (mIsTasksBeforeToday) {
						setHeader(row,
								formatterDate.rowHeaderColor,
								formatterDate.rowHeaderAlpha,
								skin.dayRowBackground,
								updateDetails.currentDay, 
								mUsedOverdueHeader,
								mUseOverdueHeader);
					} else {
						setHeader(row,
								formatterDate.rowHeaderColor,
								formatterDate.rowHeaderAlpha,
								skin.dayRowBackground,
								updateDetails.currentDay, 
								true,
								false);
					}
					mLastHeaderWasTasks = false;
					mDayHeaderAdded = true;
				}
			} 

			final boolean eventsOverdue = row.isBeforeDay(updateDetails.currentDay, mTime);
			final boolean eventsToday = row.isOnDay(updateDetails.currentDay, mTime);
			boolean needToIncrementDay = true;

			if (eventsOverdue && mUseOverdueHeader) {
				needToIncrementDay = false;
			}
			// Continuing multi-day rows are drawn before the day's own rows only on days that are
			// not overdue passes.
			if (!eventsOverdue && multidayAtTop && mMultipleDayList.size() > 0) {
				addMultidayRows(updateDetails, row);
			}

			// Past dated tasks are shown as rows, while past events are not shown; a past event
			// spanning several days is recorded so its later days still get rows.
			if (eventsOverdue && !MoreDateUtils.isNearEpoch(row.date)) {              

				if (mUseOverdueHeader) {
					while (updateDetails.isMoreItems() && row.isBeforeDay(updateDetails.currentDay, mTime)) {
						if (row.type == RowType.TASK) {
							// past tasks are shown as regular rows
							row = addRow(row, updateDetails);	
						} else {
							if (isMultipleAndCurrent(row)) {                                               
								// Stores the row's dateRows position with the event's start and
								// end julian days, for addMultidayRows to redraw it later.
								mMultipleDayList.add(new MultipleDayInfo(updateDetails.eventsPosition,
										((Event)row).startDay, ((Event)row).endDay));
							}
							row = incrementRow(updateDetails);
						}
					}
					//once the past rows are handled, 
					//flip the flag so it doesn't happen again.
					mUsedOverdueHeader = true;
				}

				else {
					while (updateDetails.isMoreItems() && row.isBeforeDay(updateDetails.currentDay, mTime)) {
						if (row.type == RowType.TASK) {
							// past tasks are shown as regular rows
							row = addRow(row, updateDetails);
						} else {
							if (isMultipleAndCurrent(row)) {
								mMultipleDayList.add(new MultipleDayInfo(updateDetails.eventsPosition, ((Event)row).startDay, ((Event)row).endDay));
							}
							row = incrementRow(updateDetails);
						}
					}
					// only move to the next day while rows before the current day remain
					if(row!= null) {
						needToIncrementDay = row.isBeforeDay(updateDetails.currentDay, mTime);
					}
					else {
						needToIncrementDay = false;
					}
				}

			} else if (MoreDateUtils.isNearEpoch(row.date) && row.type == RowType.TASK) {
				// Undated tasks are appended as in buildNormal, and the day is held so the
				// following dated rows start on this same day.
				while (updateDetails != null && updateDetails.isMoreItems() && row != null && MoreDateUtils.isNearEpoch(row.date) && row.type == RowType.TASK) {
					row = addRow(row, updateDetails);
				}
				mLastHeaderWasTasks = true;
				needToIncrementDay = false;
			} else if (eventsToday) {
				while (updateDetails.isMoreItems() && row.isOnDay(updateDetails.currentDay, mTime)) {
					// A multi-day event on its day gets its first-day row here and is recorded;
					// addMultidayRows skips it while it is still on that day, so it is not drawn
					// twice.
					if (isMultipleAndCurrent(row)) {                                        
						mMultipleDayList.add(new MultipleDayInfo(updateDetails.eventsPosition, ((Event)row).startDay, ((Event)row).endDay));
						addFirstMultiDayRow(row);
						row = incrementRow(updateDetails);
					} else {
						row = addRow(row, updateDetails);
					}                                    
				}
			}

			if (!eventsOverdue && !multidayAtTop &&
					mMultipleDayList.size() > 0) {
				addMultidayRows(updateDetails, row);
			}

			if (needToIncrementDay) {
				// Increment the current day
				updateDetails.currentDay++;
			}
			// Cleared so the next day can get its own header.
			mDayHeaderAdded = false;
		} while (updateDetails.isMoreItems() && updateDetails.currentDay < today + 600);
		// Multi-day events that go on after the last row still get their rows on their later days.
		while (mMultipleDayList.size() > 0 && updateDetails.currentDay < today + 600) {
			// The row at the first pending position is used only as the header's row; the loop
			// ends when every pending event has ended or the 600-day cap is reached.
			addMultidayRows(updateDetails, dateRows.get(mMultipleDayList.getFirst().mPosition));
			updateDetails.currentDay++;
			mDayHeaderAdded = false;
		}
	}

	private void addMultidayRows(final UpdateDetail updateDetails,
			final DateRow currentRow) {
		// Entries whose end day is before currentDay are removed; for an event with start day 10
		// and end day 12, day 11 gets a middle row, day 12 an end row, and on day 13 it is
		// dropped.
		final Iterator<MultipleDayInfo> iter = mMultipleDayList.iterator();
		while (iter.hasNext()) {
			final MultipleDayInfo info = iter.next();
			if (info.mEndDay < updateDetails.currentDay) {
				iter.remove();
			} else {
				// Rows that isOnDay reports for currentDay were drawn by the main loop, so only
				// the other days of the span get rows here, preceded by the day header if none was
				// added yet.
				if (!dateRows.get(info.mPosition).isOnDay(updateDetails.currentDay, mTime)) {
					if (!mDayHeaderAdded && updateDetails.currentDay != mLastHeaderJulian) {
						setHeader(currentRow,
								formatterDate.rowHeaderColor,
								formatterDate.rowHeaderAlpha,
								skin.dayRowBackground,
								updateDetails.currentDay, 
								true,
								false);
						mLastHeaderWasTasks = false;
						mDayHeaderAdded = true;
					}
					// End and start can never both match, because only events with endDay greater
					// than startDay are recorded.
					if (info.mEndDay == updateDetails.currentDay) {
						addEndMultiDayRow(dateRows.get(info.mPosition));
					} else if (info.mStartDay == updateDetails.currentDay) {
						addFirstMultiDayRow(dateRows.get(info.mPosition));
					} else {
						addMiddleMultiDayRow(dateRows.get(info.mPosition));
					}
				} 
			}
		}
	}

	/**
	 * True only for events whose endDay is greater than their startDay; tasks never count.
	 */
	private boolean isMultipleAndCurrent(final DateRow dateRow) {
		if (dateRow.type == RowType.EVENT) {
			final int endDay = ((Event)dateRow).endDay;
			if(endDay > ((Event)dateRow).startDay) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Holds one pending multi-day event: its position in dateRows and its start and end julian
	 * days.
	 */
	private static class MultipleDayInfo {
		final int mPosition;
		final int mEndDay;
		final int mStartDay;

		MultipleDayInfo(final int position, final int startDay, final int endDay) {
			mPosition = position;
			mEndDay = endDay;
			mStartDay = startDay;
		}
	}
}
