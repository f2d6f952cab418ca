package com.xiaomi.mimotion;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for the Mimotion mode service. Transaction codes 1 to 4 are shared by Stub and
 * Proxy and must change in both together.
 */
public interface IMimotionModeService extends IInterface
{
  public static final String DESCRIPTOR = "com.xiaomi.mimotion.IMimotionModeService";

  public static abstract class Stub extends Binder implements IMimotionModeService
  {
    static final int TRANSACTION_getRefreshRateSpeedLimitsDp = 4;
    static final int TRANSACTION_isMimotionEnabled = 1;
    static final int TRANSACTION_registerMimotionModeListener = 2;
    static final int TRANSACTION_unRegisterMimotionModeListener = 3;

    public Stub()
    {
      attachInterface(this, "com.xiaomi.mimotion.IMimotionModeService");
    }

    /**
     * Returns the local object when the binder lives in this process, which skips parceling;
     * otherwise the binder is wrapped in a Proxy. A null binder gives null.
     */
    public static IMimotionModeService asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      IInterface localInterface = obj.queryLocalInterface("com.xiaomi.mimotion.IMimotionModeService");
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
      // Codes 1 through 16777215 must start with the interface token the proxy writes; codes
      // outside that range, such as the descriptor query below, are not checked.
      if ((1 <= code) && (16777215 >= code))
        data.enforceInterface("com.xiaomi.mimotion.IMimotionModeService");
      IMimotionModeCallback callback;
      switch (code)
      {
      default:
    	  return super.onTransact(code, data, reply, flags);
      // Answers a descriptor query by writing the descriptor string.
      case 1598968902:
        reply.writeString("com.xiaomi.mimotion.IMimotionModeService");
        return true;
      case 1:
        boolean enabled = isMimotionEnabled();
        reply.writeNoException();
        reply.writeInt(enabled ? 1 : 0);
        return true;
      case 2:
        // Reads must follow the proxy's write order: callback binder first, then pid.
        callback = IMimotionModeCallback.Stub.asInterface(data.readStrongBinder());
        int pid = data.readInt();
        registerMimotionModeListener(callback, pid);
        // No reply is written, because the proxy sends this call one-way.
        return true;
      case 3:
        callback = IMimotionModeCallback.Stub.asInterface(data.readStrongBinder());
        unRegisterMimotionModeListener(callback);
        return true;
      // Code 4 leaves the switch and is handled by the lines after it.
      case 4:
      }
      int[] limits = getRefreshRateSpeedLimitsDp();
      reply.writeNoException();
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
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.xiaomi.mimotion.IMimotionModeService");
          this.mRemote.transact(4, data, reply, 0);
          // This must come before the payload is read, matching the stub's writeNoException before
          // writing its result.
          reply.readException();
          int[] result = reply.createIntArray();
          return result;
        }
        finally
        {
          // Parcels come from a pool and are returned in finally, including when transact throws.
          reply.recycle();
          data.recycle();
        }
      }

      public String getInterfaceDescriptor()
      {
        return "com.xiaomi.mimotion.IMimotionModeService";
      }

      public boolean isMimotionEnabled()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.xiaomi.mimotion.IMimotionModeService");
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          // Any non-zero int counts as true, matching the stub writing 1 or 0.
          int value = reply.readInt();
          if(value != 0){
              return true;	
          } else {
        	  return false;
          }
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
          data.writeInterfaceToken("com.xiaomi.mimotion.IMimotionModeService");
          data.writeStrongInterface(callback);
          data.writeInt(pid);
          // Flag 1 makes the call one-way: there is no reply parcel, the caller does not wait, and
          // remote failures are not reported back.
          this.mRemote.transact(2, data, null, 1);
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
          data.writeInterfaceToken("com.xiaomi.mimotion.IMimotionModeService");
          data.writeStrongInterface(callback);
          this.mRemote.transact(3, data, null, 1);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }

  /**
   * Fallback implementation with no binder: reads return null or false, and registrations do
   * nothing.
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

  public abstract void registerMimotionModeListener(IMimotionModeCallback callback, int pid)
      throws RemoteException;

  public abstract void unRegisterMimotionModeListener(IMimotionModeCallback callback)
      throws RemoteException;
}
