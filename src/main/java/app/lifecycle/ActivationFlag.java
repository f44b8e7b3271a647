/*
 * Keeps a private static flag that only activate() writes, setting it to true, so it stays set
 * once called.
 */
package app.lifecycle;

public final class ActivationFlag {
   private static boolean activated;
   public static final ActivationFlag INSTANCE;
   private static final String TAG;

   public static final void activate() {
      activated = true;
   }

   private ActivationFlag() {
   }

   static {
      INSTANCE = new ActivationFlag();
      TAG = ActivationFlag.class.getCanonicalName();
   }
}
