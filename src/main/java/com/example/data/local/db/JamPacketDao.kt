/*
 * Room access to the jam_buffer queue: rows are inserted, read oldest-first as a live Flow or as a
 * one-shot list, counted live, updated in place, and deleted singly by id or all at once.
 */
package com.example.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.local.model.JamPacketEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface JamPacketDao {
    /**
     * ABORT makes an insert with an existing primary key throw instead of overwriting; the
     * returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertPacket(packet: JamPacketEntity): Long

    @Query("SELECT * FROM jam_buffer ORDER BY createdAtMs ASC")
    fun getPendingPackets(): Flow<List<JamPacketEntity>>

    /**
     * Same query and ordering as getPendingPackets, but it returns one snapshot instead of a
     * stream.
     */
    @Query("SELECT * FROM jam_buffer ORDER BY createdAtMs ASC")
    suspend fun getPendingPacketsList(): List<JamPacketEntity>

    @Query("SELECT COUNT(*) FROM jam_buffer")
    fun getPendingCount(): Flow<Int>

    @Query("DELETE FROM jam_buffer WHERE id = :id")
    suspend fun deletePacketById(id: Long)

    @Update
    suspend fun updatePacket(packet: JamPacketEntity)

    @Query("DELETE FROM jam_buffer")
    suspend fun clearAll()
}
