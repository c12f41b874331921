/*
 * Concrete Room database behind TacticalDatabase. It creates the jam_buffer and audit_log tables,
 * stores the schema identity hash, and on open checks that both existing tables match the expected
 * columns exactly. It also sets up invalidation tracking over both tables, so the DAOs' Flow
 * queries re-emit after writes. Each DAO implementation is built once on first use and shared. It
 * declares no auto-migrations or auto-migration specs, so a version change relies on the builder's
 * destructive fallback.
 */
package com.example.data.local.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ktlint:standard:max-line-length"])
class TacticalDatabase_Impl : TacticalDatabase() {
  /**
   * Kotlin's default synchronized lazy builds the DAO once on first access and reuses it; passing
   * this lets its queries run on this database's connections.
   */
  private val _jamPacketDao: Lazy<JamPacketDao> = lazy {
    JamPacketDao_Impl(this)
  }

  private val _auditLogDao: Lazy<AuditLogDao> = lazy {
    AuditLogDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version and must equal the @Database version of 1; the
    // second is the identity hash written into room_master_table and compared on later opens to
    // detect a changed schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "237ebf1a84cb5f5492341b0884158a71", "c1df8525c32ec04cc8bf3bb412625e37") {
      // Runs only when the database file is first created. It makes both tables and then records
      // the identity hash.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL. AUTOINCREMENT means SQLite never reuses the id of a deleted
        // row, and createdAtMs is the column the DAO queries sort on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `jam_buffer` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `operatorId` TEXT NOT NULL, `eventCode` TEXT NOT NULL, `description` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `isEmergency` INTEGER NOT NULL, `rawPayloadJson` TEXT NOT NULL, `encodedPayload` TEXT NOT NULL, `signature` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `status` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `audit_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventCode` TEXT NOT NULL, `description` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `status` TEXT NOT NULL, `isEmergency` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `signatureShort` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under a fixed id, so re-running creation overwrites
        // the stored hash rather than adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '237ebf1a84cb5f5492341b0884158a71')")
      }

      // Drops only the two entity tables; room_master_table stays and is rewritten by the next
      // createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `jam_buffer`")
        connection.execSQL("DROP TABLE IF EXISTS `audit_log`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Registers the invalidation tracker on each opened connection; without it, writes would not
      // trigger new emissions from the DAOs' Flow queries.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Called before any migration step runs; removes FTS sync triggers found on the connection.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected shape of each table and compares it with the real one. jam_buffer is
      // checked first, and if it fails, audit_log is never examined.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsJamBuffer: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQLite type, NOT NULL, primary-key position (1 = the only key
        // column, 0 = not in the key), default value (none) and origin.
        _columnsJamBuffer.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("operatorId", TableInfo.Column("operatorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("eventCode", TableInfo.Column("eventCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("isEmergency", TableInfo.Column("isEmergency", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("rawPayloadJson", TableInfo.Column("rawPayloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("encodedPayload", TableInfo.Column("encodedPayload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("signature", TableInfo.Column("signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("timestamp", TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJamBuffer.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty foreign-key and index sets mean the live table must also have none; an added index
        // would fail validation.
        val _foreignKeysJamBuffer: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesJamBuffer: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoJamBuffer: TableInfo = TableInfo("jam_buffer", _columnsJamBuffer, _foreignKeysJamBuffer, _indicesJamBuffer)
        // Reads the actual columns, foreign keys and indices of the table from the open
        // connection.
        val _existingJamBuffer: TableInfo = read(connection, "jam_buffer")
        // Any difference in a column's name, type, nullability or key position counts as a
        // mismatch. The failed result carries the expected and found descriptions and stops the
        // database from opening.
        if (!_infoJamBuffer.equals(_existingJamBuffer)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |jam_buffer(com.example.data.local.model.JamPacketEntity).
              | Expected:
              |""".trimMargin() + _infoJamBuffer + """
              |
              | Found:
              |""".trimMargin() + _existingJamBuffer)
        }
        // Same comparison for audit_log, using its ten columns, with id again as the sole primary
        // key.
        val _columnsAuditLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAuditLog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("eventCode", TableInfo.Column("eventCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("timestamp", TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("isEmergency", TableInfo.Column("isEmergency", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("signatureShort", TableInfo.Column("signatureShort", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAuditLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAuditLog: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAuditLog: TableInfo = TableInfo("audit_log", _columnsAuditLog, _foreignKeysAuditLog, _indicesAuditLog)
        val _existingAuditLog: TableInfo = read(connection, "audit_log")
        if (!_infoAuditLog.equals(_existingAuditLog)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |audit_log(com.example.data.local.model.AuditLogEntity).
              | Expected:
              |""".trimMargin() + _infoAuditLog + """
              |
              | Found:
              |""".trimMargin() + _existingAuditLog)
        }
        // Reached only when both tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables and no views are declared, so only the two named tables are watched for
   * changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "jam_buffer", "audit_log")
  }

  /**
   * Deletes all rows from both tables but keeps their structure. The false argument states that
   * the schema has no foreign keys, matching the empty foreign-key sets checked above.
   */
  public override fun clearAllTables() {
    super.performClear(false, "jam_buffer", "audit_log")
  }

  /**
   * Maps each DAO interface to the type-converter classes its implementation reports; the database
   * checks that these converters are supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(JamPacketDao::class, JamPacketDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AuditLogDao::class, AuditLogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty: no auto-migration specs are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no migrations, so upgrades are left to the fallback configured in TacticalDatabase.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazily built instance, so every caller shares one JamPacketDao_Impl.
   */
  public override fun jamPacketDao(): JamPacketDao = _jamPacketDao.value

  /**
   * Same sharing for the audit log DAO.
   */
  public override fun auditLogDao(): AuditLogDao = _auditLogDao.value
}
