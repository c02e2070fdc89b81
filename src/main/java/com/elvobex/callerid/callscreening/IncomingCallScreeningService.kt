package com.elvobex.callerid.callscreening

import android.content.Context
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.TelephonyManager

/**
 * The service that holding the call-screening role binds. It reports each incoming call to
 * [PendingCallBuffer], follows it to its end for [PendingOutcomeBuffer], and lets every call
 * through: nothing is blocked, silenced or rejected.
 */
class IncomingCallScreeningService : CallScreeningService() {
    override fun onScreenCall(callDetails: Call.Details) {
        if (callDetails.callDirection == Call.Details.DIRECTION_INCOMING) {
            val call = PendingCallBuffer.IncomingCall(
                callDetails.handle?.schemeSpecificPart ?: "",
                System.currentTimeMillis(),
            )
            PendingCallBuffer.push(this, call)
            OutcomeListener(applicationContext, call).listen()
        }
        respondToCall(callDetails, CallResponse.Builder().build())
    }

    /**
     * Follows one call through the phone's call state: once it has rung, off-hook means
     * answered and idle straight from ringing means missed. The outcome is pushed when the line
     * is idle again, with the incoming call's own timestamp so JS can pair the two events.
     */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    private class OutcomeListener(
        private val context: Context,
        private val call: PendingCallBuffer.IncomingCall,
    ) : android.telephony.PhoneStateListener() {
        private val telephony = context.getSystemService(TelephonyManager::class.java)
        private var rang = false
        private var outcome: String? = null
        private var ringEndedAt = 0L

        fun listen() = telephony?.listen(this, LISTEN_CALL_STATE)

        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> rang = true
                TelephonyManager.CALL_STATE_OFFHOOK -> if (rang && outcome == null) end("answered")
                // The idle state told on registration, before any ringing, ends nothing.
                TelephonyManager.CALL_STATE_IDLE -> if (rang) {
                    if (outcome == null) end("missed")
                    telephony?.listen(this, LISTEN_NONE)
                    PendingOutcomeBuffer.push(
                        context,
                        PendingOutcomeBuffer.CallOutcome(call.phoneNumber, call.timestamp, outcome!!, ringEndedAt),
                    )
                }
            }
        }

        private fun end(outcome: String) {
            this.outcome = outcome
            ringEndedAt = System.currentTimeMillis()
        }
    }
}
