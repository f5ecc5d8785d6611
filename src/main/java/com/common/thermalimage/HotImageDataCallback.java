/*
 * Binder callback that passes one HotImageData grid between processes. asInterface returns the
 * local object or a Proxy. Proxy.thermalImage writes a presence flag and the grid into a Parcel
 * and makes a blocking transact. Stub.onTransact rebuilds the grid with HotImageData.CREATOR and
 * calls thermalImage. Nothing is written back into the reply, so changes the receiver makes to the
 * grid stay on its side.
 */
package com.common.thermalimage;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HotImageDataCallback extends android.os.IInterface {
    /**
     * 红外热成像数据回调
     */
    void thermalImage(HotImageData mhotImageData) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements HotImageDataCallback {
        /**
         * Must match on both ends; enforceInterface checks it on each call.
         */
        private static final String DESCRIPTOR = "com.common.thermalimage.HotImageDataCallback";

        /**
         * The only call code; the Proxy and onTransact must agree on its value.
         */
        static final int TRANSACTION_thermalImage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static HotImageDataCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Callers in the same process get the implementation directly, and the grid is passed
            // by reference.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null) && (iInterface instanceof HotImageDataCallback))) {
                return (HotImageDataCallback) iInterface;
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
                case TRANSACTION_thermalImage: {
                    data.enforceInterface(DESCRIPTOR);
                    HotImageData _arg0;
                    // A flag of 1 is followed by the grid's own layout; 0 delivers null to
                    // thermalImage.
                    if (data.readInt() != 0) {
                        _arg0 = HotImageData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    thermalImage(_arg0);
                    // The reply carries only the exception marker, no grid.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements HotImageDataCallback {
            /**
             * Process-wide fallback shared by all Proxies, used only when transact returns false.
             */
            public static HotImageDataCallback sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public void thermalImage(HotImageData mhotImageData) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 0 for a null grid, which the Stub turns back into null.
                    if (mhotImageData != null) {
                        data.writeInt(1);
                        mhotImageData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Blocks until the receiver's thermalImage has returned; false means the
                    // receiver did not handle this code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_thermalImage, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().thermalImage(mhotImageData);
                        return;
                    }
                    // Rethrows an exception the receiver wrote; no data follows it in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        /**
         * Returns true only when this call stored impl.
         */
        public static boolean setDefaultImpl(HotImageDataCallback impl) {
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

        public static HotImageDataCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

    }

    /**
     * 默认空实现.
     */
    class Default implements HotImageDataCallback {
        @Override
        public void thermalImage(HotImageData mhotImageData) throws RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            // This no-op implementation has no binder, so it returns null.
            return null;
        }
    }
}
