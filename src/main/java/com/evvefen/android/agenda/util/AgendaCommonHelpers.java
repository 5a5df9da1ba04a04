/*
 * Rebuilds DateRow objects from comma-separated flattened strings and reports whether a widget has
 * anything to show. unflattenRow reads the row type from field 0 and hands the split fields to
 * getTask or getEvent. Those pick a concrete class by provider name and fill in only the id and
 * time fields the string carries, leaving titles null and most other numbers zero or false.
 * Birthday-style rows are parsed from the whole string by Birthday. calendarsSelected and useTasks
 * check the widget's stored calendars, birthday preference and checked task providers.
 */
package com.evvefen.android.agenda.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvefen.android.agenda.Agenda;
import com.evvefen.android.agenda.LocalCalendarService;
import com.evvefen.android.agenda.R;
import com.evvefen.android.domain.Birthday;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.calendar.model.TouchdownEvent;
import com.evvefen.android.provider.calendar.model.UserCalendar;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.TaskProviderUtils;
import com.evvefen.android.provider.task.impl.AstridTask;
import com.evvefen.android.provider.task.impl.CalengooTask;
import com.evvefen.android.provider.task.impl.DTGGTDTask;
import com.evvefen.android.provider.task.impl.DatoGtaskTask;
import com.evvefen.android.provider.task.impl.DueTodayTask;
import com.evvefen.android.provider.task.impl.GTOTask;
import com.evvefen.android.provider.task.impl.GotToDoTask;
import com.evvefen.android.provider.task.impl.NotePadTask;
import com.evvefen.android.provider.task.impl.PocketInformantTask;
import com.evvefen.android.provider.task.impl.SSIgTaskTask;
import com.evvefen.android.provider.task.impl.TaskSyncTask;
import com.evvefen.android.provider.task.impl.TeamTasksTask;
import com.evvefen.android.provider.task.impl.TouchdownTask;
import com.evvefen.android.provider.task.impl.UltimateTodoTask;

import java.util.ArrayList;
import java.util.List;

public class AgendaCommonHelpers {
	
	/**
	 * Field 0 must be a RowType constant name, since Enum.valueOf throws IllegalArgumentException
	 * for any other text. Row types not listed in the switch return null.
	 */
	public static DateRow unflattenRow(String dateRow) {
		DateRow retval = null;
		String elements[] = dateRow.split(",");
		if(elements.length > 0) { }
		RowType rowType = RowType.valueOf(elements[0]);
		switch(rowType) {
		case TASK:
			// Task rows carry the TaskProvider constant name in field 3.
			TaskProvider prov = TaskProvider.valueOf(elements[3]);
			retval = getTask(prov, elements);
			break;
		case EVENT: 
			// Event rows carry the CalendarProvider name in field 4, after start (1), end (2) and
			// id (3).
			CalendarProvider calProv = CalendarProvider.valueOf(elements[4]);
			retval = getEvent(calProv, elements);
			break;
		// Birthday-type rows are parsed from the original string, not the split fields.
		case BIRTHDAY: retval = Birthday.unpackString(dateRow); break;
		case ANNIVERSARY: retval = Birthday.unpackString(dateRow); break;
		case USER_ANNIVERSARY: retval = Birthday.unpackString(dateRow); break;
		}
		return retval;
	}
	
	/**
	 * Fields 1 and 2 are parsed as longs and field 3 as an int id. The Touchdown variants also
	 * take field 5 as a string. Color is passed as 0 and title as null. Providers not listed
	 * return null, and a non-numeric field throws NumberFormatException.
	 */
	private static DateRow getEvent(CalendarProvider provider, String[] elements) {
		Event retval = null;
		switch(provider) {
		case TOUCHDOWN: 
		case TOUCHDOWN_TAB: 
		case TOUCHDOWN_2:
			retval = new TouchdownEvent(null, Long.parseLong(elements[1]), 
					Long.parseLong(elements[2]), 0, Integer.parseInt(elements[3]), provider, elements[5]); 
			break;
		case GOOGLE: 
		case GOOGLE_14: 
		case LG:
		case GOOGLE_8_PLUS:
		case HTC:
		case DROID:retval = new Event(null, Long.parseLong(elements[1]), 
			Long.parseLong(elements[2]),0, Integer.parseInt(elements[3]), provider); break;
		}
		return retval;
	}

