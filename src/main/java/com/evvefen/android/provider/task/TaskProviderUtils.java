/*
 * Ties TaskProvider constants to SharedPreferences keys in two ways. getTaskTagPreferenceKey
 * returns the tag key string assigned to a constant, and getTaskProviderMap pairs each use_ key
 * with the constant it stands for. getCheckedTaskProviders walks that map and keeps the constants
 * whose boolean setting is true. The key strings are the names stored in preferences, so changing
 * a value leaves any saved setting under the old name unread.
 */
package com.evvefen.android.provider.task;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskProviderUtils {

	/**
	 * Some values differ from their field names. For example, touchdown_2_tasks_tags_uri holds
	 * "touchdown_tasks_2_tags" and team_tasks_lists_uri holds "team_tasks_tags", so match stored
	 * data by value, not by field name.
	 */
	public final static String got_to_do_tags_uri = "got_to_do_tags";
	public final static String gto_tags_uri = "gto_tags";
	public final static String astrid_tags_uri = "astrid_tags";
	public final static String ssi_gtask_tags_uri = "ssi_gtask_tags";
	public final static String dato_gtasks_tags_uri = "dato_gtask_tags";
	public final static String touchdown_tasks_tags_uri = "touchdown_tasks_tags";
	public final static String touchdown_2_tasks_tags_uri = "touchdown_tasks_2_tags";
	public final static String touchdown_tab_tasks_tags_uri = "touchdown_tasks_tab_tags";
	public final static String calengoo_tags_uri = "calengoo_tags";
	public final static String due_today_tags_uri = "due_today_tags";
	public final static String springpad_tags_uri = "springpad_tags";
	public final static String pocket_informant_tags_uri = "pocket_informant_tags";
	public final static String ultimate_todo_tab_folders_uri = "ultimate_todo_tab_folders";
	public final static String ultimate_todo_folders_uri = "ultimate_todo_folders";
	public final static String task_sync_categories_uri = "task_sync_categories";
	public final static String dtggtd_tags_uri = "dtggtd_tags";
	public final static String notepad_tags_uri = "notepad_tags";
	public final static String notepad_donate_tags_uri = "notepad_donate_tags";
	public final static String team_tasks_lists_uri = "team_tasks_tags";
	public final static String team_tasks_paid_lists_uri = "team_tasks_paid_tags";

	/**
	 * Returns null for a constant with no case, which covers ASTRID_3 and SPRINGPAD. A null
	 * platform throws NullPointerException at the switch.
	 */
	public static String getTaskTagPreferenceKey(TaskProvider platform) {
		String key = null;
		switch (platform) {
		case NOTEPAD :
			key = notepad_tags_uri;
			break;
		case NOTEPAD_DONATE :
			key = notepad_donate_tags_uri;
			break;
		case GTO:
			key = gto_tags_uri;
			break;
		case GOT_TO_DO:
			key = got_to_do_tags_uri;
			break;
		case DATO_GTASK:
			key = dato_gtasks_tags_uri;
			break;
		case ASTRID:
			key = astrid_tags_uri;
			break;
		case SSI_GTASK:
			key = ssi_gtask_tags_uri;
			break;
		case CALENGOO:
					key = calengoo_tags_uri;
					break;
		case DUE_TODAY:
					key = due_today_tags_uri;
					break;
		case TOUCHDOWN: 
					key = touchdown_tasks_tags_uri;
					break;
		case TOUCHDOWN_2: 
			key = touchdown_2_tasks_tags_uri;
			break;
		case TOUCHDOWN_TAB: 
				key = touchdown_tab_tasks_tags_uri;
				break;
		case POCKET_INFORMANT:
					key = pocket_informant_tags_uri;
					break;
		case ULTIMATE_TODO:
					key = ultimate_todo_folders_uri;
					break;
		case ULTIMATE_TODO_TAB:
					key = ultimate_todo_tab_folders_uri;
					break;
        case TASK_SYNC:
        	    key = task_sync_categories_uri;
        	    break;
		case DTG_GTD:
	    	    key = dtggtd_tags_uri;
	    	    break;
		case TEAM_TASKS:
			key = team_tasks_lists_uri;
			break;
		case TEAM_TASKS_PAID:
			key = team_tasks_paid_lists_uri;
			break;
		}
		return key;
	}

	/**
	 * Keys of the boolean settings read by getCheckedTaskProviders, where each defaults to false
	 * when absent.
	 */
	public final static String use_got_to_do_uri = "use_got_to_do";
	public final static String use_gto_uri = "use_gto";
	public final static String use_astrid_uri = "use_astrid";
	public final static String use_ssi_gtask_uri = "use_ssi_gtask";
	public final static String use_dato_gtasks_uri = "use_dato_gtask";
	public final static String use_touchdown_tasks_uri = "use_touchdown_tasks";
	public final static String use_touchdown_2_tasks_uri = "use_touchdown_2_tasks";
	public final static String use_touchdown_tab_tasks_uri = "use_touchdown_tab_tasks";
	public final static String use_calengoo_uri = "use_calengoo";
	public final static String use_due_today_uri = "use_due_today";
	public final static String use_springpad_uri = "use_springpad";
	public final static String use_pocket_informant_uri = "use_pocket_informant";
	public final static String use_ultimate_todo_uri = "use_ultimate_todo";
	public final static String use_ultimate_todo_tab_uri = "use_ultimate_todo_tab";
	public final static String use_task_sync_uri = "use_task_sync";
	public final static String use_dtggtd_uri = "use_dtggtd";
	public final static String use_notepad_uri = "use_notepad";
	public final static String use_notepad_donate_uri = "use_notepad_donate";
	public final static String use_team_tasks_uri = "use_team_tasks";
	public final static String use_team_tasks_paid_uri = "use_team_tasks_paid";
	
	/**
	 * Builds a new map on every call, with 19 entries: one per constant except ASTRID_3 and
	 * SPRINGPAD. The double-brace form makes an anonymous HashMap subclass, and since the method
	 * is static it holds no outer instance.
	 */
	public static Map<String, TaskProvider> getTaskProviderMap() {
		return new HashMap<String, TaskProvider>() {
			{
				put(use_got_to_do_uri, TaskProvider.GOT_TO_DO);
				put(use_gto_uri, TaskProvider.GTO);
				put(use_astrid_uri, TaskProvider.ASTRID);
				put(use_ssi_gtask_uri, TaskProvider.SSI_GTASK);
				put(use_dato_gtasks_uri, TaskProvider.DATO_GTASK);
				put(use_touchdown_tasks_uri, TaskProvider.TOUCHDOWN);
				put(use_touchdown_2_tasks_uri, TaskProvider.TOUCHDOWN_2);
				put(use_touchdown_tab_tasks_uri, TaskProvider.TOUCHDOWN_TAB);
				put(use_calengoo_uri, TaskProvider.CALENGOO);
				put(use_due_today_uri, TaskProvider.DUE_TODAY);
				put(use_pocket_informant_uri, TaskProvider.POCKET_INFORMANT);
				put(use_ultimate_todo_uri, TaskProvider.ULTIMATE_TODO);
				put(use_ultimate_todo_tab_uri, TaskProvider.ULTIMATE_TODO_TAB);
				put(use_task_sync_uri, TaskProvider.TASK_SYNC);
				put(use_dtggtd_uri, TaskProvider.DTG_GTD);
				put(use_notepad_uri, TaskProvider.NOTEPAD);
				put(use_notepad_donate_uri, TaskProvider.NOTEPAD_DONATE);
				put(use_team_tasks_uri, TaskProvider.TEAM_TASKS);
				put(use_team_tasks_paid_uri, TaskProvider.TEAM_TASKS_PAID);
			}
		};
	}

	/**
	 * Returns a new list, empty when no setting is true. Its order follows HashMap iteration, not
	 * enum declaration order, so callers should not rely on it. ASTRID_3 and SPRINGPAD can never
	 * appear because the map has no entry for them.
	 */
	public static List<TaskProvider> getCheckedTaskProviders(SharedPreferences settings) {
		Map<String, TaskProvider> platforms = getTaskProviderMap();
		List<TaskProvider> checked = new ArrayList<TaskProvider>();
		for(Map.Entry<String, TaskProvider> entry : platforms.entrySet()) {
			// A missing key counts as false. A key stored with a non-boolean value makes
			// getBoolean throw ClassCastException.
			if(settings.getBoolean(entry.getKey(), false)) {
				checked.add(entry.getValue());
			}
		}
		return checked;
	}

}
