package com.example.sony.deviceownerapp;

/**
 * Stand-in for the binder interface of the Sony device-owner app, which serves it on Sony screens.
 * Only the members that the manager calls; a service in the same process implements Stub.
 */
public interface ISignageWrapper extends android.os.IInterface {
    public abstract void rebootSystem()
            throws android.os.RemoteException;

    public abstract void setPictureBrightness(String pictureMode, int brightness)
            throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends android.os.Binder implements ISignageWrapper {
        private static final String DESCRIPTOR = "com.example.sony.deviceownerapp.ISignageWrapper";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISignageWrapper interface; null when it is none.
         */
        public static ISignageWrapper asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISignageWrapper))) {
                return ((ISignageWrapper) iin);
            }
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
