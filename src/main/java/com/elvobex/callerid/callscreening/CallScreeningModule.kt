package com.elvobex.callerid.callscreening

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

/**
 * Expo module bridging Android's RoleManager call-screening role to JS.
 *
 *   - `isCallScreeningSupported()` — feature presence on the device.
 *   - `hasCallScreeningRole()` — whether this app currently holds it.
 *   - `requestCallScreeningRole()` — fires the system intent and
 *     resolves with the user's grant decision.
 *   - `isIgnoringBatteryOptimizations()` — whether the OS grants us
 *     unrestricted background execution.
 *   - `requestIgnoreBatteryOptimizations()` — fires the system intent
 *     and resolves with the exemption state once the user returns.
 *   - `isAutoRevokeExempt()` — whether the OS holds us out of Android's
 *     "pause apps unused for months" sweep, which revokes runtime
 *     permissions from inactive apps.
 *   - `requestAutoRevokeExemption()` — opens the system page where the
 *     user disables that sweep for this app.
 *
 * Results of the system screens are delivered through an activity-result
 * listener registered inside the module definition.
 */
class CallScreeningModule : Module() {
  private var pendingRolePromise: Promise? = null
  private var pendingBatteryPromise: Promise? = null
  private var pendingAutoRevokePromise: Promise? = null

  // The module-scoped listeners we attach to PendingCallBuffer /
  // PendingOutcomeBuffer for the lifetime of OnStartObserving. Held so
  // OnStopObserving / OnDestroy can hand exactly our listeners back to
  // the buffers' clear helpers.
  private var attachedListener: ((PendingCallBuffer.IncomingCall) -> Unit)? = null
  private var attachedOutcomeListener: ((PendingOutcomeBuffer.CallOutcome) -> Unit)? = null

  private fun detachListeners() {
    PendingCallBuffer.clearListener(attachedListener)
    // Nulled so a later detach (OnStopObserving followed by OnDestroy) does not hand the same
    // listener over twice.
    attachedListener = null
    PendingOutcomeBuffer.clearListener(attachedOutcomeListener)
    attachedOutcomeListener = null
  }

  private fun roleManager(): RoleManager? {
    val ctx = appContext.reactContext ?: return null
    return ctx.getSystemService(RoleManager::class.java)
  }

  private fun isBatteryExempt(): Boolean {
    // A missing context or PowerManager reports not exempt, so the request flow still runs.
    val ctx = appContext.reactContext ?: return false
    val pm = ctx.getSystemService(PowerManager::class.java) ?: return false
    return pm.isIgnoringBatteryOptimizations(ctx.packageName)
  }

  private fun isAutoRevokeExempt(): Boolean {
    // The auto-revoke / "pause unused apps" sweep only exists on Android 11+.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true
    // A missing context reports not exempt on Android 11+, so the request flow still runs.
    val ctx = appContext.reactContext ?: return false
    return ctx.packageManager.isAutoRevokeWhitelisted
  }

  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("CallScreening")
    Events("onIncomingCall", "onCallOutcome")

    // Subscribe to the buffers' listener channels while JS is observing.
    // The listeners are dropped again on OnStopObserving and also on
    // OnDestroy, so a destroyed module never leaves its listener behind.
    OnStartObserving {
      // Without a react context no listeners are attached, so no events reach JS for this
      // observation period.
      val ctx = appContext.reactContext ?: return@OnStartObserving
      val listener: (PendingCallBuffer.IncomingCall) -> Unit = { call ->
        sendEvent(
          "onIncomingCall",
          mapOf(
            "phoneNumber" to call.phoneNumber,
            "timestamp" to call.timestamp,
          )
        )
      }
      // Recorded before registering so detachListeners can hand this exact listener back.
      attachedListener = listener
      PendingCallBuffer.setListener(ctx, listener)

      val outcomeListener: (PendingOutcomeBuffer.CallOutcome) -> Unit = { outcome ->
        sendEvent(
          "onCallOutcome",
          mapOf(
            "phoneNumber" to outcome.phoneNumber,
            "timestamp" to outcome.timestamp,
            "outcome" to outcome.outcome,
            "ringEndedAt" to outcome.ringEndedAt,
          )
        )
      }
      // Recorded before registering so detachListeners can hand this exact listener back.
      attachedOutcomeListener = outcomeListener
      PendingOutcomeBuffer.setListener(ctx, outcomeListener)
    }
    OnStopObserving {
      detachListeners()
    }
    OnDestroy {
      detachListeners()
    }

