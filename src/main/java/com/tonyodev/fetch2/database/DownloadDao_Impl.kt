/*
 * Stores and loads download records in the SQLite `requests` table, turning each row into a
 * DownloadInfo and back. Writes go through three adapter objects that bind an entity's fields to
 * placeholders: one inserts a full row, one deletes by _id and one rewrites a full row matched by
 * _id. Each query method prepares its own SELECT, binds its arguments, looks up the twenty column
 * positions by name, then steps through the result and builds a fresh DownloadInfo for each row.
 * Priority, status, error, network type, enqueue action, headers and extras pass through one
 * shared Converter on write and through its matching to-functions on read. Every stored number or
 * text for those fields, and every filter or sort on them, therefore depends on that converter.
 * Write methods run inside a write transaction through performBlocking, and reads use a read-only
 * connection with no transaction.
 */
package com.tonyodev.fetch2.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import com.tonyodev.fetch2.Status
import kotlin.reflect.KClass

/**
 * DAO for the `requests` table. Every method blocks the calling thread until its database work is
 * done. The insert and update statements, their bind indices and the per-column reads in every
 * query method all describe the same twenty columns. A column that is added, removed or renamed
 * must change in all of them.
 */
public class DownloadDao_Impl(
  db: RoomDatabase,
) : DownloadDao {
  /**
   * Every method hands this handle to performBlocking, which supplies the connection for that one
   * call. The class keeps no connection of its own between calls.
   */
  private val __db: RoomDatabase = db

  /**
   * Inserts one complete row. The twenty placeholders are filled by position, so bind index N must
   * be the Nth column named in the query.
   */
  private val __insertAdapterOfDownloadInfo: EntityInsertAdapter<DownloadInfo> =
      object : EntityInsertAdapter<DownloadInfo>() {

    // OR ABORT: a constraint conflict fails only this statement and the call throws. No existing
    // row is overwritten.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `requests` (`_id`,`_namespace`,`_url`,`_file`,`_group`,`_priority`,`_headers`,`_written_bytes`,`_total_bytes`,`_status`,`_error`,`_network_type`,`_created`,`_tag`,`_enqueue_action`,`_identifier`,`_download_on_enqueue`,`_extras`,`_auto_retry_max_attempts`,`_auto_retry_attempts`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // _id is bound from the entity, so the stored row id is exactly the entity's value.
    protected override fun bind(statement: SQLiteStatement, entity: DownloadInfo) {
      // The Int id is widened to Long for binding, so any Int value is stored exactly. Reads
      // narrow it back with toInt.
      statement.bindLong(1, entity.getId().toLong())
      // Namespace, url and file go through bindText with no null branch, unlike _tag at index 14.
      // Each read method later takes them with getText and no isNull check.
      statement.bindText(2, entity.getNamespace())
      statement.bindText(3, entity.getUrl())
      statement.bindText(4, entity.getFile())
      // The group number is stored exactly. getByGroup later binds its argument widened the same
      // way, so equality holds for the same Int.
      statement.bindLong(5, entity.getGroup().toLong())
      // The stored number is whatever fromPriority returns. The ORDER BY _priority clauses below
      // sort on that number, so changing the converter changes queue order.
      statement.bindLong(6, __converter.fromPriority(entity.getPriority()).toLong())
      // The headers map is stored as one text value built by the converter. Reads turn it back
      // into a map with toHeaders.
      statement.bindText(7, __converter.fromHeaders(entity.getHeaders()))
      // Byte counts are already Long and are stored unchanged, with no conversion in either
      // direction.
      statement.bindLong(8, entity.getWrittenBytes())
      statement.bindLong(9, entity.getTotalBytes())
      // getByStatus and both ordered status queries bind this same fromStatus number as their
      // filter, and countActive compares it with the literal values in its SQL.
      statement.bindLong(10, __converter.fromStatus(entity.getStatus()).toLong())
      // Error and network type are stored as the integers their converter functions return. They
      // come back only through toError and toNetworkType, so each pair has to stay inverse.
      statement.bindLong(11, __converter.fromError(entity.getError()).toLong())
      statement.bindLong(12, __converter.fromNetworkType(entity.getNetworkType()).toLong())
      // _created is stored exactly as given. getByStatusOrderedDescending,
      // getByStatusOrderedAscending and getAllOrderedByCreated all sort on this raw number.
      statement.bindLong(13, entity.getCreated())
      // _tag is the only column ever written as NULL. A null tag becomes SQL NULL, not text.
      val _tmp: String? = entity.getTag()
      if (_tmp == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmp)
      }
      // As with status, the enqueue action is kept as the converter's integer and rebuilt with
      // toEnqueueAction on every read.
      statement.bindLong(15, __converter.fromEnqueueAction(entity.getEnqueueAction()).toLong())
      // The identifier is a Long that is stored and read back with no conversion. No query in this
      // class filters or sorts on it.
      statement.bindLong(16, entity.getIdentifier())
      // The Boolean is stored as 1 or 0.
      statement.bindLong(17, if (entity.getDownloadOnEnqueue()) 1L else 0L)
      // Extras are stored as one text value built by the converter and parsed back with toExtras
      // on read.
      statement.bindText(18, __converter.fromExtras(entity.getExtras()))
      // Both retry counters are Ints widened to Long here and narrowed with toInt on read, so
      // their values round-trip unchanged.
      statement.bindLong(19, entity.getAutoRetryMaxAttempts().toLong())
      statement.bindLong(20, entity.getAutoRetryAttempts().toLong())
    }
  }

  /**
   * Deletes by _id alone; every other field of the entity is ignored. An id with no row deletes
   * nothing and raises no error.
   */
  private val __deleteAdapterOfDownloadInfo: EntityDeleteOrUpdateAdapter<DownloadInfo> =
      object : EntityDeleteOrUpdateAdapter<DownloadInfo>() {

    // handle runs this statement for one entity, and handleMultiple runs it once for each list
    // element. Both use the same single-placeholder SQL.
    protected override fun createQuery(): String = "DELETE FROM `requests` WHERE `_id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: DownloadInfo) {
      // Only the id is bound, so an entity whose other fields are out of date still deletes the
      // row that currently holds that id.
      statement.bindLong(1, entity.getId().toLong())
    }
  }

  /**
   * Rewrites all twenty columns of the row whose _id matches the entity's id. An id with no row
   * changes nothing and inserts nothing.
   */
  private val __updateAdapterOfDownloadInfo: EntityDeleteOrUpdateAdapter<DownloadInfo> =
      object : EntityDeleteOrUpdateAdapter<DownloadInfo>() {

    // OR REPLACE: if the new values clash with a unique constraint held by a different row, SQLite
    // deletes that other row and then applies this update. That is more than a plain in-place
    // update.
    protected override fun createQuery(): String =
        "UPDATE OR REPLACE `requests` SET `_id` = ?,`_namespace` = ?,`_url` = ?,`_file` = ?,`_group` = ?,`_priority` = ?,`_headers` = ?,`_written_bytes` = ?,`_total_bytes` = ?,`_status` = ?,`_error` = ?,`_network_type` = ?,`_created` = ?,`_tag` = ?,`_enqueue_action` = ?,`_identifier` = ?,`_download_on_enqueue` = ?,`_extras` = ?,`_auto_retry_max_attempts` = ?,`_auto_retry_attempts` = ? WHERE `_id` = ?"

    // Indices 1 to 20 follow the SET list in the same order as the insert binding; index 21 is the
    // key.
    protected override fun bind(statement: SQLiteStatement, entity: DownloadInfo) {
      // Index 1 and index 21 both call getId at the moment of binding. The row changed is
      // therefore whichever one holds the entity's current id.
      statement.bindLong(1, entity.getId().toLong())
      statement.bindText(2, entity.getNamespace())
      statement.bindText(3, entity.getUrl())
      statement.bindText(4, entity.getFile())
      statement.bindLong(5, entity.getGroup().toLong())
      // A changed priority number moves the row within the ORDER BY _priority DESC results of both
      // ordered status queries the next time they run.
      statement.bindLong(6, __converter.fromPriority(entity.getPriority()).toLong())
      statement.bindText(7, __converter.fromHeaders(entity.getHeaders()))
      // Every column is written from the entity, so the row ends up equal to the entity in full,
      // byte counts and retry counters included, whatever the row held before.
      statement.bindLong(8, entity.getWrittenBytes())
      statement.bindLong(9, entity.getTotalBytes())
      statement.bindLong(10, __converter.fromStatus(entity.getStatus()).toLong())
      statement.bindLong(11, __converter.fromError(entity.getError()).toLong())
      statement.bindLong(12, __converter.fromNetworkType(entity.getNetworkType()).toLong())
      statement.bindLong(13, entity.getCreated())
      // As on insert, a null tag binds SQL NULL. Updating with a null tag clears a tag the row
      // already had rather than keeping it.
      val _tmp: String? = entity.getTag()
      if (_tmp == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmp)
      }
      statement.bindLong(15, __converter.fromEnqueueAction(entity.getEnqueueAction()).toLong())
      statement.bindLong(16, entity.getIdentifier())
      // The flag is again written as 1 or 0, and every read turns it back into a Boolean with a
      // non-zero test.
      statement.bindLong(17, if (entity.getDownloadOnEnqueue()) 1L else 0L)
      // Extras are rewritten as one whole text value. Nothing merges them with the extras already
      // stored in the row.
      statement.bindText(18, __converter.fromExtras(entity.getExtras()))
      statement.bindLong(19, entity.getAutoRetryMaxAttempts().toLong())
      // Index 20 is the last SET value. Index 21, bound next, belongs only to the WHERE clause.
      statement.bindLong(20, entity.getAutoRetryAttempts().toLong())
      // Index 21 feeds the WHERE clause. Index 1 sets _id to the same value, so the row keeps its
      // key. For an entity with id 7 the statement reads "SET _id = 7, … WHERE _id = 7".
      statement.bindLong(21, entity.getId().toLong())
    }
  }

  /**
   * The adapters above use this field from their bind methods. Those run only when a DAO method is
   * called, after construction has finished, so the converter is already set even though it is
   * declared below them.
   */
  private val __converter: Converter = Converter()

  /**
   * Updates one row in its own write transaction.
   */
  public override fun update(download: DownloadInfo) {
    // Arguments false, true: a writable connection, inside a transaction that rolls back if the
    // block throws.
    performBlocking(__db, false, true) { _connection ->
      __updateAdapterOfDownloadInfo.handle(_connection, download)
    }
  }

  /**
   * Returns all rows whose _group equals group, in no guaranteed order because the query has no
   * ORDER BY. A group with no rows gives an empty list.
   */
  public override fun getByGroup(group: Int): List<DownloadInfo> {
    // The filter is _group alone, so rows from every namespace that share the group number come
    // back together.
    val _sql: String = "SELECT * FROM requests WHERE _group = ?"
    // Arguments true, false: a read-only connection with no transaction.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try begins right after prepare, so the finally that closes the statement covers
      // everything from binding onward.
      try {
        // SQLite numbers placeholders from 1, and this query has a single one.
        var _argIndex: Int = 1
        // Widening the Int to Long matches how bind index 5 stored the group, so the comparison is
        // between equal integers.
        _stmt.bindLong(_argIndex, group.toLong())
        // Columns are found by name because SELECT * fixes no positions here. A missing column
        // throws at this point, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "_namespace")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "_url")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "_file")
        val _columnIndexOfGroup: Int = getColumnIndexOrThrow(_stmt, "_group")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "_priority")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "_headers")
        val _columnIndexOfWrittenBytes: Int = getColumnIndexOrThrow(_stmt, "_written_bytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "_total_bytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "_status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "_error")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "_network_type")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "_created")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "_tag")
        val _columnIndexOfEnqueueAction: Int = getColumnIndexOrThrow(_stmt, "_enqueue_action")
        val _columnIndexOfIdentifier: Int = getColumnIndexOrThrow(_stmt, "_identifier")
        val _columnIndexOfDownloadOnEnqueue: Int = getColumnIndexOrThrow(_stmt, "_download_on_enqueue")
        val _columnIndexOfExtras: Int = getColumnIndexOrThrow(_stmt, "_extras")
        val _columnIndexOfAutoRetryMaxAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_max_attempts")
        // The twenty lookups run once per call, before the loop, and every row read below reuses
        // these cached positions.
        val _columnIndexOfAutoRetryAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_attempts")
        // Stays empty when no row matches, so callers get an empty list rather than null.
        val _result: MutableList<DownloadInfo> = mutableListOf()
        // step returns true while a row is ready and false once the results are used up. With no
        // match, the loop body never runs.
        while (_stmt.step()) {
          val _item: DownloadInfo
          // Each row gets a fresh DownloadInfo filled through setters. No object in the result is
          // shared with another row.
          _item = DownloadInfo()
          val _tmpId: Int
          // The id is read as Long and narrowed with toInt. An id written from the Int getter
          // always fits, so a stored 7 reads back as 7.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          _item.setId(_tmpId)
          val _tmpNamespace: String
          // Namespace is read with getText and no isNull check, matching the write path, which
          // always binds it as text.
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          _item.setNamespace(_tmpNamespace)
          val _tmpUrl: String
          // The url comes back exactly as stored. Nothing in this class changes it on either side.
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          _item.setUrl(_tmpUrl)
          val _tmpFile: String
          // The file text comes back as stored. getByFile matches this same column by exact text.
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          _item.setFile(_tmpFile)
          val _tmpGroup: Int
          // Group is narrowed the same way as the id and comes back equal to the argument that
          // selected this row.
          _tmpGroup = _stmt.getLong(_columnIndexOfGroup).toInt()
          _item.setGroup(_tmpGroup)
          val _tmp: Int
          // The converter turns the stored integer back into a priority. It must stay the inverse
          // of fromPriority used when writing.
          _tmp = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpPriority = __converter.toPriority(_tmp)
          _item.setPriority(_tmpPriority)
          val _tmp_1: String
          // Headers and extras are read with getText without a NULL check. The write path always
          // binds text for both.
          _tmp_1 = _stmt.getText(_columnIndexOfHeaders)
          val _tmpHeaders: Map<String, String>
          // toHeaders has to accept exactly the text that fromHeaders produced. A change of format
          // on one side alone breaks every read.
          _tmpHeaders = __converter.toHeaders(_tmp_1)
          _item.setHeaders(_tmpHeaders)
          val _tmpWrittenBytes: Long
          _tmpWrittenBytes = _stmt.getLong(_columnIndexOfWrittenBytes)
          _item.setWrittenBytes(_tmpWrittenBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          // Total bytes are copied unchanged. This class does no arithmetic on either byte count.
          _item.setTotalBytes(_tmpTotalBytes)
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus: Status
          _tmpStatus = __converter.toStatus(_tmp_2)
          _item.setStatus(_tmpStatus)
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfError).toInt()
          // Error is rebuilt with toError and network type with toNetworkType below. Each undoes
          // the matching from-function used at bind index 11 or 12.
          val _tmpError = __converter.toError(_tmp_3)
          _item.setError(_tmpError)
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfNetworkType).toInt()
          val _tmpNetworkType = __converter.toNetworkType(_tmp_4)
          _item.setNetworkType(_tmpNetworkType)
          val _tmpCreated: Long
          _tmpCreated = _stmt.getLong(_columnIndexOfCreated)
          // created is copied straight into the entity. It is the same value the ordered queries
          // sort on.
          _item.setCreated(_tmpCreated)
          // Unlike the other text columns, _tag is tested with isNull before getText. NULL becomes
          // a null tag, and stored text comes back unchanged.
          val _tmpTag: String?
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag)
          }
          _item.setTag(_tmpTag)
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfEnqueueAction).toInt()
          // The enqueue action is decoded with toEnqueueAction, the inverse of the function used
          // at bind index 15.
          val _tmpEnqueueAction = __converter.toEnqueueAction(_tmp_5)
          _item.setEnqueueAction(_tmpEnqueueAction)
          val _tmpIdentifier: Long
          _tmpIdentifier = _stmt.getLong(_columnIndexOfIdentifier)
          _item.setIdentifier(_tmpIdentifier)
          val _tmp_6: Int
          // The flag is narrowed to Int before the test. Insert and update only ever write 1 or 0
          // for it.
          _tmp_6 = _stmt.getLong(_columnIndexOfDownloadOnEnqueue).toInt()
          // Any non-zero stored value reads as true, not only 1.
          _item.setDownloadOnEnqueue(_tmp_6 != 0)
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfExtras)
          // toExtras rebuilds the extras from the single text value written at bind index 18.
          val _tmpExtras = __converter.toExtras(_tmp_7)
          _item.setExtras(_tmpExtras)
          val _tmpAutoRetryMaxAttempts: Int
          _tmpAutoRetryMaxAttempts = _stmt.getLong(_columnIndexOfAutoRetryMaxAttempts).toInt()
          _item.setAutoRetryMaxAttempts(_tmpAutoRetryMaxAttempts)
          val _tmpAutoRetryAttempts: Int
          // Both retry counters are narrowed with toInt. They always fit, because they were
          // written from Int getters.
          _tmpAutoRetryAttempts = _stmt.getLong(_columnIndexOfAutoRetryAttempts).toInt()
          _item.setAutoRetryAttempts(_tmpAutoRetryAttempts)
          // Rows are appended in the order step yields them. That order is not fixed, because this
          // query has no ORDER BY.
          _result.add(_item)
        }
        // The list is the block's last expression, so performBlocking hands it back. The finally
        // closes the statement before the method returns.
        _result
      } finally {
        // The prepared statement is closed even when binding, a column lookup or a converter
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Every row is updated in one transaction, so a failure on any row rolls back the whole batch.
   * An empty list runs no statements.
   */
  public override fun updateAll(downloadInfoList: List<DownloadInfo>) {
    // If the list holds two entities with the same id, both updates run in list order and the row
    // keeps the later one's values. An entity whose id has no row is passed over.
    performBlocking(__db, false, true) { _connection ->
      __updateAdapterOfDownloadInfo.handleMultiple(_connection, downloadInfoList)
    }
  }

  /**
   * Returns the SQLite rowid of the new row. A constraint conflict throws instead of returning.
   */
  public override fun insert(downloadInfo: DownloadInfo): Long = performBlocking(__db, false, true) {
      _connection ->
    val _result: Long = __insertAdapterOfDownloadInfo.insertAndReturnId(_connection, downloadInfo)
    // The rowid from insertAndReturnId is the block's last expression and becomes the method's
    // return value.
    _result
  }

  /**
   * Removes every row in one unconditional statement, across all namespaces and groups, inside a
   * write transaction.
   */
  public override fun deleteAll() {
    // The statement has no WHERE clause and no placeholders, so it is prepared and run with
    // nothing bound.
    val _sql: String = "DELETE FROM requests"
    // Because it runs inside a write transaction, a failure part way leaves the table as it was
    // before the call.
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A DELETE produces no result rows, so one step runs it to completion.
        _stmt.step()
      } finally {
        // The statement is closed whether or not step throws.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes each entity by _id within one transaction. Ids with no row are passed over silently,
   * and an empty list does nothing.
   */
  public override fun delete(downloadInfoList: List<DownloadInfo>) {
    // Each element's id is deleted in list order. An id listed twice deletes its row on the first
    // pass and matches nothing on the second, with no error.
    performBlocking(__db, false, true) { _connection ->
      __deleteAdapterOfDownloadInfo.handleMultiple(_connection, downloadInfoList)
    }
  }

  /**
   * Matches the integer that fromStatus produces for status. Rows agree with this filter only
   * while that mapping is unchanged. Order is not guaranteed.
   */
  public override fun getByStatus(status: Status): List<DownloadInfo> {
    // Only _status is filtered. Namespace and group play no part, so rows with that status from
    // every namespace come back.
    val _sql: String = "SELECT * FROM requests WHERE _status = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The status is converted exactly as on write, so the bound number equals the stored one.
        val _tmp: Int = __converter.fromStatus(status)
        // The converted status is widened to Long, the same form bind index 10 used on write.
        _stmt.bindLong(_argIndex, _tmp.toLong())
        // Columns are looked up by name after binding. Their positions depend only on the prepared
        // SQL, not on the bound value.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "_namespace")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "_url")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "_file")
        val _columnIndexOfGroup: Int = getColumnIndexOrThrow(_stmt, "_group")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "_priority")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "_headers")
        val _columnIndexOfWrittenBytes: Int = getColumnIndexOrThrow(_stmt, "_written_bytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "_total_bytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "_status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "_error")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "_network_type")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "_created")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "_tag")
        val _columnIndexOfEnqueueAction: Int = getColumnIndexOrThrow(_stmt, "_enqueue_action")
        val _columnIndexOfIdentifier: Int = getColumnIndexOrThrow(_stmt, "_identifier")
        val _columnIndexOfDownloadOnEnqueue: Int = getColumnIndexOrThrow(_stmt, "_download_on_enqueue")
        val _columnIndexOfExtras: Int = getColumnIndexOrThrow(_stmt, "_extras")
        val _columnIndexOfAutoRetryMaxAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_max_attempts")
        val _columnIndexOfAutoRetryAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_attempts")
        // Zero matches need no special case: the loop adds nothing, and the caller gets this empty
        // list.
        val _result: MutableList<DownloadInfo> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadInfo
          _item = DownloadInfo()
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          _item.setId(_tmpId)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          _item.setNamespace(_tmpNamespace)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          _item.setUrl(_tmpUrl)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          _item.setFile(_tmpFile)
          val _tmpGroup: Int
          _tmpGroup = _stmt.getLong(_columnIndexOfGroup).toInt()
          _item.setGroup(_tmpGroup)
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPriority).toInt()
          // Priority is decoded for each row, but in this unordered query it has no effect on
          // where the row lands in the list.
          val _tmpPriority = __converter.toPriority(_tmp_1)
          _item.setPriority(_tmpPriority)
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfHeaders)
          val _tmpHeaders: Map<String, String>
          _tmpHeaders = __converter.toHeaders(_tmp_2)
          _item.setHeaders(_tmpHeaders)
          val _tmpWrittenBytes: Long
          _tmpWrittenBytes = _stmt.getLong(_columnIndexOfWrittenBytes)
          _item.setWrittenBytes(_tmpWrittenBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          _item.setTotalBytes(_tmpTotalBytes)
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus: Status
          _tmpStatus = __converter.toStatus(_tmp_3)
          _item.setStatus(_tmpStatus)
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfError).toInt()
          val _tmpError = __converter.toError(_tmp_4)
          _item.setError(_tmpError)
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfNetworkType).toInt()
          val _tmpNetworkType = __converter.toNetworkType(_tmp_5)
          _item.setNetworkType(_tmpNetworkType)
          val _tmpCreated: Long
          _tmpCreated = _stmt.getLong(_columnIndexOfCreated)
          _item.setCreated(_tmpCreated)
          val _tmpTag: String?
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag)
          }
          _item.setTag(_tmpTag)
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfEnqueueAction).toInt()
          val _tmpEnqueueAction = __converter.toEnqueueAction(_tmp_6)
          _item.setEnqueueAction(_tmpEnqueueAction)
          val _tmpIdentifier: Long
          _tmpIdentifier = _stmt.getLong(_columnIndexOfIdentifier)
          _item.setIdentifier(_tmpIdentifier)
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfDownloadOnEnqueue).toInt()
          _item.setDownloadOnEnqueue(_tmp_7 != 0)
          val _tmp_8: String
          _tmp_8 = _stmt.getText(_columnIndexOfExtras)
          val _tmpExtras = __converter.toExtras(_tmp_8)
          _item.setExtras(_tmpExtras)
          val _tmpAutoRetryMaxAttempts: Int
          _tmpAutoRetryMaxAttempts = _stmt.getLong(_columnIndexOfAutoRetryMaxAttempts).toInt()
          _item.setAutoRetryMaxAttempts(_tmpAutoRetryMaxAttempts)
          val _tmpAutoRetryAttempts: Int
          _tmpAutoRetryAttempts = _stmt.getLong(_columnIndexOfAutoRetryAttempts).toInt()
          _item.setAutoRetryAttempts(_tmpAutoRetryAttempts)
          // Items stand in whatever order SQLite returned the rows, since no ORDER BY is given.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row, with no filter and no ORDER BY. An empty table yields an empty list.
   */
  public override fun get(): List<DownloadInfo> {
    // With no WHERE clause nothing is bound, so column lookup starts right after prepare.
    val _sql: String = "SELECT * FROM requests"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement prepared above is closed in the finally below, even if a lookup or a
      // converter throws.
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "_namespace")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "_url")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "_file")
        val _columnIndexOfGroup: Int = getColumnIndexOrThrow(_stmt, "_group")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "_priority")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "_headers")
        val _columnIndexOfWrittenBytes: Int = getColumnIndexOrThrow(_stmt, "_written_bytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "_total_bytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "_status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "_error")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "_network_type")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "_created")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "_tag")
        val _columnIndexOfEnqueueAction: Int = getColumnIndexOrThrow(_stmt, "_enqueue_action")
        val _columnIndexOfIdentifier: Int = getColumnIndexOrThrow(_stmt, "_identifier")
        val _columnIndexOfDownloadOnEnqueue: Int = getColumnIndexOrThrow(_stmt, "_download_on_enqueue")
        val _columnIndexOfExtras: Int = getColumnIndexOrThrow(_stmt, "_extras")
        val _columnIndexOfAutoRetryMaxAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_max_attempts")
        val _columnIndexOfAutoRetryAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_attempts")
        // Every row in the table becomes one element, so the list's size equals the row count at
        // the time of the read.
        val _result: MutableList<DownloadInfo> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadInfo
          _item = DownloadInfo()
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          _item.setId(_tmpId)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          _item.setNamespace(_tmpNamespace)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          _item.setUrl(_tmpUrl)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          _item.setFile(_tmpFile)
          val _tmpGroup: Int
          _tmpGroup = _stmt.getLong(_columnIndexOfGroup).toInt()
          _item.setGroup(_tmpGroup)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpPriority = __converter.toPriority(_tmp)
          _item.setPriority(_tmpPriority)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfHeaders)
          val _tmpHeaders: Map<String, String>
          _tmpHeaders = __converter.toHeaders(_tmp_1)
          _item.setHeaders(_tmpHeaders)
          val _tmpWrittenBytes: Long
          _tmpWrittenBytes = _stmt.getLong(_columnIndexOfWrittenBytes)
          _item.setWrittenBytes(_tmpWrittenBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          _item.setTotalBytes(_tmpTotalBytes)
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus: Status
          _tmpStatus = __converter.toStatus(_tmp_2)
          _item.setStatus(_tmpStatus)
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfError).toInt()
          val _tmpError = __converter.toError(_tmp_3)
          _item.setError(_tmpError)
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfNetworkType).toInt()
          val _tmpNetworkType = __converter.toNetworkType(_tmp_4)
          _item.setNetworkType(_tmpNetworkType)
          val _tmpCreated: Long
          _tmpCreated = _stmt.getLong(_columnIndexOfCreated)
          _item.setCreated(_tmpCreated)
          val _tmpTag: String?
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag)
          }
          _item.setTag(_tmpTag)
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfEnqueueAction).toInt()
          val _tmpEnqueueAction = __converter.toEnqueueAction(_tmp_5)
          _item.setEnqueueAction(_tmpEnqueueAction)
          val _tmpIdentifier: Long
          _tmpIdentifier = _stmt.getLong(_columnIndexOfIdentifier)
          _item.setIdentifier(_tmpIdentifier)
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfDownloadOnEnqueue).toInt()
          _item.setDownloadOnEnqueue(_tmp_6 != 0)
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfExtras)
          val _tmpExtras = __converter.toExtras(_tmp_7)
          _item.setExtras(_tmpExtras)
          val _tmpAutoRetryMaxAttempts: Int
          _tmpAutoRetryMaxAttempts = _stmt.getLong(_columnIndexOfAutoRetryMaxAttempts).toInt()
          _item.setAutoRetryMaxAttempts(_tmpAutoRetryMaxAttempts)
          val _tmpAutoRetryAttempts: Int
          _tmpAutoRetryAttempts = _stmt.getLong(_columnIndexOfAutoRetryAttempts).toInt()
          _item.setAutoRetryAttempts(_tmpAutoRetryAttempts)
          _result.add(_item)
        }
        // The full list goes back to the caller through performBlocking once the statement is
        // closed.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds one placeholder per id. For ids [4, 9, 12] the SQL ends "IN (?,?,?)". The SQL depends
   * only on the list size, so it is built before a connection is taken.
   */
  public override fun getByIds(ids: List<Int>): List<DownloadInfo> {
    // The SQL is built on each call, because its length grows with the number of ids.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM requests WHERE _id IN (")
    // With an empty list _inputSize is 0, no placeholder is added and the SQL ends "IN ()". SQLite
    // accepts an empty IN list and matches no row, so the result is empty.
    val _inputSize: Int = ids.size
    // Each id becomes a bound parameter. A list longer than SQLite's host-parameter limit makes
    // prepare fail.
    appendPlaceholders(_stringBuilder, _inputSize)
    // The closing parenthesis completes the list. For three ids the whole text is "SELECT * FROM
    // requests WHERE _id IN (?,?,?)".
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds in list order, so the Nth id fills the Nth placeholder, starting at index 1.
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          // The index moves up after each bind. With ids [4, 9, 12], 4 goes to index 1, 9 to index
          // 2 and 12 to index 3, and _argIndex ends at 4.
          _argIndex++
        }
        // Columns are looked up after every id is bound. Their positions depend only on the
        // prepared SQL, so the lookups give the same result as before binding.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "_namespace")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "_url")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "_file")
        val _columnIndexOfGroup: Int = getColumnIndexOrThrow(_stmt, "_group")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "_priority")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "_headers")
        val _columnIndexOfWrittenBytes: Int = getColumnIndexOrThrow(_stmt, "_written_bytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "_total_bytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "_status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "_error")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "_network_type")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "_created")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "_tag")
        val _columnIndexOfEnqueueAction: Int = getColumnIndexOrThrow(_stmt, "_enqueue_action")
        val _columnIndexOfIdentifier: Int = getColumnIndexOrThrow(_stmt, "_identifier")
        val _columnIndexOfDownloadOnEnqueue: Int = getColumnIndexOrThrow(_stmt, "_download_on_enqueue")
        val _columnIndexOfExtras: Int = getColumnIndexOrThrow(_stmt, "_extras")
        val _columnIndexOfAutoRetryMaxAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_max_attempts")
        val _columnIndexOfAutoRetryAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_attempts")
        // The list holds one element per matching row. Ids with no row leave no entry, so the list
        // can be shorter than ids.
        val _result: MutableList<DownloadInfo> = mutableListOf()
        // A repeated id still matches its row only once. Rows come back in no guaranteed order,
        // not in the order of ids.
        while (_stmt.step()) {
          val _item_1: DownloadInfo
          _item_1 = DownloadInfo()
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          _item_1.setId(_tmpId)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          _item_1.setNamespace(_tmpNamespace)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          _item_1.setUrl(_tmpUrl)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          _item_1.setFile(_tmpFile)
          val _tmpGroup: Int
          _tmpGroup = _stmt.getLong(_columnIndexOfGroup).toInt()
          _item_1.setGroup(_tmpGroup)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpPriority = __converter.toPriority(_tmp)
          _item_1.setPriority(_tmpPriority)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfHeaders)
          val _tmpHeaders: Map<String, String>
          _tmpHeaders = __converter.toHeaders(_tmp_1)
          _item_1.setHeaders(_tmpHeaders)
          val _tmpWrittenBytes: Long
          _tmpWrittenBytes = _stmt.getLong(_columnIndexOfWrittenBytes)
          _item_1.setWrittenBytes(_tmpWrittenBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          _item_1.setTotalBytes(_tmpTotalBytes)
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus: Status
          _tmpStatus = __converter.toStatus(_tmp_2)
          _item_1.setStatus(_tmpStatus)
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfError).toInt()
          val _tmpError = __converter.toError(_tmp_3)
          _item_1.setError(_tmpError)
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfNetworkType).toInt()
          val _tmpNetworkType = __converter.toNetworkType(_tmp_4)
          _item_1.setNetworkType(_tmpNetworkType)
          val _tmpCreated: Long
          _tmpCreated = _stmt.getLong(_columnIndexOfCreated)
          _item_1.setCreated(_tmpCreated)
          val _tmpTag: String?
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag)
          }
          _item_1.setTag(_tmpTag)
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfEnqueueAction).toInt()
          val _tmpEnqueueAction = __converter.toEnqueueAction(_tmp_5)
          _item_1.setEnqueueAction(_tmpEnqueueAction)
          val _tmpIdentifier: Long
          _tmpIdentifier = _stmt.getLong(_columnIndexOfIdentifier)
          _item_1.setIdentifier(_tmpIdentifier)
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfDownloadOnEnqueue).toInt()
          _item_1.setDownloadOnEnqueue(_tmp_6 != 0)
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfExtras)
          val _tmpExtras = __converter.toExtras(_tmp_7)
          _item_1.setExtras(_tmpExtras)
          val _tmpAutoRetryMaxAttempts: Int
          _tmpAutoRetryMaxAttempts = _stmt.getLong(_columnIndexOfAutoRetryMaxAttempts).toInt()
          _item_1.setAutoRetryMaxAttempts(_tmpAutoRetryMaxAttempts)
          val _tmpAutoRetryAttempts: Int
          _tmpAutoRetryAttempts = _stmt.getLong(_columnIndexOfAutoRetryAttempts).toInt()
          _item_1.setAutoRetryAttempts(_tmpAutoRetryAttempts)
          // Each matched row is added exactly once, as step visits each row a single time.
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row whose _file equals file, or null when none does. With no ORDER BY, it is not
   * fixed which row comes first when several share the same file.
   */
  public override fun getByFile(file: String): DownloadInfo? {
    // Only one row is read, even if several share this file value.
    val _sql: String = "SELECT * FROM requests WHERE _file = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // There is a single placeholder, at index 1, and it takes the file text.
        var _argIndex: Int = 1
        // The file is matched as exact text, so paths that differ only in spelling or separators
        // do not match.
        _stmt.bindText(_argIndex, file)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "_namespace")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "_url")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "_file")
        val _columnIndexOfGroup: Int = getColumnIndexOrThrow(_stmt, "_group")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "_priority")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "_headers")
        val _columnIndexOfWrittenBytes: Int = getColumnIndexOrThrow(_stmt, "_written_bytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "_total_bytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "_status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "_error")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "_network_type")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "_created")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "_tag")
        val _columnIndexOfEnqueueAction: Int = getColumnIndexOrThrow(_stmt, "_enqueue_action")
        val _columnIndexOfIdentifier: Int = getColumnIndexOrThrow(_stmt, "_identifier")
        val _columnIndexOfDownloadOnEnqueue: Int = getColumnIndexOrThrow(_stmt, "_download_on_enqueue")
        val _columnIndexOfExtras: Int = getColumnIndexOrThrow(_stmt, "_extras")
        val _columnIndexOfAutoRetryMaxAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_max_attempts")
        val _columnIndexOfAutoRetryAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_attempts")
        // _result is a val assigned on exactly one of the two branches below, so each path sets it
        // once.
        val _result: DownloadInfo?
        if (_stmt.step()) {
          // Only the first row that step yields is mapped. The statement is closed without
          // stepping again, so further matches are never read.
          _result = DownloadInfo()
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          // The row's own _id is read back, so the caller learns which id holds this file.
          _result.setId(_tmpId)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          _result.setNamespace(_tmpNamespace)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          _result.setUrl(_tmpUrl)
          val _tmpFile_1: String
          _tmpFile_1 = _stmt.getText(_columnIndexOfFile)
          // The stored file text equals the argument, because the WHERE clause matched it exactly.
          _result.setFile(_tmpFile_1)
          val _tmpGroup: Int
          _tmpGroup = _stmt.getLong(_columnIndexOfGroup).toInt()
          _result.setGroup(_tmpGroup)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpPriority = __converter.toPriority(_tmp)
          _result.setPriority(_tmpPriority)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfHeaders)
          val _tmpHeaders: Map<String, String>
          _tmpHeaders = __converter.toHeaders(_tmp_1)
          _result.setHeaders(_tmpHeaders)
          val _tmpWrittenBytes: Long
          _tmpWrittenBytes = _stmt.getLong(_columnIndexOfWrittenBytes)
          _result.setWrittenBytes(_tmpWrittenBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          _result.setTotalBytes(_tmpTotalBytes)
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus: Status
          _tmpStatus = __converter.toStatus(_tmp_2)
          _result.setStatus(_tmpStatus)
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfError).toInt()
          val _tmpError = __converter.toError(_tmp_3)
          _result.setError(_tmpError)
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfNetworkType).toInt()
          val _tmpNetworkType = __converter.toNetworkType(_tmp_4)
          _result.setNetworkType(_tmpNetworkType)
          val _tmpCreated: Long
          _tmpCreated = _stmt.getLong(_columnIndexOfCreated)
          _result.setCreated(_tmpCreated)
          val _tmpTag: String?
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag)
          }
          _result.setTag(_tmpTag)
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfEnqueueAction).toInt()
          val _tmpEnqueueAction = __converter.toEnqueueAction(_tmp_5)
          _result.setEnqueueAction(_tmpEnqueueAction)
          val _tmpIdentifier: Long
          _tmpIdentifier = _stmt.getLong(_columnIndexOfIdentifier)
          _result.setIdentifier(_tmpIdentifier)
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfDownloadOnEnqueue).toInt()
          _result.setDownloadOnEnqueue(_tmp_6 != 0)
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfExtras)
          val _tmpExtras = __converter.toExtras(_tmp_7)
          _result.setExtras(_tmpExtras)
          val _tmpAutoRetryMaxAttempts: Int
          _tmpAutoRetryMaxAttempts = _stmt.getLong(_columnIndexOfAutoRetryMaxAttempts).toInt()
          _result.setAutoRetryMaxAttempts(_tmpAutoRetryMaxAttempts)
          val _tmpAutoRetryAttempts: Int
          _tmpAutoRetryAttempts = _stmt.getLong(_columnIndexOfAutoRetryAttempts).toInt()
          _result.setAutoRetryAttempts(_tmpAutoRetryAttempts)
        } else {
          // Null here means no row has this file; it is not an error.
          _result = null
        }
        // The mapped row or null becomes the return value once the finally has closed the
        // statement.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one row by _id in its own write transaction.
   */
  public override fun delete(downloadInfo: DownloadInfo) {
    // handle removes this one entity. The list overload removes several in a single transaction
    // instead of one transaction per call.
    performBlocking(__db, false, true) { _connection ->
      __deleteAdapterOfDownloadInfo.handle(_connection, downloadInfo)
    }
  }

  /**
   * Counts rows whose stored status integer is 1 or 2. The literals are compared with the numbers
   * fromStatus writes, so changing the converter's numbers without changing this query changes
   * what is counted.
   */
  public override fun countActive(): Int {
    // The two status numbers sit in the SQL text itself, so nothing is bound and the statement
    // runs as prepared.
    val _sql: String = "SELECT COUNT(*) FROM requests WHERE _status = 1 OR _status = 2"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) with no GROUP BY yields exactly one row, 0 on an empty table, so this branch is
        // the one taken.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 of the single result row holds the count.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // This fallback covers a statement that yields no row; the count is then reported as 0.
          _result = 0
        }
        // The count is narrowed to Int and becomes both the block's value and the method's return
        // value.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows with the given status, highest stored priority number first, and within one priority the
   * newest _created first. Priority sorts on the converter's integer, so the order follows
   * fromPriority's numbers.
   */
  public override fun getByStatusOrderedDescending(status: Status): List<DownloadInfo> {
    // Example: rows with (priority, created) of (2,10), (2,30) and (1,20) come back as (2,30),
    // (2,10), (1,20). Rows equal in both keys have no fixed order between them.
    val _sql: String =
        "SELECT * FROM requests WHERE _status = ? ORDER BY _priority DESC, _created DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The one placeholder is the status filter. Both sort keys come from the SQL text and need
        // no binding.
        val _tmp: Int = __converter.fromStatus(status)
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "_namespace")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "_url")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "_file")
        val _columnIndexOfGroup: Int = getColumnIndexOrThrow(_stmt, "_group")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "_priority")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "_headers")
        val _columnIndexOfWrittenBytes: Int = getColumnIndexOrThrow(_stmt, "_written_bytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "_total_bytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "_status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "_error")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "_network_type")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "_created")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "_tag")
        val _columnIndexOfEnqueueAction: Int = getColumnIndexOrThrow(_stmt, "_enqueue_action")
        val _columnIndexOfIdentifier: Int = getColumnIndexOrThrow(_stmt, "_identifier")
        val _columnIndexOfDownloadOnEnqueue: Int = getColumnIndexOrThrow(_stmt, "_download_on_enqueue")
        val _columnIndexOfExtras: Int = getColumnIndexOrThrow(_stmt, "_extras")
        val _columnIndexOfAutoRetryMaxAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_max_attempts")
        val _columnIndexOfAutoRetryAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_attempts")
        val _result: MutableList<DownloadInfo> = mutableListOf()
        // Each step follows the ORDER BY, so appending in step order keeps the sorted sequence.
        while (_stmt.step()) {
          val _item: DownloadInfo
          _item = DownloadInfo()
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          _item.setId(_tmpId)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          _item.setNamespace(_tmpNamespace)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          _item.setUrl(_tmpUrl)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          _item.setFile(_tmpFile)
          val _tmpGroup: Int
          _tmpGroup = _stmt.getLong(_columnIndexOfGroup).toInt()
          _item.setGroup(_tmpGroup)
          val _tmp_1: Int
          // Priority was the first sort key, so the stored priority numbers behind these items
          // never increase from one item to the next.
          _tmp_1 = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpPriority = __converter.toPriority(_tmp_1)
          _item.setPriority(_tmpPriority)
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfHeaders)
          val _tmpHeaders: Map<String, String>
          _tmpHeaders = __converter.toHeaders(_tmp_2)
          _item.setHeaders(_tmpHeaders)
          val _tmpWrittenBytes: Long
          _tmpWrittenBytes = _stmt.getLong(_columnIndexOfWrittenBytes)
          _item.setWrittenBytes(_tmpWrittenBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          _item.setTotalBytes(_tmpTotalBytes)
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus: Status
          _tmpStatus = __converter.toStatus(_tmp_3)
          _item.setStatus(_tmpStatus)
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfError).toInt()
          val _tmpError = __converter.toError(_tmp_4)
          _item.setError(_tmpError)
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfNetworkType).toInt()
          val _tmpNetworkType = __converter.toNetworkType(_tmp_5)
          _item.setNetworkType(_tmpNetworkType)
          val _tmpCreated: Long
          // Within a run of equal priority, the created values read here never increase from one
          // item to the next.
          _tmpCreated = _stmt.getLong(_columnIndexOfCreated)
          _item.setCreated(_tmpCreated)
          val _tmpTag: String?
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag)
          }
          _item.setTag(_tmpTag)
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfEnqueueAction).toInt()
          val _tmpEnqueueAction = __converter.toEnqueueAction(_tmp_6)
          _item.setEnqueueAction(_tmpEnqueueAction)
          val _tmpIdentifier: Long
          _tmpIdentifier = _stmt.getLong(_columnIndexOfIdentifier)
          _item.setIdentifier(_tmpIdentifier)
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfDownloadOnEnqueue).toInt()
          _item.setDownloadOnEnqueue(_tmp_7 != 0)
          val _tmp_8: String
          _tmp_8 = _stmt.getText(_columnIndexOfExtras)
          val _tmpExtras = __converter.toExtras(_tmp_8)
          _item.setExtras(_tmpExtras)
          val _tmpAutoRetryMaxAttempts: Int
          _tmpAutoRetryMaxAttempts = _stmt.getLong(_columnIndexOfAutoRetryMaxAttempts).toInt()
          _item.setAutoRetryMaxAttempts(_tmpAutoRetryMaxAttempts)
          val _tmpAutoRetryAttempts: Int
          _tmpAutoRetryAttempts = _stmt.getLong(_columnIndexOfAutoRetryAttempts).toInt()
          _item.setAutoRetryAttempts(_tmpAutoRetryAttempts)
          _result.add(_item)
        }
        // The sorted list goes back to the caller unchanged.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every row, newest _created first. Rows with the same _created are ordered by ascending stored
   * status integer.
   */
  public override fun getAllOrderedByCreated(): List<DownloadInfo> {
    // Example: rows with (created, status) of (50,3), (50,1) and (40,2) come back as (50,1),
    // (50,3), (40,2).
    val _sql: String = "SELECT * FROM requests ORDER BY _created DESC, _status"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // There is no argument to bind, so column lookup follows prepare directly.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "_namespace")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "_url")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "_file")
        val _columnIndexOfGroup: Int = getColumnIndexOrThrow(_stmt, "_group")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "_priority")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "_headers")
        val _columnIndexOfWrittenBytes: Int = getColumnIndexOrThrow(_stmt, "_written_bytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "_total_bytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "_status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "_error")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "_network_type")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "_created")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "_tag")
        val _columnIndexOfEnqueueAction: Int = getColumnIndexOrThrow(_stmt, "_enqueue_action")
        val _columnIndexOfIdentifier: Int = getColumnIndexOrThrow(_stmt, "_identifier")
        val _columnIndexOfDownloadOnEnqueue: Int = getColumnIndexOrThrow(_stmt, "_download_on_enqueue")
        val _columnIndexOfExtras: Int = getColumnIndexOrThrow(_stmt, "_extras")
        val _columnIndexOfAutoRetryMaxAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_max_attempts")
        val _columnIndexOfAutoRetryAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_attempts")
        // The list ends up holding every row of the table, in the order the ORDER BY sets.
        val _result: MutableList<DownloadInfo> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadInfo
          _item = DownloadInfo()
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          _item.setId(_tmpId)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          _item.setNamespace(_tmpNamespace)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          _item.setUrl(_tmpUrl)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          _item.setFile(_tmpFile)
          val _tmpGroup: Int
          _tmpGroup = _stmt.getLong(_columnIndexOfGroup).toInt()
          _item.setGroup(_tmpGroup)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpPriority = __converter.toPriority(_tmp)
          _item.setPriority(_tmpPriority)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfHeaders)
          val _tmpHeaders: Map<String, String>
          _tmpHeaders = __converter.toHeaders(_tmp_1)
          _item.setHeaders(_tmpHeaders)
          val _tmpWrittenBytes: Long
          _tmpWrittenBytes = _stmt.getLong(_columnIndexOfWrittenBytes)
          _item.setWrittenBytes(_tmpWrittenBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          _item.setTotalBytes(_tmpTotalBytes)
          val _tmp_2: Int
          // Among items with equal created, the stored status numbers never decrease down the
          // list.
          _tmp_2 = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus: Status
          _tmpStatus = __converter.toStatus(_tmp_2)
          _item.setStatus(_tmpStatus)
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfError).toInt()
          val _tmpError = __converter.toError(_tmp_3)
          _item.setError(_tmpError)
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfNetworkType).toInt()
          val _tmpNetworkType = __converter.toNetworkType(_tmp_4)
          _item.setNetworkType(_tmpNetworkType)
          val _tmpCreated: Long
          // created is the first sort key, so these values never increase from one item to the
          // next.
          _tmpCreated = _stmt.getLong(_columnIndexOfCreated)
          _item.setCreated(_tmpCreated)
          val _tmpTag: String?
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag)
          }
          _item.setTag(_tmpTag)
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfEnqueueAction).toInt()
          val _tmpEnqueueAction = __converter.toEnqueueAction(_tmp_5)
          _item.setEnqueueAction(_tmpEnqueueAction)
          val _tmpIdentifier: Long
          _tmpIdentifier = _stmt.getLong(_columnIndexOfIdentifier)
          _item.setIdentifier(_tmpIdentifier)
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfDownloadOnEnqueue).toInt()
          _item.setDownloadOnEnqueue(_tmp_6 != 0)
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfExtras)
          val _tmpExtras = __converter.toExtras(_tmp_7)
          _item.setExtras(_tmpExtras)
          val _tmpAutoRetryMaxAttempts: Int
          _tmpAutoRetryMaxAttempts = _stmt.getLong(_columnIndexOfAutoRetryMaxAttempts).toInt()
          _item.setAutoRetryMaxAttempts(_tmpAutoRetryMaxAttempts)
          val _tmpAutoRetryAttempts: Int
          _tmpAutoRetryAttempts = _stmt.getLong(_columnIndexOfAutoRetryAttempts).toInt()
          _item.setAutoRetryAttempts(_tmpAutoRetryAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same filter and priority order as getByStatusOrderedDescending, but within one priority the
   * oldest _created comes first. For example, rows with (priority, created) of (2,30), (2,10) and
   * (1,20) come back as (2,10), (2,30), (1,20).
   */
  public override fun getByStatusOrderedAscending(status: Status): List<DownloadInfo> {
    // Rows equal in both priority and created have no fixed order between them, here as in the
    // descending variant.
    val _sql: String =
        "SELECT * FROM requests WHERE _status = ? ORDER BY _priority DESC, _created ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only the status is bound, and the direction of _created is fixed in the SQL. The same
        // status therefore gives the same rows as the descending variant, in a different order.
        val _tmp: Int = __converter.fromStatus(status)
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "_namespace")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "_url")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "_file")
        val _columnIndexOfGroup: Int = getColumnIndexOrThrow(_stmt, "_group")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "_priority")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "_headers")
        val _columnIndexOfWrittenBytes: Int = getColumnIndexOrThrow(_stmt, "_written_bytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "_total_bytes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "_status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "_error")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "_network_type")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "_created")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "_tag")
        val _columnIndexOfEnqueueAction: Int = getColumnIndexOrThrow(_stmt, "_enqueue_action")
        val _columnIndexOfIdentifier: Int = getColumnIndexOrThrow(_stmt, "_identifier")
        val _columnIndexOfDownloadOnEnqueue: Int = getColumnIndexOrThrow(_stmt, "_download_on_enqueue")
        val _columnIndexOfExtras: Int = getColumnIndexOrThrow(_stmt, "_extras")
        val _columnIndexOfAutoRetryMaxAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_max_attempts")
        val _columnIndexOfAutoRetryAttempts: Int = getColumnIndexOrThrow(_stmt, "_auto_retry_attempts")
        // The list stays empty when no row has the status.
        val _result: MutableList<DownloadInfo> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadInfo
          _item = DownloadInfo()
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          _item.setId(_tmpId)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          _item.setNamespace(_tmpNamespace)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          _item.setUrl(_tmpUrl)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          _item.setFile(_tmpFile)
          val _tmpGroup: Int
          _tmpGroup = _stmt.getLong(_columnIndexOfGroup).toInt()
          _item.setGroup(_tmpGroup)
          val _tmp_1: Int
          // Stored priority numbers never increase down the list, just as in the descending
          // variant.
          _tmp_1 = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpPriority = __converter.toPriority(_tmp_1)
          _item.setPriority(_tmpPriority)
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfHeaders)
          val _tmpHeaders: Map<String, String>
          _tmpHeaders = __converter.toHeaders(_tmp_2)
          _item.setHeaders(_tmpHeaders)
          val _tmpWrittenBytes: Long
          _tmpWrittenBytes = _stmt.getLong(_columnIndexOfWrittenBytes)
          _item.setWrittenBytes(_tmpWrittenBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          _item.setTotalBytes(_tmpTotalBytes)
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus: Status
          _tmpStatus = __converter.toStatus(_tmp_3)
          _item.setStatus(_tmpStatus)
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfError).toInt()
          val _tmpError = __converter.toError(_tmp_4)
          _item.setError(_tmpError)
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfNetworkType).toInt()
          val _tmpNetworkType = __converter.toNetworkType(_tmp_5)
          _item.setNetworkType(_tmpNetworkType)
          val _tmpCreated: Long
          // Within equal priority, created values never decrease down the list, the reverse of the
          // descending variant.
          _tmpCreated = _stmt.getLong(_columnIndexOfCreated)
          _item.setCreated(_tmpCreated)
          val _tmpTag: String?
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag)
          }
          _item.setTag(_tmpTag)
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfEnqueueAction).toInt()
          val _tmpEnqueueAction = __converter.toEnqueueAction(_tmp_6)
          _item.setEnqueueAction(_tmpEnqueueAction)
          val _tmpIdentifier: Long
          _tmpIdentifier = _stmt.getLong(_columnIndexOfIdentifier)
          _item.setIdentifier(_tmpIdentifier)
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfDownloadOnEnqueue).toInt()
          _item.setDownloadOnEnqueue(_tmp_7 != 0)
          val _tmp_8: String
          _tmp_8 = _stmt.getText(_columnIndexOfExtras)
          val _tmpExtras = __converter.toExtras(_tmp_8)
          _item.setExtras(_tmpExtras)
          val _tmpAutoRetryMaxAttempts: Int
          _tmpAutoRetryMaxAttempts = _stmt.getLong(_columnIndexOfAutoRetryMaxAttempts).toInt()
          _item.setAutoRetryMaxAttempts(_tmpAutoRetryMaxAttempts)
          val _tmpAutoRetryAttempts: Int
          _tmpAutoRetryAttempts = _stmt.getLong(_columnIndexOfAutoRetryAttempts).toInt()
          _item.setAutoRetryAttempts(_tmpAutoRetryAttempts)
          // Step order follows the ORDER BY, so the list keeps that order.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists converters that must be supplied from outside. The list is empty because this class
   * builds its own Converter.
   */
  public companion object {
    /**
     * emptyList gives a read-only list, so a caller walking it finds nothing to supply and cannot
     * add to it.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
