/*
 * The start: runs the app on Robolectric, the host here, and does the head unit's part and no more.
 * It applies the unit's properties given as -D options (ro.yz.*, ro.snt.*, persist.yz.update),
 * sends BOOT_COMPLETED, opens OtaActivity from its launcher intent, creates each service and
 * activity that the app starts, keeps the main looper going for -Drun.seconds (10 by default) and
 * prints what the screen shows: the lists' items, the dialogs' and toasts' texts.
 *   mvn -q test -Dtest=OtaLauncher -Dro.yz.ota=http://127.0.0.1:8000/ -Dro.yz.model=...
 * Its name is outside surefire's default test pattern, so the test command leaves it out.
 */
package com.jalrenex.yzupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OtaLauncher {

    /**
     * Services are kept by class name. Each one is created once, and every later start intent goes
     * to startCommand on the same controller.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The activity whose views are printed; each activity the app starts replaces it.
     */
    private Activity top;
    /**
     * The last printed screen, so an unchanged screen is not printed again.
     */
    private String shown = "";
    /**
     * Counts the toasts already printed; the shown list only grows, so this is the next index to
     * print.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        // The properties are copied before the boot broadcast, so the app reads the unit's values
        // from its first step.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("ro.yz.") || key.startsWith("ro.snt.") || key.equals("persist.yz.update")) {
                SystemProperties.set(key, System.getProperty(key));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, OtaActivity.class);
        top = Robolectric.buildActivity(OtaActivity.class, launcher).setup().get();
        // Long.getLong gives 10 when run.seconds is unset; -Drun.seconds=30 puts the end 30000 ms
        // ahead.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 10);
        while (System.currentTimeMillis() < end) {
            // Each round runs 100 ms of looper time and then sleeps 100 ms of real time, so
            // background threads can finish between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startWhatTheAppStarted(shadowOf(app));
            printScreen(shadowOf(app).getShownToasts());
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    private void startWhatTheAppStarted(ShadowApplication app) throws Exception {
        // Drains the queue of started services; every start passes flags 0 and start id 1.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // A service is created only on its first start.
                services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
        // Started activities are built through setup in order, and the last becomes top; earlier
        // ones stay created but are no longer printed.
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            Class<Activity> activity = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            top = Robolectric.buildActivity(activity, intent).setup().get();
        }
    }

    private void printScreen(List<Toast> shownToasts) {
        StringBuilder screen = new StringBuilder(top.getClass().getSimpleName()).append(":\n");
        describe(top.getWindow().getDecorView(), screen);
        // Dismissed dialogs stay in the shown list, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                screen.append("dialog:\n");
                describe(dialog.getWindow().getDecorView(), screen);
            }
        }
        if (!screen.toString().equals(shown)) {
            shown = screen.toString();
            System.out.print(shown);
        }
        for (; toasts < shownToasts.size(); toasts++) {
            // The toast's text is read through reflection from its shadow's field text.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
        }
    }

    /**
     * Walks the view tree depth first, and a view that is not visible skips its whole subtree. A
     * ListView prints every adapter item instead of its child views, so rows off screen still
     * print. A TextView with text prints it, prefixed [x] or [ ] when checkable, as a CheckBox is.
     * Other groups recurse.
     */
    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListAdapter items = ((ListView) view).getAdapter();
            for (int i = 0; items != null && i < items.getCount(); i++) {
                screen.append("  - ").append(items.getItem(i)).append('\n');
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String state = view instanceof Checkable ? (((Checkable) view).isChecked() ? "[x] " : "[ ] ") : "";
            screen.append("  ").append(state).append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
