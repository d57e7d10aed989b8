// Stand-in for the support-library LocalBroadcastManager; matching is done by the framework IntentFilter
// and delivery by a framework Handler on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class LocalBroadcastManager
{
    /**
     * Keeps one manager per application context, weakly keyed, while the support library keeps a
     * single instance for the whole process.
     */
    private static final Map<Context, LocalBroadcastManager> instances = new WeakHashMap<>();

    /**
     * Held weakly here, so receivers may get a null context once it is collected; the support
     * library holds the application context strongly.
     */
    private final WeakReference<Context> appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration
    {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter)
        {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext)
    {
        this.appContext = new WeakReference<>(appContext);
    }

    public static LocalBroadcastManager getInstance(Context context)
    {
        Context app = context.getApplicationContext();
        if (app == null)
            app = context;
        synchronized (instances)
        {
            LocalBroadcastManager manager = instances.get(app);
            if (manager == null)
            {
                manager = new LocalBroadcastManager(app);
                instances.put(app, manager);
            }
            return manager;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        synchronized (registrations)
        {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        synchronized (registrations)
        {
            registrations.removeIf(r -> r.receiver == receiver);
        }
    }

    private boolean isRegistered(BroadcastReceiver receiver)
    {
        synchronized (registrations)
        {
            for (Registration r : registrations)
                if (r.receiver == receiver)
                    return true;
            return false;
        }
    }

    public boolean sendBroadcast(Intent intent)
    {
        final Context context = appContext.get();
        String type = context != null ? intent.resolveTypeIfNeeded(context.getContentResolver()) : intent.getType();
        final Set<BroadcastReceiver> targets = new LinkedHashSet<>();
        synchronized (registrations)
        {
            for (Registration r : registrations)
            {
                int match = r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0)
                    targets.add(r.receiver);
            }
        }
        if (targets.isEmpty())
            return false;
        final Intent delivered = new Intent(intent);
        mainHandler.post(() -> {
            for (BroadcastReceiver receiver : targets)
                if (isRegistered(receiver))
                    receiver.onReceive(context, delivered);
        });
        return true;
    }
}
