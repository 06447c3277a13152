// Stand-in for Google Maps Android API's RuntimeRemoteException (the maps library is not served in a form that fits): an unchecked RemoteException.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {
    public RuntimeRemoteException(RemoteException e) {
        super(e);
    }
}
