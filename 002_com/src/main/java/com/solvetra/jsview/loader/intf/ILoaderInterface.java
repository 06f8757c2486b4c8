/*
 * Defines a Binder IPC interface with three calls: syncCall sends a key and an optional Bundle and
 * gets a Bundle back, asyncCall sends a key, a Bundle, a callback string and an int with no
 * result, and registerEventListener passes a binder. Stub is the receiving side: it unpacks
 * Parcels in onTransact and calls the abstract methods. Proxy is the calling side and writes the
 * same fields in the same order. The descriptor and the transaction codes must match on both
 * sides.
 */
package com.solvetra.jsview.loader.intf;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ILoaderInterface extends IInterface {

    abstract class Stub extends Binder implements ILoaderInterface {
        public static final String DESCRIPTOR = "com.solvetra.jsview.loader.intf.ILoaderInterface";

        /**
         * Registers this object under DESCRIPTOR, so that queryLocalInterface in the same process
         * returns it directly.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub itself when it lives in this process (no
         * marshalling), and otherwise a Proxy that wraps the remote binder.
         */
        public static ILoaderInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ILoaderInterface) {
                return (ILoaderInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the interface token that Proxy wrote with writeInterfaceToken, then
         * reads the fields in Proxy's write order; reading out of order would misread the Parcel.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the standard Binder query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_syncCall:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg1 = data.readString();

                    Bundle _arg2;
                    // An int flag comes before each optional Bundle: 1 means a Bundle follows, 0
                    // means null.
                    if (0 != data.readInt()) {
                        _arg2 = Bundle.CREATOR.createFromParcel(data);

                    } else {
                        _arg2 = null;
                    }

                    Bundle _result = this.syncCall(_arg1, _arg2);
                    reply.writeNoException();
                    // The reply holds the no-exception marker, then the presence flag, then the
                    // Bundle, which is the order Proxy.syncCall reads.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_asyncCall:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg3 = data.readString();
                    Bundle _arg4;
                    if (0 != data.readInt()) {
                        _arg4 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg4 = null;
                    }
                    String _arg5 = data.readString();
                    int _arg6 = data.readInt();
                    // The caller used flags 0 rather than FLAG_ONEWAY, so it waits until this
                    // method returns.
                    this.asyncCall(_arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerEventListener:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg7 = data.readString();

                    IBinder _arg8;
                    _arg8 = data.readStrongBinder();
                    this.registerEventListener(_arg7, _arg8);
                    reply.writeNoException();

                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements ILoaderInterface {

            /**
             * The binder of the other process; all three calls are sent through it.
             */
            public IBinder remote;

            public Proxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle syncCall(String key, Bundle options) throws RemoteException {

                // Parcels come from a pool; the finally block recycles both of them even when
                // transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_syncCall, data, reply, 0);
                    // Rethrows an exception that the Stub side recorded in the reply, which pairs
                    // with writeNoException on success.
                    reply.readException();
                    if (0 != reply.readInt()) {
                        _result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void asyncCall(String key, Bundle options, String jsCallback,
                                  int phases) throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(jsCallback);
                    data.writeInt(phases);
                    remote.transact(Stub.TRANSACTION_asyncCall, data, reply, 0);
                    reply.readException();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerEventListener(String key, IBinder listener)
                    throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    // Sends the listener as a live binder, so the receiving side can call back
                    // into it.
                    data.writeStrongBinder(listener);
                    remote.transact(Stub.TRANSACTION_registerEventListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

        /**
         * The codes start at 1, which is Binder.FIRST_CALL_TRANSACTION; Proxy and Stub must use
         * the same numbers.
         */
        public static final int TRANSACTION_syncCall = 1;
        public static final int TRANSACTION_asyncCall = 2;
        public static final int TRANSACTION_registerEventListener = 3;
    }

    Bundle syncCall(String key, Bundle options) throws RemoteException;

    void asyncCall(String key, Bundle options, String jsCallback, int phases)
            throws RemoteException;

    void registerEventListener(String key, IBinder listener) throws RemoteException;
}
