/*
 * Runs the app in Robolectric as if on a TV, both as the interactive harness behind main() and as
 * the helper AppTest calls. launch() builds MainActivity, press() sends remote keys, and pass()
 * advances the main looper in 100 ms steps. After each step, system() answers the permission
 * requests, settings screens and service starts and stops the app has made. print() renders the
 * screen and any overlay window as text, which both the harness and the tests read, and launch()
 * resets the static state for each new screen.
 */
package local.eve.fantasytv.hosted;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: Robolectric plays the TV. It launches App and MainActivity, prints the screen and
 * the overlay window, then takes remote keys from standard input, one a line (up, down, left,
 * right, ok, wait N), and prints the screen after each. It does the system's part and no more:
 * it starts and stops OverlayService when the app or the service asks, grants the overlay
 * permission when the app opens that settings screen and allows notifications when asked.
 */
@RunWith(RobolectricTestRunner.class)
public class Tv {

    /** The remote's keys, in the order of the focus directions below. */
    private static final List<String> KEYS = Arrays.asList("up", "down", "left", "right", "ok");
    /**
     * Same order as KEYS, with ok sending DPAD_CENTER.
     */
    private static final int[] CODES = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER};
    /**
     * 0 for ok, which never moves focus.
     */
    private static final int[] DIRECTIONS = {View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT,
            View.FOCUS_RIGHT, 0};

    static Activity screen;
    /**
     * The one OverlayService controller the harness has created, or null when none runs. Repeated
     * starts go to it.
     */
    private static ServiceController<OverlayService> service;
    /**
     * The permission request already answered. It is kept because the shadow keeps returning the
     * last request.
     */
    private static ShadowActivity.PermissionsRequest answered;

    public static void main(String[] args) {
        // Set before JUnit starts Robolectric.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Running Tv as a test class gives run() the Robolectric environment.
        Result result = JUnitCore.runClasses(Tv.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon, so the run ends here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println(print());
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            // "wait N" passes N seconds. The limit of 1 to 5 digits keeps N at most 99999, so
            // multiplying by 1000 cannot overflow.
            if (words.length == 2 && words[0].equals("wait") && words[1].matches("[0-9]{1,5}")) {
                pass(Long.parseLong(words[1]) * 1000, 100);
            } else if (words.length == 1 && KEYS.contains(words[0])) {
                press(words[0]);
                // Passing 300 ms after a key, with 100 ms of real sleep per step, lets a request
                // the key started be answered.
                pass(300, 100);
            } else {
                // An unknown line prints the key list and no screen.
                System.out.println("Keys, one a line: up, down, left, right, ok, wait N");
                continue;
            }
            System.out.println("> " + line.trim() + "\n" + print());
        }
    }

    /** Switches the TV on: the app's launcher activity comes up, nothing else runs. */
    static void launch() {
        // A new activity has new shadows, so the old service controller and the answered request
        // are dropped.
        service = null;
        answered = null;
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * One press of a remote key: the focused view takes it first, as Android sends it; a
     * direction that no view takes moves focus the way the TV does.
     */
    static void press(String key) {
        int k = KEYS.indexOf(key);
        // The focused view gets the key first, and taken tells whether anything handled the down
        // event.
        boolean taken = screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, CODES[k]));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, CODES[k]));
        View focused = screen.getWindow().getDecorView().findFocus();
        // Only an unhandled direction key with a focused view moves focus. For example, left on a
        // button that ignores it moves focus to the nearest view on its left.
        View next = taken || focused == null || DIRECTIONS[k] == 0 ? null
                : focused.focusSearch(DIRECTIONS[k]);
        if (next != null) next.requestFocus(DIRECTIONS[k]);
    }

    /** Lets ms pass on the TV's clock in 100 ms steps, each taking sleep ms of real time. */
    static void pass(long ms, long sleep) throws InterruptedException {
        // ms is taken in whole 100 ms steps, rounding up, so 150 runs two steps.
        for (long t = 0; t < ms; t += 100) {
            // The real sleep gives the overlay's worker thread time to finish a request before the
            // looper runs what it posted.
            Thread.sleep(sleep);
            // Idling the main looper runs due posted work, such as handle() and delayed polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            system();
        }
    }

    /** What the system does when the app asks it. */
    private static void system() {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
            // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
            // requested permission reads as granted.
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
        }
        // Every activity the app opened is drained, but only the overlay settings screen has an
        // effect.
        for (Intent opened; (opened = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(opened.getAction())) {
                ShadowSettings.setCanDrawOverlays(true);
            }
        }
        for (Intent started; (started = shadowOf(screen).getNextStartedService()) != null; ) {
            // The service is created once, and later starts go to the same instance's
            // onStartCommand.
            if (service == null) service = Robolectric.buildService(OverlayService.class).create();
            service.withIntent(started).startCommand(0, 1);
        }
        // A stop request from the app or a stopSelf destroys the service. Setting service to null
        // afterwards ends the loop once no stop requests remain.
        while (shadowOf(screen).getNextStoppedService() != null
                || service != null && shadowOf(service.get()).isStoppedBySelf()) {
            if (service != null) service.destroy();
            service = null;
        }
    }

    /** The screen, every text and button (the focused one marked), and the overlay window. */
    static String print() {
        StringBuilder out = new StringBuilder();
        describe(screen.findViewById(android.R.id.content), out);
        // Windows added through WindowManager are found here, not in the activity's view tree.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) window.getLayoutParams();
            if (at.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                TextView overlay = (TextView) window;
                out.append("  | overlay window at the ")
                        .append(at.gravity == android.view.Gravity.TOP ? "top" : "bottom")
                        .append(", text ").append(Math.round(overlay.getTextSize()
                                / overlay.getResources().getDisplayMetrics().scaledDensity))
                        .append(" sp: ").append(overlay.getVisibility() == View.VISIBLE
                                ? overlay.getText().toString().replace("\n", "\n  |   ") : "(empty)")
                        .append('\n');
            }
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Button is checked before TextView because Button extends TextView.
        if (view instanceof Button) {
            String label = ((Button) view).getText() + (view.isEnabled() ? "" : " (off)");
            // The focused button prints as >>label<< and the others in brackets.
            out.append(view.isFocused() ? ">>" + label + "<<  " : "[" + label + "]  ");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.append(text).append('\n');
        } else if (view instanceof ViewGroup) {
            // Children of a horizontal LinearLayout share one line that ends with a newline. In
            // other groups each button gets its own line.
            boolean row = view instanceof LinearLayout
                    && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                describe(child, out);
                if (!row && child instanceof Button) out.append('\n');
            }
            if (row) out.append('\n');
        }
    }
}
