/*
 * Build staging only: src/main/java/com/solvefen/KtHelper.kt is not in the build yet (it needs the
 * browser, vault database, import and Fetch parts). This holds, unchanged, the members of it that
 * files already in the build call. Delete this file when KtHelper.kt comes in.
 */
package com.solvefen

import java.io.File
import kotlin.random.Random
import ws.teltaza.MyApplication

object KtHelper {
    inline fun <T> List<T>.pickRandomFrom(startIndex: Int): T {
        if (startIndex < 0 || startIndex >= size) {
            throw IllegalArgumentException("startIndex out of bounds")
        }

        val from = subList(startIndex, size)
        return from.random(Random)
    }

    @JvmStatic
    fun getVaultFilesDir(): File {
        // App-private internal storage, removed with the app.
        val file = File(MyApplication.getInstance().filesDir, "vaultFiles")
        if (!file.exists()) {
            file.mkdirs()
        }

        return file
    }
}
