/*
 * Runs the overlay as a foreground service. A start intent with the START action adds one TextView
 * window over other apps, placed and sized from the saved Options, and then starts a poll loop on
 * the main thread. Each poll reads the device secret and sends the live request on the single
 * worker thread. The answer is posted back to the main thread, where handle() either shows it or
 * backs off, and then queues the next poll. The static running, status and recent are how the
 * setup screen reads and steers the one running instance, and onDestroy resets them and removes
 * the window.
 */
package local.eve.fantasytv.hosted;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import local.eve.fantasytv.hosted.core.Feed;
import local.eve.fantasytv.hosted.core.Http;
import local.eve.fantasytv.hosted.core.Site;
import local.eve.fantasytv.livepreview.core.Json;
import local.eve.fantasytv.livepreview.core.Options;

/**
 * The overlay: a foreground service that polls the live feed and shows the message's lines in a
 * window over whatever the TV plays. The setup screen reads its state through the static members,
 * which are used on the main thread only.
 */
public final class OverlayService extends Service {

    /**
     * This is the starting status and also the default stopReason, so a plain stop puts the status
     * line back to this text.
     */
    private static final String OFF = "OVERLAY OFF \u00b7 choose Start overlay";

    /**
     * The instance that has added the overlay window, or null. apply(), paired() and handle() use
     * it to tell whether an overlay is on and whether a late answer still belongs to it.
     */
    private static OverlayService running;
    private static String status = OFF;
    private static String recent = "";

    /**
     * Polls run and answers are handled on this main-thread handler, so view, status and recent
     * are only touched from the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** One worker thread, and the next poll is queued only after an answer, so one request at a time. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Kept for the service's lifetime, so its failure count grows over consecutive failed polls
     * and resets once an answer is shown.
     */
    private final Feed.Schedule schedule = new Feed.Schedule();
    /**
     * The window is full width and as tall as its text. It is not focusable, so remote keys keep
     * going to the app underneath. Only gravity changes later, in place().
     */
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    private TextView view;
    /** What the status line says once this service is gone. */
    private String stopReason = OFF;

    static String status() {
        return status;
    }

    static String recent() {
        return recent;
    }

    /**
     * Lets the setup screen restyle the window at once. With no running overlay, the options take
     * effect at the next start, which loads them.
     */
    static void apply(Options options) {
        if (running != null) running.place(options);
    }

    static void stopFromActivity(Context context) {
        context.stopService(new Intent(context, OverlayService.class));
    }

    static void startFailed() {
        status = "THE OVERLAY COULD NOT START on this TV \u00b7 choose Start overlay to try again";
    }

