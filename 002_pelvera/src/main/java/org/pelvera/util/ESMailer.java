package org.pelvera.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Sends one message at a time over SMTP: open, beginMessage, write the body to the writer it
 * returns, endMessage, close. An error reply throws IOException with the reply text.
 */
public class ESMailer {
    String host_;
    int port_ = 25;
    boolean legacy_ = false;
    String contentType_ = null;
    BufferedReader in_ = null;
    PrintWriter out_ = null;
    StringWriter body_ = null;

    public ESMailer(String host) {
        host_ = host;
    }
    public void setPort(int port) {
        port_ = port;
    }
    /** Greets with HELO instead of EHLO. */
    public void setLegacy(boolean legacy) {
        legacy_ = legacy;
    }
    /** null means text/plain. */
    public void setContentType(String type) {
        contentType_ = type;
    }

    public Socket open() throws IOException {
        Socket s = new Socket(host_, port_);
        in_ = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        out_ = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
        reply(220);
        command((legacy_ ? "HELO " : "EHLO ") + "localhost", 250);
        return s;
    }

    /** Sends the envelope and headers; the body written to the returned writer follows them. */
    public PrintWriter beginMessage(Socket s, String from, String to, String subject) throws IOException {
        command("MAIL FROM:<" + from.trim() + ">", 250);
        for (StringTokenizer st = new StringTokenizer(to, ","); st.hasMoreTokens();)
            command("RCPT TO:<" + st.nextToken().trim() + ">", 250);
        command("DATA", 354);
        body_ = new StringWriter();
        PrintWriter p = new PrintWriter(body_);
        p.println("From: " + from);
        p.println("To: " + to);
        p.println("Subject: " + subject);
        p.println("MIME-Version: 1.0");
        p.println("Content-Type: " + (contentType_ == null ? "text/plain" : contentType_) + "; charset=UTF-8");
        p.println();
        return p;
    }

    /** Sends the body with CRLF line ends and leading dots doubled, then the closing dot. */
    public void endMessage(PrintWriter p) throws IOException {
        p.flush();
        BufferedReader body = new BufferedReader(new java.io.StringReader(body_.toString()));
        for (String line; (line = body.readLine()) != null;)
            out_.print((line.startsWith(".") ? "." : "") + line + "\r\n");
        command(".", 250);
    }

    public void close(Socket s) throws IOException {
        try {
            command("QUIT", 221);
        } finally {
            s.close();
        }
    }

    private void command(String cmd, int expected) throws IOException {
        out_.print(cmd + "\r\n");
        out_.flush();
        reply(expected);
    }

    private void reply(int expected) throws IOException {
        String line = in_.readLine();
        while (line != null && line.length() > 3 && line.charAt(3) == '-') line = in_.readLine();
        if (line == null) throw new IOException("connection closed by " + host_);
        if (!line.startsWith(Integer.toString(expected))) throw new IOException(line);
    }
}
