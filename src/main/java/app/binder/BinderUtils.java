package app.binder;

import android.os.IInterface;
import android.os.Parcel;

abstract public class BinderUtils {

  private static final ClassLoader classLoader = BinderUtils.class.getClassLoader();

  /**
   * Writes the binder of the interface to the parcel, or null when the interface is null.
   *
   * @param parcel the dest to write
   * @param binder can be null to be added to the parcel
   */
  public static void writeBinder(Parcel parcel, IInterface binder) {
    // A null interface writes a null binder, which the reader gets back as null.
    parcel.writeStrongBinder(binder == null ? null : binder.asBinder());
  }

}
