/*
 * Implements a seven-method Binder interface that passes Bundles, a version int, a command name
 * and a callback binder between processes. ServiceStub receives calls: onTransact checks the token
 * on user codes, answers INTERFACE_TRANSACTION, then dispatches by code, reading the arguments,
 * calling the subclass method and writing writeNoException followed by any result. ServiceProxy
 * sends calls: each method writes the token and arguments, transacts synchronously, calls
 * readException and reads the result. ServiceParcelHelper supplies the presence-int Bundle format
 * both sides use for every Bundle argument and result.
 */
package android.support.customtabs.trusted;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Binder interface for the service. The stub serves calls and the proxy makes them; both must
 * agree on DESCRIPTOR, transaction codes and argument order.
 */
public interface ITrustedWebActivityService extends IInterface {
    /**
     * Dotted token "android.support.customtabs.trusted.ITrustedWebActivityService". Every proxy
     * call writes it first, and the stub checks it for user call codes.
     */
    public static final String DESCRIPTOR = "android$support$customtabs$trusted$ITrustedWebActivityService".replace('$', '.');
    /**
     * Takes an optional Bundle and returns one. Either may be null on the wire.
     */
    android.os.Bundle processBundleRequest(android.os.Bundle args) throws android.os.RemoteException;
    /**
     * Has no return value, yet the proxy still waits for the reply and rethrows any exception the
     * service reported.
     */
    void notifyBundle(android.os.Bundle args) throws android.os.RemoteException;
    /**
     * Same wire shape as processBundleRequest under a different code, and the stub routes it to
     * this method.
     */
    android.os.Bundle sendBundleRequest(android.os.Bundle args) throws android.os.RemoteException;
    /**
     * Sends nothing but the token. The reply holds a presence int and, if it is non-zero, the
     * Bundle.
     */
    android.os.Bundle getBundle() throws android.os.RemoteException;
    /**
     * callback travels as a strong binder reference, which a receiver can wrap with
     * ITrustedWebActivityCallback.CallbackStub.asInterface. A null travels as null.
     */
    android.os.Bundle runCommand(java.lang.String commandName, android.os.Bundle args, android.os.IBinder callback) throws android.os.RemoteException;
    /**
     * Returns a plain int written right after writeNoException, with no presence flag.
     */
    int getVersion() throws android.os.RemoteException;
    /**
     * Takes no arguments, like getBundle, but uses its own code.
     */
    android.os.Bundle getStatus() throws android.os.RemoteException;

