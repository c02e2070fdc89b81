// Stand-in for Expo's module core: exceptions that carry the code a JS promise is rejected with.
package expo.modules.kotlin.exception

/** An exception whose [code] reaches JS when it ends a function call. */
open class CodedException(val code: String, message: String?, cause: Throwable? = null) :
  Exception(message, cause)

object Exceptions {
  /** Thrown when a function needs the foreground activity and there is none. */
  class MissingActivity :
    CodedException("ERR_MISSING_ACTIVITY", "The current activity is not available")
}
