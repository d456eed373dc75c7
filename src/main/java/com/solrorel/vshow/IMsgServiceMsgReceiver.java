/*
 * Defines the callback contract that a message service uses to push messages and provider
 * connection changes back to a registered receiver, possibly in another process. The receiving
 * side extends Stub and implements onReceived and the two connection callbacks. The sending side
 * gets a Proxy from Stub.asInterface, which parcels the topic and message strings under the
 * descriptor token with codes 1 to 3, and onTransact decodes them in the same order. When a
 * Proxy's transact is not handled, the call falls back to an implementation installed once through
 * setDefaultImpl.
 */
package com.solrorel.vshow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMsgServiceMsgReceiver extends IInterface
{

    boolean onReceived(String topic, String msg)
            throws RemoteException;

    void onMsgProviderConnected()
            throws RemoteException;

    void onMsgProviderDisconnected()
            throws RemoteException;

    public static abstract class Stub extends Binder
            implements IMsgServiceMsgReceiver
    {

        /**
         * Returns null for a null binder, the same-process Stub when queryLocalInterface finds it,
         * and otherwise a new Proxy wrapping the binder.
         */
        public static IMsgServiceMsgReceiver asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.solrorel.vshow.IMsgServiceMsgReceiver");
            if(iinterface != null && (iinterface instanceof IMsgServiceMsgReceiver))
                return (IMsgServiceMsgReceiver)iinterface;
            else
                return new Proxy(ibinder);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each case reads arguments in the order the matching Proxy method wrote them and writes
         * writeNoException before any result; codes not handled here go to Binder's own handling.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
                throws RemoteException
        {
            switch(i)
            {
            default:
                return super.onTransact(i, parcel, parcel1, j);

            // Descriptor query: answers with the interface name alone.
            case 1598968902:
                parcel1.writeString("com.solrorel.vshow.IMsgServiceMsgReceiver");
                return true;

            case 1: // '\001'
                parcel.enforceInterface("com.solrorel.vshow.IMsgServiceMsgReceiver");
                // Topic is read before msg, matching Proxy.onReceived; swapping either side would
                // deliver the message text as the topic.
                String s = parcel.readString();
                String s1 = parcel.readString();
                boolean flag = onReceived(s, s1);
                parcel1.writeNoException();
                // The boolean result travels as an int, 1 for true and 0 for false.
                parcel1.writeInt(flag ? 1 : 0);
                return true;

            case 2: // '\002'
                parcel.enforceInterface("com.solrorel.vshow.IMsgServiceMsgReceiver");
                onMsgProviderConnected();
                parcel1.writeNoException();
                return true;

            case 3: // '\003'
                parcel.enforceInterface("com.solrorel.vshow.IMsgServiceMsgReceiver");
                onMsgProviderDisconnected();
                parcel1.writeNoException();
                // break reaches the shared return true, like the other cases.
                break;
            }
            return true;
        }

        private static final String DESCRIPTOR = "com.solrorel.vshow.IMsgServiceMsgReceiver";
        static final int TRANSACTION_onReceived = 1;
        static final int TRANSACTION_onMsgProviderConnected = 2;
        static final int TRANSACTION_onMsgProviderDisconnected = 3;

        public Stub()
        {
            // Registers this object under the descriptor so asInterface in the same process skips
            // parceling.
            attachInterface(this, "com.solrorel.vshow.IMsgServiceMsgReceiver");
        }

        private static class Proxy
                implements IMsgServiceMsgReceiver
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.solrorel.vshow.IMsgServiceMsgReceiver";
            }

            /**
             * Parcels are recycled in finally on every path. The result is false unless the reply
             * int is nonzero, or unless the fallback path returns its own value.
             */
            public boolean onReceived(String topic, String msg)
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                boolean flag = false;
                try
                {
                    parcel.writeInterfaceToken("com.solrorel.vshow.IMsgServiceMsgReceiver");
                    parcel.writeString(topic);
                    parcel.writeString(msg);
                    boolean flag1 = mRemote.transact(1, parcel, parcel1, 0);
                    // Used only when transact reports the code unhandled and a default
                    // implementation has been installed.
                    if(!flag1 && Stub.getDefaultImpl() != null)
                    {
                        boolean flag2 = Stub.getDefaultImpl().onReceived(topic, msg);
                        return flag2;
                    }
                    // Rethrows any exception the receiver side wrote before reading the result.
                    parcel1.readException();
                    int reply = parcel1.readInt();
                    if(reply != 0)
                        flag = true;
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return flag;
            }

            public void onMsgProviderConnected()
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.solrorel.vshow.IMsgServiceMsgReceiver");
                    // Carries only the token; the receiver replies with no payload beyond
                    // writeNoException.
                    boolean flag = mRemote.transact(2, parcel, parcel1, 0);
                    if(!flag && Stub.getDefaultImpl() != null)
                    {
                        Stub.getDefaultImpl().onMsgProviderConnected();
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

            public void onMsgProviderDisconnected()
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.solrorel.vshow.IMsgServiceMsgReceiver");
                    boolean flag = mRemote.transact(3, parcel, parcel1, 0);
                    if(!flag && Stub.getDefaultImpl() != null)
                    {
                        Stub.getDefaultImpl().onMsgProviderDisconnected();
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

            private IBinder mRemote;
            /**
             * Fallback shared by every Proxy of this interface, written only through
             * Stub.setDefaultImpl.
             */
            public static IMsgServiceMsgReceiver sDefaultImpl;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

        /**
         * Only the first non-null implementation is kept: null returns false and leaves the
         * fallback unset, and a call after a successful one throws IllegalStateException.
         */
        public static boolean setDefaultImpl(IMsgServiceMsgReceiver impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IMsgServiceMsgReceiver getDefaultImpl() {
            return IMsgServiceMsgReceiver.Stub.Proxy.sDefaultImpl;
        }
    }


    /**
     * No-op receiver returning false and a null binder; it can be passed to setDefaultImpl or
     * extended to override selected callbacks.
     */
    class Default
            implements IMsgServiceMsgReceiver
    {

        public IBinder asBinder()
        {
            return null;
        }

        public boolean onReceived(String topic, String msg)
                throws RemoteException
        {
            return false;
        }

        public void onMsgProviderConnected()
                throws RemoteException
        {
        }

        public void onMsgProviderDisconnected()
                throws RemoteException
        {
        }
    }


}
