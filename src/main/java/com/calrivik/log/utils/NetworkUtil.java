/*
 * Compares the running process's name with the one given; a null name, or a secondary process such
 * as pkg:remote in the tests, gives false.
 */
package com.calrivik.log.utils;

import android.app.Application;
import android.content.Context;

public class NetworkUtil {
    /**
     * The name of the app's main process, as the manifest gives it.
     */
    public static String getMainProcessName(Context context) {
        return context.getApplicationInfo().processName;
    }

    /**
     * Whether the running process is the one named.
     */
    public static boolean isMainProcess(Context context, String processName) {
        return processName != null && processName.equals(Application.getProcessName());
    }
}
