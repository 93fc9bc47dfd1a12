/*
 * Groups app-wide helpers that wait on startup conditions, manage vault downloads, read file
 * metadata and run a voice-recording bottom sheet. The startup waits each poll or await with a
 * fixed timeout and then report back through a callback, so the caller continues whether or not
 * the awaited signal arrives. Downloads go through one lazily built Fetch instance:
 * enqueueDownloads encodes the target folder and original name into each request, and the
 * completion listener set up in createFetch reads them back to insert a file row and schedule a
 * backup. The recording dialog shares a recorder reference, a timer job and two flags (saved and
 * recording) among its start, pause, cancel, save, stop-observer and dismiss handlers, which
 * decide between them who releases the recorder and what result is reported.
 */
package com.solvefen

import android.Manifest
import android.content.ContentResolver
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import com.tonyodev.fetch2.DefaultFetchNotificationManager
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Request
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.permissionx.guolindev.PermissionX
import com.solvefen.proAdQueue.AdLoadManager
import com.solvefen.proAdQueue.AppAdCallback
import com.solvefen.proAdQueue.admobClasses.AdMobInterWorker
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.withIndex
import ellanex.surfer.Itemss.DownloadItem
import ellanex.surfer.adaps.SavedPicturesAdapter
import timber.log.Timber
import ws.teltaza.MyApplication
import ws.teltaza.R
import ws.teltaza.ShortCutActivity
import ws.teltaza.Utils
import ws.teltaza.changes.ContentItem
import ws.teltaza.changes.OnEvent
import ws.teltaza.cloudSync.CloudBackupService
import ws.teltaza.databinding.DialogRecordAudioBinding
import ws.teltaza.db.ClockDatabase
import ws.teltaza.db.FileItem
import ws.teltaza.importTask.ImportTaskViewModel
import ws.teltaza.videoDownloader.Utility

object KtHelper {
    // Lazy Downloader
    private val fetchLazy = lazy { createFetch() }

