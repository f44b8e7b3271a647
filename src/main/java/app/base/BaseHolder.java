/*
 * Package-private abstract base with only a no-argument constructor and no members.
 */
package app.base;

abstract class BaseHolder {
    BaseHolder() {
    }
}
