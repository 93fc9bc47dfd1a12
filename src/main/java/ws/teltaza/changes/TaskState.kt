/*
 * States of a task: running, or ended as success, error or cancellation, with failure counts and,
 * except for Error, success counts and a list of Uris.
 */
package ws.teltaza.changes

import android.net.Uri

sealed class TaskState{
  data object Running : TaskState()
  data class Success(val success : Int, val failed : Int, val deleteList : List<Uri>) : TaskState()
  data class Error(val failed : Int) : TaskState()
  data class Cancelled(val success : Int, val failed : Int, val deleteList : List<Uri?>) : TaskState()
}
