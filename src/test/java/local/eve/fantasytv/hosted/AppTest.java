/*
 * Runs the app end to end under Robolectric. A local HTTP server plays the site with canned
 * answers per path and records every request. Each test drives MainActivity through Tv with remote
 * keys, then checks the printed screen, the overlay window, the recorded requests and the saved
 * pairing. Tests change answers mid-run to move the app on, for example a pairing status from
 * pending to active, or a live answer from 503 to 401.
 */
package local.eve.fantasytv.hosted;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import local.eve.fantasytv.hosted.core.Pairing;

/** The app's jobs, driven by the remote through the TV stand-in against a site in this test. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The device secret the pairing answer hands out. The tests expect it back in every Bearer
     * header.
     */
    static final String SECRET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFG";
    private static HttpServer site;
    /** What the site answers on a path: status, body and, if any, Retry-After. */
    private static final Map<String, String[]> answers = new ConcurrentHashMap<>();
    /** Each request: method, path, Authorization and body. */
    private static final List<String> asked = new CopyOnWriteArrayList<>();

    @BeforeClass public static void startSite() throws IOException {
        // Port 0 lets the system pick a free port. The property set below carries the chosen port,
        // and every assertion on asked relies on the app's requests arriving here.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A missing Authorization header is recorded as the word null, which the pairing test
            // checks.
            asked.add(exchange.getRequestMethod() + " " + path + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Unlisted paths get a 404 with an empty object. A third element in an answer adds a
            // Retry-After header, which the back-off test uses.
            String[] answer = answers.getOrDefault(path, new String[] {"404", "{}"});
            if (answer.length > 2) exchange.getResponseHeaders().set("Retry-After", answer[2]);
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();
        System.setProperty("fantasytv.site", "http://127.0.0.1:" + site.getAddress().getPort());
    }

    @AfterClass public static void stopSite() {
        site.stop(0);
    }

    @Before public void switchOn() {
        answers.clear();
        asked.clear();
        // Every test starts with a pairing offer that expires in 600 s and a status that stays
        // pending, so pairing waits until a test flips the status to active.
        answers.put("/api/device/pairings/", new String[] {"201", "{\"user_code\": \"ABCDEFGH\", "
                + "\"device_secret\": \"" + SECRET + "\", \"expires_in\": 600}"});
        answers.put("/api/device/status/", new String[] {"200", "{\"status\": \"pending\"}"});
        Tv.launch();
    }

    @After public void switchOff() throws InterruptedException {
        // Stopping the service and passing 100 ms of TV time lets Tv.system() destroy it, so the
        // static running state does not carry into the next test.
        OverlayService.stopFromActivity(Tv.screen);
        Tv.pass(100, 0);
    }

    /** Moves focus to the button whose text starts with label and presses OK on it. */
    private static void ok(String label) throws InterruptedException {
        focus(label);
        Tv.press("ok");
        // Passes 100 ms of TV time, sleeping 10 ms of real time per step so the worker thread's
        // request can finish.
        Tv.pass(100, 10);
    }

    private static void focus(String label) {
        ArrayList<View> found = new ArrayList<>();
        Tv.screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // The text search can match a label anywhere in a view's text, so only a Button whose
            // text starts with the label takes focus.
            if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) {
                view.requestFocus();
                return;
            }
        }
        fail("no button " + label);
    }

    /** Lets the TV run until the screen shows text. */
    private static void until(String text) throws InterruptedException {
        // Runs at most 600 steps of 100 ms, which is 60 s of TV time. The final assert then fails
        // with the whole screen in its message.
        for (int i = 0; i < 600 && !Tv.print().contains(text); i++) {
            Tv.pass(100, 10);
        }
        assertThat(Tv.print(), containsString(text));
    }

    private static void pairAndClaim() throws InterruptedException {
        ok("Pair this TV");
        until("ABCD EFGH");
        // Changing the status answer mid-test is what moves the app from showing the code to
        // paired.
        answers.put("/api/device/status/", new String[] {"200", "{\"status\": \"active\"}"});
        until("PAIRED with an account");
    }

    private static void startOverlay() throws InterruptedException {
        pairAndClaim();
        // Pressing the permission button first lets Tv.system() grant the overlay permission
        // before the start.
        ok("Overlay permission");
        ok("Start overlay");
    }

    @Test public void pairingShowsTheCodeToEnter() throws InterruptedException {
        ok("Pair this TV");
        until("ABCD EFGH");
        // The pairing code is shown in two groups of four.
        assertThat(Tv.print(), containsString("ENTER THIS CODE ON THE WEBSITE \u00b7 9 min"));
        // The first request is the pairing POST, made without Authorization.
        assertThat(asked.get(0), containsString("POST /api/device/pairings/ null {\"device_name\":\"Fantasy TV"));
    }

    @Test public void claimedCodeGivesPairedAndIsSaved() throws Exception {
        pairAndClaim();
        // Status checks carry the secret from the pairing answer and an empty body.
        assertThat(asked, hasItem("GET /api/device/status/ Bearer " + SECRET + " "));
        // A fresh SecureStore reads the record from disk, so this shows the pairing was saved and
        // not just held in memory.
        assertEquals(Pairing.State.PAIRED, new Pairing(new SecureStore(Tv.screen))
                .state(System.currentTimeMillis()));
    }

    @Test public void unpairForgetsThePairing() throws Exception {
        pairAndClaim();
        ok("Unpair this TV");
        assertThat(Tv.print(), containsString("NOT PAIRED\nUnpaired."));
        // clear() deleted the file, so load() gives null.
        assertNull(new SecureStore(Tv.screen).load());
    }

    @Test public void optionsStepBothWaysAndAreSaved() throws InterruptedException {
        ok("Position:");
        focus("Text size:");
        Tv.press("right");
        Tv.press("left");
        Tv.press("left");
        // One OK on Position moved Bottom to Top. From Medium, right gives Large and then two
        // lefts give Small.
        assertEquals("{edge=Top, size=Small}", MainActivity.load(Tv.screen).asMap().toString());
        // Relaunching shows that the options come back from storage.
        Tv.launch();
        assertThat(Tv.print(), containsString("[Position:  Top]  \n[Text size:  Small]"));
    }

    @Test public void resetOptionsSavesTheDefaults() throws InterruptedException {
        ok("Position:");
        ok("Reset options");
        // Reset puts back each option's fallback: Bottom and Medium.
        assertEquals("{edge=Bottom, size=Medium}", MainActivity.load(Tv.screen).asMap().toString());
        assertThat(Tv.print(), containsString("[Position:  Bottom]"));
    }

    @Test public void startIsRefusedUnpairedOrWithoutPermission() throws InterruptedException {
        // The start is refused first for lack of a pairing, then, once paired, for lack of
        // permission. No overlay window is added either time.
        ok("Start overlay");
        assertThat(Tv.print(), containsString("Pair this TV with your account first."));
        pairAndClaim();
        ok("Start overlay");
        assertThat(Tv.print(), containsString("Grant overlay permission first"));
        assertThat(Tv.print(), not(containsString("overlay window")));
    }

    @Test public void overlayShowsTheLiveMessageUntilStopped() throws InterruptedException {
        String message = "{\"league\": \"Practice team\", \"lines\": [\"Practice 14 - 7\", \"TD (test)\"]}";
        // The live answer carries the message both as an object and as unpadded base64url under
        // encoded. The overlay reads only the encoded copy.
        answers.put("/api/device/live/", new String[] {"200", "{\"status\": \"live\", \"poll_after\": 5, "
                + "\"message\": " + message + ", \"encoded\": \"" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(message.getBytes(StandardCharsets.UTF_8)) + "\", \"read_seconds_ago\": 3}"});
        startOverlay();
        until("LIVE \u00b7 Practice team \u00b7 read 3 s ago\nPractice 14 - 7\nTD (test)\n");
        // Bottom and 22 sp come from the default options.
        assertThat(Tv.print(), containsString("overlay window at the bottom, text 22 sp: Practice 14 - 7\n"));
        assertThat(asked, hasItem("GET /api/device/live/ Bearer " + SECRET + " "));
        ok("Position:");
        // Stepping Position while the overlay runs moves the window at once through apply().
        assertThat(Tv.print(), containsString("overlay window at the top"));
        ok("Stop");
        until("OVERLAY OFF");
        assertThat(Tv.print(), not(containsString("overlay window")));
    }

    @Test public void overlayBacksOffOnFailureAndStopsOn401() throws InterruptedException {
        // A 503 with Retry-After 30 makes the first back-off 30 s instead of the schedule's 20 s.
        answers.put("/api/device/live/", new String[] {"503", "{}", "30"});
        startOverlay();
        until("THE SITE DID NOT ANSWER \u00b7 trying again in 30 s");
        answers.put("/api/device/live/", new String[] {"401", "{}"});
        // Once the site answers 401, the overlay stops itself, shows the rejection, and the app is
        // no longer paired.
        until("the site no longer accepts this TV");
        assertThat(Tv.print(), containsString("NOT PAIRED\nThis TV was removed from its account."));
        assertThat(Tv.print(), not(containsString("overlay window")));
    }
}
