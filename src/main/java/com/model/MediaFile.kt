/*
 * Holds one media item's id, name, path and title, with equality and hashing over exactly those
 * four values.
 */
package com.model

import com.google.common.base.Objects

class MediaFile(
    val id: Long,
    val name: String?,
    val path: String,
    private val title: String?
) {
    /**
     * Exposed to Java as a plain field and left out of equals and hashCode, so toggling it never
     * changes equality.
     */
    @JvmField
    var selected = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val mediaFile = other as MediaFile
        return (id == mediaFile.id && Objects.equal(name, mediaFile.name) && Objects.equal(path, mediaFile.path)
                && Objects.equal(title, mediaFile.title))
    }

    override fun hashCode(): Int {
        return Objects.hashCode(id, name, path, title)
    }
}
