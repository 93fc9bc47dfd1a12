/*
 * Runs a WorkManager worker that syncs the local file database with a Google Drive app data folder
 * in a fixed order of phases: remote deletes, content-change checks, downloads, content updates,
 * then uploads. Work comes from task rows in the database, grouped by an integer operation code,
 * and each phase removes the rows it has handled or cannot act on. The phases share the
 * companion's cached Drive listing. A mutex serialises runs and lets stopService wait for one to
 * end, and a resync flag set by schedule makes a running worker do another full pass. The
 * companion also enqueues, cancels and observes the unique work.
 */
package ws.teltaza.cloudSync

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.map
import androidx.room.withTransaction
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.api.client.googleapis.batch.json.JsonBatchCallback
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.googleapis.json.GoogleJsonError
import com.google.api.client.googleapis.json.GoogleJsonErrorContainer
import com.google.api.client.http.FileContent
import com.google.api.client.http.HttpHeaders
import com.google.api.client.http.HttpResponseException
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.solvefen.KtHelper
import filetypes.FileType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject
import paths.PathUtils
import timber.log.Timber
import ws.teltaza.DataStore
import ws.teltaza.MyApplication
import ws.teltaza.R
import ws.teltaza.Utils
import ws.teltaza.db.ClockDatabase
import ws.teltaza.db.FileItem
import ws.teltaza.db.SyncOperationItem
import ws.teltaza.videoDownloader.Utility
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * Asks to run as expedited work and moves itself into the foreground while syncing, so it shows an
 * ongoing notification with a cancel action.
 */
