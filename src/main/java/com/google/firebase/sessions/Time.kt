package com.google.firebase.sessions

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.serialization.Serializable

@Serializable
internal class Time(val ms: Long) {
  /**
   * Both derived values are fixed at construction. seconds truncates toward zero, so 1999 ms gives
   * 1 and -1999 ms gives -1.
   */
  val us: Long = ms * 1000
  val seconds: Long = ms / 1000

  /**
   * Computes the [Duration] diff between this [Time] and the provided [Time].
   *
   * The result is the same as `this.ms - time.ms`.
   */
  fun durationSince(time: Time): Duration {
    // This is negative when time is later than this instance.
    return (ms - time.ms).milliseconds
  }

  /**
   * Only ms takes part in equality and hashing, and us and seconds always follow from it.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Time) return false

    return ms == other.ms
  }

  override fun hashCode(): Int {
    return ms.hashCode()
  }

  override fun toString(): String {
    return "Time(ms=$ms)"
  }
}
