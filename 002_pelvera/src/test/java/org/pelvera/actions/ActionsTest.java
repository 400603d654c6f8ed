/*
 * Exercises the request actions against a temporary root folder, a local GreenMail SMTP server and
 * a client built from the web application's settings file. The areas covered are message digests,
 * template expansion, plain and multipart mail, file writing and XSL transforms through the web
 * front. setUp runs once and shares the server, folder and client among all tests. The mail port
 * and password changes are undone in finally blocks.
 */
package org.pelvera.actions;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pelvera.base.ESCookie;
import org.pelvera.base.ESServletRequest;
import org.pelvera.base.OpenClient;
import org.pelvera.base.Web;
import org.pelvera.gencode.ESDynHtml;
import org.pelvera.util.AppConfiguration;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class ActionsTest {
    static GreenMail mail;
    static File root;
    static OpenClient client;

    @BeforeClass
    public static void setUp() throws Exception {
        // The port is chosen dynamically; user u with password secret is the login that
        // sendMailMultipart relies on.
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        mail.setUser("u@localhost", "u", "secret");
        root = Files.createTempDirectory("root").toFile();
        new File(root, "upload/dir").mkdirs();
        // The template covers each lookup path of ESDynHtml: a request parameter, a cookie value,
        // a settings key with dots, a bare name found only in the cookie, and two references that
        // find nothing and stay as written.
        write("t.txt", "Hi $Name, $Cookie.Lang, $AppConfig.email.From, $Lang, $Missing, $AppConfig.none");
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("src/main/webapp/WEB-INF/pelvera.properties")) {
            p.load(in);
        }
        // The loaded settings are overridden so that templates, uploads and the mail port point at
        // this test's folder and server.
        p.setProperty("app.RootDir", root.getPath());
        p.setProperty("app.UploadDir", new File(root, "upload").getPath());
        p.setProperty("email.MailPort", "" + mail.getSmtp().getPort());
        AppConfiguration cnf = new AppConfiguration();
        cnf.parseProperties(p);
        // The client is built with no request.
        client = new OpenClient("actions", cnf, null);
        client.getCookie().set("Lang", "fr");
    }

    static File write(String name, String text) throws Exception {
        File f = new File(root, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static ESServletRequest req(String... kv) {
        ESServletRequest r = new ESServletRequest(null, null, client);
        // The arguments are name, value pairs; an odd count throws when kv[i + 1] runs past the
        // end.
        for (int i = 0; i < kv.length; i += 2) r.addParameter(kv[i], kv[i + 1]);
        return r;
    }

    static void set(String key, String value) {
        Properties p = new Properties();
        p.setProperty(key, value);
        // parseProperties merges, so only this one key changes and every other setting stays.
        client.getAppConfiguration().parseProperties(p);
    }

    /**
     * $Name comes from the request, $Cookie.Lang and $Lang from the cookie value fr, and
     * $AppConfig.email.From from the settings file; $Missing and $AppConfig.none find nothing and
     * stay as written.
     */
    static final String EXPANDED = "Hi Ann, fr, backend@localhost, fr, $Missing, $AppConfig.none";

    @Test
    public void messageDigest() throws Exception {
        ESServletRequest r = req("MDMessage", "hello");
        assertTrue(new MessageDigest().processRequest(client, r, null, null));
        assertEquals("5d41402abc4b2a76b9719d911017c592", r.getParameter("MDDigest"));
        r = req("MDMessage", "hello", "MDAlgorithm", "SHA-1");
        assertTrue(new MessageDigest().processRequest(client, r, null, null));
        assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", r.getParameter("MDDigest"));
        // With no MDMessage the action fails and names the absent field in MissingField.
        r = req();
        assertFalse(new MessageDigest().processRequest(client, r, null, null));
        assertEquals("MDMessage", r.getParameter("MissingField"));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            MessageDigest.main(new String[] {"hello", "SHA-1"});
        } finally {
            System.setOut(out);
        }
        assertEquals("SHA-1 digest for message is: [aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d]", buf.toString().trim());
    }

    @Test
    public void templates() throws Exception {
        ESDynHtml d = new ESDynHtml(client, new File(root, "t.txt"));
        d.setServletRequest(req("Name", "Ann"));
        d.addDataObject("Cookie", (ESCookie)client.getCookie());
        d.addDataObject("AppConfig", client.getAppConfiguration());
        StringWriter w = new StringWriter();
        d.expand(new PrintWriter(w));
        assertEquals(EXPANDED, w.toString());
        // A $ not followed by a word character is left alone, because the pattern needs at least
        // one.
        assertEquals("$ 5 Ann/fr", d.expandString("$ 5 $Name/$Cookie.Lang"));
    }

    @Test
    public void sendMail() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        assertTrue(new SendMail().processRequest(client, req("Template", "t.txt", "To", "to@localhost", "Subject", "Hello", "Name", "Ann"), null, null));
        // With no To parameter the second message still goes out, to the fallback recipient
        // asserted below.
        assertTrue(new SendMail().processRequest(client, req("Template", "t.txt", "Name", "Ann"), null, null));
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(2, got.length);
        assertEquals("backend@localhost", got[0].getFrom()[0].toString());
        assertEquals("to@localhost", got[0].getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Hello", got[0].getSubject());
        assertEquals(EXPANDED, GreenMailUtil.getBody(got[0]).trim());
        assertEquals("manager@localhost", got[1].getRecipients(Message.RecipientType.TO)[0].toString());
        // A template path with a .. part is refused before anything is sent.
        assertFalse(new SendMail().processRequest(client, req("Template", "../t.txt"), null, null));
        set("email.MailPort", "1");
        ESServletRequest r = req("Template", "t.txt");
        try {
            assertFalse(new SendMail().processRequest(client, r, null, null));
        } finally {
            set("email.MailPort", "" + mail.getSmtp().getPort());
        }
        // With port 1 the send fails and the action reports MAILERROR; the count below shows no
        // third message arrived.
        assertEquals("MAILERROR", r.getParameter("ErrCode"));
        assertEquals(2, mail.getReceivedMessages().length);
    }

    @Test
    public void sendMailMultipart() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        write("upload/a.txt", "file a");
        write("upload/dir/b.txt", "file b");
        set("email.User", "u");
        set("email.Password", "secret");
        assertTrue(new SendMailMP().processRequest(client, req("Template", "t.txt", "Name", "Ann", "To", "to@localhost",
            "Cc", "cc@localhost", "Bcc", "bcc@localhost", "ReplyTo", "re@localhost", "ReturnReceiptTo", "rr@localhost",
            "Attachment", "a.txt,dir", "Remove", "1"), null, null));
        MimeMessage[] got = mail.getReceivedMessages();
        // Three messages arrive, one for each of the To, Cc and Bcc recipients.
        assertEquals(3, got.length);
        MimeMultipart mp = (MimeMultipart)got[0].getContent();
        // The parts are the expanded template, the contents of a.txt, and b.txt taken from the
        // listed folder dir.
        assertEquals(3, mp.getCount());
        assertEquals(EXPANDED, mp.getBodyPart(0).getContent());
        assertEquals("file a", mp.getBodyPart(1).getContent());
        assertEquals("b.txt", mp.getBodyPart(2).getFileName());
        assertEquals("re@localhost", got[0].getReplyTo()[0].toString());
        assertEquals("rr@localhost", got[0].getHeader("Return-Receipt-To")[0]);
        // Remove=1 makes the action delete the attachments it sent, the folder included.
        assertFalse(new File(root, "upload/a.txt").exists());
        assertFalse(new File(root, "upload/dir").exists());
        set("email.Password", "wrong");
        try {
            new SendMailMP().processRequest(client, req("Template", "t.txt", "To", "to@localhost"), null, null);
            fail("no login");
        } catch (javax.mail.AuthenticationFailedException expected) {
        } finally {
            set("email.Password", "secret");
        }
        // A client with empty settings has no upload folder, so the attachment request fails and
        // names app.UploadDir in MissingProperty.
        OpenClient bare = new OpenClient("bare", new AppConfiguration(), null);
        ESServletRequest r = new ESServletRequest(null, null, bare);
        r.addParameter("From", "from@localhost");
        r.addParameter("To", "to@localhost");
        r.addParameter("Attachment", "a.txt");
        assertFalse(new SendMailMP().processRequest(bare, r, null, null));
        assertEquals("app.UploadDir", r.getParameter("MissingProperty"));
    }

    @Test
    public void writeFile() throws Exception {
        assertTrue(new WriteFile().processRequest(client, req("Template", "t.txt", "File", "out.txt", "Charset", "UTF-16", "Name", "Ann"), null, null));
        // The Charset parameter sets the output encoding, so the file is read back as UTF-16.
        assertEquals(EXPANDED, new String(Files.readAllBytes(new File(root, "out.txt").toPath()), StandardCharsets.UTF_16));
        File outside = new File(root.getParentFile(), root.getName() + "-out.txt");
        // Both an absolute path and a ../ path to a file beside root are refused, and the last
        // check confirms that neither created it.
        assertFalse(new WriteFile().processRequest(client, req("Template", "t.txt", "File", outside.getPath()), null, null));
        assertFalse(new WriteFile().processRequest(client, req("Template", "t.txt", "File", "../" + outside.getName()), null, null));
        assertFalse(outside.exists());
    }

    @Test
    public void xslTransform() throws Exception {
        String xsl = write("t.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='text'/><xsl:param name='who'/>"
            + "<xsl:template match='/'><xsl:value-of select='concat($who, \":\", /a)'/></xsl:template></xsl:stylesheet>").toURI().toString();
        String xml = write("t.xml", "<a>x</a>").toURI().toString();
        // Xslt and Xml are file URLs; XsltCache=true keeps the stylesheet in tCache_ under its
        // URL, and X-who supplies the stylesheet parameter who.
        String q = "Server=org.pelvera.actions.XslTransform&XsltCache=true&Xslt=" + xsl + "&Xml=";
        assertEquals("Ann:x", Web.send(Web.browser(), "GET", q + xml + "&X-who=Ann").body());
        assertFalse(Web.failed);
        assertNotNull(XslTransform.tCache_.get(xsl));
        // The slow URL on the test web server serves the XML passed in its xml parameter, here
        // <a>y</a>.
        String slow = URLEncoder.encode(Web.start() + "/slow?xml=" + URLEncoder.encode("<a>y</a>", "UTF-8"), "UTF-8");
        Web.settings("app.Multithread", "true");
        try {
            java.util.concurrent.Future<java.net.http.HttpResponse<String>> ann = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> Web.send(Web.browser(), "GET", q + slow + "&X-who=Ann"));
            // With app.Multithread on, Ann's request, started 300 ms earlier, and Bob's both run
            // through the one cached stylesheet, and each gets its own who value.
            Thread.sleep(300);
            assertEquals("Bob:x", Web.send(Web.browser(), "GET", q + xml + "&X-who=Bob").body());
            assertEquals("same cached stylesheet at once", "Ann:y", ann.get().body());
        } finally {
            Web.settings("app.Multithread", "false");
        }
        // No X-who is sent, so who is empty and the result starts with the colon.
        assertEquals(":y", Web.send(Web.browser(), "GET", q + slow + "&XsltTimeout=1&XsltDelay=1").body());
        // After the timed-out run, the next request yields an empty body and a non-zero
        // XsltDelayedBy; once the 1-second delay has passed, the transform works again.
        assertEquals("", Web.send(Web.browser(), "GET", q + xml).body());
        assertNotEquals("0", Web.last.getParameter("XsltDelayedBy"));
        Thread.sleep(1100);
        assertEquals(":x", Web.send(Web.browser(), "GET", q + xml).body());
    }
}