class CloudBackupService(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Builds the notification used while the worker runs in the foreground. The channel is created
     * before the notification that names it, and both must use the same channel id string. From
     * Android Q the data sync service type is passed as well.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val appGlobals = MyApplication.getInstance()
        val notificationManager = NotificationManagerCompat.from(appGlobals)
        val channel = NotificationChannelCompat.Builder(
            "695695",
            NotificationManagerCompat.IMPORTANCE_LOW
        )
            .setName("Cloud Backup")
            .build()
        notificationManager.createNotificationChannel(channel)

        // The cancel action cancels this worker's own request by its id, which stops doWork and
        // makes isStopped true in the phases below.
        val cancelIntent = WorkManager.getInstance(appGlobals)
            .createCancelPendingIntent(id)

        val cancel = NotificationCompat.Action.Builder(
            0,
            appGlobals.getString(R.string.cancel),
            cancelIntent
        ).build()

        val notification = NotificationCompat.Builder(appGlobals, "695695")
            .setContentTitle(appGlobals.getString(R.string.uploading))
            .setTicker(appGlobals.getString(R.string.uploading))
            .setSmallIcon(R.drawable.ic_backup)
            .addAction(cancel)
            .setOngoing(true)
            .build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                596596,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(596596, notification)
        }
    }

    /**
     * Runs the blocking Drive and database calls on the default dispatcher instead of the caller's
     * thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        return@withContext doWorkLoop()
    }

    private suspend fun doWorkLoop(): Result {
        try {
            // The worker itself is the lock owner, so the finally can use holdsLock to tell
            // whether this call still holds it. A second run, or stopService, waits here until the
            // current run releases it.
            mutex.lock(this)
            // A resync request made before this point is covered by the pass about to start; one
            // made later is seen by the check after uploadFiles.
            resyncRequested.set(false)
            setForeground(getForegroundInfo())
            logVerbose("Cloud backup service started")
            val email = inputData.getString("cloudEmail")
                ?: throw IllegalStateException("cloudEmail not set")
            val drive = DriveSync.getDrive(email)
            // The listing is fetched before any phase runs, and fileEvents is signalled so
            // observers can refresh.
            val files = DriveSync.fetchFiles(drive, true)
            logVerbose("Found %s files in drive", files.size)
            DriveSync.fileEvents.tryEmit(Unit)
            // Phase order matters. Remote deletes run first and drop their entries from
            // cachedFiles, which downloadFiles and updateFileContents search. Content changes
            // become download (3) and update (5) tasks before those phases read them.
            deleteFiles(drive)
            checkContentChanges(drive)
            downloadFiles(drive)
            updateFileContents(drive)
            uploadFiles(drive)
            // getAndSet clears the flag as it reads it, so one request causes one extra pass; a
            // request that arrives during that pass causes another.
            val result = if (!resyncRequested.getAndSet(false)) {
                Result.success()
            } else {
                logVerbose("Found Re-sync request")
                // Unlock before recursing, or the nested call would suspend forever on the lock
                // held here. The nested call's finally then releases its own lock, which is why
                // the outer finally checks that this worker holds it.
                mutex.unlock(this)
                doWorkLoop()
            }
            logVerbose("Cloud backup service finished : %s", result.toString())
            return result
        } catch (e: Exception) {
            atomicStep.set(0)
            Timber.e(e, "Cloud backup service error : %s", e.message)
            // An authorisation problem the user must resolve turns backup off by removing the
            // enabled flag and the account, and fails without retry. Other errors retry unless the
            // work was stopped or cancelled.
            return if (e is UserRecoverableAuthIOException) {
                DataStore.edit {
                    it.remove("isBackupEnabled")
                    it.remove("cloudEmail")
                }
                Result.failure()
            } else {
                if (isStopped) {
                    Result.failure()
                } else {
                    Result.retry()
                }
            }
        } finally {
            logVerbose("Cloud backup service unlocked")
            // After a resync recursion the nested call has already unlocked, and unlocking a Mutex
            // that this owner does not hold throws.
            if (mutex.holdsLock(this)) {
                mutex.unlock(this)
            }
        }
    }

    /**
     * Sends Drive deletes for type 1 tasks whose Drive file is still listed, in batches of up to
     * 100 requests; for example, 250 tasks become batches of 100, 100 and 50. Tasks with no Drive
     * id, or whose file is not in the listing, are just removed from the database.
     */
    private suspend fun deleteFiles(drive: Drive) {
        atomicStep.set(1)
        logVerbose("Handling delete files...")
        val driveFiles = DriveSync.fetchFiles(drive, false)
        val dbRef = ClockDatabase.getDao(false)

        // Removes the deleted drive file from the database and from the cached drive listing
        val onDeleted: (String) -> Unit = { driveId ->
            logVerbose("Delete driveId -> %s", driveId)
            dbRef.deleteByDriveId(driveId)
            val deleted = DriveSync.cachedFiles?.firstOrNull { it.id == driveId }
            DriveSync.cachedFiles?.let { (it as MutableCollection<File?>).remove(deleted) }
        }

        // Each queued delete gets its own callback carrying its Drive id, because the batch
        // reports results per request. A failed delete is only logged, so onDeleted does not run
        // and its database rows stay.
        class DeleteCallback(
            private val onDeleted: (String) -> Unit,
            private val driveId: String
        ) : JsonBatchCallback<Void>() {
            override fun onSuccess(t: Void?, responseHeaders: HttpHeaders?) {
                onDeleted(driveId)
            }

            override fun onFailure(e: GoogleJsonError?, responseHeaders: HttpHeaders?) {
                logVerbose("Drive file delete error : (%s) %s", driveId, e?.message)
            }
        }

        // An upload whose response never arrived left no Drive id on its entry, yet the file may
        // already be on Drive. Finding that copy by the uuid in its description and deleting it
        // stops the download scan from treating it as a new remote file. The field is cleared
        // first, so a failure here is not tried again on the next run.
        lastUploadFile?.let { pending ->
            lastUploadFile = null
            // Any failure is logged and skipped, including no matching cached file or a
            // description that is not JSON.
            runCatching {
                val duplicate = DriveSync.cachedFiles?.firstOrNull { cachedFile ->
                    pending.uuidName == JSONObject(cachedFile.description).optString("uuid")
                }
                drive.files().delete(duplicate!!.id).execute()
                DriveSync.cachedFiles?.remove(duplicate)
                logVerbose("Fix file delete re-download bug success")
            }.onFailure { e ->
                logVerbose("Fix file delete re-download bug failed : %s", e.message)
            }
        }

        val pendingDelete = dbRef.getTasks(1)
        if (pendingDelete.isEmpty()) {
            logVerbose("No files to delete")
            return
        }

        pendingDelete.chunked(100)
            .forEach { pendingDeleteParts ->
                val batch = drive.batch()
                for (task in pendingDeleteParts) {
                    // Once stopped, the rest of the tasks stay in the database for a later run,
                    // and every later chunk breaks on its first task. Requests already queued in
                    // this batch are still executed below.
                    if (isStopped) {
                        break
                    }
                    val driveId = task.driveId
                    if (driveId != null && driveFiles.firstOrNull { it.id == driveId } != null) {
                        val request = drive.files().delete(driveId)
                        batch.queue(
                            request.buildHttpRequest(),
                            request.responseClass,
                            GoogleJsonErrorContainer::class.java,
                            DeleteCallback(onDeleted, driveId)
                        )
                        continue
                    }
                    logVerbose("File not found : %s", task.driveId)
                    dbRef.deleteTask(task)
                }
                // An empty batch is not executed; this happens when every task in the chunk was
                // dropped.
                if (batch.size() > 0) {
                    logVerbose("Deleting %s files...", batch.size())
                    batch.execute()
                    logVerbose("Delete files success")
                    DriveSync.fileEvents.tryEmit(Unit)
                }
            }

        atomicStep.set(0)
        logVerbose("Exiting delete files scope...")
    }

    /**
     * For text and contacts entries that have a Drive copy, compares the local date with
     * date_modified from the Drive file's description. A newer remote date (local 1000, remote
     * 2000) updates the local date and size and queues a download task (3). A newer local date
     * (local 3000, remote 2000) queues an update task (5). Equal dates queue nothing.
     */
    private suspend fun checkContentChanges(drive: Drive) {
        atomicStep.set(2)
        logVerbose("Handling content changes...")
        val driveFiles = DriveSync.fetchFiles(drive, false)
        val dbRef = ClockDatabase.getDao(false)
        driveFiles.forEach { file ->
            val id = file.id
            dbRef.getFileByDriveId(id)?.let {
                if (it.type == FileType.TEXT.ordinal || it.type == FileType.CONTACTS.ordinal) {
                    // A description that is not JSON or lacks date_modified throws here, and the
                    // run ends in doWorkLoop's catch.
                    val description = JSONObject(file.description)
                    val remoteDate = description.getLong("date_modified")
                    if (it.date != remoteDate) {
                        if (it.date < remoteDate) {
                            dbRef.updateFileInfo(it.id, remoteDate, file.getSize())
                            dbRef.insertTask(SyncOperationItem(0, it.id, file.id, 3))
                            logVerbose("Found file to download due to content change: %s", it.name)
                        } else {
                            dbRef.insertTask(SyncOperationItem(0, it.id, file.id, 5))
                            logVerbose("Found file to upload due to content change: %s", it.name)
                        }
                    }
                }
            }
        }
        logVerbose("Exiting content changes scope...")
        atomicStep.set(0)
    }

    /**
     * Handles each type 3 task by streaming the Drive file into the entry's path. It then looks
     * for Drive files with no local entry, creates entries and tasks for them, and calls itself to
     * download those. The recursion ends once a scan finds nothing new, because the new entries
     * carry the Drive ids they were made from. Each task is removed once handled, unless an error
     * is rethrown.
     */
    private suspend fun downloadFiles(drive: Drive) {
        atomicStep.set(3)
        logVerbose("Handling download files...")
        val dbRef = ClockDatabase.getDao(false)
        val downloadTasks = dbRef.getTasks(3)
        downloadTasks.forEach { task ->
            dbRef.getFile(task.fileId)?.let { file ->
                DriveSync.cachedFiles?.firstOrNull { it.id == task.driveId }?.let {
                    val description = JSONObject(it.description)
                    val modifiedDate = description.getLong("date_modified")
                    // A local entry dated after the Drive copy is kept, and the task is dropped
                    // without downloading.
                    if (file.date > modifiedDate) {
                        logVerbose("Local file modified time is newer, skipping download : %s", task.driveId)
                        dbRef.deleteTask(task)
                        return@let
                    }
                    logVerbose("Downloading file : %s", file.path)
                    // The download goes to a side file that replaces the local one only once
                    // complete, so a failed download leaves the local file as it was.
                    val part = java.io.File(file.path + ".part")
                    try {
                        val msg = "Downloading ${file.name}..."
                        if (!isStopped) {
                            setProgress(workDataOf("message" to msg))
                        }

                        FileOutputStream(part).use { stream ->
                            val request = drive.files()
                                .get(task.driveId)
                            request.mediaHttpDownloader
                                .setProgressListener { downloader ->
                                    if (isStopped) {
                                        // Throwing from the listener aborts the transfer once the
                                        // worker is stopped. The exception is not an
                                        // HttpResponseException, so the catch rethrows it and the
                                        // task stays stored.
                                        throw CancellationException()
                                    }

                                    // Progress is a fraction, so 0.456 becomes 46 and the message
                                    // reads "Downloading name...(46%)".
                                    val percent = (downloader.progress * 100).roundToInt()
                                    setProgressAsync(workDataOf("message" to "$msg(${percent}%)"))
                                    logVerbose("Progress : %s", percent)
                                }
                            // runInterruptible lets coroutine cancellation interrupt the thread
                            // blocked in the download.
                            runInterruptible { request.executeMediaAndDownloadTo(stream) }
                        }
                        part.renameTo(java.io.File(file.path))
                    } catch (e: Exception) {
                        // A 404 or 403 response is logged and the task is then removed below. Any
                        // other error propagates, which keeps the task for the retry that
                        // doWorkLoop returns.
                        if (e is HttpResponseException && e.statusCode == 404) {
                            Timber.e(e, "Downloading file not found: %s", file.name)
                        } else if (e is HttpResponseException && e.statusCode == 403) {
                            Timber.e(e, "Apk file error : %s", e.message)
                        } else {
                            Timber.e(e, "Downloading file error : %s", e.message)
                            throw e
                        }
                    } finally {
                        // After a successful rename the side file no longer exists, so this only
                        // removes what a failed or cancelled download left behind.
                        part.delete()
                        if (!isStopped) {
                            // Clears the progress message so observers stop showing this file.
                            setProgress(Data.Builder().build())
                        }
                    }
                    dbRef.deleteTask(task)
                } ?: run {
                    logVerbose("Cloud file not found : %s", task.driveId)
                    dbRef.deleteTask(task)
                }
            } ?: run {
                logVerbose("Local file not found : %s", task.fileId)
                dbRef.deleteTask(task)
            }
        }

        logVerbose("Checking for new files in drive...")
        val downloadFiles = ArrayList<FileItem>()
        val files = DriveSync.fetchFiles(drive, false)
        files.forEach {
            val id = it.id
            val localEntry = dbRef.getFileByDriveId(id)
            if (localEntry == null) {
                val description = JSONObject(it.description)
                val remoteDate = description.getLong("date_modified")
                val path = PathUtils.normalizePath(description.getString("NEW_PATH"))
                val name = description.getString("FILE_NAME")
                // The type comes from the file name, falling back to the description's TYPE when
                // the name gives UNKNOWN.
                val type = Utils.getMediaType(name).ordinal.takeIf { t -> t != FileType.UNKNOWN.ordinal }
                    ?: description.getInt("TYPE")

                // The folder for NEW_PATH is created if missing, stamped with the current time; a
                // null from normalizePath throws here.
                val folder = dbRef.getOrCreateFolder(path!!, System.currentTimeMillis())
                // The local copy is stored in the vault directory under a generated uuid name,
                // while the entry keeps the original name.
                val storedName = Utility.makeUuid(name)
                val cacheFile = java.io.File(KtHelper.getVaultFilesDir(), storedName)

                downloadFiles.add(
                    FileItem(
                        0,
                        name,
                        storedName,
                        folder.id,
                        type,
                        it.getSize(),
                        cacheFile.path,
                        null,
                        remoteDate,
                        it.id
                    )
                )
            }
        }

        if (downloadFiles.isEmpty()) {
            logVerbose("Exiting download files scope...")
            atomicStep.set(0)
            return
        }
        // Each entry and its download task are written in one transaction, so an entry never
        // exists without its task; the task uses the id returned by insertFile.
        ClockDatabase.getDatabase(false).withTransaction {
            downloadFiles.forEach { entry ->
                val fileId = dbRef.insertFile(entry)
                dbRef.insertTask(SyncOperationItem(0, fileId, entry.driveId, 3))
            }
        }
        logVerbose("Found %s new files to download", downloadFiles.size)
        // The recursive call downloads the new entries, and its scan then finds none because they
        // now have Drive ids. That call is also what resets atomicStep.
        downloadFiles(drive)
    }

    /**
     * Uploads, one at a time, the entries that getPendingUpload returns for the enabled types
     * under the chosen size limit. It walks them by id, passing each query the id of the entry
     * just handled. It stops when none remain or the worker is stopped. An upload error leaves the
     * loop through the finally and propagates to doWorkLoop.
     */
    private suspend fun uploadFiles(drive: Drive) {
        atomicStep.set(4)
        logVerbose("Handling upload files...")

        val dbRef = ClockDatabase.getDao(false)

        val uploadPhotos = DataStore.getBoolean("isUploadPhotos", true)
        val uploadVideos = DataStore.getBoolean("isUploadVideos", false)
        val uploadFiles = DataStore.getBoolean("isUploadFiles", true)

        // Photos and videos each have their own switch; the files switch adds every other listed
        // type, UNKNOWN included.
        val typeList = mutableListOf<Int>()
        if (uploadPhotos) {
            typeList += FileType.PHOTO.ordinal
        }
        if (uploadVideos) {
            typeList += FileType.VIDEO.ordinal
        }
        if (uploadFiles) {
            typeList += FileType.UNKNOWN.ordinal
            typeList += FileType.AUDIO.ordinal
            typeList += FileType.DOC.ordinal
            typeList += FileType.TEXT.ordinal
            typeList += FileType.CONTACTS.ordinal
            typeList += FileType.FILE.ordinal
            typeList += FileType.PDF.ordinal
            typeList += FileType.EXCEL.ordinal
            typeList += FileType.APP.ordinal
        }

        // The stored index picks a limit in MiB: the default 1 gives 50 MiB, and 2 gives
        // 1024*1024*100 = 104,857,600 bytes. Any index outside 1 to 5 means no limit.
        val sizeLimit = when (DataStore.getInt("upload_size_index", 1)) {
            1 -> (1024 * 1024 * 50).toLong()
            2 -> (1024 * 1024 * 100).toLong()
            3 -> (1024 * 1024 * 200).toLong()
            4 -> (1024 * 1024 * 500).toLong()
            5 -> (1024 * 1024 * 1000).toLong()
            else -> Long.MAX_VALUE
        }

        var pendingUpload = dbRef.getPendingUpload(typeList, sizeLimit, 0)
        while (pendingUpload != null && !isStopped) {
            logVerbose("Uploading file : %s", pendingUpload.name)
            val file = java.io.File(pendingUpload.path)
            if (!file.exists() || file.length() == 0L) {
                logVerbose("File not found or empty : %s", pendingUpload.path)
                // A missing or empty file is passed over by asking for the next entry after its
                // id.
                pendingUpload = dbRef.getPendingUpload(typeList, sizeLimit, pendingUpload.id)
                continue
            }
            val folder = dbRef.getFolder(pendingUpload.folderId)

            val desc = DriveSync.buildDescription(pendingUpload, folder?.name)
            // Files go into Drive's app data folder. The requested fields include description
            // because the returned file is added to cachedFiles, whose descriptions other phases
            // parse.
            val fileMetadata = File()
                .setName(pendingUpload.name)
                .setDescription(desc)
                .setParents(listOf("appDataFolder"))

            val mediaContent = FileContent("*/*", file)
            val request = drive.files().create(fileMetadata, mediaContent)
                .setFields("id, name, size, description")

            // Stays null if execute throws, which is how the finally tells a finished upload from
            // a failed one.
            var uploadFile: File? = null
            try {
                val msg = "Uploading ${pendingUpload.name}..."
                if (!isStopped) {
                    setProgress(workDataOf("message" to msg))
                }
                request.mediaHttpUploader.setProgressListener { mediaUploader ->
                    if (isStopped) {
                        throw CancellationException()
                    }
                    val percent = (mediaUploader.progress * 100).roundToInt()
                    setProgressAsync(workDataOf("message" to "$msg($percent%)"))
                    logVerbose("Progress : %s", percent)
                }
                uploadFile = runInterruptible { request.execute() }
            } finally {
                val uploaded = uploadFile
                if (uploaded != null) {
                    val uploadedEntry = pendingUpload
                    // Record the upload even if the worker is being cancelled
                    pendingUpload = withContext(NonCancellable) {
                        // Linking the entry to its Drive id keeps the download scan from treating
                        // this copy as a new remote file; the next pending entry is then looked up
                        // after this one's id.
                        dbRef.setDriveId(uploadedEntry.id, uploaded.id)
                        DriveSync.cachedFiles?.add(uploaded)
                        dbRef.getPendingUpload(typeList, sizeLimit, uploadedEntry.id)
                    }
                } else {
                    // Remembered so that deleteFiles on the next run removes any copy of this
                    // entry that did reach Drive.
                    lastUploadFile = pendingUpload
                    logVerbose("Bug found : uploadedFile is null")
                }
                if (!isStopped) {
                    setProgress(Data.Builder().build())
                }
            }
        }
        logVerbose("Exiting upload files scope...")
        atomicStep.set(0)
    }

    /**
     * Processes type 5 tasks one at a time, always taking the first remaining one, by replacing
     * the Drive file's content and description with the local file and entry. Each branch deletes
     * the current task before fetching the next, which lets the loop end. An error from the update
     * call propagates with the task still stored.
     */
    private suspend fun updateFileContents(drive: Drive) {
        atomicStep.set(5)
        logVerbose("Handling update file content...")
        val dbRef = ClockDatabase.getDao(false)
        var updateFile = dbRef.getFirstTask(5)
        while (updateFile != null) {
            val file = dbRef.getFile(updateFile.fileId)
            file?.let {
                // Only the cached listing is searched; a task whose Drive file is absent from it
                // is dropped.
                val current = DriveSync.cachedFiles?.firstOrNull { cachedFile -> cachedFile.id == updateFile?.driveId }
                if (current == null) {
                    logVerbose("Cloud file not found : %s", updateFile.driveId)
                    dbRef.deleteTask(updateFile)
                    updateFile = dbRef.getFirstTask(5)
                    return@let
                }

                val localFile = java.io.File(file.path)
                if (!localFile.exists() || localFile.length() == 0L) {
                    logVerbose("Local file not exist : %s", file.path)
                    dbRef.deleteTask(updateFile)
                    updateFile = dbRef.getFirstTask(5)
                    return@let
                }

                if (!isStopped) {
                    val msg = "Updating ${file.name}..."
                    setProgress(workDataOf("message" to msg))
                }

                val mediaContent = FileContent("*/*", localFile)

                val folder = dbRef.getFolder(file.folderId)
                val desc = DriveSync.buildDescription(file, folder?.name)

                val updateInfo = File()
                    .setDescription(desc)

                logVerbose("Updating file : %s", file.name)
                val updatedFile = drive.files().update(current.id, updateInfo, mediaContent)
                    .setFields("id, name, size, description")
                    .execute()
                if (!isStopped) {
                    setProgress(Data.Builder().build())
                }
                // The cached entry is replaced so later lookups by this id see the new description
                // and size.
                DriveSync.cachedFiles?.remove(current)
                DriveSync.cachedFiles?.add(updatedFile)
                dbRef.deleteTask(updateFile)
                updateFile = dbRef.getFirstTask(5)
                DriveSync.fileEvents.tryEmit(Unit)
            } ?: run {
                logVerbose("%s fileId not found", updateFile.fileId)
                dbRef.deleteTask(updateFile)
                updateFile = dbRef.getFirstTask(5)
            }
        }
        logVerbose("Exiting update files scope...")
        atomicStep.set(0)
    }

    companion object {

        /**
         * Lives in the companion, so it carries over from one run to the next only within the same
         * process.
         */
        private var lastUploadFile: FileItem? = null
        /**
         * Set by schedule; read and cleared by doWorkLoop.
         */
        private val resyncRequested = AtomicBoolean()
        /**
         * Holds the number of the phase in progress: 1 delete, 2 content check, 3 download, 4
         * upload, 5 update. It is 0 between phases and after an error.
         */
        private val atomicStep = AtomicInteger()
        /**
         * Shared by every worker instance and by stopService.
         */
        private val mutex = Mutex()

        private fun logVerbose(log: String, vararg args: Any?) {
            Timber.d(log, *args)
        }

        /**
         * Cancels the unique work and then waits for the mutex, so it returns only after a running
         * doWorkLoop has released it; the lock is given back at once.
         */
        suspend fun stopService() {
            logVerbose("Stopping service...")
            cancelWork()
            mutex.lock()
            try {
                logVerbose("Service stopped")
            } finally {
                mutex.unlock()
            }
        }

        /**
         * Combines the unique work's state and progress with login and backup settings. Logged out
         * gives BLOCKED, backup disabled gives CANCELLED, and otherwise the first work info's
         * state, or BLOCKED when there is none.
         */
        fun observeStatus(context: Context): LiveData<Pair<WorkInfo.State, Data?>> {
            val workStatus = WorkManager.getInstance(context).getWorkInfosForUniqueWorkLiveData("CloudBackupService").map { all ->
                if (!DriveSync.isLoggedIn()) {
                    return@map WorkInfo.State.BLOCKED to null
                }
                if (!DataStore.getBoolean("isBackupEnabled", false)) {
                    return@map WorkInfo.State.CANCELLED to null
                }
                val status = all.firstOrNull()
                (status?.state ?: WorkInfo.State.BLOCKED) to status?.progress
            }
            // Watching the enabled flag makes the result update when backup is turned on or off:
            // while logged out, a change posts CANCELLED over the BLOCKED from the work mapping.
            val backupEnabled = DataStore.observe("isBackupEnabled") { }
            val result = MediatorLiveData<Pair<WorkInfo.State, Data?>>()
            result.addSource(workStatus) {
                result.postValue(it)
            }
            result.addSource(backupEnabled) {
                if (!DriveSync.isLoggedIn()) {
                    result.postValue(WorkInfo.State.CANCELLED to null)
                }
            }
            return result
        }

        @JvmStatic
        fun schedule(disconnect: Boolean, resync: Boolean) {
            val isLoggedIn = DriveSync.isLoggedIn()
            val isServiceRunning = DriveSync.isServiceRunning()

            if (!isLoggedIn || disconnect || !isServiceRunning) {
                cancelWork()
                if (!isLoggedIn || !isServiceRunning) {
                    return
                }
            }

            // With KEEP below, a new request is ignored while a run is queued or active. The flag
            // is how a resync reaches the running worker, which reruns every phase after uploads.
            if (resync) {
                resyncRequested.set(true)
            }

            val isWifiOnly = DataStore.getBoolean("isWifiOnly", false)

            // Wifi-only maps to an unmetered network; otherwise any connection will do.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(if (isWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                .build()

            val inputData = workDataOf(
                "cloudEmail" to DataStore.getString(
                    "cloudEmail",
                    null
                )
            )

            // Runs as expedited work while quota allows and falls back to normal work when it runs
            // out.
            val constraintQuickRequest =
                OneTimeWorkRequest.Builder(CloudBackupService::class.java)
                    .setInputData(inputData)
                    .setConstraints(constraints)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .addTag("CloudBackupService")
                    .build()

            logVerbose("Enqueueing work : %s", "CloudBackupService")

            // The unique name is the same one that observeStatus watches and cancelWork cancels.
            WorkManager.getInstance(MyApplication.getInstance())
                .enqueueUniqueWork("CloudBackupService", ExistingWorkPolicy.KEEP, constraintQuickRequest)
        }

        fun cancelWork() {
            WorkManager.getInstance(MyApplication.getInstance())
                .cancelUniqueWork("CloudBackupService")
        }
    }
}
