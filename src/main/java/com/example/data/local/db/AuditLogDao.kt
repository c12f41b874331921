/*
 * Room access to the audit_log table: inserts abort on a conflicting row, reads stream every row
 * newest-first as a Flow that re-emits after writes, and clearAll empties the table.
 */
package com.example.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.local.model.AuditLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AuditLogDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertLog(log: AuditLogEntity): Long

    @Query("SELECT * FROM audit_log ORDER BY createdAtMs DESC")
    fun getAllLogs(): Flow<List<AuditLogEntity>>

    @Query("DELETE FROM audit_log")
    suspend fun clearAll()
}
