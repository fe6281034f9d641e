/*
 * Defines a Binder interface for asking another process to clear memory or cache for package
 * names, plus a master-clear request that takes no arguments, together with the stub and proxy
 * that carry these calls. A client turns an IBinder into this interface through Stub.asInterface,
 * which returns the local object when the binder lives in the same process and otherwise wraps it
 * in a Proxy. Proxy writes the interface token, then the arguments in declaration order, and sends
 * them one-way under a transaction code. On the receiving side Stub.onTransact checks the token,
 * reads the same fields in the same order and calls the matching abstract method that a concrete
 * subclass implements.
 */
package com.security.callbackfunction;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ISecurityInterface extends IInterface
{
  /**
   * needShowToast crosses the process boundary as an int, 1 for true and 0 for false.
   */
  public abstract void clearMemory(String pkgnames, boolean needShowToast)
    throws RemoteException;

  public abstract void clearCache(String pkgnames)
    throws RemoteException;

  public abstract void clearMemoryAndCache(String pkgnames, boolean needShowToast)
    throws RemoteException;

  public abstract void clearMemoryAndCacheSplit(String proPkgNmes, String cachePkgNames, boolean needShowToast)
    throws RemoteException;

  public abstract void securityCenterDoMasterClear()
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements ISecurityInterface
  {
    /**
     * Every request starts with this string and the receiver checks it with enforceInterface, so
     * both sides must use exactly the same value.
     */
    private static final String DESCRIPTOR = "com.security.callbackfunction.ISecurityInterface";
    /**
     * Proxy and onTransact must agree on these codes; changing one number on only one side sends a
     * call to the wrong method.
     */
    static final int TRANSACTION_clearMemory = 1;
    static final int TRANSACTION_clearCache = 2;
    static final int TRANSACTION_clearMemoryAndCache = 3;
    static final int TRANSACTION_clearMemoryAndCacheSplit = 4;
    static final int TRANSACTION_securityCenterDoMasterClear = 5;

    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface find this object, which is how
      // asInterface skips the proxy for callers in the same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static ISecurityInterface asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof check keeps the cast from failing if some other object is registered under
      // the same descriptor.
      if ((iin != null) && ((iin instanceof ISecurityInterface))) {
        return (ISecurityInterface)iin;
      }
      // A remote binder gets a new Proxy on each call, because no proxy is cached.
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // Answers the framework's descriptor query. This is the only case that writes to reply,
      // since every other call arrives one-way.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_clearMemory: {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        // Any nonzero int counts as true, which covers the 1 or 0 the proxy writes.
        boolean _arg1 = data.readInt() != 0;
        clearMemory(_arg0, _arg1);
        return true;
      }
      case TRANSACTION_clearCache: {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        clearCache(_arg0);
        return true;
      }
      case TRANSACTION_clearMemoryAndCache: {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        boolean _arg1 = data.readInt() != 0;
        clearMemoryAndCache(_arg0, _arg1);
        return true;
      }
      case TRANSACTION_clearMemoryAndCacheSplit: {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        // Reads must follow the proxy's write order: the first string, then the second string,
        // then the flag. Swapping any two of them mixes up the arguments.
        String _arg1 = data.readString();
        boolean _arg2 = data.readInt() != 0;
        clearMemoryAndCacheSplit(_arg0, _arg1, _arg2);
        return true;
      }
      case TRANSACTION_securityCenterDoMasterClear:
        data.enforceInterface(DESCRIPTOR);
        securityCenterDoMasterClear();
        return true;
      }
      // Codes not handled above go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy
      implements ISecurityInterface
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      public void clearMemory(String pkgnames, boolean needShowToast) throws RemoteException {
        // Parcels come from a shared pool, so the finally block recycles this one even when
        // transact throws.
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(pkgnames);
          _data.writeInt((needShowToast) ? 1 : 0);
          // One-way, so the call returns without waiting and the reply is null. Failures
          // in the remote method never reach this caller.
          this.mRemote.transact(TRANSACTION_clearMemory, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void clearCache(String pkgnames) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(pkgnames);
          this.mRemote.transact(TRANSACTION_clearCache, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void clearMemoryAndCache(String pkgnames, boolean needShowToast) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(pkgnames);
          _data.writeInt((needShowToast) ? 1 : 0);
          this.mRemote.transact(TRANSACTION_clearMemoryAndCache, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void clearMemoryAndCacheSplit(String proPkgNmes, String cachePkgNames, boolean needShowToast) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(proPkgNmes);
          _data.writeString(cachePkgNames);
          _data.writeInt((needShowToast) ? 1 : 0);
          this.mRemote.transact(TRANSACTION_clearMemoryAndCacheSplit, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void securityCenterDoMasterClear() throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the token is written, so the receiver reads nothing after enforceInterface.
          this.mRemote.transact(TRANSACTION_securityCenterDoMasterClear, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }
  }
}
