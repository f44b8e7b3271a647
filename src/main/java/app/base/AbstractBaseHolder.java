/*
 * Package-private abstract subclass of BaseHolder adding only a no-argument constructor.
 */
package app.base;

abstract class AbstractBaseHolder extends BaseHolder {

    public AbstractBaseHolder() {
    }
}
