/*
 * Tests an Android activity end to end under Robolectric. Before each test, a loopback HTTP server
 * on a system-chosen port serves a fixed page at /page and 404 for every other path. Each test
 * launches the activity with an intent whose manifest routing is checked first, drives the options
 * menu and its dialogs, then reads results from the Source text field. Fetched text arrives later,
 * so it is polled while the main looper is idled.
 */
package com.jalvero.vwsource;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Selection;
import android.view.MenuItem;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of vwsource, launched by Robolectric from the manifest, against pages served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class VwsourceTest {
    /**
     * Compared exactly with the shown source, so the fetch must keep the trailing newline.
     */
    private static final String PAGE = "<html><body>View <b>me</b></body></html>\n";
    private HttpServer server;
    private String base;
    private vwsource activity;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = PAGE.getBytes("UTF-8");
            boolean found = exchange.getRequestURI().getPath().equals("/page");
            // For a 404, a length of -1 tells the server no body follows. For a 200, the exact
            // byte count is declared.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Ends in a slash so tests append just the path, as in base + "page".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Stops with no grace period, so each test gets a fresh server and port.
        server.stop(0);
    }

    private void launch(Intent intent) {
        // setup() moves the new activity through creation to the resumed, visible state, so the
        // intent is already handled on return.
        activity = Robolectric.buildActivity(vwsource.class, intent).setup().get();
    }

    /** The intent as Android sends it, once the manifest is seen to route it to vwsource. */
    private Intent resolved(Intent intent) {
        // Throws if the manifest sends the intent to another activity or to none.
        assertEquals(vwsource.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    private Intent share(String link) {
        return resolved(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
    }

    private Intent launcher() {
        return resolved(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.jalvero.vwsource"));
    }

    private EditText source() {
        return activity.findViewById(R.id.Source);
    }

    /** Idles the main looper until the worker thread's result has replaced the empty text. */
    private String awaitSource() throws InterruptedException {
        // Gives up after 250 rounds of 20 ms, about five seconds, and then returns whatever text
        // is present, possibly empty.
        for (int i = 0; i < 250 && source().length() == 0; i++) {
            Thread.sleep(20);
            // Runs the work posted to the main thread so a delivered result reaches the field.
            shadowOf(getMainLooper()).idle();
        }
        return source().getText().toString();
    }

    private AlertDialog choose(String title) {
        RoboMenu menu = new RoboMenu(activity);
        // The activity fills a fresh menu on each call, and every item whose title matches is
        // selected.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(title)) activity.onOptionsItemSelected(item);
        }
        // Returns the most recently shown alert dialog, which is stale or null if no title
        // matched.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the menu item's input dialog, types the text and presses the button; returns the dialog's prefill. */
    private String enter(String title, String text, int button) {
        AlertDialog dialog = choose(title);
        // Assumes the dialog's custom view is the input field itself.
        EditText input = (EditText) shadowOf(dialog).getView();
        String prefilled = input.getText().toString();
        input.setText(text);
        press(dialog, button);
        return prefilled;
    }

    private void assertSelected(int start, int end) {
        assertEquals(start, source().getSelectionStart());
        assertEquals(end, source().getSelectionEnd());
    }

    @Test
    public void sharedLinkShowsPageSourceOrError() throws Exception {
        launch(share(base + "page"));
        assertEquals(PAGE, awaitSource());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second activity is built in the same test. Its field starts empty, so the poll waits
        // for the new result.
        launch(share(base + "missing"));
        assertEquals("Error:\nPlease check the address and try again.", awaitSource());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void enteredUrlShowsPageSource() throws Exception {
        launch(launcher());
        assertEquals("http://", enter("Enter a New URL", base + "page", AlertDialog.BUTTON_POSITIVE));
        assertEquals(PAGE, awaitSource());

        // A downloaded file is read to its end and closed, not left open.
        File saved = File.createTempFile("page", ".html");
        Files.write(saved.toPath(), "saved page".getBytes("UTF-8"));
        // Cleared so the poll waits for the file's text instead of returning the page still shown.
        source().setText("");
        enter("Enter a New URL", saved.toURI().toString(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("saved page", awaitSource());
        // Each entry links to a file this process holds open. Resolving each one shows the saved
        // file is no longer among them.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(fd.getCanonicalPath().equals(saved.getCanonicalPath()));
    }

    @Test
    public void searchFindsTextThenNextMatches() {
        launch(launcher());
        // "abc" occurs at 0 and 4. The trailing "ab" is too short to match.
        source().setText("abcXabcXab");

        enter("Search", "abc", AlertDialog.BUTTON_POSITIVE);
        assertSelected(0, 3);
        // The prefill repeats the last search, and the neutral button moves to the next match
        // after the current one.
        assertEquals("abc", enter("Search", "abc", AlertDialog.BUTTON_NEUTRAL));
        assertSelected(4, 7);
        // With no third match, a toast appears and the selection stays on 4 to 7.
        enter("Search", "abc", AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Text Not Found", ShadowToast.getTextOfLatestToast());
        assertSelected(4, 7);

        enter("Search", "bc", AlertDialog.BUTTON_NEUTRAL);
        assertSelected(1, 3);

        // With no highlight left, find-next refuses and asks for the last match to be selected.
        Selection.removeSelection(source().getText());
        enter("Search", "bc", AlertDialog.BUTTON_NEUTRAL);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please make sure the last search is still highlighted"));
    }

    @Test
    public void plainLaunchFetchesNothingAndAboutShowsVersion() {
        launch(launcher());
        // No dialog and no text: a launcher start fetches nothing.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", source().getText().toString());

        AlertDialog about = choose("About");
        assertTrue(shadowOf(about).getMessage().toString().startsWith("Version: 1.6"));
        // The neutral button closes the About dialog.
        press(about, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(about.isShowing());
    }
}
