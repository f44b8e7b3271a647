/*
 * Package-private class with no state and only a no-argument constructor.
 */
package app.util;

class EmptyHolder {

    public EmptyHolder() {
    }
}
