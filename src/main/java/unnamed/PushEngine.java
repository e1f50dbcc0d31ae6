/*
 * A Binder interface for a remote engine with start, stop and poll-interval calls, with Stub as
 * the base class for the service side. Stub registers itself under a descriptor string, and
 * onTransact checks that descriptor on each incoming parcel before dispatching by transaction code
 * to the implementation's methods. The three codes run consecutively from FIRST_CALL_TRANSACTION,
 * so a caller must use the same numbering and write the descriptor first.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PushEngine extends IInterface {

    public void start() throws RemoteException;

    public void stop() throws RemoteException;

    public void setPollInterval(int seconds) throws RemoteException;

    public static abstract class Stub extends Binder implements PushEngine {

        public Stub() {
            this.attachInterface(this, "com.selnofen.push.IPushEngine");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch(code) {
                // Descriptor queries are answered with the same string the constructor registers.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.selnofen.push.IPushEngine");
                    return true;
                }
                case TRANSACTION_START: {
                    data.enforceInterface("com.selnofen.push.IPushEngine");
                    start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_STOP: {
                    data.enforceInterface("com.selnofen.push.IPushEngine");
                    stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SETPOLLINTERVAL: {
                    data.enforceInterface("com.selnofen.push.IPushEngine");
                    // The interval is the single int that follows the descriptor in the parcel.
                    int interval = data.readInt();
                    setPollInterval(interval);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    static final int TRANSACTION_START = (IBinder.FIRST_CALL_TRANSACTION);

    static final int TRANSACTION_STOP = (IBinder.FIRST_CALL_TRANSACTION + 1);

    static final int TRANSACTION_SETPOLLINTERVAL = (IBinder.FIRST_CALL_TRANSACTION + 2);
}
