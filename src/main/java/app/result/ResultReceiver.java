/*
 * Parcelable result sink that sends a code and Bundle either straight to onReceiveResult or across
 * a binder. A copy read from a parcel has local false and forwards send through the proxy.
 * writeToParcel lazily creates a ResultReceiverBinder, whose incoming calls land back on this
 * object's onReceiveResult, posted to handler when one is set.
 */
package app.result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class ResultReceiver implements Parcelable {
	public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
		@Override
		public ResultReceiver createFromParcel(Parcel parcel) {
			return new ResultReceiver(parcel);
		}

		@Override
		public ResultReceiver[] newArray(int size) {
			return new ResultReceiver[size];
		}
	};
	final Handler handler;
	final boolean local;
	IResultReceiver receiver;

	/**
	 * A null strong binder makes asInterface return null, so send on this copy does nothing.
	 */
	ResultReceiver(Parcel parcel) {
		local = false;
		handler = null;
		receiver = IResultReceiver.ResultReceiverStub.asInterface(parcel.readStrongBinder());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Does nothing by default; subclasses override it to handle results.
	 */
	protected void onReceiveResult(int resultCode, Bundle resultData) {
	}

	public void send(int resultCode, Bundle resultData) {
		// Local path: post to handler if present, otherwise call inline on the sender's thread.
		if (local) {
			if (handler != null) {
				handler.post(new DeliverRunnable(resultCode, resultData));
				return;
			}
			onReceiveResult(resultCode, resultData);
			return;
		}

		if (receiver != null) {
			try {
				receiver.onReceiveResult(resultCode, resultData);
			}
			catch (RemoteException e) {
			}
		}
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Synchronized so that concurrent writes share a single binder instead of each creating
		// its own.
		synchronized (this) {
			if (receiver == null) {
				receiver = new ResultReceiverBinder();
			}
			parcel.writeStrongBinder(receiver.asBinder());
		}
	}

	class DeliverRunnable implements Runnable {
		final int resultCode;
		final Bundle resultData;

		DeliverRunnable(int resultCode, Bundle resultData) {
			this.resultCode = resultCode;
			this.resultData = resultData;
		}

		@Override
		public void run() {
			onReceiveResult(resultCode, resultData);
		}
	}

	/**
	 * Incoming binder calls are routed back to the enclosing receiver.
	 */
	class ResultReceiverBinder extends IResultReceiver.ResultReceiverStub {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			if (handler != null) {
				handler.post(new DeliverRunnable(resultCode, resultData));
				return;
			}

			ResultReceiver.this.onReceiveResult(resultCode, resultData);
		}
	}
}
