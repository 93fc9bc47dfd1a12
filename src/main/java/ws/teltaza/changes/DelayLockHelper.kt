/*
 * Tracks a delay-lock flag controlled by the isDelayLock setting and by screen on/off broadcasts.
 * restoreDelayLock raises the flag from the setting. applyDelayLock either cancels the watcher job
 * or starts it. The watcher is a coroutine in the process lifecycle scope that registers a screen
 * receiver, sets isLocked to firstTime, and clears the flag when the screen turns off. The
 * receiver is unregistered when the flow closes.
 */
package ws.teltaza.changes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import timber.log.Timber
import ws.teltaza.DataStore
import ws.teltaza.MyApplication

object DelayLockHelper {
    /**
     * Written from the watcher coroutine on background dispatchers, and read by Java callers
     * through the static getter.
     */
    var isLocked = false
        @JvmStatic get
    private var job: Job? = null

    @JvmStatic
    fun restoreDelayLock() {
        // This only raises the flag; it never clears it when the setting is off.
        if (!DataStore.getBoolean("isDelayLock", false)) {
            return
        }

        isLocked = true
    }

    @JvmStatic
    @JvmOverloads
    fun applyDelayLock(firstTime: Boolean = false) {
        if (!DataStore.getBoolean("isDelayLock", false)) {
            job?.let {
                Timber.d("Delay lock stopped")
                it.cancel()
                job = null
            }
            return
        }

        startDelayLock(firstTime)
    }


    fun startDelayLock(firstTime: Boolean) {
        // An active job means the receiver is already registered, so a second start is ignored; a
        // cancelled or finished job is replaced.
        job?.let {
            if (it.isActive) {
                return
            }
        }

        val lifecycleOwner = ProcessLifecycleOwner.get()
        val app = MyApplication.getInstance()

        Timber.d("Delay lock started")
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            runCatching {
                callbackFlow {
                    val receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) {
                            if (intent.action == Intent.ACTION_SCREEN_ON) {
                                trySend(true)
                            } else if (intent.action == Intent.ACTION_SCREEN_OFF) {
                                trySend(false)
                            }
                        }
                    }

                    val intentFilter = IntentFilter().apply {
                        addAction(Intent.ACTION_SCREEN_ON)
                        addAction(Intent.ACTION_SCREEN_OFF)
                    }

                    ContextCompat.registerReceiver(
                        app,
                        receiver,
                        intentFilter,
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )

                    // Set after registration, so firstTime true starts locked and false starts
                    // unlocked.
                    isLocked = firstTime

                    awaitClose {
                        app.unregisterReceiver(receiver)
                    }
                }.catch {
                    isLocked = false
                    emit(false)
                }
                    .flowOn(Dispatchers.IO)
                    .collect {
                        // Screen on leaves the flag as it is; only screen off unlocks.
                        if (it) {
                            return@collect
                        }

                        // Screen turned off: clear the delay state
                        isLocked = false
                    }
            }
        }
    }

}
