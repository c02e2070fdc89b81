// Stand-in for Expo's module core: the module base class, its definition DSL, and the host's
// part (calling functions by name, observing, activity results, events to the JS listener).
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/** A native module: the host sets [appContext] and reads [definition] once. */
abstract class Module {
  lateinit var appContext: AppContext

  /** Hands an event to the JS side's listener, if the host has set one. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.jsEventListener?.invoke(name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}

/** What an activity result carries to `OnActivityResult`. */
class OnActivityResultPayload(val requestCode: Int, val resultCode: Int)

/** What a module declares: its name, events, functions and lifecycle hooks. */
class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  internal val functions = mutableMapOf<String, () -> Any?>()
  internal val asyncFunctions = mutableMapOf<String, (Promise) -> Unit>()
  internal var onStartObserving: (() -> Unit)? = null
  internal var onStopObserving: (() -> Unit)? = null
  internal var onDestroy: (() -> Unit)? = null
  internal var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  /** A function whose return value resolves the JS call. */
  fun Function(name: String, body: () -> Any?) {
    functions[name] = body
  }

  /** A function that settles the JS call through the promise it is given. */
  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

/** Plays Expo's host for one module: the calls that JS and the activity make into it. */
class ModuleHost(module: Module, appContext: AppContext) {
  private val definition: ModuleDefinitionData

  init {
    module.appContext = appContext
    definition = module.definition()
  }

  /**
   * Calls a Function or AsyncFunction by name, as JS does. A coded exception from the body
   * rejects the call's promise with its code.
   */
  fun call(name: String): HostPromise {
    val promise = HostPromise()
    try {
      val function = definition.functions[name]
      if (function != null) {
        promise.resolve(function())
      } else {
        definition.asyncFunctions.getValue(name)(promise)
      }
    } catch (e: CodedException) {
      promise.reject(e.code, e.message, e)
    }
    return promise
  }

  fun startObserving() = definition.onStartObserving?.invoke()

  fun stopObserving() = definition.onStopObserving?.invoke()

  fun destroy() = definition.onDestroy?.invoke()

  fun activityResult(activity: Activity, requestCode: Int, resultCode: Int) =
    definition.onActivityResult?.invoke(activity, OnActivityResultPayload(requestCode, resultCode))
}

/** The JS side's view of a call: pending until the module resolves or rejects it. */
class HostPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true
    this.code = code
  }

  override fun toString() = if (!settled) "pending" else code?.let { "rejected $it" } ?: "resolved $value"
}
