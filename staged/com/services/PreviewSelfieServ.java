/*
 * Build staging only: src/main/java/com/services/PreviewSelfieServ.java (L6 (intruder alert after unlock)) is not in the build yet. The app-lock
 * screens already in the build only start it by its class; this holds that class with no members.
 * Delete this file when PreviewSelfieServ.java comes in.
 */
package com.services;

import android.app.Service;

public class PreviewSelfieServ extends Service {
    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return null;
    }
}
