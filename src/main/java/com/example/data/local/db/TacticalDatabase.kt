/*
 * Room database for the jam_buffer and audit_log tables at schema version 1; it hands out their
 * two DAOs and keeps one process-wide instance that is opened lazily on first request.
 */
package com.example.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.local.model.AuditLogEntity
import com.example.data.local.model.JamPacketEntity

@Database(entities = [JamPacketEntity::class, AuditLogEntity::class], version = 1, exportSchema = false)
abstract class TacticalDatabase : RoomDatabase() {
    abstract fun jamPacketDao(): JamPacketDao
    abstract fun auditLogDao(): AuditLogDao

    companion object {
        @Volatile
        private var INSTANCE: TacticalDatabase? = null

        fun getDatabase(context: Context): TacticalDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity. With
                // destructive fallback, a version change that has no migration drops and recreates
                // the tables, which loses every queued packet and log row.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    TacticalDatabase::class.java,
                    "nad_tactical.db"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
