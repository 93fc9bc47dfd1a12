/*
 * Build staging only: src/main/java/ws/teltaza/videoDownloader/Utility.kt is not in the build yet
 * (it needs the vault database, import task and media types). This holds, unchanged, the members
 * of it that files already in the build call. Delete this file when Utility.kt comes in.
 */
package ws.teltaza.videoDownloader

import android.content.Context
import android.os.Build
import android.widget.Toast
import ws.teltaza.MyApplication
import ws.teltaza.R

object Utility {

    @JvmStatic
    fun isSdkAtLeast(version: Int) = Build.VERSION.SDK_INT >= version

    fun launchApp(context: Context, pkgName: String) {
        try {
            context.packageManager.getLaunchIntentForPackage(pkgName)!!
                .apply {
                    // The flag is set only when a launch intent exists. A missing one throws at !!
                    // and shows the toast instead.
                    MyApplication.skipLock = true
                    context.startActivity(this)
                }
        } catch (e: Throwable) {
            showToast(
                context,
                context.getString(R.string.failed_to_launch_app)
            )
        }
    }

    @JvmStatic
    fun showToast(context: Context?, msg: Any) {
        // Any non-String msg is taken as a string resource id; other types throw.
        if (msg is String) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        else Toast.makeText(context, context?.getString(msg as Int), Toast.LENGTH_SHORT)
            .show()
    }
}
