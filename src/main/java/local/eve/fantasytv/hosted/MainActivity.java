/*
 * Builds the TV's single screen in code: pairing status and code, overlay status, a row of action
 * buttons, and one button per option. Options are loaded from private SharedPreferences. Each
 * change steps the option, rewrites the whole preference file, pushes the options to
 * OverlayService and relabels the rows. While the screen is resumed, a main-looper runnable
 * redraws the status every second from App and OverlayService. During WAITING_FOR_CODE it also
 * asks App, on every fifth redraw, whether the code was claimed. Starting the overlay needs a
 * pairing and overlay permission, and on API 33 and later may first ask once for notification
 * permission.
 */
package local.eve.fantasytv.hosted;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import local.eve.fantasytv.hosted.core.Pairing;
import local.eve.fantasytv.livepreview.core.Options;

/** Pair this TV, set the options, arm the overlay. */
public final class MainActivity extends Activity {

    /**
     * Preference file name shared by load() and save().
     */
    private static final String PREFS = "options";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by option key; the LinkedHashMap keeps SPECS order, so refreshRows relabels the
     * buttons in the order they appear on screen.
     */
    private final Map<String, Button> rows = new LinkedHashMap<String, Button>();

    private Options options;

    private TextView pairState;
    private TextView pairCode;
    private TextView pairHelp;
    private TextView status;
    private TextView recent;
    private TextView hint;
    private Button pairButton;
    private Button startButton;

    /**
     * Per activity instance: after one request, later Start presses skip the prompt even if it was
     * denied.
     */
    private boolean askedNotifications;
    /**
     * Counts only refreshes made while a code is waiting, and drives the every-fifth-refresh claim
     * check.
     */
    private int ticks;

