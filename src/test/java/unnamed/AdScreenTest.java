/*
 * Runs the ad-wrapped game MIDlet in the emulator once, from its start to its exit, with the tests
 * in name order. The start-ad screen found in setup is left by Goto Game in a_. Later tests build
 * new AdScreens on the same MIDlet to check cached ads, reports sent with the next download,
 * links, forms and menu options, a failed page, and the end ads on Exit. e_ and g_ exercise
 * AdScreen's multipart split and AdCache's choice of ad directly, through a recording listener and
 * through record stores written by hand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The ads of the game MIDlet (unnamed.WRAPPER), against the stand-in ad server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one run of the MIDlet, from its start to its end
public class AdScreenTest {
    private static MIDlet midlet;
    private static AdScreen startAds;

    @BeforeClass
    public static void startTheGame() throws Exception {
        Emulator.startServer();
        midlet = Emulator.start("unnamed.WRAPPER");
        // Waits until the screen carries Goto Game, which shows the downloaded ad is on it and not
        // just an empty form.
        Emulator.waitFor("the downloaded start ad", () -> Emulator.current(midlet) instanceof AdScreen
                && Emulator.command(Emulator.current(midlet), "Goto Game") != null);
        startAds = (AdScreen) Emulator.current(midlet);
    }

    /**
     * Joins each item's text with a bar after it, so a check can match across items; every item
     * must be a StringItem for the cast to hold.
     */
    static String text(Form form) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            all.append(((StringItem) item).getText()).append('|');
        }
        return all.toString();
    }

    /**
     * Returns the first item whose text matches exactly, failing with the whole form's text so the
     * error shows what was there.
     */
    static Item item(Form form, String text) {
        for (int i = 0; i < form.size(); i++) {
            if (((StringItem) form.get(i)).getText().equals(text)) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + text + " in " + text(form));
    }

    /**
     * Each new screen gets the same app id and the running MIDlet as its Pausable app.
     */
    private AdScreen newScreen() {
        AdScreen ad = new AdScreen(midlet);
        ad.setAppId("APP_ID_PLACEHOLDER");
        ad.setApp((Pausable) midlet);
        return ad;
    }

    @Test
    public void a_startAdsComeFromTheServerAndGotoGameLeavesThem() throws Exception {
        // The first download already carried a reports line for this app id.
        assertTrue(Emulator.serverLog.toString().contains("reports from app APP_ID_PLACEHOLDER"));
        assertTrue(text(startAds).contains("start ad 1"));
        assertNotNull("the menu option", Emulator.command(startAds, "About these ads"));

        startAds.commandAction(startAds.gotoGameCommand, startAds);
        Emulator.waitFor("the game", () -> Emulator.current(midlet) == GameController.canvas);
    }

    @Test
    public void b_shownAdsAndClicksAreReportedWithTheNextDownload() throws Exception {
        AdScreen second = newScreen();
        second.showStartAds(); // the cached ad's second showing
        assertTrue(text(second).contains("start ad"));
        // Selecting the call link records a click, which is reported along with the shown ad on
        // the next download, keyed by the screen's ID followed by @.
        Emulator.select(item(second, "Call us"));
        String id = second.getID();

        AdScreen third = newScreen();
        third.showStartAds(); // none left: a new download, with the reports
        Emulator.waitFor("the next download", () -> text(third).contains("start ad 2"));
        String log = Emulator.serverLog.toString();
        String reports = log.substring(log.lastIndexOf("reports from app"));
        assertTrue(reports, reports.contains("TransactionID=" + id + "@"));
        assertTrue(reports, reports.contains("CallID=" + id + "@"));
    }

    @Test
    public void c_linksFormsAndMenuOptionsOpenTheirPages() throws Exception {
        AdScreen ad = newScreen();
        ad.showStartAds();
        Emulator.select(item(ad, "Read more"));
        // The page opens in place, and the way on to the game comes after it.
        Emulator.waitFor("the linked page", () -> text(ad).contains("You opened the page more."));
        Emulator.waitFor("the way on", () -> Emulator.command(ad, "Goto Game") != null);

        ad.showStartAds(); // its ads are spent: a new download
        Emulator.waitFor("the new start ad", () -> text(ad).contains("Send me the offer"));
        Emulator.select(item(ad, "Send me the offer"));
        // The offer link submits the form with POST, and the answer page echoes what was sent.
        Emulator.waitFor("the posted form", () -> text(ad).contains("sent by POST: offer=start"));

        // The menu option sets the title at once and loads its page afterwards.
        ad.commandAction(Emulator.command(ad, "About these ads"), ad);
        assertEquals("About these ads", ad.getTitle());
        Emulator.waitFor("the menu's page", () -> text(ad).contains("You opened the page about."));
    }

    @Test
    public void d_aFailedPageLeavesAWayOn() throws Exception {
        AdScreen ad = newScreen();
        Emulator.current(midlet); // the game is on; the ad screen is shown by the error alert
        ad.loadUrl("http://ads.example/Phone/missing.asp");
        Emulator.waitFor("the error", () -> Emulator.current(midlet) instanceof Alert);
        assertTrue(((Alert) Emulator.current(midlet)).getString().contains("404"));
        // Even after the error alert, the screen gets Goto Game, so there is still a way on.
        Emulator.waitFor("the way on", () -> Emulator.command(ad, "Goto Game") != null);
    }

    @Test
    public void f_exitShowsTheCachedEndAdThenTheSuiteEnds() throws Exception {
        // Setting EXIT_ANIMATION, as the menu's Exit does, leads on to the cached end ad.
        GameController.instance.setState(GameController.EXIT_ANIMATION); // the menu's Exit: the exit animation
        Emulator.waitFor("the end ads", () -> Emulator.current(midlet) instanceof AdScreen
                && text((AdScreen) Emulator.current(midlet)).contains("end ad"));
        AdScreen end = (AdScreen) Emulator.current(midlet);
        Emulator.select(item(end, "Tell me more"));
        // This ad's link sends its form with GET, which the answer page also echoes.
        Emulator.waitFor("the GET form's answer", () -> text(end).contains("sent by GET: offer=end"));
        Emulator.waitFor("the way on", () -> Emulator.command(end, "Exit") != null);

        // Exit from the end ads ends the MIDlet, which leaves it with no context.
        end.commandAction(Emulator.command(end, "Exit"), end);
        assertNull("the MIDlet has ended", MIDletBridge.getMIDletContext(midlet));
    }

    /** A recording listener for the multipart split. */
    static final class Recorder implements DownloadListener {
        final Vector calls = new Vector();

        public void onData(Hashtable headers, String name, long length, InputStream stream) {
            StringBuffer data = new StringBuffer();
            try {
                // Drains the whole part before returning, so each call records one part's full
                // body.
                for (int c; (c = stream.read()) != -1; ) {
                    data.append((char) c);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Records the content type, the length the split passed, the Count header if there is
            // one, and the body.
            calls.addElement("data " + name + " " + length + " " + headers.get("Count") + " " + data);
        }

        public void onComplete() {
            calls.addElement("complete");
        }

        public void onCancel() {
            calls.addElement("cancel");
        }
    }

    @Test
    public void e_aMultipartAnswerIsSplitIntoItsPartsInOrder() throws Exception {
        AdScreen ad = newScreen();
        Recorder recorder = new Recorder();
        java.lang.reflect.Field listener = AdScreen.class.getDeclaredField("downloadListener");
        listener.setAccessible(true);
        listener.set(ad, recorder);
        // The first part's body ab\r\nc is exactly its Content-Length of 5 and holds a CRLF, so
        // the split must go by the length and not stop at the first line break; the second part
        // carries an extra Count header.
        String body = "preamble\r\n--b\r\nContent-Type: a/x\r\nContent-Length: 5\r\n\r\nab\r\nc\r\n"
                + "--b\r\nContent-Type: a/y\r\nCount: 2\r\nContent-Length: 3\r\n\r\nxyz\r\n--b--\r\n";
        ad.handleResponse(200, "multipart/mixed; boundary=b", null, new ByteArrayInputStream(body.getBytes()));
        // The recorder's log fixes the order in which the split calls the listener: complete
        // first, then each part in order, and cancel last.
        assertEquals("[complete, data a/x 5 null ab\r\nc, data a/y 3 2 xyz, cancel]", recorder.calls.toString());

        try {
            // Any status other than 200 throws, with the status in the message; the stream here is
            // null.
            ad.handleResponse(500, "text/plain", null, null);
            throw new AssertionError("a status but 200 must fail the task");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("500"));
        }
    }

    /**
     * Writes one ad's record store by hand. Records 1 to 6 hold the app, the ad's ID, the
     * placement, the count, the expiry in milliseconds, and the page as a 'T' byte followed by the
     * UTF text.
     */
    private static void cache(int id, String placement, int count, long expiry, String text) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("AdCache" + id, true);
        AdCache.writeStringRecord(rs, 1, "APP");
        AdCache.writeStringRecord(rs, 2, "t" + id);
        AdCache.writeStringRecord(rs, 3, placement);
        AdCache.writeStringRecord(rs, 4, "" + count);
        AdCache.writeStringRecord(rs, 5, "" + expiry);
        java.io.ByteArrayOutputStream page = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(page);
        out.writeByte('T');
        out.writeUTF(text);
        AdCache.writeRecordBytes(rs, 6, page.toByteArray());
        rs.closeRecordStore();
    }

    @Test
    public void g_cachedAdsAreChosenByPlacementCountAndExpiry() throws Exception {
        long later = System.currentTimeMillis() + 60000;
        cache(61, "st", 1, later, "fresh start ad");
        cache(62, "en", 1, later, "an end ad");
        cache(63, "st", 0, later, "used up");
        cache(64, "st", 1, System.currentTimeMillis() - 1, "expired");
        RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", true);
        // The table of contents lists the four store numbers in record 4, and record 8 is given
        // the value 2.
        AdCache.writeRecordBytes(toc, 4, new byte[] {61, 62, 63, 64});
        AdCache.writeStringRecord(toc, 8, "2");
        toc.closeRecordStore();

        AdScreen ad = newScreen();
        // Only ad 61 qualifies: 62 has the other placement, 63 a count of 0, and 64 an expiry one
        // millisecond in the past.
        assertTrue(AdCache.loadCachedAds(ad, true));
        assertEquals("fresh start ad\n|", text(ad));
        assertEquals("t61", ad.getID());
        // Showing 61 spent its single count, so no start ad is left to load.
        assertFalse("shown once, its count is spent", AdCache.loadCachedAds(newScreen(), true));
    }
}