    /**
     * Starts an interstitial load, waits one second, then checks every 150 ms whether
     * "SplashInter" is ready, for at most 7 s counted from the start of withTimeout. The callback
     * is handed to showAdWithOptions when the ad is ready; a timeout surfaces as
     * TimeoutCancellationException, an Exception, so it reports false through the catch. Example:
     * the ad becomes ready at 1.4 s, so the checks at 1.0, 1.15, 1.3 and 1.45 s run and the fourth
     * one shows it.
     */
    @JvmStatic
    fun loadAndShowInter(activity: FragmentActivity, callback: AppAdCallback) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // retry after some delay
            try {
                AdMobInterWorker.loadInterstitial()
                withTimeout(7000L) {
                    delay(1000L)
                    while (isActive) {
                        if (AdLoadManager.isAdReady("SplashInter")) {
                            AdLoadManager.showAdWithOptions(activity, "SplashInter", false, callback)
                            return@withTimeout
                        } else {
                            delay(150L)
                        }
                    }
                }
            } catch (e: Exception) {
                // Failed to show ad
                callback.onAdResult(false)
            }
        }
    }

    /**
     * When the last fetch already succeeded, onContinue runs synchronously; otherwise it runs
     * later from the coroutine's finally block, after the first config update or after 5 s,
     * whichever comes first.
     */
    @JvmStatic
    fun awaitForRemoteConfig(owner: LifecycleOwner, onContinue: () -> Unit) {
        try {
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            // When a fetch already succeeded there is nothing to wait for.
            if (remoteConfig.info.lastFetchStatus == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS) {
                onContinue.invoke()
                return
            }

            owner.lifecycleScope.launch(Dispatchers.Main) {
                try {
                    withContext(Dispatchers.IO) {
                        withTimeout(5000L) {
                            // LiveData.asFlow emits the current value first if one is set, so a
                            // value already posted to configUpdateLiveData ends the wait at once.
                            MyApplication.configUpdateLiveData.asFlow().first()
                        }
                    }
                    Timber.d("Remote config success")
                } catch (e: java.lang.Exception) {
                    Timber.d("Remote config timeout : %s", e.message)
                } finally {
                    onContinue.invoke()
                }
            }
        } catch (e: Exception) {
            Timber.d("Remote config failed : %s", e.message)
            onContinue.invoke()
        }
    }

    /**
     * Reports true unless the wait throws. The four-second delay inside the six-second timeout
     * means success never comes sooner than 4 s and leaves about 2 s for the first loading value;
     * if purchaseData is null, the async returns null and the result is true after 4 s.
     */
    @JvmStatic
    fun awaitLoadingPurchase(activity: FragmentActivity, onEvent: OnEvent<Boolean>) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            var success = false
            try {
                withContext(Dispatchers.IO) {
                    val connection = MyApplication.getInstance().purchaseData
                    val loadingState = connection?.loadingLiveData
                    withTimeout(6000L) {
                        val job = async {
                            // Started before the delay, so a value emitted during the four seconds
                            // is already captured when await is reached.
                            loadingState?.asFlow()?.first()
                        }

                        // Give the purchase state some time before waiting on it
                        delay(1000L * 4)
                        job.await()
                    }
                }
                success = true
            } catch (e: Exception) {
                success = false
            } finally {
                onEvent(success)
            }
        }
    }

    /**
     * Each item is saved in the private vaultFiles directory under the name from Utility.makeUuid,
     * while folderId goes into the request identifier and the original name into its tag;
     * onCompleted in createFetch depends on exactly these two fields to rebuild the file row.
     */
    @JvmStatic
    fun enqueueDownloads(list: List<DownloadItem>, folderId: Long) {
        val vaultFiles = getVaultFilesDir()
        val requests = list.map {
            val uniqueName = Utility.makeUuid(it.name)
            val file = File(vaultFiles, uniqueName)

            Request(it.filePath, file.path).apply {
                identifier = folderId
                tag = it.name
            }
        }

        getFetch().enqueue(requests)
    }

    /**
     * Probes up to three URLs at a time on the IO dispatcher, while the adapter updates run on
     * Main in the order the probes finish, not list order. The index from withIndex keeps each
     * update tied to its row, and the returned Job lets the caller cancel pending probes.
     */
    @JvmStatic
    fun fetchFileSize(
        activity: FragmentActivity,
        list: MutableList<DownloadItem>,
        adapter: SavedPicturesAdapter
    ): Job {
        return activity.lifecycleScope.launch(Dispatchers.Main) {
            list.asFlow().withIndex().flatMapMerge(3) { indexedItem ->
                    flow {
                        val item = indexedItem.value
                        try {
                            // Only items whose size is -2 are probed; the others are emitted with
                            // their size unchanged, so the adapter still receives an update for
                            // every row.
                            if (item.size == -2) {
                                val connection = URL(item.filePath).openConnection()
                                connection.connect()
                                item.size = connection.contentLength
                            }
                        } catch (e: IOException) {
                            // Only IOException, including a malformed URL, maps to -1;
                            // contentLength itself is -1 when the server sends no length.
                            item.size = -1
                        }

                        emit(indexedItem)
                    }
                }
                .flowOn(Dispatchers.IO)
                .collectLatest { (index, item) -> adapter.updateItemSize(index, item.size) }
        }
    }

    private fun createFetch(): Fetch {
        val context = MyApplication.getInstance()!!
        // One download at a time, retry when the network comes back, and progress reports once per
        // second.
        val fetchConf = FetchConfiguration.Builder(context).setDownloadConcurrentLimit(1).enableRetryOnNetworkGain(true)
            .enableLogging(false).setProgressReportingInterval(1000L)
            .setNotificationManager(object : DefaultFetchNotificationManager(context) {
                override fun getFetchInstanceForNamespace(namespace: String): Fetch {
                    return Fetch.Impl.getDefaultInstance()
                }
            }).build()

        Fetch.Impl.setDefaultInstanceConfiguration(fetchConf)
        val fetch = Fetch.Impl.getInstance(fetchConf)

        // Builds a FileItem from the download and inserts it, then starts a cloud backup. Any
        // Throwable, including a null tag, is only logged, so the file stays in vaultFiles
        // without a row.
        fetch.addListener(object : FetchListener {
            override fun onCompleted(download: Download) {
                try {
                    Timber.d("Download success, importing file : %s", download.tag)
                    val folderId = download.identifier
                    val fileName = download.tag!!
                    val file = File(download.file)
                    // The media type comes from the tag, the item's original name, because the
                    // file on disk carries the generated name from enqueueDownloads; the size is
                    // read from the finished file.
                    val fileItem = FileItem(
                        0L,
                        fileName,
                        file.name,
                        folderId,
                        Utils.getMediaType(fileName).ordinal,
                        file.length(),
                        file.path,
                        null,
                        System.currentTimeMillis(),
                        null,
                    )

                    ClockDatabase.Companion.getDao(false).insertFile(fileItem)
                    Timber.d("Importing file success: %s", file.path)
                    CloudBackupService.schedule(false, true)
                } catch (e: Throwable) {
                    Timber.d("Importing file failed after download: %s", download.file)
                }
            }
        })

        return fetch
    }

    /**
     * From Android Q up, this is Downloads/Vault in public storage, created on demand with the
     * mkdirs result ignored; below Q it only builds the path under the external storage root and
     * does not create it.
     */
    fun getVaultDirectory(): String {
        if (Utility.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            val externalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(externalPublicDir, "Vault")
            if (!file.exists()) {
                file.mkdirs()
            }

            return file.path
        }

        return Environment.getExternalStorageDirectory().absolutePath + "/Vault"
    }

    @JvmStatic
    fun getVaultFilesDir(): File {
        // App-private downloads target shared with enqueueDownloads; created on demand, and a
        // failed mkdirs is not detected here.
        val file = File(MyApplication.getInstance().filesDir, "vaultFiles")
        if (!file.exists()) {
            file.mkdirs()
        }

        return file
    }

    /**
     * Plain paths are read as files (File.length gives 0 for a missing file) and flagged false;
     * content URIs are queried and flagged true.
     */
    fun getContentItem(resolver: ContentResolver, path: String): ContentItem {
        if (!URLUtil.isContentUrl(path)) {
            return File(path).run { ContentItem(name, length(), false) }
        }

        val uri = Uri.parse(path)
        // Reads only the first row; the size stays -1 when the cursor is null or empty or when
        // there is no SIZE column.
        val (name, size) = resolver.query(uri, null, null, null, null).use {
            var fileName: String? = null
            var fileSize = -1L
            if (it != null) {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                if (it.moveToFirst()) {
                    fileName = it.getString(nameIndex)
                    if (sizeIndex != -1) {
                        fileSize = it.getLong(sizeIndex)
                    }
                }
            }

            fileName to fileSize
        }

        // A provider that gives no display name gets a random UUID name, with the extension taken
        // from the URI's MIME type.
        if (name == null) {
            val type = resolver.getType(uri)
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
            val randomName = UUID.randomUUID().toString() + "." + ext
            return ContentItem(randomName, size, true)
        }

        return ContentItem(name, size, true)
    }

    /**
     * Both getters read the active remote config value on every call, so a later activation
     * changes what they return.
     */
    fun getDownloaderHost(): String {
        return FirebaseRemoteConfig.getInstance().getString("downloaderHost")
    }

    fun getDownloaderKey(): String {
        return FirebaseRemoteConfig.getInstance().getString("downloaderKey")
    }

    /**
     * Picks uniformly among the elements from startIndex to the end. Example: for five elements
     * and startIndex 3, the result is the element at index 3 or 4. Any startIndex throws on an
     * empty list.
     */
    inline fun <T> List<T>.pickRandomFrom(startIndex: Int): T {
        if (startIndex < 0 || startIndex >= size) {
            throw IllegalArgumentException("startIndex out of bounds")
        }

        val from = subList(startIndex, size)
        return from.random(Random)
    }

    @JvmStatic
    fun getFetch() = fetchLazy.value

    /**
     * Called on start failure, Cancel, Save and dismissal while recording. Removing the observer
     * here stops a later onStop from dismissing the sheet again.
     */
    private fun releaseRecorder(recorder: Ref.ObjectRef<MediaRecorder>, activity: FragmentActivity, observer: DefaultLifecycleObserver): Result<Unit?> {
        // stop throws when nothing has been recorded yet, e.g. right after the start; the recorder
        // is released and the observer removed all the same, and the failed stop is returned.
        val stopped = runCatching { recorder.element?.stop() }
        recorder.element?.release()
        activity.lifecycle.removeObserver(observer)
        return stopped
    }

    private fun startRecordingNow(
        bottomSheet: BottomSheetDialog,
        activity: FragmentActivity,
        observer: DefaultLifecycleObserver,
        dialogView: DialogRecordAudioBinding,
        recorderRef: Ref.ObjectRef<MediaRecorder>,
        saved: AtomicBoolean,
        recording: AtomicBoolean,
        folderId: Long,
        isHidden: Boolean
    ) {
        // With cancel disabled, the sheet closes only through Cancel, Save, a start failure or the
        // onStop observer, so each close goes through the flag handling below.
        bottomSheet.setCancelable(false)
        // Added before recording starts so that leaving the activity dismisses the sheet, and the
        // dismiss listener then releases a recorder that is still running.
        activity.lifecycle.addObserver(observer)
        dialogView.llRecording.visibility = View.VISIBLE
        dialogView.llStartRecord.visibility = View.GONE

        val fileName = "Voice_" + System.currentTimeMillis() + ".aac"
        val tempFile = File(activity.filesDir, fileName)
        // Clears any leftover file with the same name; the result is ignored.
        tempFile.delete()

        // Captured by the pause, cancel and save listeners, so all three work on one running total
        // and one timer.
        val elapsedMillis = Ref.LongRef()
        var timerJob: Job? = null

        val recorderObj = try {
            // The context constructor is used from Android S on. The setters that follow keep the
            // order MediaRecorder requires: source, format, encoder, output, then prepare before
            // start.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(activity) else MediaRecorder()
            recorderRef.element = recorder
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(tempFile.path)
            recorder.prepare()
            recorder.start()
            // Set only after start succeeds, so the dismiss listener never releases a recorder
            // that did not start.
            recording.set(true)

            timerJob = startTimer(timerJob, bottomSheet, elapsedMillis, dialogView)
            dialogView.btnPauseResume.setImageResource(R.drawable.ic_pause)
            recorder
        } catch (e: Exception) {
            // Frees the recorder and the observer added above; nothing was recorded.
            releaseRecorder(recorderRef, activity, observer)
            Utility.showToast(activity, R.string.failed)
            bottomSheet.dismiss()
            saved.set(false)
            return
        }

        recorderRef.element = recorderObj
        dialogView.btnPauseResume.setOnClickListener {
            // An active timer means recording is running; a null or cancelled timer means paused.
            if (timerJob != null && timerJob!!.isActive) {
                timerJob = cancelTimer(timerJob)
                recorderObj.pause()
                dialogView.btnPauseResume.setImageResource(R.drawable.ic_play)
                return@setOnClickListener
            }

            timerJob = startTimer(timerJob, bottomSheet, elapsedMillis, dialogView)
            recorderObj.resume()
            dialogView.btnPauseResume.setImageResource(R.drawable.ic_pause)
        }

        // Discards the recording: the temp file is deleted and saved stays false, so onSuccess
        // receives false.
        dialogView.btnCancel.setOnClickListener {
            try {
                timerJob = cancelTimer(timerJob)
                releaseRecorder(recorderRef, activity, observer)
                recording.set(false)
                tempFile.delete()
                Utility.showToast(activity, R.string.action_cancelled)
            } catch (e: Exception) {
                Utility.showToast(activity, R.string.failed)
            } finally {
                bottomSheet.dismiss()
                saved.set(false)
            }
        }

        dialogView.btnSave.setOnClickListener {
            // releaseRecorder stops the recorder, which finishes writing the MPEG-4 file. It must
            // run before the import reads tempFile; after a failed stop the file is not complete,
            // so Save fails.
            activity.lifecycleScope.launch {
                try {
                    timerJob = cancelTimer(timerJob)
                    val stopped = releaseRecorder(recorderRef, activity, observer)
                    recording.set(false)
                    // Rethrows a failed stop into the catch, so the import is skipped.
                    stopped.getOrThrow()
                    withContext(Dispatchers.IO) {
                        ImportTaskViewModel.importFile(
                            tempFile.path,
                            tempFile.name,
                            folderId,
                            isHidden
                        )
                    }

                    // Toasts only if the coroutine was not cancelled, for example by the activity
                    // being destroyed during the import.
                    if (isActive) {
                        Utility.showToast(activity, R.string.completed)
                    }

                    // Set before finally dismisses the sheet, because the dismiss listener passes
                    // saved to onSuccess at that moment.
                    saved.set(true)
                } catch (e: Exception) {
                    if (isActive) {
                        Utility.showToast(activity, R.string.failed)
                    }

                    saved.set(false)
                } finally {
                    bottomSheet.dismiss()
                }
            }
        }
    }

    private fun startTimer(job: Job?, bottomSheet: BottomSheetDialog, elapsedMillis: Ref.LongRef, dialogView: DialogRecordAudioBinding): Job? {
        // Cancels the previous timer so two loops never tick the same counter. elapsedMillis
        // keeps the elapsed time across pause and resume, and a partial second before a pause is
        // dropped.
        job?.cancel()
        // Runs on the sheet's own lifecycle scope rather than the activity's. Example: after 3,725
        // ticks elapsedMillis is 3,725,000 and the label reads 01:02:05.
        return bottomSheet.lifecycleScope.launch {
            while (isActive) {
                delay(1000)
                elapsedMillis.element += 1000
                val hours = TimeUnit.MILLISECONDS.toHours(elapsedMillis.element)
                val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis.element) % 60
                val seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis.element) % 60
                val timeString = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
                dialogView.tvTimer.text = timeString
            }
        }
    }

    /**
     * Returns null so each caller can assign the result to its timer variable, which the
     * pause/resume check then reads as paused.
     */
    private fun cancelTimer(job: Job?): Job? {
        job?.cancel()
        return null
    }

    /**
     * Shows the sheet at once; recording starts only after a tap on the start button with
     * RECORD_AUDIO granted, asking for it first if needed. onSuccess is called from the dismiss
     * listener with the saved flag.
     */
    @JvmStatic
    fun showStartRecordingDialog(
        activity: FragmentActivity,
        folderId: Long,
        isHidden: Boolean,
        onSuccess: OnEvent<Boolean>
    ) {
        val saved = AtomicBoolean()
        val recording = AtomicBoolean()
        val dialogView = DialogRecordAudioBinding.inflate(LayoutInflater.from(activity))
        val bottomSheet = BottomSheetDialog(activity)
        bottomSheet.setContentView(dialogView.root)

        val recorderRef = Ref.ObjectRef<MediaRecorder>()
        // The observer, registered on the activity's lifecycle, reaches the sheet only through
        // this weak reference, so it does not keep the dialog reachable.
        val sheetRef = WeakReference(bottomSheet)

        val observer: DefaultLifecycleObserver = object : DefaultLifecycleObserver {
            // When the activity stops, the sheet is dismissed without importing, so onSuccess
            // receives the current saved flag; a ShortCutActivity host also finishes its task.
            override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
                sheetRef.get()?.dismiss()
                Utility.showToast(activity, R.string.action_cancelled)
                if (activity is ShortCutActivity) {
                    activity.finishAndRemoveTask()
                }
            }
        }

        // onSuccess receives whatever saved holds at dismissal. The recorder is released here
        // only if still recording, because Cancel and Save already released it and cleared the
        // flag.
        bottomSheet.setOnDismissListener {
            onSuccess.invoke(saved.get())
            if (recording.get()) {
                releaseRecorder(recorderRef, activity, observer)
            }
        }

        bottomSheet.show()
        dialogView.btnStartRecord.setOnClickListener { btnView ->
            if (PermissionX.isGranted(activity, Manifest.permission.RECORD_AUDIO)) {
                startRecordingNow(bottomSheet, activity, observer, dialogView, recorderRef, saved, recording, folderId, isHidden)
                return@setOnClickListener
            }

            PermissionX.init(activity).permissions(Manifest.permission.RECORD_AUDIO)
                .onExplainRequestReason { scope, deniedList ->
                    scope.showRequestReasonDialog(deniedList, activity.getString(R.string.grant_permission_record_description), activity.getString(R.string.action_grant), activity.getString(R.string.action_cancel))
                }
                .onForwardToSettings { scope, deniedList -> scope.showForwardToSettingsDialog(deniedList, activity.getString(R.string.grant_permission_record_description), activity.getString(R.string.action_grant), activity.getString(R.string.action_cancel))
                }
                .request { allGranted, _, _ ->
                    if (allGranted) {
                        startRecordingNow(bottomSheet, activity, observer, dialogView, recorderRef, saved, recording, folderId, isHidden)
                    } else {
                        // A denied request leaves the sheet open with saved false, so the user can
                        // tap start again or dismiss it.
                        Utility.showToast(activity, activity.getString(R.string.action_cancelled))
                        saved.set(false)
                    }
                }
        }
    }
}
