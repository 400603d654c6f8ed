/*
 * Holds per-client name/value pairs in an ESPersistentHashtable and moves them between request
 * parameters, the HttpSession and browser cookies. A non-null datasource name turns on
 * persistence, and "main" in any case means the main datasource (null). The public set writes
 * through put. The session id, HttpSession attributes and cookie values go through putNoPersist.
 * The app.exchangesession setting decides whether every key, or only the "S_" session id, travels
 * between the table and the HttpSession.
 */
package org.pelvera.base;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.pelvera.db.ESPersistentHashtable;
import org.pelvera.openeas.api.DataObject;
import org.pelvera.util.AppConfiguration;
import org.pelvera.util.Cookie;

public class ESCookie implements Cookie, DataObject {
    private static final long serialVersionUID = 645936686936756797L;

    // Attributes
    boolean usecookies_ = false;      // true if cookies must be used
    /**
     * Passed to setMaxAge of each cookie added in fromHttpSession; in the servlet API a negative
     * age makes the cookie end with the browser session.
     */
    int maxage_ = -1;                 // maximum time the cookies last
    boolean persist_ = false;         // true if the storing is persistent
    String persistDs_ = null;         // datasource for persistent storing, null for the main one
    ESPersistentHashtable  info_ = null;
    transient OpenClient session_ = null;
    protected double lastmodified_ = Double.POSITIVE_INFINITY;
    boolean exchangeSession_ = false;

    public ESCookie(OpenClient session, HttpServletRequest req, boolean usecookies, String persistDs, int maxage) throws Exception {
        // True only with a non-null session whose configuration holds "true", in any case, for
        // app.exchangesession.
        exchangeSession_ = (session != null &&
                            "true".equalsIgnoreCase(
                                                    session.getAppConfiguration().get("app.exchangesession")
                                                    ));
        persist_ = (persistDs != null);
        persistDs_ = (("main".equalsIgnoreCase(persistDs)) ? null:persistDs);
        // The table is given the session only when persisting; otherwise it gets null.
        info_ = new ESPersistentHashtable((persist_ ? session:null), persistDs_, null, null);
        // info_ must exist before these calls, since both write into it; the session id goes in
        // first and request parameters after.
        setSession(session);
        setCookie(req);
        usecookies_ = usecookies;
        maxage_ = maxage;
    }
    protected void setSession(OpenClient session) throws SQLException {
        session_ = session;
        // Stored unpersisted under S_; setCookie skips S_, so request parameters cannot replace
        // the session id.
        if (session != null) set("S_", session.getClientId(), false);
    }
    protected void setLastModified(double date) {
        lastmodified_ = date;
    }

    public void setCookie(HttpServletRequest req) throws SQLException {
        if (req != null) setCookie(new ESServletRequest(req, null, null));
    }

    public void setCookie(ESServletRequest req) throws SQLException {
        if (req == null) return;
        for (Enumeration names = req.getParameterNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            // Only names ending in an underscore are kept, S_ excepted; e.g. L_=fr stores L_ and
            // also Lang, both through the persistent put.
            if (name.endsWith("_") && !name.equals("S_")) {
                String val = req.getParameter(name);
                if (val == null) val = "";
                info_.put(name, val);
                
                if (name.equals("A_"))  info_.put("AdminId", val);
                if (name.equals("AP_")) info_.put("AdminPwd", val);
                if (name.equals("L_"))  info_.put("Lang", val);
                
                if (name.equals("W_")) info_.put("CustId", val);
                if (name.equals("ML_")) info_.put("AffLogged", val);
                if (name.equals("M_")) info_.put("AffId", val);
            }
        }
    }
    public String get(String name) throws SQLException {
        Object obj = info_.get(name);
        if (obj != null) return obj.toString();
        return null;
    }
    public void set(String name, Object val) throws SQLException {
        set(name, val, true);
    }
    private void set(String name, Object val, boolean persist) throws SQLException {
        if (persist) info_.put(name, val);
        else
            info_.putNoPersist(name, val);
    }
    public void clear() {
        if (info_ != null) info_.clear();
    }

    protected void finalize() {
        if (info_ != null) info_.clear();
        info_ = null;
    }

    public void toHttpSession(HttpSession s) throws SQLException {
        if (s == null) return;
        for (Enumeration keys = info_.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement().toString();
            try {
                if (exchangeSession_ || "S_".equals(key))
                    s.setAttribute(key, info_.get(key));
            } catch (IllegalStateException e) {
                // setAttribute throws IllegalStateException on an invalidated session; copying
                // stops there and later keys are not copied.
                return;
            }
        }
    }

    public void fromHttpSession(HttpSession s, AppConfiguration cnf, HttpServletRequest req, HttpServletResponse rsp) throws SQLException {
        if (s == null) return;
        Enumeration keys = null;
        try {
            keys = s.getAttributeNames();
        } catch (IllegalStateException e) {
            return;
        }
        // The loop condition tests exchangeSession_, so when it is false no attribute is read.
        // Otherwise each attribute but S_ is stored unpersisted as its string form. When cookies
        // are on and storeInCookie allows it, the attribute is also sent back as a cookie lasting
        // maxage_.
        while (exchangeSession_ && keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            if (!key.equals("S_")) {
                set(key, s.getAttribute(key).toString(), false);
                if (usecookies_ && rsp != null &&
                    cnf.storeInCookie(key)) {
                    javax.servlet.http.Cookie c = new javax.servlet.http.Cookie(key, s.getAttribute(key).toString());
                    c.setMaxAge(maxage_);
                    rsp.addCookie(c);
                }
            }
        }
        // Request cookies are applied after session attributes, so a cookie with the same name
        // overrides the attribute value.
        if (usecookies_ && req != null) {
            javax.servlet.http.Cookie[] c = req.getCookies();
            for (int i = 0; c != null && i < c.length; i++) {
                String val = c[i].getValue();
                // Surrounding quotes are stripped only when the value also holds a space, tab, CR
                // or LF; e.g. "a b" in quotes becomes a b, while a quoted ab keeps its quotes.
                if (val.startsWith("\"") && val.endsWith("\"") && 
                    (val.indexOf(' ') > 0 || val.indexOf('\t') > 0 ||
                     val.indexOf('\n') > 0 || val.indexOf('\r') > 0))
                    val = val.substring(1, val.length()-1);
                set(c[i].getName(), val, false);
            }
        }
    }

    /** Implements for DataObject interface below
     */
    public Hashtable getInfo() {
        return info_.toHashtable();
    }

    public void setInfo(Hashtable info) {
        try {
            // SQLException is swallowed, so setInfo never throws it and the table keeps whatever
            // state fromHashtable reached.
            info_.fromHashtable(info);
        } catch (SQLException ignore) {};
    }

    public void setObject(String name, Object obj) throws SQLException {
        if (obj != null) info_.put(name, obj);
    }
    public Object getObject(String name) throws SQLException {
        if (name != null) return info_.get(name);
        return null;
    }
    public void removeObject(String name) throws SQLException {
        if (name != null) info_.remove(name);
    }

}
