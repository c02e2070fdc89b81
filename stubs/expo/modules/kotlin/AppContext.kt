// Stand-in for Expo's module core: what the host hands a module of the app around it.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/**
 * The app's context and its foreground activity, as the host sees them; [jsEventListener] is
 * the JS side that the host sets to hear the modules' events.
 */
class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity?,
  var jsEventListener: ((name: String, body: Map<String, Any?>?) -> Unit)? = null,
)
