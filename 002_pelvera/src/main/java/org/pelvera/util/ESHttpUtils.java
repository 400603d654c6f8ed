/*
 * Reads servlet request values. Blank parameters count as missing, required ones raise
 * SQLException when absent, and the session id comes from the S_ parameter or else the S_
 * attribute of an existing session.
 */
package org.pelvera.util;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ESHttpUtils {
    public static String getMandatoryParam(HttpServletRequest req, String name, String msg) throws SQLException {
	String val = getParamValue(req, name);
	if(val == null) { throw new SQLException(name + ": " + (msg == null ? "should have a value" : msg)); }
	return(val);
    }
    public static String getParamValue(HttpServletRequest req, String name) {
	String val = req.getParameter(name);
	if(val == null || val.trim().length() < 1)
	    { return(null); }
	return(val.trim());
    }
    public static String getSessionId(HttpServletRequest req) {
	String sessionid = req.getParameter("S_");
	if (sessionid == null) {
	    // false keeps the lookup from creating a session. An invalidated session throws
	    // IllegalStateException from getAttribute, which is mapped to null.
	    HttpSession hs = req.getSession(false);
	    if(hs != null) {
		try { sessionid = (String)hs.getAttribute("S_");  }
		catch(IllegalStateException e) { sessionid = null; }
	    }
	}
	return(sessionid);
    }
}
