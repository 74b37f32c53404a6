package net.valvaria.gpsone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the part of Android that Robolectric only records: a started or bound service is created
 * from the class that its intent names, started, and its binder handed to the binding client;
 * a stopped service is destroyed. Used as a shadow through {@code @Config(shadows = AndroidHost.class)}.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class AndroidHost extends ShadowContextImpl {
    private static final Map<ComponentName, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static Application application;

    /** Starts the app as the launcher does: the activity of the manifest's MAIN/LAUNCHER filter. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws ClassNotFoundException {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(activity, intent).setup();
    }

    /** The running service of that class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> service) {
        ServiceController<? extends Service> controller = SERVICES.get(new ComponentName(RuntimeEnvironment.getApplication(), service));
        return controller == null ? null : (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> create(Intent intent) {
        // Robolectric runs no resetter of a test's own shadow: a new application forgets the last test's services.
        if (application != RuntimeEnvironment.getApplication()) {
            SERVICES.clear();
            application = RuntimeEnvironment.getApplication();
        }
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = SERVICES.get(component);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            SERVICES.put(component, controller);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, controller.get().onBind(intent));
        }
        return controller;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        create(service).withIntent(service).startCommand(0, 1);
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        create(service);
        return super.bindService(service, connection, flags);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        ServiceController<? extends Service> controller = SERVICES.remove(service.getComponent());
        if (controller != null) {
            controller.destroy();
        }
        return super.stopService(service);
    }

}
