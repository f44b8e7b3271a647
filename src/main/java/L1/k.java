/*
 * Declares a package-private subclass of j with no fields or methods.
 */
package L1;

class k extends j {
    /**
     * Adds nothing to j except a public no-argument constructor.
     */
    public k() {
    }
}
