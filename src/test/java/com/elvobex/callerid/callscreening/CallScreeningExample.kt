/*
 * Runs a scripted session under Robolectric and prints each step, so the module's behaviour can be
 * read as a transcript. A ModuleHost around CallScreeningModule plays JS. Shadows of RoleManager,
 * PowerManager and PackageManager play the system screens and the user's choices. The service
 * found through the manifest receives screened calls and the phone's call states. Status calls
 * come before and after each request to show what the request changed. Observing starts only after
 * the first call's states, so that call's events come out when observing starts rather than as
 * they happen.
 */
package com.elvobex.callerid.callscreening

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.TelephonyManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder

/**
 * The start: under Robolectric (the device) it plays the host around [CallScreeningModule] (the
 * app's JS calls, the system screens and the user, telecom, and the phone's call state) and
 * prints what JS receives.
 *
 *   mvn -q test -Dtest=CallScreeningExample [-Dcalls=NUMBER[:answered|:missed],...]
 */
@RunWith(RobolectricTestRunner::class)
class CallScreeningExample {
    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so it can serve as the
        // current activity and start screens for result.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = ModuleHost(
            CallScreeningModule(),
            AppContext(activity.applicationContext, activity) { name, body -> println("event $name $body") },
        )
        // The promise prints through HostPromise.toString as "pending", "resolved value" or
        // "rejected CODE".
        fun js(name: String) = println("$name() -> ${host.call(name)}")
        // A request: the screen it opens, the user's answer there, then how its promise resolved.
        fun request(name: String, user: () -> Unit) {
            val promise = host.call(name)
            // This pops the screen the request just started, and its request code is handed back
            // unchanged below. If the request opened no screen, the value is null and the next
            // line fails.
            val screen = shadowOf(activity).nextStartedActivityForResult
            println("$name() opens ${screen.intent.action} ${screen.intent.data ?: ""}")
            // The user's grant is applied before the result arrives, because the module reads the
            // system's state when the screen returns.
            user()
            // RESULT_OK is sent for all three requests. In the module tests, the exemption
            // requests still resolve true on RESULT_CANCELED, so the state read on return is what
            // counts.
            host.activityResult(activity, screen.requestCode, Activity.RESULT_OK)
            println("  the user returns -> $promise")
        }

        js("isCallScreeningSupported")
        val roles = shadowOf(activity.getSystemService(RoleManager::class.java))
        println("the system makes the call-screening role available")
        // Until the role is available, isCallScreeningSupported resolves false.
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        js("isCallScreeningSupported")
        js("hasCallScreeningRole")
        request("requestCallScreeningRole") { roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING) }
        js("hasCallScreeningRole")
        js("isIgnoringBatteryOptimizations")
        request("requestIgnoreBatteryOptimizations") {
            shadowOf(activity.getSystemService(PowerManager::class.java))
                .setIgnoringBatteryOptimizations(activity.packageName, true)
        }
        js("isIgnoringBatteryOptimizations")
        js("isAutoRevokeExempt")
        request("requestAutoRevokeExemption") { shadowOf(activity.packageManager).setAutoRevokeWhitelisted(true) }
        js("isAutoRevokeExempt")

        // Telecom's part: the screening service is found from the manifest, as telecom finds it.
        val found = activity.packageManager.queryIntentServices(
            Intent(CallScreeningService.SERVICE_INTERFACE).setPackage(activity.packageName), 0
        ).single().serviceInfo
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(found.name) as Class<CallScreeningService>).create().get()
        val phone = shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // Each entry is NUMBER or NUMBER:outcome. The index is kept so observing can start after
        // the first call only.
        System.getProperty("calls", "+15550100:answered,+15550101:missed").split(',').forEachIndexed { i, call ->
            val number = call.substringBefore(':')
            println("telecom screens an incoming call from $number")
            service.onScreenCall(
                CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
                    .setCallDirection(Call.Details.DIRECTION_INCOMING).build()
            )
            // With no suffix or an unknown suffix, the phone only goes idle. Idle before ringing
            // ends nothing, so such a call reports no outcome.
            val states = when (call.substringAfter(':', "")) {
                "answered" -> listOf(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK)
                "missed" -> listOf(TelephonyManager.CALL_STATE_RINGING)
                else -> listOf()
            }
            if (states.isNotEmpty()) println("the phone rings, then ${call.substringAfter(':')}; the line is idle again")
            (states + TelephonyManager.CALL_STATE_IDLE).forEach { phone.setCallState(it) }
            if (i == 0) {
                println("JS starts observing")
                host.startObserving()
            }
        }
        // This runs the module's OnDestroy hook.
        host.destroy()
    }
}
