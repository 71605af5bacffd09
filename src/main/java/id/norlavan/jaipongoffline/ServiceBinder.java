package id.norlavan.jaipongoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder of a service, handing bound clients (in the same process) the service itself.
 * The service is held weakly, so a client that keeps the binder does not keep a destroyed service
 * alive: get() then returns null.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * Final and public: clients call service.get() each time and must handle null.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