    public abstract class ServiceStub extends android.os.Binder implements ITrustedWebActivityService {
        /**
         * Registers this object under DESCRIPTOR, so asInterface returns it directly to callers in
         * the same process.
         */
        public ServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A same-process service is returned as is; any other
         * binder is wrapped in a ServiceProxy.
         */
        public static ITrustedWebActivityService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only for a binder in this process that registered this descriptor. A binder
            // from another process yields null.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ITrustedWebActivityService))) {
                return ((ITrustedWebActivityService) iin);
            }
            // A new proxy is made on each call. It holds only the binder, so several proxies for
            // one binder behave the same.
            return new ITrustedWebActivityService.ServiceStub.ServiceProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only user call codes carry an interface token, the same range the callback stub checks.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // Answers a descriptor query from the other side without reading any data.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            // Each case mirrors one proxy method: it reads arguments in write order, calls the
            // method, then writes writeNoException and the result.
            switch (code) {
                case TRANSACTION_processBundleRequest: {
                    // The bundle arrives behind a presence int. A null argument is passed on as
                    // null.
                    android.os.Bundle _arg0 = (android.os.Bundle) ServiceParcelHelper.readParcelable(data, android.os.Bundle.CREATOR);
                    // For calls from another process this runs on a Binder pool thread, not the
                    // main thread.
                    android.os.Bundle _result = this.processBundleRequest(_arg0);
                    // writeNoException must come before the result, because the proxy calls
                    // readException before it reads the bundle.
                    reply.writeNoException();
                    // A return value is written with PARCELABLE_WRITE_RETURN_VALUE. Proxies write their
                    // arguments with flags 0.
                    ServiceParcelHelper.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // Identical in shape to processBundleRequest. Only the code and the target method
                // differ.
                case TRANSACTION_sendBundleRequest: {
                    android.os.Bundle _arg0 = (android.os.Bundle) ServiceParcelHelper.readParcelable(data, android.os.Bundle.CREATOR);
                    android.os.Bundle _result = this.sendBundleRequest(_arg0);
                    reply.writeNoException();
                    ServiceParcelHelper.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // Nothing follows writeNoException, matching the proxy, which reads nothing after
                // readException.
                case TRANSACTION_notifyBundle: {
                    android.os.Bundle _arg0 = (android.os.Bundle) ServiceParcelHelper.readParcelable(data, android.os.Bundle.CREATOR);
                    this.notifyBundle(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // The int is written raw, and the proxy reads it with readInt after readException.
                case TRANSACTION_getVersion: {
                    int _result = this.getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Reads no arguments, since the parcel held only the token.
                case TRANSACTION_getBundle: {
                    android.os.Bundle _result = this.getBundle();
                    reply.writeNoException();
                    ServiceParcelHelper.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_runCommand: {
                    // Arguments are read in the proxy's write order: name, bundle, then binder.
                    // Reordering either side misreads the parcel.
                    java.lang.String _arg0 = data.readString();
                    android.os.Bundle _arg1 = (android.os.Bundle) ServiceParcelHelper.readParcelable(data, android.os.Bundle.CREATOR);
                    // A null callback written by the proxy is read back as null.
                    android.os.IBinder _arg2 = data.readStrongBinder();
                    // A null name, bundle or callback is passed to runCommand unchanged.
                    android.os.Bundle _result = this.runCommand(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    ServiceParcelHelper.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // Same shape as getBundle, under its own code.
                case TRANSACTION_getStatus: {
                    android.os.Bundle _result = this.getStatus();
                    reply.writeNoException();
                    ServiceParcelHelper.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
            }
            // Codes not listed above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side. Each method obtains two parcels, writes the token and arguments, transacts
         * synchronously with flags 0, and recycles both parcels in finally.
         */
        private static class ServiceProxy implements ITrustedWebActivityService {
            /**
             * Remote binder that every call transacts on, fixed at construction.
             */
            private android.os.IBinder remote;

            ServiceProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the wrapped binder, so passing the proxy across Binder again sends the
                // original remote reference.
                return this.remote;
            }

            @Override
            public android.os.Bundle processBundleRequest(android.os.Bundle args) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                // If writing or transacting throws, finally still recycles both parcels and the
                // exception propagates to the caller.
                try {
                    _data.writeInterfaceToken(ITrustedWebActivityService.DESCRIPTOR);
                    // A null args writes only the int 0. A non-null one writes 1 and then the
                    // Bundle.
                    ServiceParcelHelper.writeParcelable(_data, args, 0);
                    remote.transact(ServiceStub.TRANSACTION_processBundleRequest, _data, _reply, 0);
                    // Throws here if the service reported an exception, before any result is read.
                    _reply.readException();
                    _result = (android.os.Bundle) ServiceParcelHelper.readParcelable(_reply, android.os.Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // _result is assigned only inside try, so reaching this line means readException
                // and the read both succeeded.
                return _result;
            }

            @Override
            public void notifyBundle(android.os.Bundle args) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ITrustedWebActivityService.DESCRIPTOR);
                    ServiceParcelHelper.writeParcelable(_data, args, 0);
                    remote.transact(ServiceStub.TRANSACTION_notifyBundle, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.os.Bundle sendBundleRequest(android.os.Bundle args) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(ITrustedWebActivityService.DESCRIPTOR);
                    ServiceParcelHelper.writeParcelable(_data, args, 0);
                    remote.transact(ServiceStub.TRANSACTION_sendBundleRequest, _data, _reply, 0);
                    _reply.readException();
                    _result = (android.os.Bundle) ServiceParcelHelper.readParcelable(_reply, android.os.Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public android.os.Bundle getBundle() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(ITrustedWebActivityService.DESCRIPTOR);
                    remote.transact(ServiceStub.TRANSACTION_getBundle, _data, _reply, 0);
                    _reply.readException();
                    _result = (android.os.Bundle) ServiceParcelHelper.readParcelable(_reply, android.os.Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public android.os.Bundle runCommand(java.lang.String commandName, android.os.Bundle args, android.os.IBinder callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(ITrustedWebActivityService.DESCRIPTOR);
                    _data.writeString(commandName);
                    ServiceParcelHelper.writeParcelable(_data, args, 0);
                    // Written after the bundle, matching the stub's read order.
                    _data.writeStrongBinder(callback);
                    remote.transact(ServiceStub.TRANSACTION_runCommand, _data, _reply, 0);
                    _reply.readException();
                    _result = (android.os.Bundle) ServiceParcelHelper.readParcelable(_reply, android.os.Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getVersion() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(ITrustedWebActivityService.DESCRIPTOR);
                    remote.transact(ServiceStub.TRANSACTION_getVersion, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException, matching the stub, which writes the int after
                    // writeNoException.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public android.os.Bundle getStatus() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(ITrustedWebActivityService.DESCRIPTOR);
                    remote.transact(ServiceStub.TRANSACTION_getStatus, _data, _reply, 0);
                    _reply.readException();
                    _result = (android.os.Bundle) ServiceParcelHelper.readParcelable(_reply, android.os.Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes are not in declaration order and leave gaps (+0 and +7 are unused). Each must stay
         * equal to the peer's value.
         */
        private static final int TRANSACTION_processBundleRequest = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;
        /**
         * FIRST_CALL_TRANSACTION is 1, so this code is 2 on the wire. processBundleRequest is 6,
         * getStatus 7 and runCommand 9.
         */
        private static final int TRANSACTION_sendBundleRequest = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_notifyBundle = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        private static final int TRANSACTION_getVersion = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
        private static final int TRANSACTION_getBundle = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
        private static final int TRANSACTION_runCommand = android.os.IBinder.FIRST_CALL_TRANSACTION + 8;
        private static final int TRANSACTION_getStatus = android.os.IBinder.FIRST_CALL_TRANSACTION + 6;
    }

    /**
     * Same presence-int format as the callback helper; both ends of every call rely on it.
     */
    abstract class ServiceParcelHelper {
        /**
         * Reads the presence int first. A 0 gives null without using the creator, and any other
         * value hands the rest to createFromParcel.
         */
        private static java.lang.Object readParcelable(Parcel source, Parcelable.Creator creator) {
            if (source.readInt() != 0) {
                return creator.createFromParcel(source);
            }
            return null;
        }

        /**
         * flags pass straight to writeToParcel: 0 for proxy arguments and
         * PARCELABLE_WRITE_RETURN_VALUE for stub results.
         */
        private static void writeParcelable(Parcel dest, Parcelable p, int flags) {
            if (p != null) {
                dest.writeInt(1);
                p.writeToParcel(dest, flags);
            } else {
                // A null writes only the int 0, so the reader's next field starts right after it.
                dest.writeInt(0);
            }
        }
    }
}
