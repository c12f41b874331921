/*
 * Keeps the jam_buffer table, a queue of packets, each with its payload, signature, retry count
 * and status. Insert, update and both deletes run as suspending write transactions. Both reads go
 * through readPackets: one as a flow that runs again whenever jam_buffer changes, the other as a
 * one-off suspending list. Both return every row, whatever its status, oldest createdAtMs first. A
 * separate flow reports only the row count. Insert and update share bindAll, so they write the
 * same fourteen columns in the same order.
 */
package com.example.data.local.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.local.model.JamPacketEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "ktlint:standard:max-line-length"])
class JamPacketDao_Impl(
  __db: RoomDatabase,
) : JamPacketDao {
  private val __db: RoomDatabase = __db

  /**
   * An id of 0 is bound as NULL, so the database assigns the key. OR ABORT turns any constraint
   * violation into a failed statement instead of a replacement.
   */
  private val __insertAdapterOfJamPacketEntity: EntityInsertAdapter<JamPacketEntity> = object : EntityInsertAdapter<JamPacketEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `jam_buffer` (`id`,`operatorId`,`eventCode`,`description`,`latitude`,`longitude`,`isEmergency`,`rawPayloadJson`,`encodedPayload`,`signature`,`timestamp`,`createdAtMs`,`retryCount`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // bindAll fills positions 1 to 14, which match the column list above.
    protected override fun bind(statement: SQLiteStatement, entity: JamPacketEntity) {
      bindAll(statement, entity)
    }
  }

  /**
   * The SET list rewrites every column, id included, and the WHERE clause uses that same id, so
   * the row keeps its key. When no row has that id, nothing changes and no error is raised.
   */
  private val __updateAdapterOfJamPacketEntity: EntityDeleteOrUpdateAdapter<JamPacketEntity> = object : EntityDeleteOrUpdateAdapter<JamPacketEntity>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `jam_buffer` SET `id` = ?,`operatorId` = ?,`eventCode` = ?,`description` = ?,`latitude` = ?,`longitude` = ?,`isEmergency` = ?,`rawPayloadJson` = ?,`encodedPayload` = ?,`signature` = ?,`timestamp` = ?,`createdAtMs` = ?,`retryCount` = ?,`status` = ? WHERE `id` = ?"

    // Position 15 is the WHERE id. A packet with id 42 becomes SET id = 42, … WHERE id = 42.
    protected override fun bind(statement: SQLiteStatement, entity: JamPacketEntity) {
      bindAll(statement, entity)
      statement.bindLong(15, entity.id)
    }
  }

  /**
   * Returns the row id of the inserted packet, which is the new key when the entity's id was 0.
   */
  public override suspend fun insertPacket(packet: JamPacketEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfJamPacketEntity.insertAndReturnId(_connection, packet)
  }

  /**
   * The count of rows changed by the update is discarded, so a call on a missing id fails
   * silently.
   */
  public override suspend fun updatePacket(packet: JamPacketEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfJamPacketEntity.handle(_connection, packet)
  }

  /**
   * Watches jam_buffer, so each insert, update or delete sends the whole ordered list again.
   */
  public override fun getPendingPackets(): Flow<List<JamPacketEntity>> = createFlow(__db, false, arrayOf("jam_buffer")) { _connection ->
    readPackets(_connection)
  }

  /**
   * Opens a read-only connection without a transaction and returns one snapshot, for callers that
   * want the current list without collecting a flow.
   */
  public override suspend fun getPendingPacketsList(): List<JamPacketEntity> = performSuspending(__db, true, false) { _connection ->
    readPackets(_connection)
  }

  /**
   * Counts every row, not only those with a given status, and sends a new count after any change
   * to jam_buffer.
   */
  public override fun getPendingCount(): Flow<Int> = createFlow(__db, false, arrayOf("jam_buffer")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM jam_buffer")
    try {
      // COUNT(*) always returns one row. The 0 fallback covers only a step that yields no row.
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /**
   * An id with no matching row deletes nothing. Observing flows still run again once the write
   * transaction ends.
   */
  public override suspend fun deletePacketById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM jam_buffer WHERE id = ?")
    try {
      _stmt.bindLong(1, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the whole table, so the count flow drops to 0 and the list flow sends an empty list.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM jam_buffer")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The order matches both the INSERT column list and the UPDATE SET list. retryCount is widened
   * from Int to Long, and isEmergency is stored as 1 or 0.
   */
  private fun bindAll(statement: SQLiteStatement, entity: JamPacketEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.operatorId)
    statement.bindText(3, entity.eventCode)
    statement.bindText(4, entity.description)
    statement.bindDouble(5, entity.latitude)
    statement.bindDouble(6, entity.longitude)
    statement.bindLong(7, if (entity.isEmergency) 1L else 0L)
    statement.bindText(8, entity.rawPayloadJson)
    statement.bindText(9, entity.encodedPayload)
    statement.bindText(10, entity.signature)
    statement.bindText(11, entity.timestamp)
    statement.bindLong(12, entity.createdAtMs)
    statement.bindLong(13, entity.retryCount.toLong())
    statement.bindText(14, entity.status)
  }

  /**
   * The caller owns the connection. This function only prepares the statement and closes it in
   * finally.
   */
  private fun readPackets(_connection: SQLiteConnection): List<JamPacketEntity> {
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM jam_buffer ORDER BY createdAtMs ASC")
    try {
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _cursorIndexOfOperatorId: Int = getColumnIndexOrThrow(_stmt, "operatorId")
      val _cursorIndexOfEventCode: Int = getColumnIndexOrThrow(_stmt, "eventCode")
      val _cursorIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
      val _cursorIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _cursorIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _cursorIndexOfIsEmergency: Int = getColumnIndexOrThrow(_stmt, "isEmergency")
      val _cursorIndexOfRawPayloadJson: Int = getColumnIndexOrThrow(_stmt, "rawPayloadJson")
      val _cursorIndexOfEncodedPayload: Int = getColumnIndexOrThrow(_stmt, "encodedPayload")
      val _cursorIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
      val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
      val _cursorIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
      val _cursorIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
      val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _result: MutableList<JamPacketEntity> = mutableListOf()
      // Each step maps one row. retryCount is narrowed back to Int, and any nonzero isEmergency
      // becomes true.
      while (_stmt.step()) {
        _result.add(
          JamPacketEntity(
            id = _stmt.getLong(_cursorIndexOfId),
            operatorId = _stmt.getText(_cursorIndexOfOperatorId),
            eventCode = _stmt.getText(_cursorIndexOfEventCode),
            description = _stmt.getText(_cursorIndexOfDescription),
            latitude = _stmt.getDouble(_cursorIndexOfLatitude),
            longitude = _stmt.getDouble(_cursorIndexOfLongitude),
            isEmergency = _stmt.getLong(_cursorIndexOfIsEmergency).toInt() != 0,
            rawPayloadJson = _stmt.getText(_cursorIndexOfRawPayloadJson),
            encodedPayload = _stmt.getText(_cursorIndexOfEncodedPayload),
            signature = _stmt.getText(_cursorIndexOfSignature),
            timestamp = _stmt.getText(_cursorIndexOfTimestamp),
            createdAtMs = _stmt.getLong(_cursorIndexOfCreatedAtMs),
            retryCount = _stmt.getLong(_cursorIndexOfRetryCount).toInt(),
            status = _stmt.getText(_cursorIndexOfStatus),
          ),
        )
      }
      // Returns the filled list, or an empty list when the table has no rows.
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every column maps to a basic SQLite type, so no converters are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
