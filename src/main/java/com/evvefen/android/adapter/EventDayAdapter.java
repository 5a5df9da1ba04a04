/*
 * Adapts the rows laid out by DateRowCalculator to the agenda list. Each view shows its day header
 * only on a day's first row. Event rows come from EventArrayAdapter, ADD rows show an add line,
 * and day lines show only the header. The adapter also answers AmazingListView's pinned-header
 * queries. As the list's scroll listener it fetches the next page of rows on an AsyncTask through
 * the DateRowAsyncLoader. The new rows are merged into EventArrayAdapter and laid out again from
 * the first new row. Paging runs only after notifyMayHaveMorePages and stops on a page that adds
 * nothing.
 */
package com.evvefen.android.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvefen.android.activity.R;
import com.evvefen.android.agenda.adapter.DateRowCalculator;
import com.evvefen.android.agenda.adapter.EventArrayAdapter;
import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.task.Task;

import java.util.List;

/**
 * The agenda list's adapter: DateRowCalculator's rows, each day's first row carrying the day
 * header. An EVENT row stands for the DateRow at its adapter position, and getItem answers with
 * that DateRow; HEADER_ONLY and ADD rows answer with their RowInfo. It pins the header of the top
 * day in its AmazingListView and loads the next page of rows when the list's end shows.
 */
