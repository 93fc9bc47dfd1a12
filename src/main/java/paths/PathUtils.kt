package paths

/** Paths as the cloud backup keeps them in a Drive file's description. */
object PathUtils {

    /** The album name of a stored folder path: its last segment ("/a/Photos/" -> "Photos"), or null if blank. */
    @JvmStatic
    fun normalizePath(path: String): String? =
        path.trim().trimEnd('/').substringAfterLast('/').takeIf { it.isNotEmpty() }
}
