/*
 * Defines a cross-process binder contract for a message service: registering and unregistering
 * receiver callbacks, subscribing and unsubscribing topic arrays, sending an Intent, a heartbeat
 * and a connection query. A caller passes an IBinder to Stub.asInterface, which returns the local
 * object when the binder lives in this process and otherwise wraps it in Proxy. Proxy writes the
 * descriptor token and the arguments into a request Parcel and calls transact with a numeric code.
 * On the service side, Stub.onTransact checks the token, reads the arguments in the same order,
 * calls the implementation and writes the result into the reply, so both ends must agree on codes
 * and field order.
 */
package com.solrorel.vshow;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMsgServiceInterface extends IInterface
{

    boolean regsiterMsgReceiver(IMsgServiceMsgReceiver receiver)
            throws RemoteException;

    boolean unregisterMsgReceiver(IMsgServiceMsgReceiver receiver)
            throws RemoteException;

    void subscribe(String topic[])
            throws RemoteException;

    void unSubscribe(String topic[])
            throws RemoteException;

    void sendIntent(Intent intent)
            throws RemoteException;

    long heartBeat()
            throws RemoteException;

    boolean isMsgProviderConnected()
            throws RemoteException;

    public static abstract class Stub extends Binder
            implements IMsgServiceInterface
    {

        /**
         * Returns null for a null binder. queryLocalInterface finds the object that the Stub
         * constructor registered with attachInterface when caller and service share a process, so
         * calls go straight to it without parceling; otherwise a new Proxy is built on each call.
         */
        public static IMsgServiceInterface asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.solrorel.vshow.IMsgServiceInterface");
            if(iinterface != null && (iinterface instanceof IMsgServiceInterface))
                return (IMsgServiceInterface)iinterface;
            else
                return new Proxy(ibinder);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * i is the transaction code, parcel the request, parcel1 the reply and j the flags. Each
         * handled case reads arguments in the order the matching Proxy method wrote them, and
         * writes writeNoException before any result so that Proxy's readException and then its
         * read calls line up. Codes not handled here go to Binder's own handling.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
                throws RemoteException
        {
            IMsgServiceMsgReceiver receiver = null;
            Intent intent = null;
            switch(i)
            {
            default:
                return super.onTransact(i, parcel, parcel1, j);

            // Descriptor query: replies with the interface name only and skips enforceInterface.
            case 1598968902:
                parcel1.writeString("com.solrorel.vshow.IMsgServiceInterface");
                return true;

            case 1: // '\001'
                // Checks the token written by writeInterfaceToken on the Proxy side; a mismatch
                // ends the call before the implementation runs.
                parcel.enforceInterface("com.solrorel.vshow.IMsgServiceInterface");
                // The receiver arrives as a binder; asInterface turns a null binder into a null
                // receiver and a binder from another process into an IMsgServiceMsgReceiver proxy,
                // so callbacks from this service can reach the process that registered it.
                receiver = com.solrorel.vshow.IMsgServiceMsgReceiver.Stub.asInterface(parcel.readStrongBinder());
                boolean flag = regsiterMsgReceiver(receiver);
                parcel1.writeNoException();
                // Booleans travel as ints, true as 1 and false as 0; Proxy treats any nonzero
                // value as true.
                parcel1.writeInt(flag ? 1 : 0);
                return true;

            case 2: // '\002'
                parcel.enforceInterface("com.solrorel.vshow.IMsgServiceInterface");
                receiver = com.solrorel.vshow.IMsgServiceMsgReceiver.Stub.asInterface(parcel.readStrongBinder());
                boolean flag1 = unregisterMsgReceiver(receiver);
                parcel1.writeNoException();
                parcel1.writeInt(flag1 ? 1 : 0);
                return true;

            case 3: // '\003'
                parcel.enforceInterface("com.solrorel.vshow.IMsgServiceInterface");
                // createStringArray reads the length-prefixed array that writeStringArray
                // produced, so a null topic array on the Proxy side arrives here as null.
                subscribe(parcel.createStringArray());
                parcel1.writeNoException();
                return true;

            case 4: // '\004'
                parcel.enforceInterface("com.solrorel.vshow.IMsgServiceInterface");
                unSubscribe(parcel.createStringArray());
                parcel1.writeNoException();
                return true;

            case 5: // '\005'
                parcel.enforceInterface("com.solrorel.vshow.IMsgServiceInterface");
                // A leading int says whether an Intent follows: 0 leaves intent null, so
                // sendIntent may be called with null.
                if(parcel.readInt() != 0)
                    intent = Intent.CREATOR.createFromParcel(parcel);
                sendIntent(intent);
                parcel1.writeNoException();
                return true;

            case 6: // '\006'
                parcel.enforceInterface("com.solrorel.vshow.IMsgServiceInterface");
                long beat = heartBeat();
                parcel1.writeNoException();
                parcel1.writeLong(beat);
                return true;

            case 7: // '\007'
                parcel.enforceInterface("com.solrorel.vshow.IMsgServiceInterface");
                boolean flag2 = isMsgProviderConnected();
                parcel1.writeNoException();
                parcel1.writeInt(flag2 ? 1 : 0);
                // break falls through to the shared return true below, the same outcome as the
                // other cases.
                break;
            }
            return true;
        }

        /**
         * Interface name that must match on both sides; the code repeats it as a literal rather
         * than reading this constant, so renaming it means changing every copy.
         */
        private static final String DESCRIPTOR = "com.solrorel.vshow.IMsgServiceInterface";
        /**
         * Transaction codes used by Proxy's transact calls and matched by the onTransact cases;
         * changing one side without the other sends a call to the wrong method.
         */
        static final int TRANSACTION_regsiterMsgReceiver = 1;
        static final int TRANSACTION_unregisterMsgReceiver = 2;
        static final int TRANSACTION_subscribe = 3;
        static final int TRANSACTION_unSubscribe = 4;
        static final int TRANSACTION_sendIntent = 5;
        static final int TRANSACTION_heartBeat = 6;
        static final int TRANSACTION_isMsgProviderConnected = 7;

        public Stub()
        {
            // Registers this object under the descriptor so that asInterface in the same process
            // returns it directly.
            attachInterface(this, "com.solrorel.vshow.IMsgServiceInterface");
        }

        /**
         * Client-side implementation holding the remote binder; each method marshals one call and
         * passes flags 0 to transact, which waits for the reply.
         */
        private static class Proxy
                implements IMsgServiceInterface
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.solrorel.vshow.IMsgServiceInterface";
            }

            public boolean regsiterMsgReceiver(IMsgServiceMsgReceiver msgreceiver)
                    throws RemoteException
            {
                // Request and reply Parcels come from a pool; finally recycles both on every path,
                // including the early return through the default implementation and any thrown
                // exception.
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                boolean flag = false;
                try
                {
                    parcel.writeInterfaceToken("com.solrorel.vshow.IMsgServiceInterface");
                    // A null receiver is sent as a null binder.
                    parcel.writeStrongBinder(msgreceiver == null ? null : msgreceiver.asBinder());
                    boolean flag1 = mRemote.transact(1, parcel, parcel1, 0);
                    // transact returns false when the remote side did not handle the code; only
                    // then, and only if setDefaultImpl installed an object, is the call handed to
                    // that object locally. Otherwise the reply is read as usual.
                    if(!flag1 && Stub.getDefaultImpl() != null)
                    {
                        boolean flag2 = Stub.getDefaultImpl().regsiterMsgReceiver(msgreceiver);
                        return flag2;
                    }
                    // readException rethrows an exception the service side wrote in place of
                    // writeNoException, before the result int is read.
                    parcel1.readException();
                    flag = parcel1.readInt() != 0;
                }
                finally
                {

                    parcel1.recycle();
                    parcel.recycle();
                }
                return flag;
            }

            public boolean unregisterMsgReceiver(IMsgServiceMsgReceiver msgreceiver)
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                boolean flag = false;
                try
                {
                    parcel.writeInterfaceToken("com.solrorel.vshow.IMsgServiceInterface");
                    IBinder iBinder = msgreceiver == null ? null : msgreceiver.asBinder();
                    parcel.writeStrongBinder(iBinder);
                    boolean flag1 = mRemote.transact(2, parcel, parcel1, 0);
                    if(!flag1 && Stub.getDefaultImpl() != null)
                    {
                        boolean flag2 = Stub.getDefaultImpl().unregisterMsgReceiver(msgreceiver);
                        return flag2;
                    }
                    parcel1.readException();
                    flag = parcel1.readInt() != 0;
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return flag;
            }

            public void subscribe(String topic[])
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.solrorel.vshow.IMsgServiceInterface");
                    // The topic array, which may be null, is written whole with its length,
                    // matching createStringArray in onTransact.
                    parcel.writeStringArray(topic);
                    boolean flag = mRemote.transact(3, parcel, parcel1, 0);
                    if(!flag && Stub.getDefaultImpl() != null)
                    {
                        Stub.getDefaultImpl().subscribe(topic);
                        return;
                    }
                    parcel1.readException();
                }
                finally
                {

                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void unSubscribe(String topic[])
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.solrorel.vshow.IMsgServiceInterface");
                    parcel.writeStringArray(topic);
                    boolean flag = mRemote.transact(4, parcel, parcel1, 0);
                    if(!flag && Stub.getDefaultImpl() != null)
                    {
                        Stub.getDefaultImpl().unSubscribe(topic);
                        return;
                    }
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void sendIntent(Intent intent)
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.solrorel.vshow.IMsgServiceInterface");
                    // Mirrors the flag read in onTransact: 1 followed by the Intent's fields, or 0
                    // alone for null.
                    if(intent != null)
                    {
                        parcel.writeInt(1);
                        intent.writeToParcel(parcel, 0);
                    }
                    else
                    {
                        parcel.writeInt(0);
                    }
                    boolean flag = mRemote.transact(5, parcel, parcel1, 0);
                    if(!flag && Stub.getDefaultImpl() != null)
                    {
                        Stub.getDefaultImpl().sendIntent(intent);
                        return;
                    }
                    parcel1.readException();
                }
                finally
                {

                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public long heartBeat()
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.solrorel.vshow.IMsgServiceInterface");
                    boolean flag = mRemote.transact(6, parcel, parcel1, 0);
                    if(!flag && Stub.getDefaultImpl() != null)
                    {
                        long beat = Stub.getDefaultImpl().heartBeat();
                        return beat;
                    }
                    parcel1.readException();
                    // The long is read inside try; finally still recycles both parcels after the
                    // value has been taken.
                    return parcel1.readLong();
                }
                finally
                {

                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public boolean isMsgProviderConnected()
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                boolean flag = false;
                try
                {
                    parcel.writeInterfaceToken("com.solrorel.vshow.IMsgServiceInterface");
                    boolean flag1 = mRemote.transact(7, parcel, parcel1, 0);
                    if(!flag1 && Stub.getDefaultImpl() != null)
                    {
                        boolean flag2 = Stub.getDefaultImpl().isMsgProviderConnected();
                        return flag2;
                    }
                    parcel1.readException();
                    flag = parcel1.readInt() != 0;
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return flag;
            }

            private IBinder mRemote;
            /**
             * Process-wide fallback shared by every Proxy of this interface, set once through
             * Stub.setDefaultImpl and read through Stub.getDefaultImpl.
             */
            public static IMsgServiceInterface sDefaultImpl;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

        /**
         * Accepts only the first non-null implementation: a null argument returns false and leaves
         * the fallback unset, and any call after a successful one throws IllegalStateException.
         * For example, setDefaultImpl(null) and then setDefaultImpl(x) return false and then true,
         * and a third call throws.
         */
        public static boolean setDefaultImpl(IMsgServiceInterface impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IMsgServiceInterface getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }


    /**
     * No-op implementation that returns false, 0 or nothing and a null binder; it can be passed to
     * setDefaultImpl or extended to override selected methods.
     */
    class Default
            implements IMsgServiceInterface
    {

        public IBinder asBinder()
        {
            return null;
        }

        public boolean regsiterMsgReceiver(IMsgServiceMsgReceiver msgreceiver)
                throws RemoteException
        {
            return false;
        }

        public boolean unregisterMsgReceiver(IMsgServiceMsgReceiver msgreceiver)
                throws RemoteException
        {
            return false;
        }

        public void subscribe(String topic[])
                throws RemoteException
        {
        }

        public void unSubscribe(String topic[])
                throws RemoteException
        {
        }

        public void sendIntent(Intent intent)
                throws RemoteException
        {
        }

        public long heartBeat()
                throws RemoteException
        {
            return 0L;
        }

        public boolean isMsgProviderConnected()
                throws RemoteException
        {
            return false;
        }
    }

}
