/*
 * Package-private base class with only a no-argument constructor and no state.
 */
package app.coroutine;

class CoroutineUtilsBase {
    CoroutineUtilsBase() {
    }
}
