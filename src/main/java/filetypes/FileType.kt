package filetypes

/**
 * The kind of a vault file; its ordinal is stored in table_files.type, so the order of the
 * constants must never change.
 */
enum class FileType { PHOTO, VIDEO, AUDIO, APP, UNKNOWN, DOC, TEXT, CONTACTS, FILE, PDF, EXCEL }
