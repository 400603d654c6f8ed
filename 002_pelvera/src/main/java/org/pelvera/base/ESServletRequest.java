/*
 * Wraps a servlet request, response and client, layering parameters added in code over the HTTP
 * ones. Single-value lookups prefer added values, multi-value lookups put added values before HTTP
 * ones, and name listing merges both without duplicates. The request may be null, leaving only
 * added parameters visible. The typed getters return the given default when a value is absent or
 * cannot be parsed.
 */
package org.pelvera.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ESServletRequest {
  OpenClient client_ = null;
  HttpServletRequest req_ = null;
  HttpServletResponse rsp_ = null;
  /**
   * Values are a String from addParameter or a String[] from addParameterValues; nulls are never
   * stored.
   */
  Hashtable params_ = new Hashtable();

  public ESServletRequest(HttpServletRequest req, HttpServletResponse rsp, OpenClient client) {
    this.req_ = req;
    this.rsp_ = rsp;
    client_ = client;
  }

  public String getParameter(String name) {
    Object val = params_.get(name);
    // addParameterValues stores an array: its first value stands for it
    String ret = (val instanceof String[]) ? (((String[])val).length > 0 ? ((String[])val)[0] : null) : (String)val;
    if (ret == null && req_ != null) ret = req_.getParameter(name);
    return ret;
  }

  public int getIntParam(String name, int errval) {
    try {
      String val = this.getParameter(name);
      if (val == null) return errval;
      // e.g. 12 parses, while 1.5 or an empty string return errval.
      return Integer.parseInt(val);
    } catch (NumberFormatException e) { return errval; }
  }

  public double getDoubleParam(String name, double errval) {
    try {
      String val = this.getParameter(name);
      if (val == null) return errval;
      return Double.valueOf(val).doubleValue();
    } catch (NumberFormatException e) { return errval; }
  }

  public long getLongParam(String name, long errval) {
    try {
      String val = this.getParameter(name);
      if (val == null) return errval;
      return Long.valueOf(val).longValue();
    } catch (NumberFormatException e) { return errval; }
  }

  /**
   * Return true if the request parameter has been passed by http Get or Post
   */
  public boolean isHttpParameter(String name) {
    // A name also set in code counts as not from HTTP, even if the request carries it.
    if (params_.get(name) != null) return false;
    return (req_ != null && req_.getParameter(name) != null);
  }
  public void addParameter(String name, String val) {
    // A later add replaces an earlier one for the same name, whether String or array.
    if (name != null && val != null) params_.put(name, val);
  }
  public String[] getParameterValues(String name) {
    // return null or based on Multiple select zones
    String[] tmp = null;
    if (req_ != null) tmp = req_.getParameterValues(name);
    
    // use addParameter internally so
    // and addParameterValues: the added values come first
    Object p = params_.get(name);
    if (p == null) return tmp;
    String[] added = (p instanceof String[]) ? (String[])p : new String[] { (String)p };

    // e.g. an added a plus HTTP values b and c gives {a, b, c}; a single added String is wrapped
    // as one element.
    int sz = (tmp == null ? 0:tmp.length) + added.length;
    String[] ret = new String[sz];
    for(int i=0; i < added.length; i++)
        ret[i] = added[i];

    if (tmp != null) {
        for(int i=0; i < tmp.length; i++)
            ret[added.length+i] = tmp[i];
    }

    return ret;
  }
  public void addParameterValues(String name, String[] val) {
    if (name != null && val != null) params_.put(name, val);
  }

  public String checkParameters(String[] names, boolean all) {
    StringBuffer buf = new StringBuffer();
    boolean err = false;
    for (int i = 0; i < names.length ; i++) {
      String p = this.getParameter(names[i]);
      if ( (p == null) || (p.trim().length() < 1) ) {
        err = true;
        // With all false, the first missing or blank name is returned. With all true, every such
        // name is joined with a trailing comma, e.g. A,B, and null means none was missing.
        if (!all) return names[i];
        buf.append(names[i]+',');
      }
    }
    if (err) return buf.toString();
    return null;
  }

  public Enumeration getParameterNames() {
    // non-optimal. Can be enhanced a lot
    // There are no clones for the strings, etc
    Vector v = new Vector();
    // HTTP names come first, then added names not already listed.
    Enumeration en = ((req_ != null) ? req_.getParameterNames():null);
    while( en != null && en.hasMoreElements() ) 
	v.addElement(en.nextElement().toString());
    en = params_.keys();
    while (en.hasMoreElements()) {
	String s = en.nextElement().toString();
	if (!v.contains(s)) v.addElement(s);
    }
	return v.elements();
  }

  public Hashtable getAllParams() {
    Enumeration names = this.getParameterNames();
    Hashtable h = new Hashtable();
    while(names.hasMoreElements()) {
      StringBuffer b = new StringBuffer();
      String name = (String)names.nextElement();
      String[] vals = this.getParameterValues(name);
      for (int i = 0; i < vals.length; i++) {
	// Values are joined by commas, e.g. {a, b} gives a,b.
	if (i >= vals.length-1) b.append(vals[i]);
	else b.append(vals[i]+",");
      }
      h.put(name, b.toString());
    }
    return h;
  }

  public String toString() {
    return this.getAllParams().toString();
  }

  public HttpServletRequest getServletRequest() {
      return req_;
  }

  public HttpServletResponse getServletResponse() {
      return rsp_;
  }
}
