/*
 * Keeps one process-wide manager, created with double-checked locking on a volatile field, which
 * owns one ServiceExecutor binding to the hardware service. acquireDistributedHardwareClient
 * builds a client on that executor, registers its listener, initializes it and records it.
 * releaseDistributedHardwareClient undoes that in reverse. Once the last client is gone, it drops
 * the singleton and releases the binding after the client's release future settles. binderDied
 * fans the death notice out to every recorded client.
 */
package com.xiaomi.dist.hardware.kit;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.xiaomi.dist.hardware.IDistributeHardwareService;
import com.xiaomi.dist.hardware.data.DHType;
import com.xiaomi.dist.hardware.data.MediumFilterPolicy;
import com.xiaomi.dist.utils.Log;
import com.xiaomi.dist.utils.ServiceExecutor;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands out the clients of the distributed-hardware service (package com.milink.service). All
 * clients share one binding; when it dies each client is told and rebinds.
 */
public final class ClientManager implements IBinder.DeathRecipient {
    private static final String TAG = "DistHardwareClientManager";
    private static final String SERVICE_PACKAGE = "com.milink.service";
    private static final String SERVICE_ACTION = "com.xiaomi.dist.hardware.action.DISTRIBUTE_HARDWARE_SERVICE";
    private static volatile ClientManager sInstance;

    private final Context mContext;
    private final ServiceExecutor<IDistributeHardwareService> mServiceExecutor;
    /**
     * CopyOnWriteArrayList lets binderDied iterate a snapshot while clients are added or removed
     * on other threads.
     */
    private final List<DistributedHardwareClientImpl> mClients = new CopyOnWriteArrayList<>();

    private ClientManager(Context context) {
        mContext = context.getApplicationContext();
        // The manager itself is passed as the death recipient, so a dead service lands in
        // binderDied below.
        mServiceExecutor = new ServiceExecutor<>(mContext,
                new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE), TAG,
                IDistributeHardwareService.Stub::asInterface, this);
    }

    public static ClientManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ClientManager.class) {
                if (sInstance == null) {
                    sInstance = new ClientManager(context);
                }
            }
        }
        return sInstance;
    }

    public DistributedHardwareClient acquireDistributedHardwareClient(DHType type, MediumFilterPolicy policy,
            HardwareStateChangeListener listener) {
        Log.i(TAG, "acquire client " + type);
        // Every client shares the manager's ServiceExecutor, so all of them use one binding.
        DistributedHardwareClientImpl client =
                new DistributedHardwareClientImpl(mContext, type, policy, mServiceExecutor);
        client.registerStateListener(listener);
        // The listener is registered before init2, so it can receive state changes that init2
        // triggers.
        client.init2();
        mClients.add(client);
        return client;
    }

    /**
     * The listener goes first: the client refuses to release while it still has listeners. With
     * the last client gone the service is unbound, once that client has released its side, and the
     * next getInstance makes a new manager.
     */
    public void releaseDistributedHardwareClient(DistributedHardwareClient client,
            HardwareStateChangeListener listener) {
        DistributedHardwareClientImpl impl = (DistributedHardwareClientImpl) client;
        // Removes the listener straight from the client's listener list; a listener that was never
        // registered leaves the list unchanged.
        impl.stateListener.listeners.remove(listener);
        CompletableFuture<Boolean> released = impl.release();
        mClients.remove(impl);
        synchronized (ClientManager.class) {
            // The sInstance == this check stops a manager that was already replaced from clearing
            // the newer singleton when its own last client goes.
            if (mClients.isEmpty() && sInstance == this) {
                sInstance = null;
                // whenComplete runs whether release succeeded or failed, so the binding is always
                // released once the release future settles.
                released.whenComplete((result, e) -> mServiceExecutor.release());
            }
        }
    }

    @Override
    public void binderDied() {
        Log.w(TAG, "distributed hardware service died");
        mClients.forEach(DistributedHardwareClientImpl::binderDied);
    }
}
