/*
 * Buffers call-outcome records (number, time, outcome string and ring-end time) the same way
 * incoming calls are buffered. push hands each record to the registered callback, or appends it to
 * a JSON array in SharedPreferences when none is set. setListener empties that array and replays
 * its entries in stored order to the new callback. clearListener detaches only the callback passed
 * to it. Every public method is synchronized on this object, so a replay cannot interleave with a
 * concurrent push.
 */
package com.elvobex.callerid.callscreening

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands call outcomes to the registered listener. Mirrors PendingCallBuffer: while no
 * listener is registered, outcomes are persisted to SharedPreferences (up to
 * MAX_BUFFERED, oldest dropped first) and delivered to the next listener that is set.
 */
object PendingOutcomeBuffer {
    /**
     * This is a separate preferences file from the call buffer, so the two queues never share
     * stored state.
     */
    private const val PREFS_NAME = "elvobex.callerid.pendingOutcomes"
    private const val KEY_PENDING = "pending"
    private const val MAX_BUFFERED = 2048

    data class CallOutcome(
        val phoneNumber: String,
        val timestamp: Long,
        val outcome: String,
        /** Time the ringing ended, or 0 if not recorded. */
        val ringEndedAt: Long = 0,
    )

    /**
     * Null means outcomes are persisted rather than delivered.
     */
    private var listener: ((CallOutcome) -> Unit)? = null

    @Synchronized
    fun push(context: Context, outcome: CallOutcome) {
        val l = listener
        if (l != null) {
            l(outcome)
        } else {
            val events = load(context)
            events.add(outcome)
            // Drops the oldest entries until at most MAX_BUFFERED remain, so 2049 entries become
            // 2048 by removing index 0.
            while (events.size > MAX_BUFFERED) events.removeAt(0)
            save(context, events)
        }
    }

    @Synchronized
    fun setListener(context: Context, newListener: ((CallOutcome) -> Unit)?) {
        listener = newListener
        if (newListener != null) {
            val events = load(context)
            if (events.isEmpty()) return
            // Clearing first means each stored outcome reaches at most one listener through
            // replay.
            save(context, emptyList())
            for (outcome in events) {
                newListener(outcome)
            }
        }
    }

    @Synchronized
    fun clearListener(expected: ((CallOutcome) -> Unit)?) {
        // Identity check: a stale caller cannot remove a listener registered after its own, and
        // null is ignored.
        if (expected != null && listener === expected) {
            listener = null
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun load(context: Context): MutableList<CallOutcome> {
        val json = prefs(context).getString(KEY_PENDING, null) ?: return mutableListOf()
        return try {
            val arr = JSONArray(json)
            val out = ArrayList<CallOutcome>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(CallOutcome(
                    phoneNumber = o.getString("phoneNumber"),
                    timestamp = o.getLong("timestamp"),
                    outcome = o.getString("outcome"),
                    ringEndedAt = o.optLong("ringEndedAt", 0),
                ))
            }
            out
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    private fun save(context: Context, outcomes: List<CallOutcome>) {
        val arr = JSONArray()
        for (o in outcomes) {
            arr.put(JSONObject()
                .put("phoneNumber", o.phoneNumber)
                .put("timestamp", o.timestamp)
                .put("outcome", o.outcome)
                .put("ringEndedAt", o.ringEndedAt))
        }
        // commit() writes synchronously, so the outcome is stored before push or setListener
        // returns.
        prefs(context).edit().putString(KEY_PENDING, arr.toString()).commit()
    }
}
