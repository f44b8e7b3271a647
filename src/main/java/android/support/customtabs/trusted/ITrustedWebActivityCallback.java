/*
 * Implements a Binder interface with one method, onExtraCallback, which carries a name and an
 * optional Bundle between processes. CallbackStub is the receiving side: asInterface picks the
 * local object or a CallbackProxy, and onTransact checks the token, unpacks the fields and calls
 * the subclass. CallbackProxy is the sending side. It writes the same fields in the same order,
 * using CallbackParcelHelper's presence-int format for the Bundle, and waits for the reply.
 */
package android.support.customtabs.trusted;

/**
 * Binder interface for callbacks sent to a client. Both sides must use the same DESCRIPTOR and
 * transaction codes, or calls are rejected or reach the wrong method.
 */
public interface ITrustedWebActivityCallback extends android.os.IInterface {

    /**
     * The replace turns the string into the dotted token
     * "android.support.customtabs.trusted.ITrustedWebActivityCallback". The proxy writes this
     * token and the stub checks it.
     */
    String DESCRIPTOR = "android$support$customtabs$trusted$ITrustedWebActivityCallback".replace('$', '.');

    /**
     * Implemented by CallbackStub subclasses. Through a proxy it blocks until the remote side
     * replies, and a null args arrives as null.
     */
    void onExtraCallback(String callbackName, android.os.Bundle args) throws android.os.RemoteException;

    public abstract class CallbackStub extends android.os.Binder implements ITrustedWebActivityCallback  {
        /**
         * attachInterface registers this object under DESCRIPTOR, which lets queryLocalInterface
         * in asInterface find it inside the same process.
         */
        public CallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder from the same process is returned directly, so
         * calls skip parceling; any other binder is wrapped in a proxy.
         */
        public static ITrustedWebActivityCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ITrustedWebActivityCallback))) {
                return ((ITrustedWebActivityCallback) iin);
            }
            return new ITrustedWebActivityCallback.CallbackStub.CallbackProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The stub is its own binder. The proxy instead returns the remote binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only user call codes carry an interface token. System codes such as
            // INTERFACE_TRANSACTION have none, so enforcing the token on them would fail.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // Answered with the descriptor alone, so the other side can confirm which interface
            // this binder serves.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onExtraCallback: {
                    java.lang.String callbackName;
                    android.os.Bundle args;
                    // Fields are read in the proxy's write order: the string, then the bundle with
                    // its presence flag.
                    callbackName = data.readString();
                    args = (android.os.Bundle) CallbackParcelHelper.readParcelable(data, android.os.Bundle.CREATOR);
                    // writeNoException is written only after the method returns, so the proxy's
                    // readException succeeds only once the method has completed.
                    this.onExtraCallback(callbackName, args);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Both directions share this format, so a change to either method must be mirrored in the
         * other and in the service's helper.
         */
        static abstract class CallbackParcelHelper {
            private static java.lang.Object readParcelable(android.os.Parcel source, android.os.Parcelable.Creator creator) {
                // A leading int marks presence: 0 means null, and any other value means the object
                // follows.
                if (source.readInt() != 0) {
                    return creator.createFromParcel(source);
                }
                return null;
            }

            /**
             * Writes 1 and then the object's own data, or just 0 for null, so a null Bundle takes
             * one int.
             */
            private static void writeParcelable(android.os.Parcel dest, android.os.Parcelable p, int flags) {
                if (p != null) {
                    dest.writeInt(1);
                    p.writeToParcel(dest, flags);
                } else {
                    dest.writeInt(0);
                }
            }
        }

        private static class CallbackProxy implements ITrustedWebActivityCallback{
            /**
             * Binder of the remote object, and every call transacts on it.
             */
            private android.os.IBinder remote;

            CallbackProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onExtraCallback(String callbackName, android.os.Bundle args) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                // Parcels come from a pool. They are recycled in finally even when transact or
                // readException throws.
                try {
                    // The token goes first because the stub's enforceInterface reads it before any
                    // argument.
                    _data.writeInterfaceToken(ITrustedWebActivityCallback.DESCRIPTOR);
                    _data.writeString(callbackName);
                    CallbackParcelHelper.writeParcelable(_data, args, 0);
                    // Flags 0 makes the call synchronous: transact returns after the remote
                    // onTransact has filled _reply.
                    remote.transact(CallbackStub.TRANSACTION_onExtraCallback, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote with writeException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Only this number identifies the method on the wire. Changing it breaks calls between
         * peers that use the old value.
         */
        private static final int TRANSACTION_onExtraCallback = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
    }
}
