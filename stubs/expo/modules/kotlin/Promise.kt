// Stand-in for Expo's module core, which ships only as Android source needing Gradle and React
// Native: the promise that a JS call to an AsyncFunction gets back.
package expo.modules.kotlin

/** Settles a JS call: resolve with a value, or reject with an error code. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
