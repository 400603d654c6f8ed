/*
 * Declares a serializable per-session key/value store that is filled from a request, read and
 * written by key, swapped whole as a Hashtable, and copied to or from an HttpSession.
 */
package org.pelvera.util;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.pelvera.base.ESServletRequest;

public interface Cookie extends Serializable {
    void setCookie(HttpServletRequest request) throws SQLException;
    void setCookie(ESServletRequest request) throws SQLException;
    String get(String key) throws SQLException;
    void  set(String key, Object obj) throws SQLException;
    Hashtable getInfo();
    void  setInfo(Hashtable which);
    public void toHttpSession(HttpSession hts) throws SQLException;
    /**
     * Restoring from a session also receives the application configuration, the request and the
     * response.
     */
    public void fromHttpSession(HttpSession hts, AppConfiguration app, 
				HttpServletRequest res,
				HttpServletResponse resp) throws SQLException;
}
