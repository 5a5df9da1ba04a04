package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.UltimateTodoTask;

import java.util.ArrayList;
import java.util.List;

public class UltimateTodoTaskProviderService extends TaskProviderService {

	private static final String TAG = UltimateTodoTaskProviderService.class.getName();

		    private static final int ID_INDEX = 0;
	private static final int NAME_INDEX = 1;
	private static final int COMPLETED_INDEX = 2;
	private static final int DATE_INDEX = 3;
	/**
	 * Positions within getProjection(); position 4 is not read here.
	 */
	private static final int COLOR_INDEX = 7;
	private static final int PARENT_INDEX = 5;
	private static final int INDENT_INDEX = 6;
	
	public UltimateTodoTaskProviderService(Context context) {
		super(context);
	}
	
	@Override
	public List<DateRow> getTasks(String[] lists) {
		
    	ArrayList<DateRow> result = new ArrayList<DateRow>();
    	
    	final Uri taskProviderUri = Uri.parse(getTaskProvider().getTaskUri());    	
    	final Uri.Builder builder = taskProviderUri.buildUpon();

    	final StringBuilder whereString = new StringBuilder();
    	
		final String[] NOT_COMPLETED_ARGS = new String[] { "0" };
		
		// The only bound argument is "0" for completed; the folder clause and the due-date test
		// are literal text appended after it.
		whereString.append(" completed = ? ");
    	whereString.append(generateListInClause(lists, "folder_id"));
    	
        if (!useNoDateTasks()) {
    		// This is the only date filter in this method, since it does not call clearNoDeadline
    		// on the result.
    		whereString.append("  AND due_date > 0 ");
    	}
      
		Cursor cursor = null;
		try { 
	    	cursor = getContentResolver().query(builder.build(), getTaskProvider().getProjection(), whereString.toString(), 
	    			NOT_COMPLETED_ARGS, null);
	    	
	    	while (cursor != null && cursor.moveToNext()) {
		    	
				// The provider is assigned after construction, since the constructor takes no
				// provider argument.
				final UltimateTodoTask task = new UltimateTodoTask( 
						cursor.getString(NAME_INDEX), 
						shouldAlwaysOverrideColors() ? getColor() : cursor.getInt(COLOR_INDEX),
						cursor.getLong(DATE_INDEX),  
						cursor.getInt(ID_INDEX),
						cursor.getInt(COMPLETED_INDEX) == 0 ? false : true,
						cursor.getInt(PARENT_INDEX),
						cursor.getInt(INDENT_INDEX));
				// the tablet app's tasks open in the tablet app
				task.taskProvider = getTaskProvider();
				
		    	result.add(task);		
			}
		} catch (Exception e) {	
			// Return whatever tasks were read
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.ULTIMATE_TODO;
	}

	// Tasks without a folder have folder_id 0
	@Override
	public String getNoTagClause() {
		return " = 0 ";
	}
}