    /**
     * Static so other components can read the saved options without this activity.
     */
    static Options load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        return new Options(prefs.getAll());
    }

    private void save() {
        // clear() runs first so keys that are no longer in asMap() are removed; apply() writes
        // asynchronously.
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, String> entry : options.asMap().entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    private int dp(int value) {
        // Converts dp to pixels; for example, at density 2.0, dp(48) gives 96 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String s, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    /**
     * A ColorStateList uses the first entry whose states match, so the focused entry must come
     * before the empty catch-all. The focused button is yellow with dark text, and the others are
     * grey with white text.
     */
    private static final int[][] FOCUS_STATES = {
            new int[] {android.R.attr.state_focused}, new int[] {}};
    private static final ColorStateList BUTTON_FILL = new ColorStateList(FOCUS_STATES,
            new int[] {Color.rgb(255, 201, 60), Color.rgb(58, 66, 78)});
    private static final ColorStateList BUTTON_TEXT = new ColorStateList(FOCUS_STATES,
            new int[] {Color.rgb(9, 18, 28), Color.WHITE});

    private Button button(String label, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setOnClickListener(onClick);
        // Buttons must be focusable to be reached with the remote's D-pad.
        button.setFocusable(true);
        button.setBackgroundTintList(BUTTON_FILL);
        button.setTextColor(BUTTON_TEXT);
        return button;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keeps this window, which shows the pairing code, out of screenshots and screen
        // recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        options = load(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(48), dp(27), dp(48), dp(27));

        root.addView(text("Fantasy TV", 26, Color.WHITE, true));
        root.addView(text("YOUR MATCHUP FROM " + "matchup-site.example".toUpperCase(Locale.ROOT)
                + " \u00b7 no computer needed \u00b7 this TV only ever talks to that site",
                14, Color.rgb(255, 201, 60), true));
        root.addView(text("Shows what the account this TV is paired with has connected on the "
                + "website: a real league, or the practice team (practice touchdowns are labelled "
                + "as tests). A touchdown is worked out from score changes, so it can trail the "
                + "play and a reversed call can show. Your spoiler delay is set on the website.",
                13, Color.rgb(213, 226, 232), false));

        root.addView(pairState = text("", 18, Color.rgb(125, 245, 201), true));
        root.addView(pairCode = text("", 44, Color.WHITE, true));
        root.addView(pairHelp = text("", 15, Color.rgb(213, 226, 232), false));
        root.addView(status = text("", 18, Color.rgb(125, 245, 201), true));
        root.addView(recent = text("", 14, Color.rgb(213, 226, 232), false));
        root.addView(hint = text("", 14, Color.rgb(255, 201, 60), false));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(pairButton = button("Pair this TV", new View.OnClickListener() {
            @Override public void onClick(View v) {
                App.of(MainActivity.this).pair();
                // Redraws at once so the button disables and the busy message appears without
                // waiting for the next tick.
                updateStatus();
            }
        }));
        row.addView(startButton = button("Start overlay", new View.OnClickListener() {
            @Override public void onClick(View v) {
                start();
            }
        }));
        row.addView(button("Stop", new View.OnClickListener() {
            @Override public void onClick(View v) {
                OverlayService.stopFromActivity(MainActivity.this);
                updateStatus();
            }
        }));
        row.addView(button("Overlay permission", new View.OnClickListener() {
            @Override public void onClick(View v) {
                openPermission();
            }
        }));
        row.addView(button("Unpair this TV", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The overlay is stopped before the pairing is forgotten.
                OverlayService.stopFromActivity(MainActivity.this);
                App.of(MainActivity.this).unpair();
                updateStatus();
            }
        }));
        row.addView(button("Reset options", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reset follows the same save, apply and relabel path as a single change.
                options = Options.defaults();
                save();
                OverlayService.apply(options);
                refreshRows();
            }
        }));
        root.addView(row);

        root.addView(text("Look and options (OK/Right = next, Left = previous). Changes apply "
                + "live and are saved.", 14, Color.rgb(213, 226, 232), false));
        for (final Options.Spec spec : Options.SPECS) {
            // A click steps forward, the same as the Right key.
            Button b = button("", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    change(spec.key, +1);
                }
            });
            addStepKeys(b, spec.key);
            rows.put(spec.key, b);
            root.addView(b);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // Land the cursor somewhere useful, because this screen is navigated by remote.
        (App.of(this).state() == Pairing.State.PAIRED ? startButton : pairButton).requestFocus();
        // Also calls updateStatus, so every text is filled before the first refresh tick.
        refreshRows();
    }

    private void addStepKeys(Button b, final String key) {
        b.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int code, KeyEvent event) {
                // Only key-down is handled; returning true for Left and Right consumes the key, so
                // focus stays on the option row while its value steps.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    change(key, +1);
                    return true;
                }
                if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                    change(key, -1);
                    return true;
                }
                return false;
            }
        });
    }

    private void change(String key, int step) {
        // Each change is saved and applied to a running overlay at once, then all rows are
        // relabelled.
        options.step(key, step);
        save();
        OverlayService.apply(options);
        refreshRows();
    }

    private void refreshRows() {
        for (Map.Entry<String, Button> row : rows.entrySet()) {
            Options.Spec s = Options.spec(row.getKey());
            row.getValue().setText(s.label + ":  " + options.label(row.getKey()));
        }
        updateStatus();
    }

    private void start() {
        // The checks run in order: pairing, then overlay permission, then the one-time
        // notification prompt. Each failed check leaves a hint and returns.
        if (App.of(this).state() != Pairing.State.PAIRED) {
            hint.setText("Pair this TV with your account first.");
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            hint.setText("Grant overlay permission first (button above).");
            return;
        }
        if (Build.VERSION.SDK_INT >= 33 && !askedNotifications
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Ask once; the session starts from onRequestPermissionsResult.
            askedNotifications = true;
            try {
                // If this throws, the catch falls through and the session starts without asking.
                requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
                return;
            } catch (RuntimeException ignored) {
                // proceed without it
            }
        }
        startSession();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                    int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts whether notification permission was granted or denied; only overlay permission is
        // rechecked.
        if (requestCode == 1 && Settings.canDrawOverlays(this)) startSession();
    }

    private void startSession() {
        try {
            // Failure to start the foreground service is reported through OverlayService so its
            // status text shows it.
            startForegroundService(new Intent(this, OverlayService.class)
                    .setAction("local.eve.fantasytv.hosted.START"));
        } catch (RuntimeException e) {
            OverlayService.startFailed();
        }
        // Redraws once more after 400 ms so the service's new status shows before the next
        // one-second tick.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                updateStatus();
            }
        }, 400);
    }

    private void openPermission() {
        try {
            // Opens this app's own overlay-permission page; some TVs lack it, hence the adb
            // fallback text.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            hint.setText("This TV has no overlay-permission screen. From a computer on the same "
                    + "network: adb shell appops set " + getPackageName()
                    + " SYSTEM_ALERT_WINDOW allow");
        }
    }

    private void updateStatus() {
        App app = App.of(this);
        Pairing.State state = app.state();

        if (state == Pairing.State.PAIRED) {
            pairState.setText("PAIRED with an account on matchup-site.example");
            pairCode.setText("");
            pairHelp.setText(app.message());
        } else if (state == Pairing.State.WAITING_FOR_CODE) {
            // For example, 125 seconds left shows "2 min 5 s left".
            long left = app.codeSecondsLeft();
            pairState.setText("ENTER THIS CODE ON THE WEBSITE \u00b7 "
                    + left / 60 + " min " + left % 60 + " s left");
            pairCode.setText(app.code());
            pairHelp.setText("On a phone or computer: open matchup-site.example, sign in, and type "
                    + "the code under \"Pair a device\". This screen changes by itself when it is "
                    + "done.");
            // Ask the site on every fifth refresh.
            if (++ticks % 5 == 0) app.checkClaimed();
        } else {
            pairState.setText(state == Pairing.State.UNAVAILABLE ? "PAIRING UNAVAILABLE"
                    : "NOT PAIRED");
            pairCode.setText("");
            pairHelp.setText(app.message().isEmpty() ? "Choose Pair this TV to get a code, then "
                    + "enter it on the website while signed in to your account." : app.message());
        }

        // Pairing is offered only when unpaired and no request is in flight.
        pairButton.setEnabled(state == Pairing.State.UNPAIRED && !app.busy());
        status.setText(OverlayService.status()
                + (Settings.canDrawOverlays(this) ? "" : " \u00b7 overlay permission NOT granted"));
        recent.setText(OverlayService.recent());
    }

    /**
     * Reschedules itself every 1000 ms; onPause removes it, which ends the loop until the next
     * onResume posts it again.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            updateStatus();
            handler.postDelayed(this, 1000);
        }
    };

    @Override protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }
}
