/*
 * Binder interface that carries one result, an int code plus an optional Bundle, from one process
 * to another. asInterface hands back the local object when it lives in the same process and
 * otherwise wraps the binder in ResultReceiverProxy. The proxy writes the interface token, the
 * code and the Bundle in that order. The stub's onTransact checks the token and reads the fields
 * back in the same order before calling onReceiveResult.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
	/**
	 * Writes an int marker before a parcelable: 1 means one follows, 0 means null. Both sides must
	 * use this same layout.
	 */
	public static abstract class ParcelHelper {
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
			if (parcel.readInt() != 0) {
				return creator.createFromParcel(parcel);
			}
			return null;
		}

		private static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
			if (parcelable != null) {
				parcel.writeInt(1);
				parcelable.writeToParcel(parcel, flags);
			} else {
				parcel.writeInt(0);
			}
		}
	}

	public static abstract class ResultReceiverStub extends Binder implements IResultReceiver {

		private static class ResultReceiverProxy implements IResultReceiver {
			private IBinder binder;

			ResultReceiverProxy(IBinder binder) {
				this.binder = binder;
			}

			public IBinder asBinder() {
				return binder;
			}

			public void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(resultCode);
					ParcelHelper.writeParcelable(data, resultData, 0);
					// FLAG_ONEWAY with a null reply parcel makes the call return without waiting
					// for the receiver to run.
					binder.transact(TRANSACTION_onReceiveResult, data, null, FLAG_ONEWAY);
				}
				finally {
					// Recycled in finally so the pooled parcel is returned even when transact
					// throws.
					data.recycle();
				}
			}
		}

		static final int TRANSACTION_onReceiveResult = (FIRST_CALL_TRANSACTION + 0);

		public ResultReceiverStub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IResultReceiver asInterface(IBinder obj) {
			if (obj != null) {
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				// Same-process binder: return the stub itself so no parceling happens.
				if (iin != null && ((iin instanceof IResultReceiver))) {
					return (IResultReceiver)iin;
				}
				return new ResultReceiverProxy(obj);
			}
			return null;
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			String descriptor = DESCRIPTOR;

			// Only call codes in the user range carry the interface token. enforceInterface throws
			// SecurityException when it does not match DESCRIPTOR.
			if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
				data.enforceInterface(descriptor);
			}
			// Answers the framework's descriptor query with the descriptor string.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(descriptor);
				return true;
			}

			if (code == TRANSACTION_onReceiveResult) {
				onReceiveResult(data.readInt(), (Bundle)ParcelHelper.readParcelable(data, Bundle.CREATOR));
				return true;
			}

			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * The '$' characters become '.' at runtime. Both ends must produce the same string or
	 * enforceInterface rejects the call.
	 */
	public static final String DESCRIPTOR = "android$support$v4$os$IResultReceiver".replace('$', '.');

	public void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException;
}
