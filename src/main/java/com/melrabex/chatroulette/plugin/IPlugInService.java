/*
 * Defines a Binder IPC contract with two calls: fetching icon bytes for a string and exchanging
 * Bundles. A no-op Default, a Stub that turns incoming transactions into calls on the
 * implementation, and a Proxy that marshals calls to a remote binder make up the rest. Callers
 * obtain an IPlugInService through asInterface, which returns the in-process object directly when
 * one is registered and otherwise wraps the binder in a Proxy. Stub and Proxy must agree on the
 * transaction codes and the parcel layout: interface token first, then arguments, with _Parcel
 * writing a 1/0 flag before each nullable Bundle so that null survives the trip.
 */
package com.melrabex.chatroulette.plugin;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPlugInService extends android.os.IInterface {
    /**
     * Interface token. Proxy writes it first in every call, Stub checks it with enforceInterface,
     * and asInterface uses it to find an in-process implementation.
     */
    String DESCRIPTOR = "com.melrabex.chatroulette.plugin.IPlugInService";

    /**
     * Default implementation for IPlugInService.
     */
    class Default implements IPlugInService {
        /**
         * Each method returns null, so a caller using Default gets no icon, no response Bundle and
         * no binder.
         */
        @Override
        public byte[] getIcon(String url) throws RemoteException {
            return null;
        }

        @Override
        public Bundle sendRequest(Bundle param) throws RemoteException {
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IPlugInService {
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface hand this
            // object straight to same-process callers, skipping parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.melrabex.chatroulette.plugin.IPlugInService interface,
         * generating a proxy if needed.
         */
        public static IPlugInService asInterface(IBinder obj) {
            // A null binder yields a null interface rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPlugInService))) {
                return ((IPlugInService) iin);
            }
            // Reached for a binder from another process, or when the local interface is of another
            // type; every call then goes through transact.
            return new Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only codes in the user call range carry the interface token. System codes such as
            // INTERFACE_TRANSACTION are sent without it, so enforcing on them would fail.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                // Answers a descriptor query with the interface name, letting the other side learn
                // which contract this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                case TRANSACTION_sendRequest: {
                    Bundle _arg0;
                    // Reads the flag int, then the Bundle, giving null when the flag is 0, which
                    // mirrors Proxy's writeTypedObject.
                    _arg0 = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    Bundle _result = this.sendRequest(_arg0);
                    // The no-exception marker must come before the payload, because Proxy calls
                    // readException before reading the result.
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getIcon: {
                    String _arg0;
                    _arg0 = data.readString();
                    byte[] _result = this.getIcon(_arg0);
                    reply.writeNoException();
                    // A null array is written with a negative length, so createByteArray on the
                    // proxy side returns null again.
                    reply.writeByteArray(_result);
                    break;
                }
                default: {
                    // Codes this interface does not define go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            // Returning true tells the binder runtime the transaction was handled and the reply is
            // filled.
            return true;
        }

        private static class Proxy implements IPlugInService {
            /**
             * The remote binder every call is sent through; asBinder returns it so the proxy can
             * be passed on.
             */
            private final IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public Bundle sendRequest(Bundle param) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, param, 0);
                    // Flags 0 make this a blocking two-way call that waits until the reply parcel
                    // is filled.
                    mRemote.transact(Stub.TRANSACTION_sendRequest, _data, _reply, 0);
                    // Rethrows any exception the remote side recorded, before the result is read.
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getIcon(String url) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_getIcon, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION: sendRequest is +0 and getIcon is +1. Both
         * sides use these constants, so changing them changes the wire protocol.
         */
        static final int TRANSACTION_sendRequest = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getIcon = (FIRST_CALL_TRANSACTION + 1);
    }

    public byte[] getIcon(String url) throws RemoteException;

    public Bundle sendRequest(Bundle param) throws RemoteException;

    class _Parcel {
        private static <T> T readTypedObject(
                Parcel parcel,
                Parcelable.Creator<T> c) {
            // A flag of 0 gives null without touching the rest of the parcel. Any other value
            // hands the following bytes to the creator.
            if ((0 != parcel.readInt())) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        private static <T extends Parcelable> void writeTypedObject(
                Parcel parcel,
                T value,
                int parcelableFlags) {
            if ((value != null)) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
