/*
 * Tests IncomingCallScreeningService by calling onScreenCall with built call details and by
 * setting call states on the TelephonyManager shadow. Modules listen as JS under ModuleHosts whose
 * listener records each event as "name body". The service and the modules meet only through stored
 * buffers, and nothing passes between them directly. So the tests check delivery with and without
 * an observer, across two modules, with a full store, and in the order of call before outcome.
 * Every host is destroyed after each test, so no module's hooks outlive it.
 */
package com.elvobex.callerid.callscreening

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.TelephonyManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder

/** Jobs 5 and 6: calls screened by the service reach JS as events through the module. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallScreeningServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(IncomingCallScreeningService::class.java)
    private val phone = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    /**
     * These hosts are destroyed after each test.
     */
    private val hosts = mutableListOf<ModuleHost>()

    /** A module under a host of its own; [events] receives what its JS side hears. */
    private fun module(events: MutableList<String>) =
        ModuleHost(CallScreeningModule(), AppContext(context, null) { name, body -> events += "$name $body" })
            .also { hosts += it }

    /**
     * The tel: URI's scheme-specific part is the number that the service reports.
     */
    private fun screen(number: String, direction: Int = Call.Details.DIRECTION_INCOMING) =
        service.onScreenCall(
            CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(direction).build()
        )

    /**
     * Each state is set on the shadow, which notifies listeners registered on it, such as the
     * service's outcome listener.
     */
    private fun phoneStates(vararg states: Int) = states.forEach { phone.setCallState(it) }

    @After
    fun destroyModules() = hosts.forEach { it.destroy() }

    @Test
    fun incomingCallsReachJsOnceWhetherObservedOrNot() {
        val events = mutableListOf<String>()
        val host = module(events)
        screen("+15550100")
        // Nobody observes yet, so the first call is only stored.
        assertEquals(listOf<String>(), events)
        host.startObserving()
        screen("+15550101")
        // Starting to observe delivers the stored call. The second call arrives live after it.
        assertEquals(2, events.size)
        assertTrue(events[0], events[0].startsWith("onIncomingCall {phoneNumber=+15550100, timestamp="))
        assertTrue(events[1], events[1].startsWith("onIncomingCall {phoneNumber=+15550101, timestamp="))
        host.stopObserving()
        host.startObserving()
        // Stopping and starting again does not replay calls that were already delivered.
        assertEquals(2, events.size)
        val response = shadowOf(service).lastRespondToCallInput.get().callResponse
        // Every call is let through: the response sets no blocking, rejecting, silencing or
        // skipped notification.
        assertFalse(response.disallowCall || response.rejectCall || response.silenceCall || response.skipNotification)
    }

    @Test
    fun outgoingCallIsAnsweredButNotReported() {
        val events = mutableListOf<String>()
        module(events).startObserving()
        screen("+15550100", Call.Details.DIRECTION_OUTGOING)
        // The outgoing call is still answered, but no event is sent for it.
        assertTrue(shadowOf(service).lastRespondToCallInput.isPresent)
        assertEquals(listOf<String>(), events)
    }

    @Test
    fun callsAreKeptAfterStopAndAnOlderModuleDoesNotClearANewerOne() {
        val older = mutableListOf<String>()
        val newer = mutableListOf<String>()
        val olderHost = module(older)
        val newerHost = module(newer)
        olderHost.startObserving()
        newerHost.startObserving()
        olderHost.stopObserving()
        screen("+15550100")
        // Only the newer module, still observing, receives the call.
        assertEquals(listOf(1, 0), listOf(newer.size, older.size))
        newerHost.stopObserving()
        screen("+15550101")
        assertEquals(1, newer.size)
        olderHost.startObserving()
        // The call delivered to the newer module stays gone, but the stored one reaches the older
        // module when it observes again. So a module's stop does not discard calls meant for a
        // later observer.
        assertTrue(older.single(), older.single().contains("+15550101"))
    }

    @Test
    fun storeKeepsTheNewest2048() {
        val stored = JSONArray()
        // Numbers and timestamps 0 to 2047 fill the store. One more call makes 2049, and the test
        // expects entry 0 to be dropped.
        for (i in 0 until 2048) stored.put(JSONObject().put("phoneNumber", "$i").put("timestamp", i))
        context.getSharedPreferences("elvobex.callerid.pendingCalls", Context.MODE_PRIVATE)
            .edit().putString("pending", "$stored").commit()
        screen("new")
        val events = mutableListOf<String>()
        module(events).startObserving()
        assertEquals(2048, events.size)
        assertEquals("onIncomingCall {phoneNumber=1, timestamp=1}", events.first())
        assertTrue(events.last(), events.last().contains("phoneNumber=new"))
    }

    @Test
    fun manifestDeclaresTheScreeningService() {
        val found = context.packageManager.queryIntentServices(
            Intent(CallScreeningService.SERVICE_INTERFACE).setPackage("com.elvobex.callerid"), 0
        ).single().serviceInfo
        // Telecom must find the service by its interface action. The service is exported and
        // guarded by the binding permission.
        assertEquals(IncomingCallScreeningService::class.java.name, found.name)
        assertEquals("android.permission.BIND_SCREENING_SERVICE", found.permission)
        assertTrue(found.exported)
    }

    @Test
    fun answeredAndMissedCallsReachJsAsOutcomes() {
        val events = mutableListOf<String>()
        module(events).startObserving()
        screen("+15550100")
        phoneStates(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE)
        screen("+15550101")
        phoneStates(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE)
        // The events alternate between a call and its outcome, so an outcome's timestamp must
        // equal the one in the event before it.
        val timestamps = events.map { Regex("timestamp=(\\d+)").find(it)!!.groupValues[1] }
        assertEquals(4, events.size)
        assertTrue(events[1], events[1].startsWith("onCallOutcome {phoneNumber=+15550100, timestamp=${timestamps[0]}, outcome=answered, ringEndedAt="))
        assertTrue(events[3], events[3].startsWith("onCallOutcome {phoneNumber=+15550101, timestamp=${timestamps[2]}, outcome=missed, ringEndedAt="))
        // A nonzero ringEndedAt shows that the outcome was ended with the current time.
        assertFalse(events[1], events[1].endsWith("ringEndedAt=0}"))
        assertFalse(events[3], events[3].endsWith("ringEndedAt=0}"))
    }

    @Test
    fun idleBeforeRingingEndsNothing() {
        val events = mutableListOf<String>()
        module(events).startObserving()
        screen("+15550100")
        phoneStates(TelephonyManager.CALL_STATE_IDLE)
        // Idle before any ringing reports nothing, and the listener stays registered.
        assertEquals(1, events.size)
        phoneStates(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE)
        // The same listener later sees ringing and then idle, and it reports missed.
        assertTrue(events.last(), events.last().contains("outcome=missed"))
    }

    @Test
    fun outcomeWhileNobodyObservesIsDeliveredOnceWhenObservingStarts() {
        val events = mutableListOf<String>()
        val host = module(events)
        screen("+15550100")
        phoneStates(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE)
        // Neither the call nor its outcome reaches an unobserved module.
        assertEquals(0, events.size)
        host.startObserving()
        host.stopObserving()
        host.startObserving()
        // Both events are delivered once, in order, and not again when observing restarts.
        assertEquals(listOf("onIncomingCall", "onCallOutcome"), events.map { it.substringBefore(' ') })
    }
}
