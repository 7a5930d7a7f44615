/*
 * Holds one Pairing, built from a SecureStore when the process starts, and exposes its state,
 * code, countdown and secret to the screens, each worked out against the current clock time.
 * pair() and checkClaimed() set a busy flag and send one request on a background thread. Each then
 * posts its outcome back to the main-looper handler, which clears busy, updates the pairing and
 * sets a user-facing message. If the saved pairing cannot be read, pairing stays null and state()
 * reports UNAVAILABLE until unpair() clears the store and builds a fresh one.
 */
package local.eve.fantasytv.hosted;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import local.eve.fantasytv.hosted.core.Http;
import local.eve.fantasytv.hosted.core.Pairing;
import local.eve.fantasytv.hosted.core.Site;

/**
 * Process-wide pairing state. Requests to the site run on the {@code io} executor; their
 * answers are applied back on the main thread.
 */
public final class App extends Application {

    /**
     * Results are posted here, so busy, message and pairing are updated on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so network requests run one at a time in the order they are submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SecureStore store;
    private Pairing pairing;
    /**
     * Set when a request is sent and cleared only in its posted result, so a second pair or check
     * is refused while one is in flight.
     */
    private boolean busy;
    private String message = "";

    /**
     * Casts the application object, so it throws ClassCastException if the process's Application
     * is not this class.
     */
    static App of(Context context) {
        return (App) context.getApplicationContext();
    }

    @Override public void onCreate() {
        super.onCreate();
        store = new SecureStore(this);
        try {
            // The constructor reads the stored pairing; if it throws, pairing is left null and the
            // screen shows the recovery message.
            pairing = new Pairing(store);
        } catch (IOException e) {
            pairing = null;
            message = "The saved pairing could not be read. Choose Unpair this TV, then pair again.";
        }
    }

    Pairing.State state() {
        // Every accessor passes the current time, so a waiting code can change to another state
        // between two calls without any stored change.
        return pairing == null ? Pairing.State.UNAVAILABLE
                : pairing.state(System.currentTimeMillis());
    }

    String code() {
        return pairing == null ? "" : pairing.code(System.currentTimeMillis());
    }

    long codeSecondsLeft() {
        return pairing == null ? 0 : pairing.codeSecondsLeft(System.currentTimeMillis());
    }

    /** The device secret, or an empty string when there is none. */
    String secret() {
        return pairing == null ? "" : pairing.secret(System.currentTimeMillis());
    }

    String message() {
        return message;
    }

    boolean busy() {
        return busy;
    }

    /** Ask the site for a code. */
    void pair() {
        // Pairing can only start from UNPAIRED with no request in flight, so repeated presses
        // while waiting are ignored.
        if (busy || state() != Pairing.State.UNPAIRED) return;
        busy = true;
        message = "Asking matchup-site.example for a code…";
        // The request body is built before the hand-off, so the background task does only network
        // I/O.
        String body = Pairing.request(Site.deviceName(Build.MODEL));
        io.execute(new Runnable() {
            @Override public void run() {
                Http.Response response = null;
                try {
                    // The pair request carries no secret, only the body. Any exception leaves
                    // response null, which the main thread reports as an unreachable site.
                    response = Http.request(Site.PAIR, null, body);
                } catch (IOException | RuntimeException e) {
                    // "No internet" and a site error are both just "no answer" from here.
                }
                // A final copy is needed because the anonymous Runnable below captures it.
                final Http.Response answer = response;
                handler.post(new Runnable() {
                    @Override public void run() {
                        // busy is cleared before any early return, so the flag cannot stay set
                        // after a request finishes.
                        busy = false;
                        if (pairing == null) return;
                        if (answer == null) {
                            message = "Could not reach matchup-site.example. Check this TV's internet "
                                    + "connection and try again.";
                        } else if (answer.status == 429) {
                            message = "The site is busy. Wait a minute and try again.";
                        } else if (answer.status != 201) {
                            message = "The site did not give a code (answer " + answer.status + "). Try again later.";
                        } else {
                            try {
                                // Stores the new code and secret from the body. A body it cannot
                                // parse throws IllegalArgumentException, and a failed save throws
                                // IOException.
                                pairing.paired(answer.body, System.currentTimeMillis());
                                message = "";
                            } catch (IllegalArgumentException e) {
                                message = "The site's answer was not what this app expects. Nothing was saved.";
                            } catch (IOException e) {
                                message = "This TV could not save the pairing. Choose Unpair this TV and try again.";
                            }
                        }
                    }
                });
            }
        });
    }

    /** Ask the site whether the waiting code has been entered on the website. */
    void checkClaimed() {
        if (busy || state() != Pairing.State.WAITING_FOR_CODE) return;
        busy = true;
        // The secret is read on the main thread before the hand-off, so the background task never
        // touches pairing.
        final String secret = secret();
        io.execute(new Runnable() {
            @Override public void run() {
                Http.Response response = null;
                try {
                    response = Http.request(Site.STATUS, secret, null);
                } catch (IOException | RuntimeException e) {
                }
                final Http.Response answer = response;
                handler.post(new Runnable() {
                    @Override public void run() {
                        busy = false;
                        // A failed request is dropped without a message; the screen's periodic
                        // refresh calls checkClaimed again.
                        if (pairing == null || answer == null) return;
                        try {
                            // 401 means the waiting code is no longer accepted, so the local
                            // pairing is forgotten and the state returns to unpaired.
                            if (answer.status == 401) {
                                pairing.forget();
                                message = "That code ran out. Choose Pair this TV for a new one.";
                            } else if (answer.status == 200
                                    && pairing.status(answer.body)) {
                                message = "Paired. Choose Start overlay, then switch to your game.";
                                OverlayService.paired();
                            }
                        } catch (IllegalArgumentException e) {
                            // malformed answer: keep waiting
                        } catch (IOException e) {
                            message = "This TV could not save the pairing. Choose Unpair this TV and try again.";
                        }
                    }
                });
            }
        });
    }

    /** The site no longer accepts this TV; forget the pairing locally. */
    void rejected() {
        try {
            // The message is set even when there is no pairing to forget.
            if (pairing != null) pairing.forget();
            message = "This TV was removed from its account. Pair it again to continue.";
        } catch (IOException e) {
            message = "This TV could not clear its pairing. Choose Unpair this TV.";
        }
    }

    void unpair() {
        try {
            // When the saved pairing was unreadable, clearing the store and building a new Pairing
            // is the only way out of UNAVAILABLE. If that constructor throws again, pairing stays
            // null.
            if (pairing != null) {
                pairing.forget();
            } else {
                store.clear();
                pairing = new Pairing(store);
            }
            message = "Unpaired. To remove this TV from your account as well, revoke it on the website.";
        } catch (IOException e) {
            message = "This TV could not clear its pairing. Try again.";
        }
    }
}