    /** Whether the device exposes the CALL_SCREENING role at all. */
    Function("isCallScreeningSupported") {
      roleManager()?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) ?: false
    }

    /** True iff this app currently holds the role. */
    Function("hasCallScreeningRole") {
      val rm = roleManager() ?: return@Function false
      // Availability is checked first; an unavailable role reports false rather than asking
      // whether it is held.
      if (!rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) return@Function false
      rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    /** Trigger the system grant dialog. Resolves on dialog dismissal. */
    AsyncFunction("requestCallScreeningRole") { promise: Promise ->
      val rm = roleManager()
      if (rm == null || !rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
        // An unavailable role resolves false instead of rejecting, so callers can treat it like a
        // denial.
        promise.resolve(false)
        return@AsyncFunction
      }
      // Already held resolves true without showing the system dialog.
      if (rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
        promise.resolve(true)
        return@AsyncFunction
      }
      // Only one role request may be in flight because there is a single pending slot; a second
      // call would otherwise overwrite it and leave the first promise unresolved.
      if (pendingRolePromise != null) {
        promise.reject(
          "ERR_ROLE_REQUEST_IN_PROGRESS",
          "A call screening role request is already in progress",
          null
        )
        return@AsyncFunction
      }
      // Thrown before any pending promise is stored, so a missing activity leaves no request
      // marked in progress.
      val activity = appContext.currentActivity
        ?: throw Exceptions.MissingActivity()
      // Stored before the intent starts so OnActivityResult can find it under
      // REQUEST_CODE_CALL_SCREENING_ROLE.
      pendingRolePromise = promise
      @Suppress("DEPRECATION")
      activity.startActivityForResult(
        rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING),
        REQUEST_CODE_CALL_SCREENING_ROLE
      )
    }

    /**
     * Whether the OS exempts this app from battery optimizations
     * (doze / app-standby), which makes it less likely to be killed in
     * the background.
     */
    Function("isIgnoringBatteryOptimizations") {
      isBatteryExempt()
    }

    /**
     * Open the system battery-optimization exemption flow via
     * `ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS`, falling back to the
     * global settings list if that intent can't be started. Resolves with
     * `true` iff the system reports the app is now exempt.
     */
    AsyncFunction("requestIgnoreBatteryOptimizations") { promise: Promise ->
      if (isBatteryExempt()) {
        promise.resolve(true)
        return@AsyncFunction
      }
      if (pendingBatteryPromise != null) {
        promise.reject(
          "ERR_BATTERY_REQUEST_IN_PROGRESS",
          "A battery optimization exemption request is already in progress",
          null
        )
        return@AsyncFunction
      }
      val activity = appContext.currentActivity
        ?: throw Exceptions.MissingActivity()
      pendingBatteryPromise = promise
      try {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(
          Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${activity.packageName}")),
          REQUEST_CODE_BATTERY_OPTS
        )
      } catch (e: Exception) {
        // The package-specific request failed; fall back to the global
        // list so the user can still find us there.
        try {
          @Suppress("DEPRECATION")
          activity.startActivityForResult(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            REQUEST_CODE_BATTERY_OPTS
          )
        } catch (e2: Exception) {
          // Cleared before resolving so the next call is not rejected as already in progress.
          pendingBatteryPromise = null
          promise.resolve(false)
        }
      }
    }

    /**
     * Whether this app is exempt from Android's auto-revoke / unused-app
     * sweep (Android 11+). `true` is also returned on pre-R devices,
     * where the sweep doesn't exist.
     */
    Function("isAutoRevokeExempt") {
      isAutoRevokeExempt()
    }

    /**
     * Send the user to the system page where they can disable the
     * "pause apps unused" sweep for this app. There is no system dialog
     * for this exemption; the user toggles it on a settings page, and the
     * promise resolves with the exemption state once they return.
     */
    AsyncFunction("requestAutoRevokeExemption") { promise: Promise ->
      if (isAutoRevokeExempt()) {
        promise.resolve(true)
        return@AsyncFunction
      }
      if (pendingAutoRevokePromise != null) {
        promise.reject(
          "ERR_AUTO_REVOKE_REQUEST_IN_PROGRESS",
          "An unused-app settings request is already in progress",
          null
        )
        return@AsyncFunction
      }
      val activity = appContext.currentActivity
        ?: throw Exceptions.MissingActivity()
      val uri = Uri.fromParts("package", activity.packageName, null)
      // Also reused as the fallback target if the first intent can't be started.
      val primary = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
      val target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        primary
      } else {
        // Below Android 12 the dedicated auto-revoke action is used.
        Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, uri)
      }
      pendingAutoRevokePromise = promise
      try {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(target, REQUEST_CODE_AUTO_REVOKE)
      } catch (e: Exception) {
        // Fall back to the bare app-details screen so the user can still
        // find the toggle.
        try {
          @Suppress("DEPRECATION")
          activity.startActivityForResult(primary, REQUEST_CODE_AUTO_REVOKE)
        } catch (e2: Exception) {
          pendingAutoRevokePromise = null
          // Resolves with the current state instead of false, matching what the settings page
          // would have reported.
          promise.resolve(isAutoRevokeExempt())
        }
      }
    }

    // Route activity results back into the matching pending promise.
    OnActivityResult { _, payload ->
      when (payload.requestCode) {
        REQUEST_CODE_CALL_SCREENING_ROLE -> {
          val promise = pendingRolePromise
          if (promise != null) {
            // Only RESULT_OK counts as a grant; cancel, back or any other result code resolves
            // false.
            val granted = payload.resultCode == Activity.RESULT_OK
            promise.resolve(granted)
          }
          // Cleared even when no promise was pending, so a stray result for this code leaves no
          // state behind.
          pendingRolePromise = null
        }
        REQUEST_CODE_BATTERY_OPTS -> {
          val promise = pendingBatteryPromise
          if (promise != null) {
            // The exemption is read back from PowerManager rather than from the result code, so
            // the request dialog and the fallback settings list resolve the same way.
            promise.resolve(isBatteryExempt())
          }
          pendingBatteryPromise = null
        }
        REQUEST_CODE_AUTO_REVOKE -> {
          val promise = pendingAutoRevokePromise
          if (promise != null) {
            promise.resolve(isAutoRevokeExempt())
          }
          pendingAutoRevokePromise = null
        }
      }
    }
  }

  companion object {
    /**
     * The three codes must stay distinct because OnActivityResult routes only by request code;
     * results with any other code are ignored.
     */
    private const val REQUEST_CODE_CALL_SCREENING_ROLE = 4629
    private const val REQUEST_CODE_BATTERY_OPTS = 4631
    private const val REQUEST_CODE_AUTO_REVOKE = 4633
  }
}
