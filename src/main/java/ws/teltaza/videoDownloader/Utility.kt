/*
 * Stateless helpers shared across the app. They check storage permissions per Android version, run
 * coroutine timers and debounces, share and delete files through content URIs, build unique file
 * names, read image and video dimensions, and read feature flags from Firebase Remote Config. Most
 * asynchronous helpers launch on Dispatchers.Main in the caller's lifecycleScope, so they are
 * cancelled when that owner is destroyed; createTimerJob uses the process lifecycle instead. The
 * dialog countdown keeps its Job in the positive button's tag, which is how setTimerToDeleteButton
 * and cancelTimer find and cancel it.
 */
package ws.teltaza.videoDownloader

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.Window
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import filetypes.FileType
import com.ImportExportTask.RealPathUtil
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils

import timber.log.Timber

import ws.teltaza.DataStore
import ws.teltaza.MyApplication
import ws.teltaza.R
import ws.teltaza.Utils
import ws.teltaza.changes.OnEvent
import ws.teltaza.db.ClockDatabase
import ws.teltaza.db.FileItem
import ws.teltaza.importTask.ImportTaskViewModel
import ws.teltaza.purchase.PurchaseHelperNew

object Utility {

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, which still fits in an Int.
     */
    val maxFileSize: Int = 100 * 1024 * 1024


    @JvmStatic
    fun hasStoragePermission(context: Context): Boolean {

        // The branches run from the newest API level to the oldest, so only the first match
        // applies. On API 34 and above, only the user-selected media permission is checked.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            isPermissionGranted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        } else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 all three granular media permissions are required, and any one missing
                // makes the result false.
                isPermissionGranted(context, Manifest.permission.READ_MEDIA_IMAGES) &&
                        isPermissionGranted(context, Manifest.permission.READ_MEDIA_VIDEO) &&
                        isPermissionGranted(context, Manifest.permission.READ_MEDIA_AUDIO)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                isPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                // Below API 30 the write permission is the one checked, mirroring the request set
                // in getStoragePermissions.
                isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
    }


