/*
 * Renders a month calendar grid into the static widget's row container. prepare sets up the
 * header, footer, skin and buttons. build clears the container, optionally adds a top padding row,
 * then calls buildView. buildView resolves the month and year from the SELECTED_ keys, gets that
 * month's cells from GridCellAdapter, and adds a button bar, a weekday header and rows of seven
 * cells. Unlike the scrolling grid, it reads the selection without writing it back.
 */
package com.fenrevel.agenda.layout.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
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
 * Month grid for the static widget. The month shown is kept under the SELECTED_ keys, which the
 * month buttons change (AgendaReceiver) and the scrolling grid reads too.
 */
public class StaticGridAppWidgetLayoutBuilder extends StaticAppWidgetLayoutBuilder {
	private final String TAG = "StaticGridAppWidgetLayoutBuilder";

	/**
	 * Preference keys for the displayed month (zero-based Calendar month) and year;
	 * ScrollingGridAppWidgetLayoutBuilder reads the same keys.
	 */
	public final static String SELECTED_GRID_MONTH = "selected_grid_month";
	public final static String SELECTED_GRID_YEAR = "selected_grid_year";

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

	public StaticGridAppWidgetLayoutBuilder(Context context, int appwidgetId, SharedPreferences prefs) {
		super(context, appwidgetId, prefs);
        formatter = new GridEventFormatter(mContext,mAppWidgetId);
        // Any stored start day other than "sunday" selects Monday-first headers.
        mStartOnMonday=prefs.getString(context.getString(R.string.grid_start_day_uri),context.getString(R.string.grid_start_day_default)).equals("sunday") ? false : true;
	}
	
	private RemoteViews getDayOfWeek(int day) {
		RemoteViews rv=new RemoteViews(mContext.getPackageName(),R.layout.grid_layout_header_cell);
		rv.setTextViewText(R.id.cell_text, resolveDay(day));
		rv.setImageViewResource(R.id.cell_background, R.drawable.grid_header);
		return rv;
	}

	private String resolveDay(int day) {
		// Only indices 0 to 6 arrive from the header loop, so the first branch picks the
		// Sunday-first or Monday-first name.
		return (day<7) ? ((!mStartOnMonday) ? englishDayOfWeek[day] : englishDayOfWeekEu[day]) : ((!mStartOnMonday) ? englishNthDay[day] : englishDayOfWeekEu[day]);
	}
	
	public final static int getCurrentMonth() {
        Calendar today = Calendar.getInstance(Locale.getDefault());
        return today.get(Calendar.MONTH);
    }
	
	public final static int getCurrentYear() {
        Calendar today = Calendar.getInstance(Locale.getDefault());
        return today.get(Calendar.YEAR);
    }
	
	@Override
	public void buildView() {
		RemoteViews rootview=new RemoteViews(mContext.getPackageName(),R.layout.grid_layout);
		SharedPreferences widgetPrefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(
				mContext, mAppWidgetId);

		int monthToDisplay = getCurrentMonth();
		int yearToDisplay = getCurrentYear();
		
		// Retrieve user selected month for display
		int userSelectedMonth = widgetPrefs.getInt(SELECTED_GRID_MONTH, monthToDisplay);
		int userSelectedYear = widgetPrefs.getInt(SELECTED_GRID_YEAR, yearToDisplay);

		if (userSelectedMonth != monthToDisplay) {
			monthToDisplay = userSelectedMonth;
		}
		if (userSelectedYear != yearToDisplay) {
			yearToDisplay = userSelectedYear;
		}
		
		Log.d(TAG,"yearToDisplay:"+yearToDisplay+" monthToDisplay:"+monthToDisplay);
		
		// A fresh RowLoader is created on each build and handed to the adapter along with the
		// month, year and start-day flag.
		RowLoader rowLoader = new RowLoader(mContext, mPrefs, mAppWidgetId);
		
		GridCellAdapter cellAdapter = new GridCellAdapter(mContext, String.valueOf(mAppWidgetId), rowLoader,monthToDisplay,yearToDisplay,mStartOnMonday);
		int noOfCells=cellAdapter.getCount();

		AgendaWidgetClickHelper clickHelper = new AgendaWidgetClickHelper(mContext,mPrefs,mAppWidgetId);
				
		RemoteViews buttonBar=new RemoteViews(mContext.getPackageName(),R.layout.grid_layout_button_row);
        buttonBar.setTextViewText(R.id.current_month, DateUtils.getMonthString(monthToDisplay, DateUtils.LENGTH_LONG));
    	// The month buttons get their pending intents from AgendaWidgetClickHelper; the label is
    	// the long name of the zero-based month.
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
			// Stops at seven cells or at noOfCells, whichever comes first, so 30 cells make four
			// full rows plus one row of two.
			for (int j=0;j<7 && i<noOfCells;j++,i++){
		    	currentRow.addView(R.id.row, cellAdapter.getView(i));
			}
	    	rootview.addView(R.id.row_content,currentRow);
		}
		// The grid lands in actual_row_container after any padding row that build added there.
		views.addView(R.id.actual_row_container, rootview);
	}

	@Override
	public boolean prepare() {
		generateHeaderAndFooter();
		setSkin();
		toggleSkinElements();
		// The no-calendar message is hidden on every prepare, whether or not the month has events.
		views.setViewVisibility(R.id.no_calendar, View.GONE);
		generateButtons();
		return true;
	}

	@Override
	public RemoteViews build() {
		// Clearing first keeps repeated builds on the same RemoteViews from stacking padding rows
		// and grids.
		views.removeAllViews(R.id.actual_row_container);
		 if (mPrefs.getBoolean(mContext.getString(R.string.is_top_row_padding_uri), false))
		  {
			  // Top padding is added only when enabled, tall or normal by this second flag, and
			  // before buildView so it sits above the grid.
			  if (mPrefs.getBoolean(mContext.getString(R.string.top_row_padding_is_tall_uri), false))
			  {
				  RemoteViews rv=new RemoteViews(mContext.getPackageName(),R.layout.tall_padding);
				  views.addView(R.id.actual_row_container, rv);
			  } else {
				  RemoteViews rv=new RemoteViews(mContext.getPackageName(),R.layout.padding_row);
				  views.addView(R.id.actual_row_container, rv);
			  }
		  }
		buildView();
		return views;
	}
}
