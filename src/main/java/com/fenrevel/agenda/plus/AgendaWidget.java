/*
 * Sets up crash reporting through ACRA when the app process starts. The class annotation chooses
 * which report fields are gathered and announces each report with a notification that leads to a
 * dialog; the texts and icons for both come from the listed resources.
 */
package com.fenrevel.agenda.plus;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * We use the Application class to initialize ACRA
 */
@ReportsCrashes(
    formKey = "",
    customReportContent = { ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
    mode = ReportingInteractionMode.NOTIFICATION,
    resNotifText = R.string.crash_notif_text,
    resNotifTitle = R.string.crash_notif_title,
    resNotifIcon = android.R.drawable.stat_notify_error,
    resNotifTickerText = R.string.crash_notif_ticker_text,
    resDialogText = R.string.crash_dialog_text,
    resDialogTitle = R.string.crash_dialog_title,
    resDialogIcon = android.R.drawable.ic_dialog_info,
    resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
    resDialogOkToast = R.string.crash_dialog_ok_toast,
    mailTo = "crashreports@mail.example"
)
public class AgendaWidget extends Application {
    // Android runs onCreate once per process, before any activity, service, receiver or provider
    // code runs, so crashes anywhere later in the process are covered.
    @Override
    public void onCreate() {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        // ACRA is initialized before the parent onCreate so that its crash handler is already
        // installed when the rest of startup runs.
        super.onCreate();
    }
}
