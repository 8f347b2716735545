/*
 * Relaunches the app from scratch in a new process.
 */
package com.welmenex.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

/**
 * Restarts the app at its launcher activity.
 */
public final class ProcessPhoenix {

    public static void restart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK with NEW_TASK drops the current task's activities; killing this process after
        // startActivity makes the launcher activity start in a fresh process.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
}
