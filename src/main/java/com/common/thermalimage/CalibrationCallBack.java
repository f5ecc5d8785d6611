/*
 * Binder callback through which calibration progress crosses processes: success, an in-progress
 * notice, and failure with a text message. A holder of the IBinder calls asInterface to get either
 * the local object or a Proxy. Each Proxy method writes the interface token and its arguments into
 * a Parcel and calls transact with a fixed code. On the receiving side Stub.onTransact checks the
 * token, reads the arguments in the same order and calls the matching abstract method. One default
 * implementation, shared by every Proxy in the process, is called instead when transact reports
 * the code unhandled.
 */
package com.common.thermalimage;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/***
 * 自动校准监听
 */
public interface CalibrationCallBack extends android.os.IInterface {
    /**
     * 校准成功
     */
    void onSuccess() throws android.os.RemoteException;

    /**
     * 校准中
     */
    void onCalibrating() throws android.os.RemoteException;

    /**
     * 校准失败
     */
    void onFail(String info) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements CalibrationCallBack {
        /**
         * Every Proxy call writes this as the interface token, and enforceInterface in onTransact
         * checks it, so both processes must use exactly this string.
         */
        private static final String DESCRIPTOR = "com.common.thermalimage.CalibrationCallBack";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and are matched by value between Proxy and
         * Stub; renumbering or reordering them on one side only makes calls land on the wrong
         * method.
         */
        static final int TRANSACTION_onSuccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onCalibrating = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onFail = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when caller and implementation share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Returns null for a null binder. When the object lives in this process it returns the
         * object itself, and calls then run directly with no parceling. Otherwise it returns a new
         * Proxy that marshals each call.
         */
        public static CalibrationCallBack asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null) && (iInterface instanceof CalibrationCallBack))) {
                return (CalibrationCallBack) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query from the framework with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSuccess: {
                    // Throws SecurityException before any callback runs if the token written by
                    // the caller does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    onSuccess();
                    // Writes the marker that the calling Proxy's readException reads as a normal
                    // return.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCalibrating: {
                    data.enforceInterface(DESCRIPTOR);
                    onCalibrating();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFail: {
                    data.enforceInterface(DESCRIPTOR);
                    // The string is read from the position the Proxy wrote it, right after the
                    // token; a null string round-trips as null.
                    onFail(data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            // Binder.onTransact returns false for codes it does not know, and transact reports
            // that false to the calling Proxy.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements CalibrationCallBack {
            /**
             * Static, so one default is shared by every Proxy of this interface in the process; it
             * is set only through setDefaultImpl.
             */
            public static CalibrationCallBack sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            /**
             * 校准成功
             */
            @Override
            public void onSuccess() throws android.os.RemoteException {
                // Both Parcels come from the framework pool and go back to it in the finally
                // block, even when transact or readException throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call, so the thread waits until the remote
                    // onTransact returns; false means the remote side did not handle the code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onSuccess, data, reply, 0);
                    // Only when transact returned false and a default exists is the call handed to
                    // that default, and the reply is then skipped; otherwise execution continues
                    // to readException.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSuccess();
                        return;
                    }
                    // Rethrows any exception the remote side wrote into the reply; a normal return
                    // just consumes the marker.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * 校准中
             */
            @Override
            public void onCalibrating() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onCalibrating, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCalibrating();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * 校准失败
             */
            @Override
            public void onFail(String info) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // info goes right after the token, matching the order onTransact reads it.
                    data.writeString(info);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onFail, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFail(info);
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
                // Returns the remote binder rather than this Proxy, so handing the callback to
                // another process passes on the original binder.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        /**
         * Returns true only when this call stored impl, and false when a default was already set
         * or impl is null.
         */
        public static boolean setDefaultImpl(CalibrationCallBack impl) {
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

        public static CalibrationCallBack getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

    }

    /**
     * 默认空实现.
     */
    class Default implements CalibrationCallBack {
        @Override
        public void onSuccess() throws RemoteException {
        }

        @Override
        public void onCalibrating() throws RemoteException {
        }

        @Override
        public void onFail(String str) throws RemoteException {
        }

        /**
         * Returns null because no binder backs this no-op implementation; passed to
         * setDefaultImpl, it makes unhandled calls do nothing.
         */
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
