/*
 * Binder callback that sends a thermal measurement, as a TemperatureBitmapData holding a Bitmap,
 * or a failure message across processes. asInterface returns the local object or a Proxy. The
 * Proxy marshals each call into a Parcel under a fixed transaction code, and Stub.onTransact on
 * the receiving side unmarshals it and invokes the abstract method. The bitmap argument travels
 * both ways: after the callback returns, the Stub writes the object into the reply and the Proxy
 * reads it back into the caller's instance. Changes made by the receiver therefore reach the
 * sender.
 */
package com.common.thermalimage;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface HotImageCallback extends android.os.IInterface {
    //红外测温回调
    void getTemperatureBimapData(TemperatureBitmapData mtemperatureBitmapData) throws android.os.RemoteException;

    //红外测温失败回调
    void onTemperatureFail(String temperatureFail) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements HotImageCallback {
        /**
         * enforceInterface checks this token on every incoming call, so both processes must agree
         * on it.
         */
        private static final String DESCRIPTOR = "com.common.thermalimage.HotImageCallback";

        /**
         * Fixed codes matched by value with the Proxy; changing their order on one side sends
         * calls to the wrong method.
         */
        static final int TRANSACTION_getTemperatureBimapData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onTemperatureFail = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static HotImageCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Callers in the same process get the object itself and skip parceling, so the bitmap
            // argument is passed by reference.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null) && (iInterface instanceof HotImageCallback))) {
                return (HotImageCallback) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getTemperatureBimapData: {
                    data.enforceInterface(DESCRIPTOR);
                    TemperatureBitmapData _arg0;
                    // A leading int of 1 marks a present object and 0 a null one, mirroring the
                    // flag the Proxy writes; the object's fields follow only after a 1.
                    if (data.readInt() != 0) {
                        _arg0 = TemperatureBitmapData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    getTemperatureBimapData(_arg0);
                    reply.writeNoException();
                    // Writes the argument back, possibly changed by the callback, with the
                    // return-value flag so the Proxy can refresh its copy; a null argument sends
                    // just 0.
                    if (_arg0 != null) {
                        reply.writeInt(1);
                        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_onTemperatureFail: {
                    data.enforceInterface(DESCRIPTOR);
                    // The message is read right after the token, in the order the Proxy wrote it.
                    onTemperatureFail(data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements HotImageCallback {
            /**
             * Shared by all Proxies in the process and used only when transact reports the code
             * unhandled.
             */
            public static HotImageCallback sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            /**
             * 红外测温回调
             */
            @Override
            public void getTemperatureBimapData(TemperatureBitmapData mtemperatureBitmapData) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the same presence flag the Stub reads before it calls
                    // createFromParcel.
                    if (mtemperatureBitmapData != null) {
                        data.writeInt(1);
                        mtemperatureBitmapData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Two-way call (flags 0): it blocks until the receiver's callback has returned
                    // and the object has been written into the reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getTemperatureBimapData, data, reply, 0);
                    // On an unhandled code with a default set, the default receives the caller's
                    // own object and no reply is read.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().getTemperatureBimapData(mtemperatureBitmapData);
                        return;
                    }
                    // Reads the exception header first, because the Stub wrote it ahead of the
                    // write-back data.
                    reply.readException();
                    // A nonzero flag means the Stub wrote the object back; readFromParcel then
                    // replaces the caller's bitmap with the decoded copy.
                    if (0 != reply.readInt()) {
                        mtemperatureBitmapData.readFromParcel(reply);
                    }

                } finally {
                    // Pooled Parcels are returned even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * 红外测温失败回调
             */
            @Override
            public void onTemperatureFail(String temperatureFail) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(temperatureFail);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onTemperatureFail, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onTemperatureFail(temperatureFail);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public android.os.IBinder asBinder() {
                // Exposes the underlying remote binder instead of this Proxy.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        /**
         * Returns true only when this call stored impl, and false if a default already exists or
         * impl is null.
         */
        public static boolean setDefaultImpl(HotImageCallback impl) {
            // Only the first non-null implementation is kept.
            if (Proxy.sDefaultImpl != null) {
                return false;
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static HotImageCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

    }

    /**
     * 默认空实现.
     */
    class Default implements HotImageCallback {
        @Override
        public void getTemperatureBimapData(TemperatureBitmapData mtemperatureBitmapData) throws RemoteException {
        }

        @Override
        public void onTemperatureFail(String temperatureFail) throws RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            // No binder backs this no-op implementation, so asBinder has nothing to return.
            return null;
        }
    }
}