public class EventDayAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * Told of a tap on a day header, with the header's section.
     */
    public interface OnHeaderClickListener {
        void onHeaderClick(View header, int section);
    }

    /**
     * States read by AmazingListView.configureHeaderView.
     */
    static final int PINNED_HEADER_GONE = 0;
    static final int PINNED_HEADER_VISIBLE = 1;
    static final int PINNED_HEADER_PUSHED_UP = 2;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final EventArrayAdapter mEventArrayAdapter;
    private final DateRowCalculator mCalculator;
    private final DateRowAsyncLoader mPageLoader;
    private final long mPageLength;
    /**
     * End of the loaded time window; each page starts here and moves it forward.
     */
    private long mLoadedUntil;
    /**
     * False until notifyMayHaveMorePages is called, so a new adapter does not page until told to.
     */
    private boolean mMayHaveMorePages;
    /**
     * True while a page task runs, so scrolling starts at most one at a time.
     */
    private boolean mLoadingPage;
    private AmazingListView mListView;
    private OnHeaderClickListener mOnHeaderClickListener;

    EventDayAdapter(Context context, EventArrayAdapter eventArrayAdapter, DateRowCalculator calculator,
                    DateRowAsyncLoader pageLoader, long loadedUntil, long pageLength) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mEventArrayAdapter = eventArrayAdapter;
        mCalculator = calculator;
        mPageLoader = pageLoader;
        mLoadedUntil = loadedUntil;
        mPageLength = pageLength;
    }

    /**
     * Called by AmazingListView.setAdapter, with null when this adapter is replaced.
     */
    void setListView(AmazingListView listView) {
        mListView = listView;
    }

    public void setOnHeaderClickedListener(OnHeaderClickListener listener) {
        mOnHeaderClickListener = listener;
    }

    /**
     * The list shows its loading view at the end and asks for the next page once it shows.
     */
    public void notifyMayHaveMorePages() {
        // The flag is kept even with no list attached, so a list attached later still pages on
        // scroll.
        mMayHaveMorePages = true;
        if (mListView != null) {
            mListView.mayHaveMorePages();
        }
    }

    public void notifyNoMorePages() {
        mMayHaveMorePages = false;
        if (mListView != null) {
            mListView.noMorePages();
        }
    }

    @Override
    public int getCount() {
        // Counts laid-out rows, including day lines and ADD rows, not events.
        return mCalculator.getRowInfoCount();
    }

    @Override
    public Object getItem(int position) {
        DateRowCalculator.RowInfo row = mCalculator.getRowInfoItem(position);
        if (row.mType == DateRowCalculator.EVENT) {
            return mEventArrayAdapter.getItem(row.mAdapterPosition);
        }
        return row;
    }

    /**
     * A day line without entries has the id -1.
     */
    @Override
    public long getItemId(int position) {
        // Other rows use their position as id, so ids change when earlier rows are added.
        return mCalculator.getRowInfoItem(position).mType == DateRowCalculator.HEADER_ONLY ? -1 : position;
    }

    public DateRowCalculator.HeaderInfo getSectionHeader(int section) {
        return mCalculator.getHeaderInfoItem(section);
    }

    /**
     * The last section that starts at or before position, or -1.
     */
    int getSectionForPosition(int position) {
        // Assumes sections are in ascending start order. With starts 0, 3 and 7, position 5 gives
        // 1 and position 7 gives 2, and with the first start at 2, position 1 gives -1.
        int section = -1;
        for (int i = 0; i < mCalculator.getHeaderInfoCount(); i++) {
            if (mCalculator.getHeaderInfoItem(i).mPositionForSectionStart > position) {
                break;
            }
            section = i;
        }
        return section;
    }

    private boolean isHeaderOnly(int position) {
        return mCalculator.getRowInfoItem(position).mType == DateRowCalculator.HEADER_ONLY;
    }

    /**
     * Whether the row at position opens a day: the first row of a section or a day line.
     */
    private boolean startsDay(int position) {
        int section = getSectionForPosition(position);
        return isHeaderOnly(position)
                || (section >= 0 && mCalculator.getHeaderInfoItem(section).mPositionForSectionStart == position);
    }

    /**
     * The start of the day a row is shown under; 0 for the undated section.
     */
    private long getDayTime(int position) {
        if (isHeaderOnly(position)) {
            // Day lines carry their own start time, not their section's.
            return mCalculator.getRowInfoItem(position).mStartTime;
        }
        int section = getSectionForPosition(position);
        return section >= 0 ? mCalculator.getHeaderInfoItem(section).mStartTime : 0;
    }

    private CharSequence formatDay(long dayTime) {
        // 0 marks the undated section and shows the no-date text.
        if (dayTime == 0) {
            return mContext.getString(R.string.agendaactivity_no_date);
        }
        return DateUtils.formatDateTime(mContext, dayTime, DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    private CharSequence formatTime(DateRow row) {
        if (row instanceof Event) {
            Event event = (Event) row;
            // All-day events show a fixed label instead of times.
            if (event.allDay) {
                return mContext.getString(R.string.agendaactivity_all_day);
            }
            return DateUtils.formatDateRange(mContext, event.date, event.endDate, DateUtils.FORMAT_SHOW_TIME);
        }
        // A task gets a time only when it has a date (not near the epoch) that is not midnight.
        // Tasks with a date only show nothing.
        if (row instanceof Task && !MoreDateUtils.isNearEpoch(row.date) && !MoreDateUtils.isMidnight(row.date)) {
            return DateUtils.formatDateTime(mContext, row.date, DateUtils.FORMAT_SHOW_TIME);
        }
        return "";
    }

    /**
     * The first row of the nearest day on or after t, or the last row when every day is earlier.
     */
    public int findDayPositionNearestTime(Time t) {
        // Days are compared as Julian day numbers, so the time of day does not count.
        int day = Time.getJulianDay(t.toMillis(false), t.gmtoff);
        Time dayTime = new Time();
        for (int position = 0; position < getCount(); position++) {
            long time = getDayTime(position);
            // Rows of the undated section are skipped.
            if (time == 0) {
                continue;
            }
            // The row's own offset is used, which can differ from t's across a daylight-saving
            // change.
            dayTime.set(time);
            if (Time.getJulianDay(time, dayTime.gmtoff) >= day) {
                return position;
            }
        }
        // An empty list gives 0.
        return Math.max(0, getCount() - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.agendaactivity_list_item, parent, false);
        View header = view.findViewById(R.id.agendaactivity_header);
        View rowView = view.findViewById(R.id.agendaactivity_row);
        TextView headerText = (TextView) view.findViewById(R.id.agendaactivity_header_text);
        TextView time = (TextView) view.findViewById(R.id.agendaactivity_row_time);
        TextView title = (TextView) view.findViewById(R.id.agendaactivity_row_title);
        DateRowCalculator.RowInfo row = mCalculator.getRowInfoItem(position);

        header.setVisibility(startsDay(position) ? View.VISIBLE : View.GONE);
        // The text is set even when the header is hidden, since recycled views keep old text.
        headerText.setText(formatDay(getDayTime(position)));
        // A recycled view may carry the listener of another row, so it is cleared before one is
        // set again.
        header.setOnClickListener(null);
        header.setClickable(false);
        final int section = getSectionForPosition(position);
        // Day lines and rows before the first section get no header listener.
        if (!isHeaderOnly(position) && section >= 0 && mOnHeaderClickListener != null) {
            header.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mOnHeaderClickListener.onHeaderClick(v, section);
                }
            });
        }

        if (row.mType == DateRowCalculator.EVENT) {
            DateRow dateRow = mEventArrayAdapter.getItem(row.mAdapterPosition);
            rowView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.agendaactivity_row_color).setBackgroundColor(dateRow.color);
            time.setText(formatTime(dateRow));
            title.setText(dateRow.description);
        } else if (row.mType == DateRowCalculator.ADD) {
            rowView.setVisibility(View.VISIBLE);
            // 0 is a transparent colour strip for the add line.
            view.findViewById(R.id.agendaactivity_row_color).setBackgroundColor(0);
            time.setText("+");
            title.setText(R.string.agendaactivity_add);
        } else {
            // Day lines show only their header.
            rowView.setVisibility(View.GONE);
        }
        return view;
    }

    int getPinnedHeaderState(int position) {
        if (position < 0 || position >= getCount()) {
            return PINNED_HEADER_GONE;
        }
        // The next row opens a new day, so the top day's header must be pushed up by it. For
        // example, with rows 4 and 5 in different days, position 4 gives PUSHED_UP.
        if (position + 1 < getCount() && startsDay(position + 1)) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    void configurePinnedHeader(View header, int position) {
        ((TextView) header.findViewById(R.id.agendaactivity_header_text)).setText(formatDay(getDayTime(position)));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof AmazingListView) {
            ((AmazingListView) view).configureHeaderView(firstVisibleItem);
        }
        // The loading view is the list's last item: once it shows, the next page is fetched.
        if (mMayHaveMorePages && !mLoadingPage && visibleItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // For example, a first visible item of 10 with 6 visible and 16 in total reaches the
            // end and loads.
            loadNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void loadNextPage() {
        // Set before the task starts, so the scroll events that follow do not start a second one.
        mLoadingPage = true;
        // The start and end are captured now, so the window of a running task does not change.
        final long start = mLoadedUntil;
        final long end = start + mPageLength;
        new AsyncTask<Void, Void, List<DateRow>>() {
            @Override
            protected List<DateRow> doInBackground(Void... params) {
                return mPageLoader.loadPage(start, end);
            }

            @Override
            protected void onPostExecute(List<DateRow> rows) {
                // Runs on the main thread, so the adapter's state is changed only there.
                addPage(rows, end);
            }
        }.execute();
    }

    /**
     * Rows already shown (an event spanning both pages) are dropped; a page that adds nothing ends
     * the paging.
     */
    private void addPage(List<DateRow> rows, long end) {
        mLoadingPage = false;
        // Moves forward even when the page is empty.
        mLoadedUntil = end;
        int firstNew = mEventArrayAdapter.getCount();
        mEventArrayAdapter.addAllNoDuplicates(rows);
        // Nothing new ends paging and removes the loading view. This also happens on a page that
        // only has days without events.
        if (mEventArrayAdapter.getCount() == firstNew) {
            notifyNoMorePages();
            return;
        }
        // Only rows from the first new one are laid out again; earlier rows keep their positions.
        mCalculator.calculateRows(firstNew);
        notifyDataSetChanged();
    }
}
