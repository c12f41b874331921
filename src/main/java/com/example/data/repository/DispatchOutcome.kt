package com.example.data.repository

import com.example.data.network.ServerAck

/**
 * Resultado del despacho de una alerta.
 */
sealed class DispatchOutcome {

    /** Alerta transmitida y confirmada con el ACK del servidor. */
    data class TxSuccess(val code: String, val ack: ServerAck) : DispatchOutcome()

    /** Alerta retenida en el buffer, con su id de paquete y el motivo. */
    data class JammerBuffered(val code: String, val packetId: Long, val reason: String) : DispatchOutcome()

    /** Error del despacho, con su mensaje. */
    data class Error(val message: String) : DispatchOutcome()
}
