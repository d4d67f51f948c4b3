// Stand-in for the support library's LocalBroadcastManager: in-process broadcasts. sendBroadcast
// picks the registered receivers whose IntentFilter matches and delivers to them later on the main
// Looper, as the library does. One instance serves the application, as in a process; like the
// library it keeps the caller's application context and hands it to the receivers.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private final List<Registration> registrations = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) instance = new LocalBroadcastManager(application);
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.receiver == receiver) {
                r.dead = true;
                registrations.remove(i);
            }
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<Registration> targets = new ArrayList<>();
        for (Registration r : registrations) {
            // This stub matches on the intent's explicit type only. When no type is set, the
            // library resolves one from the data URI through the content resolver.
            if (r.filter.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0) {
                targets.add(r);
            }
        }
        if (targets.isEmpty()) return false;
        final Context receiverContext = context;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration r : targets) {
                    if (!r.dead) r.receiver.onReceive(receiverContext, intent);
                }
            }
        });
        return true;
    }
}
