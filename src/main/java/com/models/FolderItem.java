/*
 * A plain holder of a folder's full path and its final name part.
 */
package com.models;

/** A folder of the vault on disk. */
public class FolderItem {
    public String path;
    public String name;
}
