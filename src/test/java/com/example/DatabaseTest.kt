/*
 * Exercises the Room DAOs directly on an in-memory TacticalDatabase, with no activity: the jam
 * packet buffer's flows and updates, and audit log ordering and clearing. Each Flow read waits
 * with first { predicate } for the emission that matches the expected state, and withTimeout turns
 * a missed emission into a failure after 10 s instead of a hang.
 */
package com.example

import androidx.room.Room
import com.example.data.local.db.TacticalDatabase
import com.example.data.local.model.AuditLogEntity
import com.example.data.local.model.JamPacketEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * Built per test instance, so every test starts with an empty database that close() shuts.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        androidx.test.core.app.ApplicationProvider.getApplicationContext(), TacticalDatabase::class.java
    ).build()
    private val packets = db.jamPacketDao()

    /**
     * Only code and timestamp vary; isEmergency is true only for E-99.
     */
    private fun packet(code: String, createdAtMs: Long) =
        JamPacketEntity(0, "OP-7", code, "d", 1.5, 2.5, code == "E-99", "{}", "e30=", "sig", "t", createdAtMs)

    @After fun close() = db.close()

    @Test fun jamBufferFlowsFollowInsertUpdateAndDeleteById(): Unit = runBlocking {
        withTimeout(10_000) {
            packets.getPendingPackets().first { it.isEmpty() }
            val first = packets.insertPacket(packet("P-10", 2_000))
            val second = packets.insertPacket(packet("E-99", 1_000))
            // E-99 was inserted second but with time 1 000 against 2 000 and comes first, so the
            // list is not in insertion order.
            assertEquals(listOf("E-99", "P-10"), packets.getPendingPackets().first { it.size == 2 }.map { it.eventCode })
            assertEquals(2, packets.getPendingCount().first())

            val stored = packets.getPendingPacketsList().first { it.id == first }
            // The stored row must equal the inserted one with only the generated id filled in.
            assertEquals(packet("P-10", 2_000).copy(id = first), stored)
            packets.updatePacket(stored.copy(retryCount = 3))
            assertEquals(3, packets.getPendingPacketsList().first { it.id == first }.retryCount)

            // Deleting by the id insert returned removes only that row.
            packets.deletePacketById(second)
            assertEquals(listOf(first), packets.getPendingPackets().first { it.size == 1 }.map { it.id })
            packets.clearAll()
            assertEquals(0, packets.getPendingCount().first { it == 0 })
        }
    }

    @Test fun auditLogComesBackNewestFirstAndClears(): Unit = runBlocking {
        withTimeout(10_000) {
            val logs = db.auditLogDao()
            listOf("A" to 1_000L, "C" to 3_000L, "B" to 2_000L).forEach { (code, at) ->
                logs.insertLog(AuditLogEntity(0, code, "d", "t", "TX_OK", true, 0.0, 0.0, "s", at))
            }
            // Inserted A, C, B at 1 000, 3 000, 2 000 and read back C, B, A: newest createdAt
            // first.
            assertEquals(listOf("C", "B", "A"), logs.getAllLogs().first { it.size == 3 }.map { it.eventCode })
            assertEquals(true, logs.getAllLogs().first().first().isEmergency)
            logs.clearAll()
            logs.getAllLogs().first { it.isEmpty() }
        }
    }
}
