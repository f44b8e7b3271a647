package app.coroutine;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

class CoroutineUtils extends CoroutineUtilsBase {
    public CoroutineUtils() {
    }

    /**
     * Always returns the same CoroutineSingletons constant, so every call yields one object.
     */
    public static final Object getCoroutineSuspended() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
