package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Replacement for the OpenVPN service's binder interface: what a bound client may ask of the
 * service, and the Binder that the service hands out.
 */
public interface IOpenVPNServiceInternal {

    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
    }
}
