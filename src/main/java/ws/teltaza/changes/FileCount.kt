/*
 * Pairs a mutable file count with a fixed folder count.
 */
package ws.teltaza.changes

class FileCount(var files: Int, val folders: Int)
