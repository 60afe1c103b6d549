package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {

  private final IBinder binder;
  private final String descriptor;

  protected RemoteProxy(IBinder binder, String interfaceDescriptor) {
    this.binder = binder;
    this.descriptor = interfaceDescriptor;
  }

  /**
   * Creates a Parcel for a call to {@link #transactAndRead}, with the interface descriptor
   * already written in.
   *
   * @return the Parcel
   */
  protected final Parcel obtainHeaderParcel() {
    Parcel data = Parcel.obtain();
    // The remote side checks this token before it reads any arguments.
    data.writeInterfaceToken(descriptor);
    return data;
  }

  /**
   * Sends a transaction over the binder, checks the reply for a remote exception and returns the
   * reply Parcel for further reading. The data Parcel is always recycled.
   *
   * @param transaction code corresponding to particular method
   * @param data parcel with the descriptor already written and any arguments stored
   * @return Parcel representing the reply.
   */
  protected final Parcel transactAndRead(int transaction, Parcel data)
    throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      binder.transact(transaction, data, reply, 0);
      // Throws locally any exception that the remote side wrote into the reply.
      reply.readException();
    } catch (RuntimeException re) {
      // The caller never receives this reply, so it is recycled before rethrowing. On success the
      // caller owns the reply and must recycle it.
      reply.recycle();
      throw re;
    } finally {
      // Recycled on every path, so callers must not touch data after this call.
      data.recycle();
    }
    return reply;
  }

  @Override
  public IBinder asBinder() {
    return binder;
  }
}
