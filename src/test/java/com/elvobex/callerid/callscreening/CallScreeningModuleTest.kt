/*
 * Tests the module's role, battery-optimization and auto-revoke functions through ModuleHost.call,
 * as JS calls them. Robolectric shadows hold the system state that the functions read. Results are
 * checked as HostPromise strings. Each request opens a screen for result. The test takes that
 * screen with nextStartedActivityForResult and returns a result code through activityResult. When
 * the user is meant to grant, the shadowed state is changed first.
 */
package com.elvobex.callerid.callscreening

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.PowerManager
import android.provider.Settings
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.HostPromise
import expo.modules.kotlin.modules.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 4: the module's role and exemption functions, as JS calls them through the host. */
@RunWith(RobolectricTestRunner::class)
class CallScreeningModuleTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * No event listener is set, so events go nowhere. currentActivity stays writable so a test can
     * clear it.
     */
    private val appContext = AppContext(activity.applicationContext, activity)
    private val host = ModuleHost(CallScreeningModule(), appContext)
    private val roles = shadowOf(activity.getSystemService(RoleManager::class.java))
    private val power = shadowOf(activity.getSystemService(PowerManager::class.java))
    private val packages = shadowOf(activity.packageManager)
    /**
     * Kept in the same order as the error codes they are zipped with below.
     */
    private val requests = listOf(
        "requestCallScreeningRole", "requestIgnoreBatteryOptimizations", "requestAutoRevokeExemption",
    )

    /** The system screen that the last request opened, answered with [resultCode]. */
    private fun answer(resultCode: Int): Intent {
        // This pops the screen the last request started and answers it under its own request code.
        // The screen's intent is returned so callers can check its action and data.
        val started = shadowOf(activity).nextStartedActivityForResult
        host.activityResult(activity, started.requestCode, resultCode)
        return started.intent
    }

    /**
     * The promise is compared through its toString, so true must render as "resolved true".
     */
    private fun assertResolved(value: Any?, promise: HostPromise) = assertEquals("resolved $value", "$promise")

    @Test
    fun roleStatusFollowsRoleManager() {
        // With the role unavailable, both functions resolve false.
        assertResolved(false, host.call("isCallScreeningSupported"))
        assertResolved(false, host.call("hasCallScreeningRole"))
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        assertResolved(true, host.call("isCallScreeningSupported"))
        assertResolved(false, host.call("hasCallScreeningRole"))
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        assertResolved(true, host.call("hasCallScreeningRole"))
    }

    @Test
    fun roleRequestOpensDialogAndResolvesWithGrant() {
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val promise = host.call("requestCallScreeningRole")
        // The promise stays pending until the screen's result comes back.
        assertEquals("pending", "$promise")
        // The role is granted before the answer, as the dialog would have done.
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, answer(Activity.RESULT_OK).action)
        assertResolved(true, promise)
    }

    /** Jobs 3 and 4: not exempt; the request opens [screen] for this app; the user grants; both then say exempt. */
    private fun assertExemptionRequest(status: String, request: String, screen: String, grant: () -> Unit) {
        assertResolved(false, host.call(status))
        val promise = host.call(request)
        grant()
        // The screen is answered as cancelled, yet the promise is expected to resolve true. It
        // follows the exemption state on return, not the result code.
        val opened = answer(Activity.RESULT_CANCELED)
        assertEquals(screen, opened.action)
        // The screen must be opened for this app's package through a package: URI.
        assertEquals("package:com.elvobex.callerid", "${opened.data}")
        assertResolved(true, promise)
        assertResolved(true, host.call(status))
    }

    @Test
    fun batteryRequestResolvesWithExemptionOnReturn() = assertExemptionRequest(
        "isIgnoringBatteryOptimizations", "requestIgnoreBatteryOptimizations",
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
    ) { power.setIgnoringBatteryOptimizations(activity.packageName, true) }

    @Test
    fun autoRevokeRequestOpensAppDetailsAndResolvesWithExemption() = assertExemptionRequest(
        "isAutoRevokeExempt", "requestAutoRevokeExemption", Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    ) { packages.setAutoRevokeWhitelisted(true) }

    @Test
    fun secondRequestWhileOneIsPendingIsRejected() {
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val codes = listOf(
            "ERR_ROLE_REQUEST_IN_PROGRESS", "ERR_BATTERY_REQUEST_IN_PROGRESS", "ERR_AUTO_REVOKE_REQUEST_IN_PROGRESS",
        )
        // In each round, a second call to the same request is rejected while the first stays
        // pending. The first call of each round is not rejected because of the earlier rounds, so
        // each kind of request tracks its own pending call.
        for ((request, code) in requests.zip(codes)) {
            val first = host.call(request)
            assertEquals("rejected $code", "${host.call(request)}")
            assertEquals("pending", "$first")
        }
    }

    @Test
    fun missingActivityRejectsAndLeavesNoRequestPending() {
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        // Without an activity, every request rejects with MissingActivity's code.
        appContext.currentActivity = null
        for (request in requests) assertEquals("rejected ERR_MISSING_ACTIVITY", "${host.call(request)}")
        appContext.currentActivity = activity
        // After the activity is restored, each request is pending and opens a screen. This shows
        // that the rejected calls left nothing pending that would trigger the in-progress errors.
        for (request in requests) {
            assertEquals("pending", "${host.call(request)}")
            assertNotNull(request, shadowOf(activity).nextStartedActivityForResult)
        }
    }

    @Test
    fun roleRequestResolvesFalseWhenCancelledOrUnavailable() {
        // With the role unavailable, the request resolves false at once and opens no dialog.
        val unavailable = host.call("requestCallScreeningRole")
        assertResolved(false, unavailable)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val cancelled = host.call("requestCallScreeningRole")
        // Cancelled while the role is still not held, the request resolves false.
        answer(Activity.RESULT_CANCELED)
        assertResolved(false, cancelled)
    }

    @Test
    fun requestsForWhatIsAlreadyHeldResolveTrueWithNoScreen() {
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        power.setIgnoringBatteryOptimizations(activity.packageName, true)
        packages.setAutoRevokeWhitelisted(true)
        for (request in requests) assertResolved(true, host.call(request))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun batteryRequestFallsBackToSettingsListWhenRequestScreenIsMissing() {
        // With checkActivities on, starting an intent that no activity resolves throws. The
        // request screen is not registered, so only the list screen added below can open.
        shadowOf(activity.application).checkActivities(true)
        val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        packages.addResolveInfoForIntent(list, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "BatteryList" }
        })
        val promise = host.call("requestIgnoreBatteryOptimizations")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, answer(Activity.RESULT_CANCELED).action)
        // The user changed nothing in the list, so the request resolves false.
        assertResolved(false, promise)
    }
}
