/*
 * Renders a month calendar grid for the scrolling widget as nested RemoteViews. buildView reads
 * the month and year from the SELECTED_ preference keys and writes them back. GridCellAdapter then
 * supplies that month's cells, and buildView stacks a button bar, a seven-name weekday header and
 * rows of seven cells. The no-argument build() returns the inherited views untouched; the grid is
 * produced only through build(int).
 */
package com.fenrevel.agenda.layout.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.evvefen.android.agenda.RowLoader;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.adapter.GridCellAdapter;
import com.fenrevel.agenda.layout.format.GridEventFormatter;
import com.fenrevel.agenda.layout.util.AgendaWidgetClickHelper;

import java.util.Calendar;
import java.util.Locale;

/**
 * Month grid for the scrolling widget. The month shown persists under the keys the month buttons
 * change, StaticGridAppWidgetLayoutBuilder.SELECTED_GRID_MONTH/YEAR.
 */
public class ScrollingGridAppWidgetLayoutBuilder extends ScrollingAppWidgetLayoutBuilder {
	private final String TAG = "StaticGridAppWidgetLayoutBuilder";
	
	public final static String CURRENT_GRID_MONTH = "current_grid_month";
	public final static String CURRENT_GRID_YEAR = "current_grid_year";

	public final static String[] englishNthDay = { "","","","","","","","1st", "2nd",
		"3rd", "4th", "5th", "6th", "7th", "8th", "9th", "10th", "11th", "12th",
		"13th", "14th", "15th", "16th", "17th", "18th", "19th", "20th", "21st",
		"22nd", "23rd", "24th", "25th", "26th", "27th", "28th", "29th", "30th",
		"31st" };

	public final static String[] englishDayOfWeek = { "Sun", "Mon", "Tue",
		"Wed", "Thu", "Fri", "Sat" };
		
	public final static String[] englishDayOfWeekEu = { "Mon", "Tue",
			"Wed", "Thu", "Fri", "Sat", "Sun" };
	
    private final GridEventFormatter formatter;
    
    boolean mStartOnMonday;

	public ScrollingGridAppWidgetLayoutBuilder(Context context, int appwidgetId, SharedPreferences prefs) {
		super(context, appwidgetId, prefs);
        formatter = new GridEventFormatter(mContext,mAppWidgetId);
        // Any stored start day other than "sunday" makes the week start on Monday.
        mStartOnMonday=prefs.getString(context.getString(R.string.grid_start_day_uri),context.getString(R.string.grid_start_day_default)).equals("sunday") ? false : true;
	}
	
	private RemoteViews getDayOfWeek(int day) {
		RemoteViews rv=new RemoteViews(mContext.getPackageName(),R.layout.grid_layout_header_cell);
		rv.setTextViewText(R.id.cell_text, resolveDay(day));
		rv.setImageViewResource(R.id.cell_background, R.drawable.grid_header);
		return rv;
	}

	private String resolveDay(int day) {
		// The header loop passes 0 to 6, which always takes the first branch: index 0 is "Sun" in
		// the Sunday-first table and "Mon" in the Monday-first one.
		return (day<7) ? ((!mStartOnMonday) ? englishDayOfWeek[day] : englishDayOfWeekEu[day]) : ((!mStartOnMonday) ? englishNthDay[day] : englishDayOfWeekEu[day]);
	}
	
	/**
	 * Calendar.MONTH is zero-based (January is 0), the same numbering DateUtils.getMonthString
	 * uses for the button-bar label.
	 */
	public final static int getCurrentMonth() {
        Calendar today = Calendar.getInstance(Locale.getDefault());
        return today.get(Calendar.MONTH);
    }
	
	public final static int getCurrentYear() {
        Calendar today = Calendar.getInstance(Locale.getDefault());
        return today.get(Calendar.YEAR);
    }
	
	protected RemoteViews buildView(int absoluteIndex) {
		long currentTime=System.currentTimeMillis();
		//This builder does not use absoluteIndex.
		
		RemoteViews rootview=new RemoteViews(mContext.getPackageName(),R.layout.grid_layout);
		SharedPreferences widgetPrefs = SharedPreferencesManager.preferences(mContext,
				mAppWidgetId);

		// Retrieve current month for display
		int monthToDisplay = widgetPrefs.getInt(StaticGridAppWidgetLayoutBuilder.SELECTED_GRID_MONTH, getCurrentMonth());
		// Writing the resolved value back means a widget with no stored month gets today's month
		// saved, so later reads of the key find a value.
		widgetPrefs.edit().putInt(StaticGridAppWidgetLayoutBuilder.SELECTED_GRID_MONTH,monthToDisplay).commit();

		int yearToDisplay = widgetPrefs.getInt(StaticGridAppWidgetLayoutBuilder.SELECTED_GRID_YEAR, getCurrentYear());
		widgetPrefs.edit().putInt(StaticGridAppWidgetLayoutBuilder.SELECTED_GRID_YEAR,yearToDisplay).commit();

		GridCellAdapter cellAdapter = new GridCellAdapter(mContext, String.valueOf(mAppWidgetId), new RowLoader(mContext, mPrefs, mAppWidgetId),monthToDisplay,yearToDisplay,mStartOnMonday);
		// The adapter decides the cell count for the chosen month, year and start day; the loops
		// below place exactly that many cells.
		int noOfCells=cellAdapter.getCount();

		AgendaWidgetClickHelper clickHelper = new AgendaWidgetClickHelper(mContext,mPrefs,mAppWidgetId);
		
		RemoteViews buttonBar=new RemoteViews(mContext.getPackageName(),R.layout.grid_layout_button_row);
        buttonBar.setTextViewText(R.id.current_month, DateUtils.getMonthString(monthToDisplay, DateUtils.LENGTH_LONG));
    	// The up, down and now buttons get their pending intents from AgendaWidgetClickHelper; the
    	// label shows the long month name, so index 2 gives March.
    	buttonBar.setOnClickPendingIntent(R.id.up_month, clickHelper.getPreviousMonthIntent());
    	buttonBar.setOnClickPendingIntent(R.id.down_month, clickHelper.getNextMonthIntent());
    	buttonBar.setOnClickPendingIntent(R.id.now_month, clickHelper.getNowMonthIntent());
    	rootview.addView(R.id.row_header_buttons,buttonBar);
		
		RemoteViews headerRow=new RemoteViews(mContext.getPackageName(),R.layout.grid_layout_header_row);
		for (int i=0;i<7;i++)
		{
			headerRow.addView(R.id.row, getDayOfWeek(i));
		}
		rootview.addView(R.id.row_header, headerRow);
		// Fill rows of seven cells until all cells are placed
		int i=0;
		while (i<noOfCells)
		{
			RemoteViews currentRow=new RemoteViews(mContext.getPackageName(),R.layout.grid_layout_row);
			// The inner loop stops at seven cells or when cells run out, so 31 cells give four
			// full rows and a fifth row of three.
			for (int j=0;j<7 && i<noOfCells;j++,i++){
		    	currentRow.addView(R.id.row, cellAdapter.getView(i));
			}
	    	rootview.addView(R.id.row_content,currentRow);
		}
		return rootview;
	}

	@Override
	public RemoteViews build() {
		// Returns the inherited views unchanged, without building a grid.
		return views;
	}
		
	public RemoteViews build(int absoluteIndex) {
		return buildView(absoluteIndex);
	}
}
