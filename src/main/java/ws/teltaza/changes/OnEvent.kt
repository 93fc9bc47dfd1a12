/*
 * Kotlin lambdas convert to this callback, and callers may write listener(value).
 */
package ws.teltaza.changes

/** A callback that receives one value. */
fun interface OnEvent<T> {
    operator fun invoke(value: T)
}
