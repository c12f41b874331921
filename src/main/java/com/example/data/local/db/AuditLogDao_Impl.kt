/*
 * Stores and reads audit log rows in the audit_log table of the Room database passed in. The
 * insert and the bulk delete run as suspending write transactions. The read query is wrapped in a
 * flow that Room runs again whenever audit_log changes, so collectors get the whole list, newest
 * first, after every insert or clear. Entity fields are bound to columns by fixed position when
 * writing and read back by looked-up column index.
 */
package com.example.data.local.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.local.model.AuditLogEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "ktlint:standard:max-line-length"])
class AuditLogDao_Impl(
  __db: RoomDatabase,
) : AuditLogDao {
  private val __db: RoomDatabase = __db

  /**
   * nullif(?, 0) binds an id of 0 as NULL, so the database picks the key; a nonzero id is written
   * as given. OR ABORT makes any constraint violation fail the statement instead of replacing
   * rows.
   */
  private val __insertAdapterOfAuditLogEntity: EntityInsertAdapter<AuditLogEntity> = object : EntityInsertAdapter<AuditLogEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `audit_log` (`id`,`eventCode`,`description`,`timestamp`,`status`,`isEmergency`,`latitude`,`longitude`,`signatureShort`,`createdAtMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    // Positions 1 to 10 follow the column list in the query. The boolean is stored as an integer,
    // so isEmergency = true is written as 1.
    protected override fun bind(statement: SQLiteStatement, entity: AuditLogEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.eventCode)
      statement.bindText(3, entity.description)
      statement.bindText(4, entity.timestamp)
      statement.bindText(5, entity.status)
      statement.bindLong(6, if (entity.isEmergency) 1L else 0L)
      statement.bindDouble(7, entity.latitude)
      statement.bindDouble(8, entity.longitude)
      statement.bindText(9, entity.signatureShort)
      statement.bindLong(10, entity.createdAtMs)
    }
  }

  /**
   * Runs as a write transaction and returns the row id the insert produced. For example, an entity
   * with id 0 comes back with the newly assigned id.
   */
  public override suspend fun insertLog(log: AuditLogEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAuditLogEntity.insertAndReturnId(_connection, log)
  }

  /**
   * The block runs outside a transaction and runs again on every change to audit_log, so each
   * emission is a fresh full list.
   */
  public override fun getAllLogs(): Flow<List<AuditLogEntity>> = createFlow(__db, false, arrayOf("audit_log")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM audit_log ORDER BY createdAtMs DESC")
    // The finally block closes the statement even when a column lookup throws.
    try {
      // A missing column throws here, at query time, rather than letting the code read the wrong
      // data.
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _cursorIndexOfEventCode: Int = getColumnIndexOrThrow(_stmt, "eventCode")
      val _cursorIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
      val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _cursorIndexOfIsEmergency: Int = getColumnIndexOrThrow(_stmt, "isEmergency")
      val _cursorIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _cursorIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _cursorIndexOfSignatureShort: Int = getColumnIndexOrThrow(_stmt, "signatureShort")
      val _cursorIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
      val _result: MutableList<AuditLogEntity> = mutableListOf()
      // step() moves one row forward and returns false at the end, so an empty table yields an
      // empty list. Any nonzero stored value maps back to isEmergency = true.
      while (_stmt.step()) {
        _result.add(
          AuditLogEntity(
            id = _stmt.getLong(_cursorIndexOfId),
            eventCode = _stmt.getText(_cursorIndexOfEventCode),
            description = _stmt.getText(_cursorIndexOfDescription),
            timestamp = _stmt.getText(_cursorIndexOfTimestamp),
            status = _stmt.getText(_cursorIndexOfStatus),
            isEmergency = _stmt.getLong(_cursorIndexOfIsEmergency).toInt() != 0,
            latitude = _stmt.getDouble(_cursorIndexOfLatitude),
            longitude = _stmt.getDouble(_cursorIndexOfLongitude),
            signatureShort = _stmt.getText(_cursorIndexOfSignatureShort),
            createdAtMs = _stmt.getLong(_cursorIndexOfCreatedAtMs),
          ),
        )
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every row in one write transaction. Collectors of getAllLogs then receive an empty
   * list.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM audit_log")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * All columns map to text, integer or real types directly, so no type converters are listed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
