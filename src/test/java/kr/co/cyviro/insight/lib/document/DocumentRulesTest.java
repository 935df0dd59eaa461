/*
 * Robolectric tests of the tracker's document rules, each run against a fresh StandInServer whose
 * getCollected lists the decoded bodies of the collector POSTs in the order they arrived. setUp
 * nulls the tracker singletons before starting the server, so init() builds them for this test's
 * application and points them at this server; tearDown stops the server and clears its URL
 * properties. Most tests wait until documentNames.get(0) changes, the sign used here that init's
 * first document has been dealt with and another begun. The tests cover session expiry, page
 * merging, retry and drop rules, document expiry, ThreadLimiter counts, restart recovery and
 * immediate clicks.
 */
package kr.co.cyviro.insight.lib.document;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.util.KeyValueStore;
import kr.co.cyviro.tracker.CyviRo;
import kr.co.cyviro.tracker.CyviRoTest;
import standin.StandInServer;

import static kr.co.cyviro.tracker.CyviRoTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentRulesTest {
    private StandInServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Must run before the server starts and before any init, so that no singleton from an
        // earlier test keeps its old application.
        CyviRoTest.reset();
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Starts the tracker, which sends its first document, and returns its document manager.
    private DocumentManager init() {
        CyviRo.init(app);
        return DocumentManager.getInstance(app, null);
    }

    /**
     * Reads retryCount from the collected body at 0-based index sent, so retryCount(2) is the
     * third POST; the tests expect the n-th attempt of a document to carry n.
     */
    private int retryCount(int sent) throws Exception {
        return new JSONObject(server.getCollected().get(sent)).getInt("retryCount");
    }

    @Test
    public void expiredSessionStartsANewCountedVisit() throws Exception {
        DocumentManager dm = init();
        // sendLock going false is taken as the end of init's first send, after which the visit
        // count below is settled.
        waitFor(() -> !dm.sendLock);
        SessionManager sm = SessionManager.getInstance(app, null);
        String first = sm.getSession(true);
        // getSession(false) is expected to return the session that getSession(true) just created,
        // for as long as it has not expired.
        assertEquals(first, sm.getSession(false));
        assertEquals(1, dm.getLtvt());

        // An expiry equal to now counts as expired.
        new KeyValueStore(app, first).putLong("lastTime", System.currentTimeMillis() / 1000);
        // With lastTime set to the current time in seconds, getSession(false) must give a
        // different session id.
        assertNotEquals(first, sm.getSession(false));
        // The first check under the key "next" reports a new visit ("Y"); once createDocument has
        // raised ltvt to 2, the same check reports "N", so a visit is counted only once.
        assertEquals("Y", sm.checkVisitNew("next", true));
        dm.createDocument();
        assertEquals(2, dm.getLtvt());
        assertEquals("N", sm.checkVisitNew("next", true));
    }

    @Test
    public void pagesWithoutDataAreMergedAndPagesWithDataKept() throws Exception {
        DocumentManager dm = init();
        String first = dm.documentNames.get(0);
        // Waits until init's first document has been replaced, so the pages below land in a later
        // document, which becomes the second POST.
        waitFor(() -> !dm.documentNames.get(0).equals(first));

        // endPage("") closes the page open since init; after it, p2 gets an identity while p3 and
        // p4 carry nothing.
        CyviRo.endPage("");
        CyviRo.startPage("p2");
        CyviRo.setPageIdentity("PDV");
        CyviRo.endPage("p2");
        CyviRo.startPage("p3");
        CyviRo.endPage("p3");
        CyviRo.startPage("p4");
        CyviRo.endPage("p4");
        CyviRo.sendTransaction();
        waitFor(() -> server.getCollected().size() == 2);

        JSONArray pages = new JSONObject(server.getCollected().get(1)).getJSONArray("TYPE_PAGES");
        // Four pages give three entries: index 0 is the page closed by endPage("") (vs 1, csPV 1),
        // index 1 is p2, kept for its identity, and index 2 is p3 and p4 merged, with csPV 2 for
        // the two pages and vs 0.
        assertEquals(3, pages.length());
        assertEquals(1, pages.getJSONObject(0).getInt("vs"));
        assertEquals(1, pages.getJSONObject(0).getInt("csPV"));
        assertEquals("PDV", pages.getJSONObject(1).getString("pi"));
        assertEquals(0, pages.getJSONObject(2).getInt("vs"));
        assertEquals(2, pages.getJSONObject(2).getInt("csPV"));
    }

    @Test
    public void refusedDocumentIsSentAtMostThreeTimes() throws Exception {
        // Every POST is answered with status 500 and no delay.
        server.setCollectorAnswer(500, "{}", 0);
        DocumentManager dm = init();
        String first = dm.documentNames.get(0);
        // The fourth attempt drops the document instead of sending it.
        waitFor(() -> !dm.documentNames.get(0).equals(first));

        // Three POSTs reach the server, and the last of them carries retryCount 3.
        assertEquals(3, server.getCollected().size());
        assertEquals(3, retryCount(2));
    }

    @Test
    public void failMarkerResendsTheSameDocument() throws Exception {
        // An HTTP 200 whose resultCode is "9" is expected to count as a failure, so the same
        // document is sent again.
        server.setCollectorAnswer(200, "{\"resultCode\":\"9\"}", 0);
        DocumentManager dm = init();
        String first = dm.documentNames.get(0);
        waitFor(() -> server.getCollected().size() == 1);
        // The answer is switched only after the first POST has arrived, so the resend gets
        // resultCode "200" and the document is replaced.
        server.setCollectorAnswer(200, "{\"resultCode\":\"200\"}", 0);
        waitFor(() -> !dm.documentNames.get(0).equals(first));

        // Exactly two POSTs, the second with retryCount 2, show a single resend of the same
        // document.
        assertEquals(2, server.getCollected().size());
        assertEquals(2, retryCount(1));
    }

    @Test
    public void timedOutDocumentIsDroppedWithoutResend() throws Exception {
        // A 300 ms client timeout against a 2000 ms server delay makes the send time out.
        CyviRoCore.SOCKET_TIMEOUT_WITH_RESTTASK = 300;
        try {
            server.setCollectorAnswer(200, "{}", 2000);
            DocumentManager dm = init();
            String first = dm.documentNames.get(0);
            waitFor(() -> !dm.documentNames.get(0).equals(first));
            // The server records a body before it sleeps, so the timed-out POST still counts as
            // one, and no second POST follows it.
            assertEquals(1, server.getCollected().size());
        } finally {
            // The field is static, so 5000 is put back even when an assertion fails, before later
            // tests read it.
            CyviRoCore.SOCKET_TIMEOUT_WITH_RESTTASK = 5000;
        }
    }

    @Test
    public void documentOlderThanItsExpiryIsDroppedUnsent() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be brought back once the document has been edited.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, init is expected not to send, so the first document stays on
        // disk where it can be edited.
        shadowOf(cm).setActiveNetworkInfo(null);
        DocumentManager dm = init();
        String first = dm.documentNames.get(0);
        File file = new File(app.getFilesDir(), "cyviro/" + first + ".CyviRo");
        JSONObject document = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // createTime is a string of epoch milliseconds; moving it 25 hours back makes the document
        // older than its expiry.
        document.getJSONObject("TYPE_SESSION").put("createTime", String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L));
        Files.write(file.toPath(), document.toString().getBytes(StandardCharsets.UTF_8));

        shadowOf(cm).setActiveNetworkInfo(online);
        // The asserts follow without waitFor, so the drop is expected within this call: the file
        // deleted, a new first name and nothing posted.
        dm.sendDocuments();
        assertNotEquals(first, dm.documentNames.get(0));
        assertFalse(file.exists());
        assertTrue(server.getCollected().isEmpty());
    }

    @Test
    public void threadLimiterHoldsWhileMainsOutnumberSubs() {
        // Counts for the key "d": two mains and one sub hold the sender (2 > 1); a second sub
        // releases it (2 = 2); a third main holds it again (3 > 2); removeThread clears the key,
        // which releases it.
        ThreadLimiter.addMainThread("d", 0);
        ThreadLimiter.addMainThread("d", 0);
        ThreadLimiter.addSubThread("d");
        assertFalse(ThreadLimiter.checkThread("d"));
        ThreadLimiter.addSubThread("d");
        assertTrue(ThreadLimiter.checkThread("d"));
        ThreadLimiter.addMainThread("d", 0);
        assertFalse(ThreadLimiter.checkThread("d"));
        ThreadLimiter.removeThread("d");
        assertTrue(ThreadLimiter.checkThread("d"));
    }

    @Test
    public void threadLimiterKeepsCountsOfConcurrentRegistrations() throws Exception {
        // Four threads each add 100,000 mains to "c" at the same time, 400,000 in all.
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 100000; i++) ThreadLimiter.addMainThread("c", 0);
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        // 399,999 subs are added from this thread; if any concurrent main had not been counted,
        // mains would not exceed subs and checkThread would return true.
        for (int i = 0; i < 400000 - 1; i++) ThreadLimiter.addSubThread("c");
        // One main more than subs holds the sender.
        assertFalse(ThreadLimiter.checkThread("c"));
        // Clears "c" so that its large counts do not reach other tests.
        ThreadLimiter.removeThread("c");
    }

    @Test
    public void lostLastDocumentIsReplacedAtRestart() throws Exception {
        DocumentManager dm = init();
        String first = dm.documentNames.get(0);
        waitFor(() -> !dm.documentNames.get(0).equals(first));
        // The last name is the document being filled after the first one was accepted; deleting
        // its file loses it.
        String last = dm.documentNames.get(dm.documentNames.size() - 1);
        assertTrue(new File(app.getFilesDir(), "cyviro/" + last + ".CyviRo").delete());

        // The app starts again offline, in the same visit.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // reset makes init build new singletons, as a new process would, while the app's files
        // remain.
        CyviRoTest.reset();
        DocumentManager restarted = init();
        CyviRo.setMember("m");
        // refreshCurrentDocument is expected to return a current document that carries the member
        // set after the restart, so the deleted document has been replaced.
        assertEquals("m", restarted.refreshCurrentDocument().getJSONObject("TYPE_SESSION").getString("mbr"));
    }

    @Test
    public void immediateClickIsSentAsAnArray() throws Exception {
        DocumentManager dm = init();
        String first = dm.documentNames.get(0);
        waitFor(() -> !dm.documentNames.get(0).equals(first));
        // No sendTransaction follows, so the click is expected to be posted on its own, as the
        // second POST.
        CyviRo.sendClickData("banner", "top");
        waitFor(() -> server.getCollected().size() == 2);
        // TYPE_CLICK is a JSON array even for this single click.
        JSONArray clicks = new JSONObject(server.getCollected().get(1)).getJSONArray("TYPE_CLICK");
        assertEquals("top", clicks.getJSONObject(0).getString("ckData"));
    }
}
