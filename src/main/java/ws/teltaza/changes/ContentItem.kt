/*
 * Value holder for a content entry's name, its size, and whether it comes from a content URI.
 */
package ws.teltaza.changes

data class ContentItem(
    val name: String,
    val size: Long,
    val isContentUri: Boolean
)
