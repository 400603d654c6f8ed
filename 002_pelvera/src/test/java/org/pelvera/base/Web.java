/*
 * Runs the servlet under test in an embedded Jetty started once per JVM on a free port, and gives
 * tests an HTTP client with its own cookie jar. The Probe subclass stands in for the servlet's
 * request handlers. It copies the method, client, request, failure flag, servlet and session of
 * each request it sees into static fields, which a test reads once send() returns. inRequest
 * places a Check in a static field, so the Check runs on the server thread during the request.
 * Anything the Check throws is stored and thrown again on the test thread after the response
 * arrives. The fields are shared and overwritten by every recorded request.
 */
package org.pelvera.base;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** Test helper: ESServlet on the shipped settings in an embedded Jetty, and a browser for it. */
public class Web {
    /**
     * Receives the live request wrapper while the server is still handling it.
     */
    public interface Check { void run(ESServletRequest req) throws Exception; }

    /** Records each request where a caller of ESServlet reads it; Server=<action> runs a server-side action. */
    public static class Probe extends ESServlet {
        public void getRequest(OpenClient s, ESServletRequest r, HttpServletResponse res) throws ServletException { record("GET", s, r); }
        public void postRequest(OpenClient s, ESServletRequest r, HttpServletResponse res) throws ServletException { record("POST", s, r); }
        /**
         * Every field is overwritten on each call, so a test must read them before its next send.
         */
        void record(String m, OpenClient s, ESServletRequest r) throws ServletException {
            method = m; client = s; last = r; failed = actionFailed(); probe = this;
            session = r.getServletRequest().getSession(false);
            try {
                String server = r.getParameter("Server");
                // The named class is built through its no-argument constructor and run with null
                // arguments in the last two places. failed becomes true when processRequest
                // returns false.
                if (server != null) failed = !((ESAction)Class.forName(server).getDeclaredConstructor().newInstance()).processRequest(s, r, null, null);
                if (check != null) check.run(r);
            } catch (Throwable e) {
                error = e;
            }
        }
    }

    public static String method;
    public static OpenClient client;
    public static ESServletRequest last;
    public static HttpSession session;
    public static boolean failed;
    static Probe probe;
    static Check check;
    static Throwable error;
    static String base;

    /**
     * Synchronized, with base cached, so concurrent or repeated calls share one server. Port 0
     * lets the OS pick a free port, which is read back below.
     */
    public static synchronized String start() throws Exception {
        if (base != null) return base;
        Server server = new Server(0);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder h = ctx.addServlet(Probe.class, "/es");
        // A positive init order makes the servlet initialise at startup, with the config path
        // below, rather than on its first request.
        h.setInitOrder(1);
        // The path is relative to the working directory, so tests must run from the project root.
        h.setInitParameter("config", new java.io.File("src/main/webapp/WEB-INF/pelvera.properties").getAbsolutePath());
        ctx.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest q, HttpServletResponse r) throws IOException {
                // Waits about 1.2 seconds, then echoes the "xml" parameter as the body.
                try { Thread.sleep(1200); } catch (InterruptedException e) { }
                r.getWriter().print(q.getParameter("xml"));
            }
        }), "/slow");
        server.setHandler(ctx);
        server.start();
        base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
        return base;
    }

    /**
     * Arguments come in key, value pairs. For example, ("app.Timeout", "0") sets one property. An
     * odd count fails with an index error on the last key. Values are parsed into the running
     * configuration at once.
     */
    public static void settings(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
        ESStore.getInstance().getShopConfiguration().parseProperties(p);
    }

    public static HttpClient browser() {
        // Each call has a new cookie jar, so a new browser starts with no session or client.
        return HttpClient.newBuilder().cookieHandler(new CookieManager(null, java.net.CookiePolicy.ACCEPT_ALL)).build();
    }

    /** A GET with the query, or a POST with it as the form body. */
    public static HttpResponse<String> send(HttpClient c, String verb, String query) throws Exception {
        // GET always gets "?" plus the query, even when the query is empty. POST sends the same
        // text as a form body.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(start() + "/es" + (verb.equals("GET") ? "?" + query : "")));
        if (verb.equals("POST")) b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(query));
        // Reset before sending, so a request that never reaches Probe leaves these null.
        method = null; last = null;
        return c.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Runs the check inside a request made with the query, and rethrows what it threw. */
    public static void inRequest(HttpClient c, String query, Check chk) throws Exception {
        // error is cleared so a value left from an earlier call cannot be thrown again.
        check = chk; error = null;
        try {
            send(c, "GET", query);
        } finally {
            // Clearing the check in finally keeps it from running on later requests, even when
            // send throws.
            check = null;
        }
        if (error instanceof Exception) throw (Exception)error;
        // Failed assertions are Errors, so they are thrown again as they are and JUnit reports
        // them.
        if (error != null) throw (Error)error;
    }
}
