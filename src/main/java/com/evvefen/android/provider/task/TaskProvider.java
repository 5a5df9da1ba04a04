/*
 * Describes each task source this code can read as an enum constant holding a numeric id, content
 * URIs for its tasks and for its tag or list table, the column projections for those tables, two
 * MIME strings, a package name, two activity class names and a boolean flag. The private
 * constructor sets all values once, and getters only read them back, so every caller shares the
 * same constant instances and arrays. TaskProviderServiceFactory switches on a constant to build a
 * matching service, and TaskProviderUtils maps preference keys onto constants. Both refer to
 * constants by name, not by providerId.
 */
package com.evvefen.android.provider.task;

public enum TaskProvider {
	/**
	 * Arguments follow the constructor's order: id, provider URI, task URI, task projection,
	 * mimeData, mimeType, package, list class, edit class, tag URI, tag projection, flag. Ids run
	 * from 0 to 20 in declaration order, so each providerId currently equals the constant's
	 * ordinal().
	 */
	ASTRID(0,
			"content://com.timsu.astrid.tasksprovider/tasks",
			"content://com.timsu.astrid.tasksprovider/tasks",
			new String[] { "name", "importance_color", "importance", "preferredDueDate","definiteDueDate","id", "tags_id" },
			"vnd.android.cursor.item/task",
			"vnd.android.cursor.item/task",
			"com.timsu.astrid",
			".activities.TaskList",
			"com.todoroo.astrid.activity.TaskEditActivity",
			"content://com.timsu.astrid.tasksprovider/tags",
			new String[] { "id", "name" },
			true),
	/**
	 * Relative class names such as ".ListsActivity" begin with a dot, while ASTRID and
	 * POCKET_INFORMANT give a full dotted editClass. Any caller joining listClass or editClass
	 * with packageName has to accept both forms, and also empty strings.
	 */
	SSI_GTASK(
			1,
			"content://com.ssi.gtasksbeta.task/task",
			"content://com.ssi.gtasksbeta.task/task",
			new String[] { "title", "due", "_id", "pid", "indent" },
			"vnd.android.cursor.item/task",
			"vnd.android.cursor.item/vnd.ssi.gtasksbeta.task",
			"com.ssi.gtasksbeta",
			".ListsActivity",
			".view.TaskEditor",
			"content://com.ssi.gtasksbeta.list/list",
			new String[] { "_id", "name" },
			false),
	/**
	 * Unlike most constants, taskUri adds a path segment beyond providerUri. listClass and
	 * editClass name the same activity.
	 */
	DATO_GTASK(
			2,
			"content://org.dayup.gtask.data/tasks",
			"content://org.dayup.gtask.data/tasks/task_id",
			new String[] { "TITLE", "DUEDATE", "COMPLETED", "ID", "INDENT" },
			"vnd.android.cursor.item/task",
			"vnd.android.cursor.item/dayup.gtask.task",
			"org.dayup.gtask",
			".GoogleTaskActivity",
			".GoogleTaskActivity",
			"content://org.dayup.gtask.data/tasklist",
			new String[] { "ID", "NAME" },
			false),
	/**
	 * Unset MIME values are empty strings, not null. TOUCHDOWN_2 and TOUCHDOWN_TAB repeat every
	 * value here except id and packageName.
	 */
	TOUCHDOWN(
			3,
			"content://com.nitrodesk.dataproviders.TouchDownExt/alltasks",
			"content://com.nitrodesk.dataproviders.TouchDownExt/alltasks",
			new String[] { "name", "importance_color", "preferred_due_date","identifier", "tags_id" },
			"",
			"",
			"com.nitrodesk.nitroid",
			".ViewTasks",
			".ViewTasks",
			"content://com.nitrodesk.dataproviders.TouchDownExt/categories",
			new String[] { "_id", "name" },
			true),
	/**
	 * Column names differ from one constant to the next, and this list has eight. Code reading a
	 * cursor built from a projection has to use that constant's own names, not a shared set.
	 */
	GOT_TO_DO(
			4,
			"content://com.slamjibe.android.gottodo.provider/tasks/",
			"content://com.slamjibe.android.gottodo/task/",
			new String[] { "id", "name", "importance_color", "identifier","preferredDueDate", "definiteDueDate", "importance", "tags_id" },
			"",
			"",
			"com.slamjibe.android.gottodo",
			".TaskSubSetActivity",
			".SummaryActivity",
			"content://com.slamjibe.android.gottodo.provider/folders/",
			new String[] { "_id", "name" },
			true),
	//GTO provider
	GTO(5,
			"content://com.tinjasoft.tasks.taskprovider",
			"content://com.tinjasoft.tasks.taskprovider/task/task_id",
			new String[] { "_id", "name", "completed", "task_date","parent_task_id", "indent", "reminder" },
			"vnd.android.cursor.item/task",
			"vnd.android.cursor.dir/vnd.tinjasoft.tasks",
			"com.tinjasoft.tasks",
			".DashboardActivity",
			".DashboardActivity",
			"content://com.tinjasoft.tasks.taskprovider/lists/",
			new String[] { "_id", "name" },
			false),
	/**
	 * This projection asks for tasklist_name next to tasklist_id, indent and parent_id, so the
	 * list name is requested in the task row itself.
	 */
	CALENGOO(6,
			"content://com.calengoo.android.tasksprovider/tasks",
			"content://com.calengoo.android.tasksprovider/tasks",
			new String[] { "_id", "completed", "title", "notes", "dueDate","tasklist_id", "tasklist_name", "indent", "parent_id" },
			"",
			"",
			"com.calengoo.android",
			".controller.MainActivityFinal",
			".controller.MainActivityFinal",
			"content://com.calengoo.android.tasksprovider/tasklists",
			new String[] { "_id", "name" },	false),
	/**
	 * mimeData is set but mimeType is empty, and listClass and editClass name the same activity.
	 */
	DUE_TODAY(7,
			"content://com.lakeridge.DueToday.tasklist/tasks",
			"content://com.lakeridge.DueToday.tasklist/task",
			new String[] { "_id", "name", "start_date_and_time","due_date_and_time", "priority", "list_id", "tasklist_id", "importance_color"},
			"vnd.android.cursor.item/task",
			"",
			"com.lakeridge.DueToday",
			".TaskList",
			".TaskList",
			"content://com.lakeridge.DueToday.tasklist/tasks_lists",
			new String[] { "_id", "name" },
			true),
	SPRINGPAD(8,
			"content://com.lakeridge.DueToday.tasklist/tasks",
			"content://com.lakeridge.DueToday/task",
			new String[] { "_id", "name", "start_date_and_time","due_date_and_time", "priority", "list_id", "tasklist_id", "importance_color"},
			"vnd.android.cursor.item/task",
			"",
			"com.calengoo.android",
			".controller.MainActivityFinal",
			".controller.MainActivityFinal",
			"content://com.lakeridge.DueToday.tasklist/tasks_lists",
			new String[] { "_id", "name" },
			true),
	/**
	 * editClass is fully qualified while listClass is relative. The tag projection starts with
	 * category_id rather than _id.
	 */
	POCKET_INFORMANT(9,
			"content://net.webis.pocketinformant.provider.database/tasks",
			"content://net.webis.pocketinformant.provider.database/tasks",
			new String[] { "task_id", "subject", "date_start", "date_end", "importance", "categories", "color", "parent_id","date_start_time" },
			"vnd.android.cursor.item/task",
			"",
			"net.webis.pocketinformant",
			".MainActivity",
			"net.webis.pocketinformant.MainActivity",
			"content://net.webis.pocketinformant.provider.database/categories",
			new String[] { "category_id", "name" },
			true),
	/**
	 * Holds the same values as ASTRID apart from id 10, and the factory builds the same service
	 * type for both constants.
	 */
	ASTRID_3(10,
			"content://com.timsu.astrid.tasksprovider/tasks",
			"content://com.timsu.astrid.tasksprovider/tasks",
			new String[] { "name", "importance_color", "importance", "preferredDueDate","definiteDueDate", "id", "tags_id" },
			"vnd.android.cursor.item/task",
			"vnd.android.cursor.item/task",
			"com.timsu.astrid",
			".activities.TaskList",
			"com.todoroo.astrid.activity.TaskEditActivity",
			"content://com.timsu.astrid.tasksprovider/tags",
			new String[] { "id", "name" },
			true),
	/**
	 * providerUri has no path while taskUri adds /tasks. The tag projection pairs _id with title
	 * rather than name.
	 */
	ULTIMATE_TODO(
			11,
			"content://com.customsolutions.android.utl.androidagendaprovider",
			"content://com.customsolutions.android.utl.androidagendaprovider/tasks",
			new String[] { "_id", "title", "completed", "due_date", "folder_id", "parent_id", "subtask_level", "color" },
			"vnd.android.cursor.item/vnd.customsolutions.tasks",
			"vnd.android.cursor.dir/vnd.customsolutions.tasks",
			"com.customsolutions.android.utl",
			".TaskList",
			".EditTask",
			"content://com.customsolutions.android.utl.androidagendaprovider/folders",
			new String[] { "_id", "title" },
			true),

