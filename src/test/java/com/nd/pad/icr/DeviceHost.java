/*
 * Runs the host side of services, broadcasts and alarms inside Robolectric tests. The static maps
 * are shared by every shadowed context: running services, the binder each one's onBind gave, the
 * components started and not yet stopped, and each live connection's binding. Start, stop, bind
 * and unbind first resolve the intent through the package manager. They then post the lifecycle
 * calls to the main looper, so those calls happen only when the test idles that looper. running()
 * creates a service on its first start or bind, and it is destroyed once it is neither started nor
 * bound. reset() clears all of this between tests.
 */
package com.nd.pad.icr;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.nd.vr.gearplayer.sdk.VrClassroomService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part as Android does it (a ContextImpl shadow for AppStart and its tests): services started or bound run
 * on the main thread and are destroyed once neither; an unbind on another context is "Service not registered";
 * broadcasts reach the manifest's receivers; deliverAlarms delivers due alarms.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceHost extends ShadowContextImpl {

    /**
     * Keeps the context that bound, so an unbind through any other context fails. Also keeps the
     * bind intent, which onUnbind receives later.
     */
    private static class Binding {
        final Context context;
        final ComponentName component;
        final Intent intent;

        Binding(Context context, ComponentName component, Intent intent) {
            this.context = context;
            this.component = component;
            this.intent = intent;
        }
    }

    /**
     * Holds one instance per component, shared by every context because the map is static.
     */
    private static final Map<ComponentName, Service> services = new HashMap<>();
    /**
     * Caches each component's binder, so a second bind gets the same binder without another onBind
     * call.
     */
    private static final Map<ComponentName, IBinder> binders = new HashMap<>();
    /**
     * A component stays here from startService until stopService, and while it is here its last
     * unbind does not destroy it.
     */
    private static final Set<ComponentName> started = new HashSet<>();
    /**
     * Keyed by connection, so binding the same connection again replaces its earlier binding.
     */
    private static final Map<ServiceConnection, Binding> bindings = new HashMap<>();
    /**
     * Counts start ids across all services: the first start after reset gets 1, the second gets 2.
     */
    private static int lastStartId;

    /**
     * The real context this shadow stands for. unbindService compares it by identity.
     */
    @RealObject
    private Context context;

    /**
     * Returns the first running instance of the type, in hash order. Returns null before the main
     * looper has run the create, or after the destroy.
     */
    public static synchronized <T extends Service> T service(Class<T> type) {
        for (Service service : services.values()) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    /** The VR player app (its stand-in), at the version in the app's assets. */
    public static void installPlayer(Application app) throws IOException {
        // trim drops a trailing newline before parsing. Text that is not a number throws
        // NumberFormatException.
        try (InputStream in = app.getAssets().open("vr_player_version_code.txt")) {
            installPlayer(app, Integer.parseInt(new String(in.readAllBytes()).trim()));
        }
    }

    /**
     * Registers a package whose exported VrClassroomService is found by resolveService, so
     * starting and binding the player resolve.
     */
    public static void installPlayer(Application app, int versionCode) {
        PackageInfo player = new PackageInfo();
        player.packageName = VrClassroomService.PACKAGE;
        player.versionCode = versionCode;
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = VrClassroomService.PACKAGE;
        ServiceInfo service = new ServiceInfo();
        service.packageName = VrClassroomService.PACKAGE;
        service.name = VrClassroomService.class.getName();
        service.applicationInfo = player.applicationInfo;
        service.exported = true;
        player.services = new ServiceInfo[]{service};
        shadowOf(app.getPackageManager()).installPackage(player);
    }

    /** The pad on the classroom's Wi-Fi. */
    public static void onWifi(Context context) {
        // The same connected Wi-Fi info becomes both the Wi-Fi entry and the active network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /**
     * Without this, the static maps would carry services and bindings from one test into the next.
     */
    @Resetter
    public static synchronized void reset() {
        services.clear();
        binders.clear();
        started.clear();
        bindings.clear();
        lastStartId = 0;
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        // Calling super keeps Robolectric's own handling of the start as well.
        super.startService(intent);
        // An intent that resolves to no service starts nothing, and the method returns null.
        final ComponentName component = resolve(intent);
        if (component != null) {
            // Deferred as on a device: onCreate and onStartCommand run when the main looper is
            // idled, not inside startService.
            onMainThread(() -> {
                Service service = running(component, intent);
                synchronized (DeviceHost.class) {
                    started.add(component);
                }
                service.onStartCommand(intent, 0, ++lastStartId);
            });
        }
        return component;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        final ComponentName component = resolve(intent);
        if (component != null) {
            onMainThread(() -> {
                Service service;
                synchronized (DeviceHost.class) {
                    // A stop for a component that was never started does nothing. A component
                    // still bound leaves the started set but keeps running, so its last unbind
                    // destroys it.
                    if (!started.remove(component) || bound(component)) {
                        return;
                    }
                    service = services.remove(component);
                }
                service.onDestroy();
            });
        }
        // The result comes from super, not from whether a service was running here.
        return super.stopService(intent);
    }

    @Implementation
    @Override
    protected void sendBroadcast(final Intent intent) {
        super.sendBroadcast(intent);
        final Context app = context.getApplicationContext();
        // Each manifest receiver that matches gets a new instance per broadcast, built through its
        // public no-argument constructor, and receives the application context.
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            final String name = info.activityInfo.name;
            onMainThread(() -> {
                try {
                    Class.forName(name, true, DeviceHost.class.getClassLoader()).asSubclass(BroadcastReceiver.class)
                            .getConstructor().newInstance().onReceive(app, intent);
                } catch (ReflectiveOperationException e) {
                    // A missing receiver class or constructor surfaces when the looper runs the
                    // task, not at sendBroadcast.
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName component = resolve(intent);
        if (component == null) {
            // Returns false when the intent resolves to no service.
            return false;
        }
        synchronized (DeviceHost.class) {
            // Recorded at once, so an unbind before the looper runs cancels the connect: the
            // posted task then finds no binding and returns.
            bindings.put(connection, new Binding(context, component, intent));
        }
        onMainThread(() -> {
            IBinder binder;
            synchronized (DeviceHost.class) {
                if (bindings.get(connection) == null) {
                    return;
                }
                binder = binders.get(component);
                if (binder == null) {
                    // onBind runs only when no binder is cached, that is on the first bind after
                    // creation or after the last unbind.
                    binder = running(component, intent).onBind(intent);
                    binders.put(component, binder);
                }
            }
            // Called outside the lock, so the callback can call back into this class.
            connection.onServiceConnected(component, binder);
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        final Binding binding;
        synchronized (DeviceHost.class) {
            binding = bindings.get(connection);
            // Throws for a connection that was never bound, one already unbound, or one bound
            // through another context.
            if (binding == null || binding.context != context) {
                throw new IllegalArgumentException("Service not registered: " + connection);
            }
            bindings.remove(connection);
            // Other connections to the same component keep it running, and no onUnbind is called.
            if (bound(binding.component)) {
                return;
            }
        }
        onMainThread(() -> {
            Service service;
            synchronized (DeviceHost.class) {
                service = services.get(binding.component);
                // The binder is dropped even when the service is gone, so the next bind calls
                // onBind again.
                binders.remove(binding.component);
                if (service == null) {
                    return;
                }
            }
            service.onUnbind(binding.intent);
            synchronized (DeviceHost.class) {
                // A started service outlives its last binding, and stopService destroys it later.
                if (started.contains(binding.component)) {
                    return;
                }
                services.remove(binding.component);
            }
            service.onDestroy();
        });
    }

    /** Sends the due alarms' PendingIntents (a repeating one is set again) and returns their intents. */
    public static List<Intent> deliverAlarms(Context context) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        List<Intent> delivered = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC types are compared with wall-clock time, the others with elapsedRealtime. For
            // example, an ELAPSED_REALTIME alarm at 5000 is due once elapsedRealtime reaches 5000.
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
                // An alarm without a PendingIntent is still fired, but it adds no intent to the
                // result.
                if (alarm.operation != null) {
                    delivered.add(shadowOf(alarm.operation).getSavedIntent());
                }
            }
        }
        return delivered;
    }

    /**
     * Scans every binding and is true as soon as any connection binds the component.
     */
    private static synchronized boolean bound(ComponentName component) {
        for (Binding binding : bindings.values()) {
            if (binding.component.equals(component)) {
                return true;
            }
        }
        return false;
    }

    private ComponentName resolve(Intent intent) {
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        // Null when no service matches or the match carries no serviceInfo. Callers treat null as
        // "nothing to start or bind".
        return info == null || info.serviceInfo == null ? null
                : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static synchronized Service running(ComponentName component, Intent intent) {
        Service service = services.get(component);
        if (service == null) {
            try {
                Class<? extends Service> type =
                        Class.forName(component.getClassName(), true, DeviceHost.class.getClassLoader())
                                .asSubclass(Service.class);
                // buildService(...).get() drives no lifecycle, so the onCreate below is the only
                // create call. The service is stored before onCreate, and onCreate runs under the
                // class lock.
                service = Robolectric.buildService(type, intent).get();
            } catch (ClassNotFoundException e) {
                // A component whose class cannot be loaded fails as IllegalStateException inside
                // the posted task.
                throw new IllegalStateException(e);
            }
            services.put(component, service);
            service.onCreate();
        }
        return service;
    }

    private static void onMainThread(Runnable runnable) {
        // Posts run in order on the main looper, which Robolectric runs only when the test idles
        // it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