    /**
     * Clears a start-failure or stop message after pairing, but leaves the status of a running
     * overlay alone.
     */
    static void paired() {
        if (running == null) status = OFF;
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing and posts no notification.
        if (intent == null || !"local.eve.fantasytv.hosted.START".equals(intent.getAction())) {
            return START_NOT_STICKY;
        }
        // Every start request is answered with startForeground, even when the overlay already runs.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "overlay", "Overlay", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "overlay")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Fantasy TV overlay is on")
                .setContentText("Stop it on the Fantasy TV screen.")
                .build());
        // A second start for the instance already running stops here, so it neither adds a second
        // window nor queues a second poll loop.
        if (running == this) return START_NOT_STICKY;
        running = this;
        status = "CONNECTING to matchup-site.example\u2026";
        recent = "";
        // The view stays hidden until a shown answer has lines. The text is white on a mostly
        // opaque dark background, with alpha 200 of 255.
        view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.argb(200, 9, 18, 28));
        view.setPadding(32, 16, 32, 16);
        view.setVisibility(View.GONE);
        getSystemService(WindowManager.class).addView(view, params);
        // place() calls updateViewLayout, so the view must be added first.
        place(MainActivity.load(this));
        handler.post(poll);
        return START_NOT_STICKY;
    }

    private void place(Options options) {
        // Any edge label other than Top puts the window at the bottom.
        params.gravity = "Top".equals(options.label("edge")) ? Gravity.TOP : Gravity.BOTTOM;
        String size = options.label("size");
        // Sizes are in sp: Small is 16, Large is 30, and anything else (Medium) is 22, which the
        // overlay test reads as the default.
        view.setTextSize(size.equals("Small") ? 16 : size.equals("Large") ? 30 : 22);
        getSystemService(WindowManager.class).updateViewLayout(view, params);
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // The secret is read here on the main thread and captured for the worker.
            final String secret = App.of(OverlayService.this).secret();
            io.execute(new Runnable() {
                @Override public void run() {
                    Http.Response response = null;
                    try {
                        // An IOException or RuntimeException leaves response null. handle() treats
                        // that like a non-200 answer: a failure with no Retry-After.
                        response = Http.request(Site.LIVE, secret, null);
                    } catch (IOException | RuntimeException e) {
                        // no answer; handled as a failure
                    }
                    final Http.Response answer = response;
                    handler.post(new Runnable() {
                        @Override public void run() {
                            handle(answer);
                        }
                    });
                }
            });
        }
    };

    private void handle(Http.Response answer) {
        // An answer that arrives after the service stopped is dropped.
        if (running != this) return;
        // A 401, and only a 401, ends the overlay. The pairing is marked rejected, stopSelf leads
        // to onDestroy, which shows stopReason, and no further poll is queued.
        if (answer != null && answer.status == 401) {
            App.of(this).rejected();
            stopReason = "OVERLAY OFF \u00b7 the site no longer accepts this TV \u00b7 pair it again";
            stopSelf();
            return;
        }
        long wait;
        try {
            wait = show(answer);
        } catch (IllegalArgumentException e) {
            // Parse and check errors in show() are IllegalArgumentExceptions too, so a malformed
            // 200 backs off like a failed request. The site's Retry-After is passed only when
            // there was an answer. For example, a 503 with Retry-After 30 waits 30000 ms and reads
            // "trying again in 30 s".
            wait = schedule.afterFailure(answer == null ? 0L : answer.retryAfter);
            status = "THE SITE DID NOT ANSWER \u00b7 trying again in " + wait / 1000 + " s";
        }
        handler.postDelayed(poll, wait);
    }

    /** Shows a 200 answer and gives the wait before the next poll; anything else throws. */
    private long show(Http.Response answer) {
        if (answer == null || answer.status != 200) {
            throw new IllegalArgumentException("No answer");
        }
        Feed.Answer live = Feed.parse(answer.body);
        String league = "";
        StringBuilder lines = new StringBuilder();
        if (live.hasMessage()) {
            // Only the encoded copy of the message is read, through the URL-safe decoder. A
            // character the decoder rejects throws IllegalArgumentException, which handle() counts
            // as a failure.
            Map<String, Object> message = Json.object(Json.parse(new String(
                    Base64.getUrlDecoder().decode(live.encoded), StandardCharsets.UTF_8)));
            // Any key besides league and lines fails. A missing league reaches Json.text as null
            // and fails too.
            Json.keys(message, "league", "lines");
            league = Json.text(message.get("league"));
            if (!(message.get("lines") instanceof List)) {
                throw new IllegalArgumentException("Unexpected message lines");
            }
            for (Object line : (List<?>) message.get("lines")) {
                // Each line must be a string, and lines are joined with newlines. For example,
                // ["Practice 14 - 7", "TD (test)"] gives two lines in the window.
                lines.append(lines.length() == 0 ? "" : "\n").append(Json.text(line));
            }
        }
        // status and recent change only after the whole message has passed its checks, so a
        // rejected answer leaves the last shown lines in the window.
        status = Feed.describe(live, league);
        recent = lines.toString();
        view.setText(recent);
        // An answer with no message or no lines hides the window rather than showing an empty bar.
        view.setVisibility(recent.isEmpty() ? View.GONE : View.VISIBLE);
        // On success the site's poll_after sets the wait. For example, poll_after 2 is raised to 5
        // and gives 5000 ms.
        return schedule.after(live);
    }

    @Override public void onDestroy() {
        // Removing the queued poll and interrupting the worker end the loop. An answer already
        // posted still returns early in handle(), because running is cleared below.
        handler.removeCallbacks(poll);
        io.shutdownNow();
        // Only the instance that added the window resets the shared state and removes the window,
        // so destroying a service that never got START touches neither.
        if (running == this) {
            running = null;
            status = stopReason;
            recent = "";
            getSystemService(WindowManager.class).removeView(view);
        }
        super.onDestroy();
    }
}
