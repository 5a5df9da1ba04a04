/*
 * Base for services that read tasks from a task content provider, with subclasses supplying the
 * provider description and the task query. It keeps shared settings (a color, whether tasks
 * without a deadline are kept, whether colors always override) that subclasses read through the
 * accessors. Helpers build SQL WHERE fragments from tag lists, merge projection arrays and drop
 * undated tasks after a query, while getTaskTags reads the tag table named by getTaskProvider. The
 * content resolver comes from the application context but can be replaced with setContentResolver,
 * and every query here goes through that field.
 */
package com.evvefen.android.provider.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.R;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class TaskProviderService {
	
	private static final String TAG = "TaskProviderService";
	private ContentResolver mContentResolver;
	private int mColor;
	
	/**
	 * Defaults to true, so clearNoDeadline keeps undated tasks until setNoDateTasks(false) is
	 * called.
	 */
	protected boolean mNoDateTasks = true;
	private boolean mAlwaysUseColors = false;
	protected Context mContext;
	
	public TaskProviderService(Context context){
		this.mContext = context.getApplicationContext();
		this.mContentResolver = mContext.getContentResolver();
	}
	
    /**
     * 
     * @param contentResolver
     * @hide Internal use only
     */
    public void setContentResolver(ContentResolver contentResolver){
    	// Replaces the resolver used by getTaskTags and returned by getContentResolver, so later
    	// queries go to the given resolver.
    	this.mContentResolver = contentResolver;
    }
    
	
	public abstract List<DateRow> getTasks(String[] tags);
	
	/**
	 * 
	 * @return the TaskProvider describing the URIs and projections to query
	 */
	protected abstract TaskProvider getTaskProvider();
	
	/**
	 * 
	 * @return the color to associate with the Task
	 */
	protected int getColor(){
		// Returns 0 until setColor is called.
		return mColor;
	}
	
	/**
	 * Sets  color to use.  
	 * @param color The int value for the color 
	 */
	public void setColor(int color){
		this.mColor = color;
	}
	
	public boolean useNoDateTasks(){
		return mNoDateTasks;
	}
	
	public void setNoDateTasks(boolean noDateTasks){
		this.mNoDateTasks = noDateTasks;
	}
	
	/**
	 * Determines if the colors should always be used
	 * @return
	 */
	public boolean shouldAlwaysOverrideColors(){
		return mAlwaysUseColors;
	}
	
	public void alwaysUseColors(boolean alwaysUse){
		this.mAlwaysUseColors = alwaysUse;
	}
	
	protected ContentResolver getContentResolver(){
		return mContentResolver;
	}
	
	
	protected Context getContext(){
		return mContext;
	}
	
	/**
	 * Each row must be a Task, since the cast fails otherwise. The list is changed in place
	 * through its iterator, which removing inside a for-each loop would not allow.
	 */
	protected void clearNoDeadline(List<DateRow> tasks) {

		Iterator<DateRow> iterator = tasks.iterator();
		while (iterator.hasNext()){
    		DateRow row = iterator.next();
			Task task = (Task) row;
			// A row is dropped only when it has no deadline and useNoDateTasks is false; with the
			// default of true nothing is removed.
			if (!task.hasDeadline() && !useNoDateTasks()) {
				iterator.remove();
				
			}
		}
		
	}
	
	 /**
	  * Builds an AND clause restricting column what to the given values, with the localized no_tag
	  * entry standing for a NULL column. For {"Work","Home"} and tag it gives " AND  (  tag IN (
	  * 'Work' ,'Home') ) "; a null or empty array gives an empty string.
	  */
	 protected String generateListInClause(String[] listArray, String what) {
		 StringBuilder where = new StringBuilder();
		 if(listArray != null && listArray.length > 0){
	            where.append(" AND ");
	            where.append(" ( ");
	            List<String> listArrayList = new ArrayList<String>(Arrays.asList(listArray));
	            String noTag = mContext.getString(R.string.no_tag);
	            boolean hasNoTagsArray = listArrayList.contains(getContext().getString(R.string.no_tag));
	            // When no_tag is the only entry the clause becomes a NULL test, e.g. " AND  ( tag
	            // is NULL  ) ".
	            if(hasNoTagsArray && listArrayList.size() == 1){
	            	where.append(what)
	            		.append(getNoTagClause());
	            	
	            }else{	            	
		            where.append(" ")
		            		.append(what)
		            		.append(" IN ( ")
		            		.append(argsToString(listArray, noTag))
		            		.append(")"); 
		            // With no_tag among other values, argsToString has left it out of the IN list,
		            // so it is added back here as an OR ... is NULL test.
		            if(hasNoTagsArray){
		            	where.append(" OR ")
		            		.append(what)
		            		.append(getNoTagClause());
		            }
	            }
	            where.append(" ) ");
	        }

	        Log.d(TAG, "in:" + where.toString());
	        return where.toString();	
	 }

	 /**
	  * Subclasses can override this suffix to change how an untagged row is matched.
	  */
	 protected String getNoTagClause(){
		 return " is NULL ";
	 }
	
    /**
	    * 
		* @param args
		* @param exclude
		* @return a String representing a Sql WHERE IN clause
		*/
    protected String argsToString(String args[], String exclude) {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            // Every element must be non-null because equals is called on it; entries equal to
            // exclude are skipped, so {"a","x","b"} with exclude "x" gives 'a' ,'b'.
            for (int i = 0; i < args.length; i++) {
                    if(args[i].equals(exclude)){
                            continue;
                    }
                    // Escape single quotes so the value stays a SQL string literal
                    String value = args[i].replace("'", "''");
                    if (first) {
                        result.append("'").append(value).append("'");
                            first = false;
                    } else {
                            result.append(" ,'").append(value).append("'");
                    }
            }

            return result.toString();
    }
    
	 /**
	  * 
	  * @param array
	  * @return a concatenated array
	  */
	protected static String[] concat(String[]... array) {
	    // Every argument array must be non-null; {"a"} and {"b","c"} give {"a","b","c"}, keeping
	    // argument order.
	    int totalLength = 0;
	    for (String[] s : array) {
	        totalLength += s.length;
	    }
	
	    String[] result = new String[totalLength];
	
	    int currentIndex = 0;
	    for (String[] s : array) {
	        for (String aS : s) {
	            result[currentIndex] = aS;
	            currentIndex++;
	        }
	    }
	    return result;
	}
	

	
	/**
	 * Retrieves all of the task tags specified by the TaskProvider
	 * returned by {@code getTaskProvider()}.
	 * @return Map<String, String> of the first two projected tag columns,
	 * keyed by the first
	 */
	public Map<String, String> getTaskTags() {

		// A later row with a key already present overwrites the earlier value.
		Map<String, String> result = new HashMap<String, String>();
		Uri.Builder builder = Uri
				.parse(getTaskProvider().getTagUri()).buildUpon();

		Cursor cursor = null;
		try {
			// The tag projection must have at least two columns, since the first two are read and
			// the first becomes the key.
			cursor = mContentResolver.query(builder.build(),
					getTaskProvider().getTagProjection(),
					null, null, null);

			while (cursor != null && cursor.moveToNext()) {
	        	Log.d(TAG, "result:" + cursor.getString(0) + " " + cursor.getString(1));
	        	result.put(cursor.getString(0), cursor.getString(1));
			}
		} catch (Exception e) {
			// Any failure is only printed, and the entries read before it are still returned.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}	
		return result;
	}


}