    @JvmStatic
    fun getStoragePermissions(): Array<String> {
        // The version split matches hasStoragePermission, so the set requested here covers the
        // permission that method checks on the same API level.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            )
        } else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            } else {
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
    }


    @JvmStatic
    fun isSdkAtLeast(version: Int) = Build.VERSION.SDK_INT >= version


    /**
     * Captures the current frame of a TextureView as a PNG in the cache directory, then imports it
     * into a folder named "Screenshot", creating that folder if needed.
     */
    @JvmStatic
    fun saveScreenShotToLocker(
        owner: LifecycleOwner,
        context: Context,
        view: View?,
        isForPrivateFolder: Boolean,
    ) {
        showToast(context, R.string.start_screenshot)
        owner.lifecycleScope.launch(Dispatchers.Main) {
            try {
                // A null view or a view that is not a TextureView makes the !! throw. The catch
                // below turns that into the failure toast.
                val bitmap = (view as? TextureView)?.bitmap!!
                withContext(Dispatchers.IO) {
                    val fileName = "Screenshot_${
                        SimpleDateFormat("dd-MM-yyyy_HH_mm_ss", Locale.getDefault()).format(Date())
                    }"
                    val file = File(context.cacheDir, String.format("%s.png", fileName))
                    file.outputStream().use {
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                    }

                    // The import runs on the IO dispatcher along with the file write, so the main
                    // thread only grabs the bitmap.
                    ImportTaskViewModel.importFile(
                        file.path,
                        file.name,
                        ClockDatabase.openDao(false).getOrCreateFolder("Screenshot", System.currentTimeMillis()).id,
                        isForPrivateFolder
                    )
                }
            } catch (e: Exception) {
                showToast(context, R.string.operation_failed)
            }
        }
    }

    // Obfuscated value, kept as stored
    fun getEncodedString(): String {
        return "aHpoiR0cHM6Ly9hdXRvLWRvdpoi25sb2FkLWFsbC1pbipoi1vbmUtYmpoilnLnAucmFpoiwaWRhcGkuY2poi9tL3YxL3NvYpoi2lhbC9hpoidXRvbGluapoiw=="
    }

    /**
     * Focus is cleared before the IME is hidden through the window's insets controller.
     */
    fun EditText.hideKeyboard(window: Window) = this.let {
        it.clearFocus()
        WindowCompat.getInsetsController(window, it).hide(WindowInsetsCompat.Type.ime())
    }

    @JvmStatic
    fun startPurchase(activity: Activity, isYearly: Boolean = false) {
        //Check if purchase list is not loaded, load it
        MyApplication.getInstance().purchaseData?.let {
            // The load starts here but is not awaited before the purchase screen opens.
            if (it.purchaseList.isEmpty()) it.loadPurchases(false, null)
        }
        val intent = PurchaseHelperNew.createPurchaseIntent(activity, false, false)
        activity.startActivity(intent)

    }

    @JvmStatic
    fun setTimerToDeleteButton(
        dialog: AlertDialog,
        defaultText: String,
    ) {
        val deleteButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The previous countdown Job kept in the button's tag is cancelled first, so calling this
        // again restarts the countdown instead of running two at once.
        deleteButton.isEnabled = false
        (deleteButton.tag as? Job)?.cancel()
        // Counts down 3 seconds on the button before enabling it
        deleteButton.tag = dialog.lifecycleScope.launch(Dispatchers.Main) {
            // For time 0, 1 and 2 the label shows 3, 2 and 1, one second each. After about three
            // seconds the button is enabled and its plain text is restored.
            repeat(3) { time ->
                ensureActive()
                deleteButton.text = String.format("%s (%d)", defaultText, 3 - time)
                delay(1000)
            }
            deleteButton.isEnabled = true
            deleteButton.text = defaultText
        }
    }

    /**
     * Builds one share intent, adding every file as a stream through the FileProvider authority
     * packageName + ".my_provider".
     */
    @JvmStatic
    fun shareFiles(context: Context, list: List<FileItem>) {
        try {
            val builder = ShareCompat.IntentBuilder(context)
            val typeSet = LinkedHashSet<Int>()
            list.forEach {
                builder.addStream(
                    FileProvider.getUriForFile(
                        context,
                        context.packageName + ".my_provider",
                        File(it.path)
                    )
                )
                typeSet.add(it.type)
            }
            val type = if (typeSet.size == 1) {
                Utils.getMimeTypeForMediaType(FileType.entries[typeSet.first()])
            } else "*/*"
            builder.setType(type).setChooserTitle(R.string.share_to).startChooser()
        } catch (e: Throwable) {
            // Any failure, such as a path outside the provider's roots, ends in a toast instead of
            // a crash.
            showToast(context, context.getString(R.string.transfer_failed))
        }
    }


    @JvmStatic
    fun showToast(context: Context?, msg: Any) {
        // A String is shown as is. Any other msg is cast to Int as a string resource id, so other
        // types throw ClassCastException.
        if (msg is String) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        else Toast.makeText(context, context?.getString(msg as Int), Toast.LENGTH_SHORT)
            .show()
    }


    @JvmStatic
    fun goToHome(activity: FragmentActivity) {
        try {
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(startMain)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun startSlideShow(activity: FragmentActivity, onEvent: OnEvent<Any?>): Job {
        // The stored "interval" is in seconds and defaults to 2, so 2000 ms. It is read once, so a
        // later change only applies to the next call.
        val interval = DataStore.getInt("interval", 2) * 1000L
        return activity.lifecycleScope.launch(Dispatchers.Main) {
            // The first event fires after one interval, not immediately. The loop ends only when
            // the returned Job is cancelled or the activity is destroyed.
            while (true) {
                delay(interval)
                onEvent.invoke(null)
            }
        }
    }


    @JvmStatic
    fun startPurchaseAfterIntro(): Boolean {
        // Firebase returns false for a key that has no fetched or default value, which also holds
        // for the other flag readers here.
        return FirebaseRemoteConfig.getInstance().getBoolean("isShowPurchaseAfterIntro")
    }

    @JvmStatic
    fun startPurchaseBeforeIntro(): Boolean {
        return FirebaseRemoteConfig.getInstance().getBoolean("isShowPurchaseBeforeIntro")
    }


    @JvmStatic
    fun cancelTimer(dialog: AlertDialog) {
        // Cancelling mid-countdown leaves the button disabled, because only a completed countdown
        // re-enables it.
        val deleteButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        (deleteButton.tag as? Job)?.cancel()
    }


    @JvmStatic
    fun createTimerJob(milliSeconds: Long, event: Runnable): Job {
        // The job is scoped to the process lifecycle, so it outlives any single activity and runs
        // until the caller cancels it. Each run happens on the main thread after a full delay.
        return ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            while (this.isActive) {
                delay(milliSeconds)
                event.run()
            }
        }
    }


    fun launchApp(context: Context, pkgName: String) {
        try {
            // getLaunchIntentForPackage returns null for a package with no launcher activity, so
            // the !! throws and the user sees the failure toast.
            context.packageManager.getLaunchIntentForPackage(pkgName)!!
                .apply {
                    // The flag is set before startActivity and stays set even if starting the
                    // activity throws.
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
    fun debounceClick(owner: LifecycleOwner, interval: Long, allowClick: AtomicBoolean): Boolean {
        // getAndSet makes checking and closing the gate one atomic step, so two rapid clicks
        // cannot both pass.
        return if (allowClick.getAndSet(false)) {
            owner.lifecycleScope.launch(Dispatchers.Main) {
                try {
                    delay(interval)
                } finally {
                    allowClick.set(true)
                }
            }

            false

        } else {

            true
        }
    }

    @JvmStatic
    fun delay(scope: LifecycleOwner, interval: Long, event: OnEvent<Boolean>): Job {

        return scope.lifecycleScope.launch(Dispatchers.Main) {
            delay(interval)
            event.invoke(true)
        }
    }


    /**
     * A null path returns null. When forcefully is true, or the file already exists, the name gets
     * a timestamp suffix in the same parent. Otherwise the path comes back unchanged.
     */
    fun makeUniquePath(path: String?, forcefully: Boolean = false): String? {
        if (path == null) return null
        try {
            val file = File(path)
            if (forcefully || file.exists()) {
                val parentPath = getParentPath(path)
                val fileName = makeUniqueFileName(file.name)
                return parentPath + File.separator + fileName
            }
        } catch (e: Exception) {
            Timber.d("Unique path failed : ${e.message}")
        }
        return path
    }

    fun getParentPath(path: String?): String? {
        try {
            // substringBeforeLast returns the whole input when there is no '/'.
            return path?.substringBeforeLast('/')
        } catch (e: Throwable) {
        }
        return null
    }


    @JvmStatic
    fun ack() {
    }


    /**
     * For "video.mp4" this yields "video_" + current millis + ".mp4", and a name with no extension
     * just gets the suffix. Only the last dot counts, so "a.tar.gz" becomes "a.tar_" + millis +
     * ".gz".
     */
    fun makeUniqueFileName(name: String): String {
        try {
            return FilenameUtils.getExtension(name).let { extension ->
                FilenameUtils.getBaseName(name).let { baseName ->
                    val timeStamp = System.currentTimeMillis()
                    if (extension.isBlank()) {
                        "${baseName}_$timeStamp"
                    } else {
                        "${baseName}_$timeStamp.${extension}"
                    }
                }
            }
        } catch (e: Throwable) {
        }
        return name
    }


    fun createDirectory(path: String) {
        try {
            // The boolean from mkdirs is ignored, so an existing directory or a failed creation
            // looks the same to the caller.
            File(path).mkdirs()
        } catch (e: Throwable) {
            Timber.d("Create dir failed : ${e.message}")
        }
    }


    @JvmStatic
    fun addMutableFlag(flag: Int): Int {
        // From API 31, PendingIntents must declare their mutability, so FLAG_MUTABLE is added
        // there. For example, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT or FLAG_MUTABLE.
        // Older versions get the flag unchanged.
        return if (isSdkAtLeast(Build.VERSION_CODES.S)) {
            flag or PendingIntent.FLAG_MUTABLE
        } else {
            flag
        }
    }


    /**
     * Only the accumulated y offset is used, so this scrolls vertically and never horizontally.
     */
    fun scrollToView(scrollViewParent: ScrollView, view: View) {
        // Get deepChild Offset
        val childOffsetPoint = Point()
        getDeepChildOffset(
            scrollViewParent,
            view.parent,
            view,
            childOffsetPoint
        )
        // Scroll to child.
        scrollViewParent.smoothScrollTo(0, childOffsetPoint.y)
    }

    /**
     * Walks up from child, adding each view's left and top until the direct parent is mainParent,
     * which gives the child's position inside the ScrollView's content. For example, a view at top
     * 40 inside a layout at top 100 gives y = 140. The view must be a descendant of mainParent, or
     * the cast to ViewGroup fails once the chain leaves the view tree.
     */
    private fun getDeepChildOffset(
        mainParent: ViewGroup,
        parent: ViewParent,
        child: View,
        accumulatedOffset: Point
    ) {
        val parentGroup = parent as ViewGroup
        accumulatedOffset.x += child.left
        accumulatedOffset.y += child.top
        if (parentGroup == mainParent) {
            return
        }
        getDeepChildOffset(mainParent, parentGroup.parent, parentGroup, accumulatedOffset)
    }


    fun shareMedia(path: String, type: FileType, context: Context) {
        try {
            val mediaType = if (type == FileType.VIDEO) "video" else "image"
            val uri = if (URLUtil.isContentUrl(path)) {
                Uri.parse(path)
            } else {
                FileProvider.getUriForFile(
                    context, context.packageName + ".provider",
                    File(path)
                )
            }
            ShareCompat.IntentBuilder(context)
                .setChooserTitle(R.string.share_to)
                .addStream(uri)
                .setType("$mediaType/*")
                .startChooser()
        } catch (e: Throwable) {
            showToast(context, context.getString(R.string.operation_failed))
        }
    }


    /**
     * Tries three ways in turn: delete the resolved real file, then find a DocumentFile under the
     * stored "treeUri", then call DocumentsContract.deleteDocument, whose result is returned. A
     * plain path that cannot be deleted returns false, and any thrown error is logged and also
     * returns false.
     */
    fun deleteFile(context: Context, path: String?): Boolean {
        try {
            val uri = Uri.parse(path)
            val realPath = RealPathUtil.getRealPath(context, uri)
            if (realPath != null && FileUtils.deleteQuietly(File(realPath))) {
                return true
            }

            if (URLUtil.isContentUrl(path)) {
                return try {
                    val file = Utils.findDocumentFile(
                        realPath, Uri.parse(DataStore.getString("treeUri", null)), false
                    )
                    if (file == null || !file.delete()) {
                        throw IllegalStateException("delete failed")
                    }
                    true
                } catch (e: Throwable) {
                    DocumentsContract.deleteDocument(context.contentResolver, uri)
                }
            }
        } catch (e: Throwable) {
            Timber.d("Delete failed : ${e.message}")
        }
        return false
    }

    @JvmStatic
    fun shouldShowHomeDownloadBtn(): Boolean {
        return FirebaseRemoteConfig.getInstance().getBoolean("isShowHomeDownloadBtn")
    }

    fun isYoutubeUrl(copiedUrl: String): Boolean {
        // This is a case-sensitive substring match, and any string containing "youtu" already
        // matches.
        return copiedUrl.contains("yt.com") || copiedUrl.contains("youtube.com") ||
                copiedUrl.contains("youtu.be") || copiedUrl.contains("youtube") ||
                copiedUrl.contains("youtu")
    }

    @JvmStatic
    fun isYearlyPremium(): Boolean {
        return FirebaseRemoteConfig.getInstance().getBoolean("isYearlyPremium")
    }


    @JvmStatic
    fun formatDuration(durationMs: Long, isNegative: Boolean): String {
        val hours = TimeUnit.MILLISECONDS.toHours(durationMs)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs)

        return if (hours > 0) {
            String.format(
                Locale.getDefault(),
                "%s%02d:%02d:%02d",
                if (isNegative) "-" else "",
                hours,
                minutes - TimeUnit.HOURS.toMinutes(hours),
                seconds - TimeUnit.MINUTES.toSeconds(minutes)
            )
        } else {
            String.format(
                Locale.getDefault(),
                "%s%02d:%02d",
                if (isNegative) "-" else "",
                minutes,
                seconds - TimeUnit.MINUTES.toSeconds(minutes)
            )
        }
    }


    @JvmStatic
    fun fetchImageResolution(owner: LifecycleOwner, path: String, onEvent: OnEvent<String>) {
        owner.lifecycleScope.launch(Dispatchers.Main) {
            runCatching {
                withContext(Dispatchers.IO) {
                    val options = BitmapFactory.Options().apply {
                        // inJustDecodeBounds reads only the header, so no pixels are allocated. An
                        // undecodable file leaves the sizes at -1 and returns "-1*-1" rather than
                        // failing.
                        inJustDecodeBounds = true
                    }
                    BitmapFactory.decodeFile(path, options)
                    "${options.outWidth}*${options.outHeight}"
                }
            }.onSuccess {
                // If the owner is cancelled, withContext throws a cancellation that runCatching
                // catches. isActive is then false, so neither callback runs.
                if (isActive) onEvent.invoke(it)
            }.onFailure {
                if (isActive) onEvent.invoke("-")
            }
        }
    }


    @JvmStatic
    fun fetchVideoResolution(owner: LifecycleOwner, path: String, onEvent: OnEvent<String>) {
        owner.lifecycleScope.launch(Dispatchers.Main) {
            runCatching {
                withContext(Dispatchers.IO) {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(path)
                        val height: String? =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        val width: String? =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        "$width*$height"
                    } finally {
                        // The retriever is freed in finally on every path, using close() from API
                        // 29 and release() before that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            retriever.close()
                        } else {
                            retriever.release()
                        }
                    }
                }
            }.onSuccess {
                if (isActive) onEvent.invoke(it)
            }.onFailure {
                if (isActive) onEvent.invoke("-")
            }
        }
    }


    /**
     * Returns true if any path lies outside the primary external storage root. Content URIs that
     * cannot be resolved count as inside, and an empty list or any thrown error gives false.
     */
    fun isOutsideExternalStorage(list: List<String>): Boolean {
        val filesDir = Environment.getExternalStorageDirectory().path
        return try {
            list.any {
                val path = if (URLUtil.isContentUrl(it)) {
                    val realPath = RealPathUtil.getRealPath(MyApplication.getInstance(), Uri.parse(it))
                    realPath ?: return@any false
                } else {
                    it
                }

                !path.startsWith(filesDir)
            }
        } catch (e: Throwable) {
            false
        }
    }


    @JvmStatic
    fun makeUuid(realName: String): String {
        // UUID strings contain hyphens but no underscore, so stripUuidPrefix can cut at the first
        // '_' and recover realName even when realName contains underscores.
        val uuidName = UUID.randomUUID().toString() + "_" + realName
        Timber.d("createUUid : %s", uuidName)
        return uuidName
    }


    fun getPathFromTreeUri(uri: Uri): String? {
        try {
            if (!DocumentsContract.isTreeUri(uri)) return null
            // A tree document id such as "primary:Download/Sub" maps to the storage path +
            // "/Download/Sub". A volume id such as "1234-ABCD:Movies" maps to
            // "/storage/1234-ABCD/Movies", and ids with fewer than two parts return null.
            return DocumentsContract.getTreeDocumentId(uri).split(":")
                .let { data ->
                    if (data.size < 2) return null
                    if (data[0] == "primary") {
                        Utils.getStoragePath() + "/${data[1]}"
                    } else {
                        "/storage/${data[0]}/${data[1]}"
                    }
                }
        } catch (e: Exception) {
        }
        return null
    }

    fun isPackageInstalled(packageName: String, context: Context): Boolean {
        return try {
            // getPackageInfo throws when the package is absent. From API 30, package visibility
            // rules also make packages the app has not declared look absent.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun hasPermission(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(
            context, permission
        ) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun isMediaTypeSupported(type: Int) = type in arrayOf(
        FileType.VIDEO.ordinal,
        FileType.PHOTO.ordinal,
        FileType.AUDIO.ordinal,
        FileType.APP.ordinal
    )

    @JvmStatic
    fun stripUuidPrefix(uuid: String): String {
        // With no '_', indexOf returns -1 and substring(0) returns the input unchanged.
        return uuid.substring(uuid.indexOf('_') + 1)
    }

    @JvmStatic
    fun isPermissionGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context, permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        // Only Wi-Fi, cellular and Ethernet transports count. This checks the transport type, not
        // whether the internet is actually reachable.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

}
