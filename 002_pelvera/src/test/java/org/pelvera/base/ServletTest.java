/*
 * Drives the real servlet end to end over HTTP against the shipped settings. It goes through the
 * embedded server and recording servlet from Web, then reads the statics the recorder sets after
 * each send. The tests cover status and content-type parameters, refused actions and the client
 * store keyed by cookie or "S_", CheckParams, LogOff and table inserts, with row counts checked
 * directly in PostgreSQL. They also cover cookie aliases and how cookie values survive the end of
 * a client. The settings changed mid-test are restored in finally blocks, so later tests see the
 * defaults.
 */
package org.pelvera.base;

import static org.junit.Assert.*;
import static org.pelvera.base.Web.*;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pelvera.util.ESHttpUtils;

public class ServletTest {
    /**
     * This is the text the servlet's page is expected to contain when it will not run the
     * requested action.
     */
    static final String OFF = "The service is not available";

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        // Each pair is a key and a value applied to the live configuration before any test sends a
        // request.
        settings("app.exchangesession", "true", "app.StoreInCookie", "Lang", "app.CookieDatasource", "main");
    }

    /**
     * Opens a fresh connection per call and returns the first column of the first row. The
     * caller's SQL must therefore yield at least one row, as a count does.
     */
    static int count(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/javatest", "DB_USER", "DB_PASSWORD")) {
            ResultSet rs = c.createStatement().executeQuery(sql);
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void getSetsStatusAndTypeAndPostReachesPostRequest() throws Exception {
        HttpResponse<String> r = send(browser(), "GET", "ContentType=page.xml&http.Status=202");
        assertEquals(202, r.statusCode());
        assertEquals("application/xml", r.headers().firstValue("Content-Type").get());
        assertEquals("GET", method);
        // A status that is not a number is ignored, so the response falls back to 200 with
        // text/html.
        r = send(browser(), "POST", "http.Status=oops");
        assertEquals(200, r.statusCode());
        assertEquals("text/html", r.headers().firstValue("Content-Type").get());
        assertEquals("POST", method);
    }

    @Test
    public void refusedActionsWriteTheOffTemplate() throws Exception {
        // The three names are a class that is not an action, an action class the settings do not
        // let through, and a class that does not exist.
        String[] refused = {"java.lang.String", "org.pelvera.actions.MessageDigest", "no.such.Action"};
        for (String a : refused) {
            HttpResponse<String> r = send(browser(), "GET", "Action=" + a + "&MDMessage=x");
            assertTrue(a, r.body().contains(OFF));
            // send() clears method, so null here proves the recorder was never reached.
            assertNull(a, method);
        }
    }

    @Test
    public void clientsComeFromTheStore() throws Exception {
        HttpClient b = browser();
        send(b, "GET", "");
        OpenClient first = client;
        send(b, "GET", "");
        assertSame("HttpSession", first, client);
        // A different browser with no cookie reaches the same client by passing its id in "S_".
        send(browser(), "GET", "S_=" + first.getClientId());
        assertSame("S_", first, client);
        inRequest(b, "", r -> assertEquals(first.getClientId(), ESHttpUtils.getSessionId(r.getServletRequest())));
        // An explicit "S_" parameter wins over the id the cookie carries.
        inRequest(b, "S_=other", r -> assertEquals("other", ESHttpUtils.getSessionId(r.getServletRequest())));
        // A timeout of 0 plus a short sleep makes the stored client stale. The next lookup by id
        // must then build a new client, which keeps the same id.
        settings("app.Timeout", "0");
        try {
            Thread.sleep(5);
            send(b, "GET", "S_=" + first.getClientId());
        } finally {
            settings("app.Timeout", "1800");
        }
        assertNotSame("expired", first, client);
        assertEquals(first.getClientId(), client.getClientId());
    }

    @Test
    public void checkParams() throws Exception {
        // Of the mandatory a, b and c, only b is given. All=true lists every missing name, and the
        // template's $MissingField is replaced with "a,c,".
        send(browser(), "GET", "Action=org.pelvera.actions.CheckParams&Mandatory=a,b,c&All=true&b=1&ErrorTemplate=Fill+in+$MissingField");
        assertTrue(failed);
        assertEquals("a,c,", last.getParameter("MissingField"));
        assertEquals("Fill in a,c,", last.getParameter("Message"));
        send(browser(), "GET", "Action=org.pelvera.actions.CheckParams&Mandatory=a,b&a=1&b=2");
        assertFalse(failed);
        assertNull(last.getParameter("MissingField"));
        settings("app.Multithread", "true");
        try {
            inRequest(browser(), "Action=org.pelvera.actions.CheckParams&Mandatory=a", r -> {
                // Clearing the hook keeps the nested request below from running this same lambda
                // again.
                check = null;
                send(browser(), "GET", "Action=org.pelvera.actions.CheckParams&Mandatory=a&a=1");
                // With Multithread on, the outer request's thread must still see its own failure,
                // even after the inner request for the same action succeeded.
                assertTrue("another request's status", probe.actionFailed());
            });
        } finally {
            settings("app.Multithread", "false");
        }
    }

    @Test
    public void logOffEndsTheClientAndTheHttpSession() throws Exception {
        HttpClient b = browser();
        send(b, "GET", "");
        OpenClient c = client;
        javax.servlet.http.HttpSession s = session;
        send(b, "GET", "Action=org.pelvera.actions.LogOff");
        // After LogOff, the store no longer returns the old client for its id.
        assertNotSame(c, ESStore.getInstance().getClient(c.getClientId(), null));
        try {
            // An invalidated HttpSession throws IllegalStateException on attribute access, so
            // reaching fail() means LogOff left the session alive.
            s.getAttribute("S_");
            fail("session still valid");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void tableInsertOnlyIntoAllowedTables() throws Exception {
        // A random id keeps runs from colliding in the shared testdata table.
        int id = 1000 + new java.util.Random().nextInt(1000000);
        // The quote in the name must be stored as given, which the query below checks with SQL's
        // doubled quote.
        send(browser(), "POST", "Action=org.pelvera.actions.TableInsert&Table=testdata&ID=" + id + "&name=O%27Brien&other=x");
        assertFalse(failed);
        assertEquals(1, count("SELECT count(*) FROM testdata WHERE id = " + id + " AND name = 'O''Brien'"));
        // The escookie table is refused, with ERRCODE ACCESSDENIED, and the request without a
        // Table fails as well. The counts afterwards show that neither wrote a row.
        send(browser(), "POST", "Action=org.pelvera.actions.TableInsert&Table=escookie&id=t" + id + "&name=n");
        assertTrue(failed);
        assertEquals("ACCESSDENIED", last.getParameter("ERRCODE"));
        send(browser(), "POST", "Action=org.pelvera.actions.TableInsert&id=" + id);
        assertTrue(failed);
        assertEquals(0, count("SELECT count(*) FROM escookie WHERE id = 't" + id + "'"));
        assertEquals(1, count("SELECT count(*) FROM testdata WHERE id = " + id));
    }

    @Test
    public void cookieValuesAliasesSessionAndPersistence() throws Exception {
        HttpClient b = browser();
        // A_, L_ and W_ are short aliases that land in the client's cookie under AdminId, Lang and
        // CustId. An ordinary parameter like "plain" is not stored there.
        send(b, "GET", "A_=adm&L_=fr&W_=cust&plain=1");
        OpenClient c = client;
        assertEquals("adm", c.getCookie().get("AdminId"));
        assertEquals("adm", c.getCookie().get("A_"));
        assertEquals("fr", c.getCookie().get("Lang"));
        assertNull(c.getCookie().get("plain"));
        assertEquals("fr", session.getAttribute("Lang"));
        HttpResponse<String> r = send(b, "GET", "");
        // Lang is the key named in app.StoreInCookie, so the next response is expected to set it
        // as a browser cookie.
        assertTrue(r.headers().allValues("Set-Cookie").toString(), r.headers().allValues("Set-Cookie").toString().contains("Lang=fr"));
        ESStore.getInstance().endClient(c.getClientId());
        // The client is ended, then reopened by id. The values must come back from the cookie
        // datasource, with "L_" kept under getInfo.
        send(browser(), "GET", "S_=" + c.getClientId());
        assertNotSame(c, client);
        assertEquals("cust", client.getCookie().get("CustId"));
        assertEquals("fr", client.getCookie().getInfo().get("L_"));
    }
}