	/**
	 * listClass and editClass are empty strings. The tag projection has a single column, name, and
	 * no _id.
	 */
	TASK_SYNC(
			12,
			"content://de.cranktheory.android.tasks.provider/tasks",
			"content://de.cranktheory.android.tasks.provider/tasks",
			new String[] { "Subject", "Importance", "StartDate", "DueDate",
					       "_id", "Categories", "Body"
					       },
					       "",
					       "",
					       "de.cranktheory.android.tasks",
					       "",//ACTIVITY
					       "",//ACTIVITY
					       "content://de.cranktheory.android.tasks.provider/categories",
					       new String[] { "name" },
					       true),
	/**
	 * projection and tagProjection are null, so getProjection() and getTagProjection() return null
	 * for this constant. Callers must test for that before indexing or iterating the arrays.
	 */
	DTG_GTD(13,
				"content://dgt.gtd.plugin.pure.dataprovider/tasks", 
				"content://dgt.gtd.plugin.pure.dataprovider/task",
				null,
				"",
				"",
				"com.dg.gtd.android.lite", // package
				"", // app activity
				"", // app activity
				"content://dgt.gtd.plugin.pure.dataprovider/tasks_classif",
				null,
				true),
	/**
	 * Shares URIs, projections, MIME values and classes with TOUCHDOWN; only id and packageName
	 * differ.
	 */
	TOUCHDOWN_2(
				14,
				"content://com.nitrodesk.dataproviders.TouchDownExt/alltasks",
				"content://com.nitrodesk.dataproviders.TouchDownExt/alltasks",
				new String[] { "name", "importance_color", "preferred_due_date", "identifier", "tags_id" },
				"",
				"",
				"com.nitrodesk.droid20.nitroid",
				".ViewTasks",
				".ViewTasks",
				"content://com.nitrodesk.dataproviders.TouchDownExt/categories",
				new String[] { "_id", "name" },
				true),
	/**
	 * Same values as TOUCHDOWN_2 except id and packageName.
	 */
	TOUCHDOWN_TAB(
				15,
				"content://com.nitrodesk.dataproviders.TouchDownExt/alltasks",
				"content://com.nitrodesk.dataproviders.TouchDownExt/alltasks",
				new String[] { "name", "importance_color", "preferred_due_date", "identifier", "tags_id" },
				"",
				"",
				"com.nitrodesk.honey.nitroid",
				".ViewTasks",
				".ViewTasks",
				"content://com.nitrodesk.dataproviders.TouchDownExt/categories",
				new String[] { "_id", "name" },
				true),
	/**
	 * Same column lists and class names as ULTIMATE_TODO, with utl_tab in every URI and in
	 * packageName.
	 */
	ULTIMATE_TODO_TAB(
				16,
				"content://com.customsolutions.android.utl_tab.androidagendaprovider",
				"content://com.customsolutions.android.utl_tab.androidagendaprovider/tasks",
				new String[] { "_id", "title", "completed", "due_date","folder_id", "parent_id", "subtask_level", "color" },
				"vnd.android.cursor.item/vnd.customsolutions.tasks",
				"vnd.android.cursor.dir/vnd.customsolutions.tasks",
				"com.customsolutions.android.utl_tab",
				".TaskList",
				".EditTask",
				"content://com.customsolutions.android.utl_tab.androidagendaprovider/folders",
				new String[] { "_id", "title" },
				true),
	/**
	 * listClass and editClass are empty strings, so no activity name can be built from them for
	 * this constant.
	 */
	NOTEPAD(
			17, 
			"content://com.nononsenseapps.NotePad/task",
			"content://com.nononsenseapps.NotePad/task",
			new String[] { "_id", "title", "note","dblist","due", "completed" },
			"vnd.android.cursor.item/vnd.nononsenseapps.note",
			"vnd.android.cursor.item/vnd.nononsenseapps.note",
			"com.nononsenseapps.notepad",
			"",//ACTIVITY
			"",//ACTIVITY
			"content://com.nononsenseapps.NotePad/tasklist",
			new String[] { "_id", "title" },
			true),
	/**
	 * Identical to NOTEPAD apart from id 18, packageName included, so the two constants cannot be
	 * told apart by package or URI.
	 */
	NOTEPAD_DONATE(
			18, 
			"content://com.nononsenseapps.NotePad/task",
			"content://com.nononsenseapps.NotePad/task",
			new String[] { "_id", "title", "note","dblist","due", "completed" },
			"vnd.android.cursor.item/vnd.nononsenseapps.note",
			"vnd.android.cursor.item/vnd.nononsenseapps.note",
			"com.nononsenseapps.notepad",
			"",//ACTIVITY
			"",//ACTIVITY
			"content://com.nononsenseapps.NotePad/tasklist",
			new String[] { "_id", "title" },
			true),
	/**
	 * mimeData is a dotted string without a slash. mimeType, listClass and editClass are empty.
	 */
	TEAM_TASKS(
			19,
			"content://ch.teamtasks.tasks.provider/tasks",
			"content://ch.teamtasks.tasks.provider/tasks",
	        new String[] { "_id", "list_id", "title", "notes","due_date", "is_completed", "indent" },
			"ch.teamtasks.tasks.VIEW_TASK_LIST",
			"",
			"ch.teamtasks.tasks",
			"",
			"",
			"content://ch.teamtasks.tasks.provider/tasklists",
			new String[] { "_id", "title" },
			false),
	/**
	 * Same columns as TEAM_TASKS; the paid segment appears in every URI, in mimeData and in
	 * packageName.
	 */
	TEAM_TASKS_PAID(
			20,
			"content://ch.teamtasks.tasks.paid.provider/tasks",
			"content://ch.teamtasks.tasks.paid.provider/tasks",
			new String[] {  "_id", "list_id", "title", "notes","due_date", "is_completed", "indent" },
			"ch.teamtasks.tasks.paid.VIEW_TASK_LIST",
			"",
			"ch.teamtasks.tasks.paid",
			"", 
			"",
			"content://ch.teamtasks.tasks.paid.provider/tasklists",
			new String[] { "_id", "title" },
			false); 


