/*
 * Binder interface for passing one notification post to another process. asInterface returns the
 * local implementation when the binder lives in the same process, and otherwise a proxy. The proxy
 * writes the interface token, package name, id, tag and notification into a Parcel and sends it as
 * the first transaction code. The receiving side must read the fields in that same order.
 */
package notify.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
    /**
     * Built by replacing each '$' with '.'. Both queryLocalInterface and writeInterfaceToken use
     * it, so both sides must agree on the exact value.
     */
    String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    void post(String packageName, int id, String tag, Notification notification) throws RemoteException;

    abstract class ParcelHelper {
        /**
         * Writes a 1 followed by the object's data, or a lone 0 for null, so the reader can check
         * the flag before unparcelling.
         */
        private static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    abstract class NotificationSideChannelStub extends Binder implements NotificationSideChannel {
        public static NotificationSideChannel asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A null or foreign local interface means the binder belongs to another process, so
            // calls go through the parceling proxy.
            IInterface localInterface = binder.queryLocalInterface(NotificationSideChannel.DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof NotificationSideChannel)) {
                return new NotificationSideChannelProxy(binder);
            }
            return (NotificationSideChannel) localInterface;
        }

        private static class NotificationSideChannelProxy implements NotificationSideChannel {
            private IBinder remote;

            NotificationSideChannelProxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public void post(String packageName, int id, String tag, Notification notification) throws RemoteException {
                // Recycled in finally, so the parcel is returned to the pool even when transact
                // throws RemoteException.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(NotificationSideChannel.DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    NotificationSideChannel.ParcelHelper.writeNullableParcelable(data, notification, 0);
                    // One-way transaction
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
