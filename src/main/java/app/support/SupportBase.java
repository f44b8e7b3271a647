/*
 * Package-private base class with only a no-argument constructor and no state.
 */
package app.support;

class SupportBase {
    SupportBase() {
    }
}
