package app.support;

/**
 * Default implementation that keeps all properties of SupportBase unchanged.
 */
class DefaultSupportImpl extends SupportBase {
    /**
     * The class is package-private, so only code inside app.support can instantiate it.
     */
    public DefaultSupportImpl() {
        super();
    }
}
