/*
 * Build staging only: src/main/java/ws/teltaza/videoDownloader/Utility.kt is not in the build yet
 * (it needs the vault database, import task and media types). This holds, unchanged, the member
 * of it that files already in the build call. Delete this file when Utility.kt comes in.
 */
package ws.teltaza.videoDownloader

import android.content.Context
import android.widget.Toast

object Utility {

    @JvmStatic
    fun showToast(context: Context?, msg: Any) {
        // Any non-String msg is taken as a string resource id; other types throw.
        if (msg is String) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        else Toast.makeText(context, context?.getString(msg as Int), Toast.LENGTH_SHORT)
            .show()
    }
}
