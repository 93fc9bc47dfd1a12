/*
 * Describes one media folder: its bucket id, display name, optional cover URI, path, item count
 * and visibility. Equality covers all six values, the private path included.
 */
package com.model

import android.net.Uri

class MediaFolder(
    val bucketId: String,
    val bucketDisplayName: String,
    val uri: Uri?,
    private val path: String,
    val count: Int,
    val visible: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaFolder) return false

        if (count != other.count) return false
        if (visible != other.visible) return false
        if (bucketId != other.bucketId) return false
        if (bucketDisplayName != other.bucketDisplayName) return false
        if (uri != other.uri) return false
        if (path != other.path) return false

        return true
    }

    /**
     * Folds in the same six fields that equals compares, multiplying by 31 at each step, and a
     * null uri adds 0, so equal folders always hash alike.
     */
    override fun hashCode(): Int {
        var result = count
        result = 31 * result + visible.hashCode()
        result = 31 * result + bucketId.hashCode()
        result = 31 * result + bucketDisplayName.hashCode()
        result = 31 * result + (uri?.hashCode() ?: 0)
        result = 31 * result + path.hashCode()
        return result
    }
}
