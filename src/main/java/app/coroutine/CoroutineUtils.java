package app.coroutine;

class CoroutineUtils extends CoroutineUtilsBase {
    public CoroutineUtils() {
    }

    /**
     * Always returns the same CoroutineMarker constant, so every call yields one object.
     */
    public static final Object getCoroutineSuspended() {
        return CoroutineMarker.COROUTINE_SUSPENDED;
    }
}
