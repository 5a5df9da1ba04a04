/*
 * Turns a TaskProvider constant into a new service object by switching on it, passing the Context
 * to every constructor. Only the two Astrid constants also read settings, taking a boolean whose
 * key comes from a string resource. Each call builds a fresh instance; nothing is cached or shared
 * between calls.
 */
package com.evvefen.android.provider.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.service.impl.AstridTaskProviderService;
import com.evvefen.android.provider.task.service.impl.CalengooTaskProviderService;
import com.evvefen.android.provider.task.service.impl.DTGGTDTaskProviderService;
import com.evvefen.android.provider.task.service.impl.DatoGTaskTaskProviderService;
import com.evvefen.android.provider.task.service.impl.DueTodayTaskProviderService;
import com.evvefen.android.provider.task.service.impl.GTOTaskProviderService;
import com.evvefen.android.provider.task.service.impl.GotToDoTaskProviderService;
import com.evvefen.android.provider.task.service.impl.NotePadTaskProviderService;
import com.evvefen.android.provider.task.service.impl.PocketInformantTaskProviderService;
import com.evvefen.android.provider.task.service.impl.SSIGTaskTaskProviderService;
import com.evvefen.android.provider.task.service.impl.TaskSyncTaskProviderService;
import com.evvefen.android.provider.task.service.impl.TeamTasksTaskProviderService;
import com.evvefen.android.provider.task.service.impl.Touchdown2TaskProviderService;
import com.evvefen.android.provider.task.service.impl.TouchdownTabTaskProviderService;
import com.evvefen.android.provider.task.service.impl.TouchdownTaskProviderService;
import com.evvefen.android.provider.task.service.impl.UltimateTodoTabTaskProviderService;
import com.evvefen.android.provider.task.service.impl.UltimateTodoTaskProviderService;

public class TaskProviderServiceFactory {
    /**
     * A null platform throws NullPointerException at the switch, as any enum switch does. A
     * constant with no case, such as SPRINGPAD, leaves providerService null, so callers must check
     * the result before use.
     */
    public static TaskProviderService getTaskProviderService(Context context, SharedPreferences settings, TaskProvider platform) {
        TaskProviderService providerService = null;
        switch( platform ) {
            // NOTEPAD and NOTEPAD_DONATE fall through to one constructor that receives only the
            // context. The service built therefore cannot learn which of the two constants was
            // asked for.
            case NOTEPAD :
            case NOTEPAD_DONATE :
                providerService = new NotePadTaskProviderService(context);
                break;
            case GTO:
                providerService = new GTOTaskProviderService(context);
                break;
            case GOT_TO_DO:
                providerService = new GotToDoTaskProviderService(context);
                break;
            case DATO_GTASK:
                providerService = new DatoGTaskTaskProviderService(context);
                break;
            // The preference key is looked up in the resources on every call, and an absent
            // preference reads as false. The ASTRID branch below repeats this construction
            // exactly, so a change to one branch should be made to both.
            case ASTRID_3:
                providerService = new AstridTaskProviderService(context, settings.getBoolean(context.getResources().getString(R.string.astrid_old_version_uri), false));
                break;
            case SSI_GTASK:
                providerService = new SSIGTaskTaskProviderService(context);
                break;
            case ASTRID:
                providerService = new AstridTaskProviderService(context, settings.getBoolean(context.getResources().getString(R.string.astrid_old_version_uri), false));
                break;
            case DUE_TODAY:
                providerService = new DueTodayTaskProviderService(context);
                break;
            // Each Touchdown constant gets its own service class, even though the enum gives all
            // three the same URIs and projections.
            case TOUCHDOWN_2:
            	providerService = new Touchdown2TaskProviderService(context);
                break;
            case TOUCHDOWN_TAB:
            	providerService = new TouchdownTabTaskProviderService(context);
                break;
            case TOUCHDOWN:
            	providerService = new TouchdownTaskProviderService(context);
                break;
            case TASK_SYNC:
                providerService = new TaskSyncTaskProviderService(context);
                break;
            case CALENGOO:
                providerService = new CalengooTaskProviderService(context);
                break;
            case POCKET_INFORMANT:
                providerService = new PocketInformantTaskProviderService(context);
                break;
            case ULTIMATE_TODO_TAB:
                providerService = new UltimateTodoTabTaskProviderService(context);
                break;
            case ULTIMATE_TODO:
                providerService = new UltimateTodoTaskProviderService(context);
                break;
            // Both Team Tasks constants share one class and, as with the NotePad pair, the
            // constant itself is not passed on.
            case TEAM_TASKS_PAID:
            case TEAM_TASKS:
                providerService = new TeamTasksTaskProviderService(context);
                break;
            case DTG_GTD:
                providerService = new DTGGTDTaskProviderService(context);
                break;
        }
        return providerService;
    }

}