	/**
	 * Every task gets field 1 as a long and field 2 as an int, placed in the argument positions
	 * each constructor expects. NOTEPAD, NOTEPAD_DONATE, TEAM_TASKS and TEAM_TASKS_PAID also parse
	 * field 4. Providers not listed return null.
	 */
	private static DateRow getTask(TaskProvider prov, String elements[]) {
		Task task = null;
		switch(prov) {
		case ASTRID: task = new AstridTask(null, 0, 0, Long.parseLong(elements[1]), 0, Integer.parseInt(elements[2])); break;
		case SSI_GTASK: task = new SSIgTaskTask(null, 0, Long.parseLong(elements[1]), Integer.parseInt(elements[2]), 0, 0); break;
		case DATO_GTASK: task = new DatoGtaskTask(null, 0, Long.parseLong(elements[1]), Integer.parseInt(elements[2]), 0, 0); break;
		// The three Touchdown cases differ only in the TaskProvider constant they pass.
		case TOUCHDOWN: 
			task = new TouchdownTask(null, 0, 0, Long.parseLong(elements[1]), 
					Integer.parseInt(elements[2]), null, null, TaskProvider.TOUCHDOWN); break;
		case TOUCHDOWN_TAB: 
			task = new TouchdownTask(null, 0, 0, Long.parseLong(elements[1]),
					Integer.parseInt(elements[2]), null, null, TaskProvider.TOUCHDOWN_TAB); break;
		case TOUCHDOWN_2: 
			task = new TouchdownTask(null, 0, 0, Long.parseLong(elements[1]), 
			Integer.parseInt(elements[2]), null, null, TaskProvider.TOUCHDOWN_2); break;
		case GOT_TO_DO: 
			task = new GotToDoTask(null, 0, 0, Long.parseLong(elements[1]),0, Integer.parseInt(elements[2])); break;
		// Field 1 is parsed and passed twice here, in the third and the last argument positions.
		case GTO: task = new GTOTask(null, 0, Long.parseLong(elements[1]), Integer.parseInt(elements[2]), 
				false, 0, 0, Long.parseLong(elements[1])); break;
		case CALENGOO: task = new CalengooTask(null, 0, Long.parseLong(elements[1]), Integer.parseInt(elements[2]), false, null); break;
		case DUE_TODAY: task = new DueTodayTask(null, 0, 0, Long.parseLong(elements[1]), 0, Integer.parseInt(elements[2]), 0, 0, 0); break;
		case POCKET_INFORMANT: task = new PocketInformantTask(null, 0, 0, Long.parseLong(elements[1]), 0, Integer.parseInt(elements[2]),
				0, 0, 0, true); break;
		case ULTIMATE_TODO: task = new UltimateTodoTask(null, 0, Long.parseLong(elements[1]), Integer.parseInt(elements[2]), false, 0, 0); break;
		case TASK_SYNC: task = new TaskSyncTask(null, 0, 0, Long.parseLong(elements[1]), 0, Integer.parseInt(elements[2]), null);
		break;
		case NOTEPAD: 
		// Both NotePad variants share one constructor and pass prov through so the result keeps
		// its own provider.
		case NOTEPAD_DONATE: task = new NotePadTask(null, 0, Long.parseLong(elements[1]), 
				Integer.parseInt(elements[2]), Integer.parseInt(elements[4]), null, prov); break;
		case DTG_GTD: task = new DTGGTDTask(null, 0, Long.parseLong(elements[1]), 
				Integer.parseInt(elements[2]), 0,0, null, 0, 0, 0); break;
		case ULTIMATE_TODO_TAB: task = new UltimateTodoTask(null, 0, Long.parseLong(elements[1]), Integer.parseInt(elements[2]), false, 0, 0); break;
		case TEAM_TASKS: 
		case TEAM_TASKS_PAID: task = new TeamTasksTask(null, 0, Long.parseLong(elements[1]), Integer.parseInt(elements[2]), 
				Integer.parseInt(elements[4]), null, false, 0, prov); break;
		}
		return task;
	}
	
	/**
	 * Looks up calendar rows stored for this widget id through a parameterized where clause.
	 * Returns true if there is at least one such calendar, any task provider is checked, or the
	 * birthday preference is set, which defaults to false.
	 */
	public static boolean calendarsSelected(Context context, int appWidgetId, SharedPreferences preferences) {
		ArrayList<String> arr = new ArrayList<String>();
		StringBuilder whereStr = new StringBuilder();
		whereStr.append("widget_id = ? ");
		arr.add(String.valueOf(appWidgetId));
		String[] whereArgs = new String[arr.size()];
    	arr.toArray(whereArgs);
   		LocalCalendarService locCalService = new LocalCalendarService(context, Agenda.constructUri(context));
   		List<UserCalendar> cals = locCalService.getCalendars(Agenda.DEFAULT_LOCAL_CALENDAR_PROJECTION, whereStr.toString(), whereArgs);
   		boolean showBirthdays = preferences.getBoolean(context.getString(R.string.show_contact_birthdays_uri), false);
		return cals.size() > 0 || useTasks(preferences) || showBirthdays;
	}
	
	/**
	 * True when getCheckedTaskProviders returns a non-empty list.
	 */
	public static boolean useTasks(SharedPreferences sharedPreferences) {
   		List<TaskProvider> checked = TaskProviderUtils.getCheckedTaskProviders(sharedPreferences);
		return checked.size() > 0;
	}
}
