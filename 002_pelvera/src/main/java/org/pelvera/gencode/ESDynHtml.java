package org.pelvera.gencode;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pelvera.base.ESServletRequest;
import org.pelvera.openeas.api.DataObject;
import org.pelvera.util.Client;

/**
 * Copies a template, replacing $Name by the request parameter Name (else, with a client, its
 * cookie's value) and $Obj.key by the data object Obj's value for key; the key may hold dots, as
 * in $AppConfig.email.From. A reference that finds nothing stays as written.
 */
public class ESDynHtml implements DynHtml {
    private static final Pattern REF = Pattern.compile("\\$(\\w+)((?:\\.\\w+)*)");
    Client session_;
    File input_;
    ESServletRequest req_ = null;
    Hashtable objects_ = new Hashtable();

    public ESDynHtml(Client session, File input) {
        session_ = session;
        input_ = input;
    }
    public void setServletRequest(ESServletRequest req) {
        req_ = req;
    }
    public void setInputFile(File input) {
        input_ = input;
    }
    public void addDataObject(String name, DataObject obj) {
        if (name != null && obj != null) objects_.put(name, obj);
    }

    public void expand(PrintWriter out) throws Exception {
        out.print(expandString(new String(Files.readAllBytes(input_.toPath()))));
        out.flush();
    }

    public String expandString(String text) throws Exception {
        Matcher m = REF.matcher(text);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String val = lookup(m.group(1), m.group(2));
            m.appendReplacement(b, Matcher.quoteReplacement(val == null ? m.group() : val));
        }
        m.appendTail(b);
        return b.toString();
    }

    private String lookup(String name, String keys) throws Exception {
        DataObject obj = (DataObject)objects_.get(name);
        if (obj != null && keys.length() > 0) return obj.get(keys.substring(1));
        String full = name + keys;
        String val = (req_ == null) ? null : req_.getParameter(full);
        if (val == null && session_ != null && session_.getCookie() != null) val = session_.getCookie().get(full);
        return val;
    }
}