	/**
	 * Fixed per constant, unlike ordinal(), which would shift if constants were reordered.
	 */
	private final int providerId;
	/**
	 * URIs are kept as plain strings and returned unparsed by their getters.
	 */
	private final String providerUri;
	private final String taskUri;
	/**
	 * Task column names in this constant's own naming; null for DTG_GTD.
	 */
	private final String[] projection;
	private final String mimeData;
	private final String mimeType;
	private final String packageName;
	private final String listClass;
	private final String editClass;
	/**
	 * URI and columns of the table holding tags, folders, categories or lists, depending on the
	 * source.
	 */
	private final String tagUri;
	private final String[] tagProjection;
	private final boolean noListTasks;

	/**
	 * Returns the stored array itself, not a copy. Each constant exists only once, so writing into
	 * the result changes it for every later caller.
	 */
	public String[] getProjection() {
		return projection;
	}

	/**
	 * Arguments are positional and ten are Strings or String arrays, so swapping two of them still
	 * compiles.
	 */
	private TaskProvider(int providerId, String providerUri, String taskUri,
			String[] projection, String mimeData, String mimeType, String packageName,
			String listClass, String editClass, String tagUri, String[] tagProjection, boolean noListTasks) {
		// No argument is checked, so nulls and empty strings pass straight through to the getters.
		this.providerId = providerId;
		this.providerUri = providerUri;
		this.taskUri = taskUri;
		this.projection = projection;
		this.mimeData = mimeData;
		this.mimeType = mimeType;
		this.packageName = packageName;
		this.listClass = listClass;
		this.editClass = editClass;
		this.tagUri = tagUri;
		this.tagProjection = tagProjection;
		this.noListTasks = noListTasks;
	}

	public String getMimeData() {
		return mimeData;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getListClass() {
		return listClass;
	}

	public String getEditClass() {
		return editClass;
	}

	public String getProviderUri() {
		return providerUri;
	}

	public int getProviderId() {
		return providerId;
	}

	public String getTaskUri() {
		return taskUri;
	}

	public String getTagUri() {
		return tagUri;
	}

	/**
	 * Same shared-array rule as getProjection(); null for DTG_GTD.
	 */
	public String[] getTagProjection() {
		return tagProjection;
	}

	/**
	 * Returns the flag passed as the constructor's last argument. It is true for ASTRID and false
	 * for SSI_GTASK, DATO_GTASK, GTO and both Team Tasks constants.
	 */
	public boolean noListTasks() {
		return noListTasks;
	}
}
