/*
 * Gson type token that captures Any as the type argument to deserialize into.
 */
package ws.teltaza.changes

import com.google.gson.reflect.TypeToken

class ClockChangesFromJson : TypeToken<Any>()
