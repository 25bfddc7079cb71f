/*
 * Smoke-tests every launcher activity of the package under Robolectric. A local HTTP server
 * answers the playlist requests and AudioService is bound through the shadow application. Each
 * screen is then built, the services it started are run until none are queued, and its
 * RecyclerView rows and now-playing title are printed. Service controllers are kept per class
 * name, so a service that is both bound and started, or started by several screens, is one
 * instance.
 */
package com.galviLin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: opens every launcher screen of the manifest and prints what it shows. The runner plays the host:
 *  it binds and runs the services the screens ask for, and serves the screens' http://localhost:8431 playlist files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to lay out every row
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name; service() creates an entry on first use and returns the same
     * controller afterwards.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void launcherScreensShowTheirPlaylists() throws Exception {
        LocalServer server = new LocalServer("/", exchange -> {
            // Paths ending in .pls get a one-entry PLS playlist and every other path gets a
            // one-entry M3U, so each screen's playlist file lists one stream whatever its format.
            String body = exchange.getRequestURI().getPath().endsWith(".pls")
                    ? "[playlist]\nFile1=stream\nTitle1=Listed stream\n" : "#EXTM3U\nstream\n";
            // body.length() counts chars, which equals the UTF-8 byte count here because both
            // bodies are ASCII.
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes("UTF-8"));
            }
        });
        try {
            ComponentName player = new ComponentName(app, AudioService.class);
            // The binder comes from the cached controller, so later started intents for
            // AudioService reach the same instance the screens are bound to.
            shadowOf(app).setComponentNameAndServiceForBindService(player,
                    service(player).get().onBind(new Intent().setComponent(player)));
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
            // Fails when the manifest declares no launcher activity for this package.
            assertFalse(screens.isEmpty());
            for (ResolveInfo screen : screens) {
                Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).setup().get();
                // Run before reading the rows, so anything the screen's services deliver is
                // already shown.
                runStartedServices();
                System.out.println("== " + activity.getTitle() + " (" + screen.activityInfo.name + ")");
                RecyclerView rows = activity.findViewById(R.id.recycler);
                for (int i = 0; i < rows.getChildCount(); i++)
                    System.out.println("  " + text(rows.getChildAt(i)));
                System.out.println("  now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
                // Asserted after printing, so a screen with no rows still has its output in the
                // log.
                assertTrue(screen.activityInfo.name + " shows no rows", rows.getChildCount() > 0);
            }
        }
        finally {
            server.stop();
        }
    }

    private ServiceController<? extends Service> service(ComponentName name) throws ClassNotFoundException {
        ServiceController<? extends Service> controller = services.get(name.getClassName());
        if (controller == null) {
            // Only create() here; started intents are handed over later through withIntent in
            // runStartedServices.
            controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create();
            services.put(name.getClassName(), controller);
        }
        return controller;
    }

    // As the system would: hand each started intent to its service, let the workers finish, deliver their broadcasts.
    private void runStartedServices() throws ClassNotFoundException {
        // Idling the main looper first runs work the activity posted, which may queue more started
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Repeats until the queue is empty, so a service started by another service is also run in
        // this pass.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service(started.getComponent()).withIntent(started).startCommand(0, 1);
            // Background loopers are idled before the main one, so results their workers post to
            // the main thread are delivered within the same iteration.
            for (Looper looper : ShadowLooper.getAllLoopers())
                shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        String text = "";
        // The loop condition also checks instanceof, so a View that is neither a TextView nor a
        // group yields "". Child texts are joined with " | ": children "A" and "B" give "A | B".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text += (text.isEmpty() ? "" : " | ") + text(((ViewGroup) view).getChildAt(i));
        return text;
    }
}
