/*
 * Declares a package-private class whose only member is a public no-argument constructor.
 */
package L1;

class j {
    public j() {
    }
}
