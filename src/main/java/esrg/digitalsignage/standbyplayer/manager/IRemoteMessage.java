package esrg.digitalsignage.standbyplayer.manager;

/**
 * Binder interface that passes one string message between the manager and player processes. Both
 * sides must use the same descriptor and the same transaction codes.
 */
public interface IRemoteMessage extends android.os.IInterface {
    public abstract void setMessage(String msg)
            throws android.os.RemoteException;

    public abstract String getMessage()
            throws android.os.RemoteException;

    /**
     * Default implementation for IRemoteMessage.
     */
    class Default implements IRemoteMessage {
        /**
         * Use this service to send the message from manager to player and the other way around.
         * @param msg
         */
        @Override
        public void setMessage(String msg) throws android.os.RemoteException {
        }

        /**
         * Use this method to read the message from the manager to player and the other way around.
         * @return String
         */
        @Override
        public String getMessage() throws android.os.RemoteException {
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends android.os.Binder implements IRemoteMessage {
        /**
         * Interface token sent with every call. enforceInterface rejects any transaction whose
         * token differs, so this string must be identical in both processes.
         */
        private static final String DESCRIPTOR = "esrg.digitalsignage.standbyplayer.manager.IRemoteMessage";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an esrg.digitalsignage.standbyplayer.manager.IRemoteMessage interface,
         * generating a proxy if needed.
         */
        public static IRemoteMessage asInterface(android.os.IBinder obj) {
            // A null binder gives a null interface, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            // In the same process the binder is the Stub itself and is returned directly, with no
            // Parcel marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteMessage))) {
                return ((IRemoteMessage) iin);
            }
            // A binder from another process is wrapped in a Proxy that turns each call into a
            // transaction.
            return new IRemoteMessage.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Replies with the descriptor so a caller can check which interface it is talking
                // to.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setMessage: {
                    // Throws SecurityException when the caller's token does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.setMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getMessage();
                    // The exception header must come before the result, because Proxy.getMessage
                    // calls readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Codes not handled here go to Binder, which handles system transactions such as
                // ping and dump.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRemoteMessage {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Use this service to send the message from manager to player and the other way around.
             * @param msg
             */
            @Override
            public void setMessage(String msg) throws android.os.RemoteException {
                // Parcels come from a pool and are returned in the finally block, also when
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The write order (token first, then the string) must match the read order in
                    // onTransact.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msg);
                    // Flags 0 make a blocking two-way call that waits for the reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setMessage, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code. A
                    // registered default implementation then takes the call.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setMessage(msg);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Use this method to read the message from the manager to player and the other way around.
             * @return String
             */
            @Override
            public String getMessage() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getMessage, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getMessage();
                    }
                    // Rethrows here any exception the remote side wrote into the reply.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Fallback used by the Proxy when the remote side does not handle a transaction.
             */
            public static IRemoteMessage sDefaultImpl;
        }

        /**
         * The codes are positional offsets. Reordering them breaks calls between processes built
         * with different orders.
         */
        static final int TRANSACTION_setMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * The default can be set only once. A second non-null setting throws, and a null argument
         * returns false and leaves it unset.
         */
        public static boolean setDefaultImpl(IRemoteMessage impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRemoteMessage getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

}
