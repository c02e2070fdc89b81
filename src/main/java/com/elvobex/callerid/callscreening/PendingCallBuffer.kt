/*
 * Routes incoming-call events either straight to a live callback or into a JSON array kept in
 * private SharedPreferences for later replay. When no callback is set, push appends to the stored
 * list and trims it. setListener stores the callback, then drains the stored list by emptying it
 * and replaying the entries in order. clearListener removes only the callback it is handed. All
 * three public methods are synchronized on the object, so buffering, draining and clearing never
 * interleave.
 */
package com.elvobex.callerid.callscreening

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands incoming calls to the registered listener. While no listener is registered,
 * calls are persisted to SharedPreferences (up to MAX_BUFFERED, oldest dropped first)
 * and delivered to the next listener that is set.
 */
object PendingCallBuffer {
    private const val PREFS_NAME = "elvobex.callerid.pendingCalls"
    private const val KEY_PENDING = "pending"
    private const val MAX_BUFFERED = 2048

    data class IncomingCall(val phoneNumber: String, val timestamp: Long)

    /**
     * Null means calls are buffered. Only the synchronized methods read or write it.
     */
    private var listener: ((IncomingCall) -> Unit)? = null

    @Synchronized
    fun push(context: Context, call: IncomingCall) {
        val l = listener
        if (l != null) {
            l(call)
        } else {
            val events = load(context)
            events.add(call)
            // Trims from the front so the newest MAX_BUFFERED remain. For example, 2048 stored
            // plus one new makes 2049, and index 0 is removed.
            while (events.size > MAX_BUFFERED) events.removeAt(0)
            save(context, events)
        }
    }

    @Synchronized
    fun setListener(context: Context, newListener: ((IncomingCall) -> Unit)?) {
        listener = newListener
        if (newListener != null) {
            val events = load(context)
            if (events.isEmpty()) return
            // Storage is emptied before replay, so these calls are not delivered a second time by
            // a later setListener.
            save(context, emptyList())
            for (call in events) {
                newListener(call)
            }
        }
    }

    @Synchronized
    fun clearListener(expected: ((IncomingCall) -> Unit)?) {
        // Uses identity comparison, so a caller only unregisters the exact callback it registered.
        // A newer listener set in between stays in place, and null never clears anything.
        if (expected != null && listener === expected) {
            listener = null
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun load(context: Context): MutableList<IncomingCall> {
        // A missing key gives an empty list. Any parse error, such as a missing field, also gives
        // an empty list, and the next save then overwrites the stored text.
        val json = prefs(context).getString(KEY_PENDING, null) ?: return mutableListOf()
        return try {
            val arr = JSONArray(json)
            val out = ArrayList<IncomingCall>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(IncomingCall(o.getString("phoneNumber"), o.getLong("timestamp")))
            }
            out
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    private fun save(context: Context, calls: List<IncomingCall>) {
        val arr = JSONArray()
        for (c in calls) {
            arr.put(JSONObject().put("phoneNumber", c.phoneNumber).put("timestamp", c.timestamp))
        }
        // commit() writes synchronously, so the data is on disk before push() returns.
        prefs(context).edit().putString(KEY_PENDING, arr.toString()).commit()
    }
}
