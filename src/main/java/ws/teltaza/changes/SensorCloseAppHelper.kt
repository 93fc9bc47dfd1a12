/*
 * Watches the accelerometer while the app process is resumed and, on the first screen-down
 * reading, sends the current activity home. updateFaceDownLock reads the "faceDown" setting and
 * either starts monitoring or cancels the shared job. Listener events pass through a callbackFlow,
 * a z-axis filter and a collector.
 */
package ws.teltaza.changes

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import timber.log.Timber
import ws.teltaza.DataStore
import ws.teltaza.MyApplication
import ws.teltaza.videoDownloader.Utility

object SensorCloseAppHelper {

  /**
   * Shared by start and stop; it stays set after the monitor finishes until updateFaceDownLock
   * clears it.
   */
  private var job: Job? = null

  private fun startSensorMonitoring() {
    // A finished or cancelled job does not block a restart; only an active one does.
    if (job != null && job?.isActive == true) {
      return // already running
    }

    val lifecycleOwner = ProcessLifecycleOwner.get()
    val context = MyApplication.getInstance()
    Timber.d("Face down lock started")

    job = lifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
      // The sensor listener lives only while the process is resumed and is removed when it leaves
      // that state.
      lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        try {
          callbackFlow<SensorEvent?> {
            val sensorManager = ContextCompat.getSystemService(
              context,
              SensorManager::class.java
            )

            val sensorEventListener = object : SensorEventListener {
              override fun onSensorChanged(event: SensorEvent?) {
                trySend(event)
              }

              override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                // no-op
              }
            }

            // The catch below turns this throw into a single null, which the filter drops, so
            // nothing is locked.
            val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
              ?: throw IllegalStateException("No accelerometer found")

            sensorManager.registerListener(
              sensorEventListener,
              accelerometer,
              SensorManager.SENSOR_DELAY_NORMAL
            )

            // Keeps the flow open until collection stops, then unregisters the listener.
            awaitClose { sensorManager.unregisterListener(sensorEventListener) }
          }
            .catch {
              emit(null)
            }
            // screen facing down: gravity lies on the negative z axis
            .filter { event -> event?.values?.let { it[2] in -10.0..-9.0 } == true }
            .flowOn(Dispatchers.IO)
            .collect {
              Timber.d("Face down detected locking application")
              MyApplication.getCurrentActivity()?.let {
                Utility.goToHome(it)
              }
              // Cancels the enclosing repeatOnLifecycle block scope after the first match, ending
              // collection.
              cancel()
            }
        } catch (e: Exception) {
          // Cancellation, including the one from cancel() above, is not logged.
          if (e !is CancellationException) {
            Timber.d("SensorManager exception : %s", e.message)
          }
        }
      }
    }
  }

  @JvmStatic
  fun hasAccelerometer(context: Context): Boolean {
    // False when no SensorManager is available or no default accelerometer exists.
    val sensorManager = ContextCompat.getSystemService(context, SensorManager::class.java)
      ?: return false
    val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    return accelerometer != null
  }

  @JvmStatic
  fun updateFaceDownLock() {
    if (DataStore.getBoolean("faceDown", false)) {
      startSensorMonitoring()
    } else {
      if (job != null) {
        Timber.d("Face down lock stopped")
      }
      job?.cancel()
      job = null
    }
  }
}
