/*
 * Defines a Binder IPC contract for a mimotion mode service: query whether it is enabled, fetch an
 * int array of refresh-rate speed limits, and register or unregister a callback together with a
 * pid. On the service side, Stub decodes incoming transactions and calls the abstract methods. On
 * the client side, Proxy packs the same calls into parcels. asInterface picks a direct local
 * object or a Proxy. Both sides must agree on the descriptor, the transaction codes and the order
 * in which arguments are written. Default answers every call with null, false or nothing.
 */
package com.xiaomi.mimotion;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMimotionModeService extends IInterface
{
  /**
   * The proxy writes this string as the interface token, the stub checks it, and
   * queryLocalInterface uses it as the lookup key.
   */
  public static final String DESCRIPTOR = "com.xiaomi.mimotion.IMimotionModeService";

  public static abstract class Stub extends Binder implements IMimotionModeService
  {
    static final int TRANSACTION_getRefreshRateSpeedLimitsDp = 4;
    static final int TRANSACTION_isMimotionEnabled = 1;
    static final int TRANSACTION_registerMimotionModeListener = 2;
    static final int TRANSACTION_unRegisterMimotionModeListener = 3;

    public Stub()
    {
      // Registers this object so that queryLocalInterface in the same process returns it directly.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. A same-process binder gives the Stub itself, so calls skip
     * parceling. Any other binder is wrapped in a Proxy.
     */
    public static IMimotionModeService asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof IMimotionModeService)))
        return (IMimotionModeService)localInterface;
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // enforceInterface reads the token written by writeInterfaceToken and throws if it does not
      // match. INTERFACE_TRANSACTION is outside this range, so that code carries no token.
      if ((IBinder.FIRST_CALL_TRANSACTION <= code) && (IBinder.LAST_CALL_TRANSACTION >= code))
        data.enforceInterface(DESCRIPTOR);
      IMimotionModeCallback callback;
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_isMimotionEnabled:
        boolean enabled = isMimotionEnabled();
        reply.writeNoException();
        // The boolean is sent as 1 or 0, and the proxy turns it back with != 0.
        reply.writeInt(enabled ? 1 : 0);
        return true;
      case TRANSACTION_registerMimotionModeListener:
        // The reads must follow the proxy's write order, binder first and then pid.
        callback = IMimotionModeCallback.Stub.asInterface(data.readStrongBinder());
        int pid = data.readInt();
        registerMimotionModeListener(callback, pid);
        // No reply is written because the proxy sends this call one-way with a null reply parcel.
        return true;
      case TRANSACTION_unRegisterMimotionModeListener:
        callback = IMimotionModeCallback.Stub.asInterface(data.readStrongBinder());
        unRegisterMimotionModeListener(callback);
        return true;
      // This code leaves the switch and is handled by the lines after it.
      case TRANSACTION_getRefreshRateSpeedLimitsDp:
      }
      int[] limits = getRefreshRateSpeedLimitsDp();
      reply.writeNoException();
      // writeIntArray writes the length and then the elements. A null array is written as length
      // -1, which createIntArray turns back into null.
      reply.writeIntArray(limits);
      return true;
    }

    private static class Proxy
      implements IMimotionModeService
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public int[] getRefreshRateSpeedLimitsDp()
        throws RemoteException
      {
        // Both parcels come from a pool, and the finally block returns them even if transact
        // throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getRefreshRateSpeedLimitsDp, data, reply, 0);
          // readException rethrows any exception the service wrote in place of writeNoException,
          // so it must come before the result is read.
          reply.readException();
          return reply.createIntArray();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public boolean isMimotionEnabled()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_isMimotionEnabled, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void registerMimotionModeListener(IMimotionModeCallback callback, int pid)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // The callback travels as its binder. On the stub side, asInterface turns it back into a
          // callback, or into null if none was sent.
          data.writeStrongInterface(callback);
          data.writeInt(pid);
          // FLAG_ONEWAY makes the call one-way: there is no reply parcel, the caller does not wait, and
          // remote failures are not reported back.
          this.mRemote.transact(TRANSACTION_registerMimotionModeListener, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void unRegisterMimotionModeListener(IMimotionModeCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStrongInterface(callback);
          this.mRemote.transact(TRANSACTION_unRegisterMimotionModeListener, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }

  /**
   * Every call is a no-op here: nothing is sent, getters return null or false, and asBinder is
   * null.
   */
  static class Default
    implements IMimotionModeService
  {
    public IBinder asBinder()
    {
      return null;
    }

    public int[] getRefreshRateSpeedLimitsDp()
      throws RemoteException
    {
      return null;
    }

    public boolean isMimotionEnabled()
      throws RemoteException
    {
      return false;
    }

    public void registerMimotionModeListener(IMimotionModeCallback callback, int pid)
      throws RemoteException
    {
    }

    public void unRegisterMimotionModeListener(IMimotionModeCallback callback)
      throws RemoteException
    {
    }
  }

  public abstract int[] getRefreshRateSpeedLimitsDp()
      throws RemoteException;

  public abstract boolean isMimotionEnabled()
      throws RemoteException;

  /**
   * The pid is whatever the caller passes. It is sent unchanged after the callback binder.
   */
  public abstract void registerMimotionModeListener(IMimotionModeCallback callback, int pid)
      throws RemoteException;

  public abstract void unRegisterMimotionModeListener(IMimotionModeCallback callback)
      throws RemoteException;
}
