/*
 * Base servlet that sends GET and POST through one dispatch path, ending in getRequest or
 * postRequest, which subclasses override. With autoconnect on, each request first looks up its
 * client in ESStore by session id. It then sets the content type and an optional status from
 * parameters and loads parameters and HttpSession/cookie state into the client. The action named
 * by the Action parameter runs next, if present, and cookie state is written back afterwards.
 * Clients that are not multithread go through syncsget, which locks the servlet instance.
 */
package org.pelvera.base;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.pelvera.gencode.DynHtml;
import org.pelvera.gencode.ESDynHtml;
import org.pelvera.util.ESCategory;
import org.pelvera.util.ESHttpUtils;

public class ESServlet extends HttpServlet {
  private static final long serialVersionUID = -3776044759938057487L;
  // each request thread keeps the status of its own action
  private final ThreadLocal<Boolean> actionStatus_ = ThreadLocal.withInitial(() -> true);
  /**
   * When false, doGet and doPost skip the session lookup and dispatch with a null client.
   */
  private boolean autoconnect_ = true;
  public Category logger;

  public void init(ServletConfig cfg) throws ServletException {
    try {
      super.init(cfg);
      logger = ESCategory.getCategory("openeas.servlet");
      logger.debug("configure");
      ESStore.getInstance(cfg);  // creates the store instance
    } catch (Exception e) {
      // The logger is fetched again here because super.init or the first lookup may have failed
      // before it was set.
      logger = ESCategory.getCategory("openeas.servlet");
      logger.error("ESServlet:init Exception " + e);
      throw new ServletException(e.getMessage());
    }
  }

  public void setAutoconnect(boolean ac) {
    autoconnect_ = ac;
  }

    public void setNoStore(HttpServletResponse res) {
	res.setHeader("Pragma", "no-cache");
        res.setHeader("Cache-Control", "no-store");
        // An Expires date of 0, the epoch, marks the response as already expired.
        res.setDateHeader("Expires", 0);
    }

  public void setNoContent(HttpServletResponse res) {
    res.setStatus(HttpServletResponse.SC_NO_CONTENT);
  }

  public void setNotModified(HttpServletResponse res) {
    res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
  }

  public void doGet(HttpServletRequest req,
                    HttpServletResponse res) throws ServletException, IOException {
    OpenClient session = null;

    try {
      res.setStatus(HttpServletResponse.SC_OK);
      if (autoconnect_) {
        String sessionid = ESHttpUtils.getSessionId(req);
        session = ESStore.getInstance().getClient(sessionid, req);
      }
      String contentType = req.getParameter("ContentType");
      // ContentType names a key that the shop configuration maps to a MIME type, not the type
      // itself.
      if (contentType != null) res.setContentType(ESStore.getInstance().getShopConfiguration().getContentType(contentType));
      else res.setContentType("text/html");
      String httpStatus = req.getParameter("http.Status");
      if (httpStatus != null) {
	try {
	  // e.g. http.Status=404 gives 404, while abc fails to parse and restores 200.
	  res.setStatus(Integer.parseInt(httpStatus));
        } catch (Exception e) {
	  res.setStatus(HttpServletResponse.SC_OK);
        }
      }
      ESServletRequest ereq = new ESServletRequest(req, res, session);
      logger = ESCategory.getCategory("openeas.servlet");
      logger.debug("ESServlet:doGet session=<" + session + ">");
      if ( session != null ) {
        // The client gets a snapshot holding only the first value of each parameter.
        Hashtable param = new Hashtable();
        Enumeration enu = req.getParameterNames();
        while ( enu.hasMoreElements() ) {
          String cl = (String)enu.nextElement();
          param.put(cl, req.getParameter(cl));
        }
        session.setParam(param);
        // With cookies on, the HttpSession timeout follows the cookie timeout. Session attributes
        // and cookies are loaded into the client's cookie before the action runs, so the action
        // can read them.
        if(session.getAppConfiguration().useCookies()) { 
            HttpSession hs = req.getSession();
	    hs.setMaxInactiveInterval(session.getAppConfiguration().getCookieTimeout());
	    session.getCookie().fromHttpSession(hs, session.getAppConfiguration(), req, res);
        }
        session.resetTimer();
	if (session.multithread()) this.sget(session, ereq, res, true);
        else
	  this.syncsget(session, ereq, res, true);
	// Cookie state is written back only after a normal finish; an exception jumps past this to
	// printException.
	if(session.getAppConfiguration().useCookies())
          session.getCookie().toHttpSession(req.getSession());
      } else this.sget(session, ereq, res, true);
    } catch (Exception e) {
      this.printException("GET", e, res);
    }
  }
  
  public void getRequest(OpenClient session, ESServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    logger = ESCategory.getCategory("openeas.servlet");
    logger.warn("ESServlet:getRequest WARNING: ESServlet.getRequest() not overridden");
  }
  
  public void postRequest(OpenClient session, ESServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    logger = ESCategory.getCategory("openeas.servlet");
    logger.warn("WARNING: ESServlet.postRequest() not overridden");
  }

  public void sget(OpenClient session, ESServletRequest ereq, HttpServletResponse res, boolean get) throws Exception {
    // Reset first since pooled threads would otherwise carry the last request's status.
    this.actionStatus_.set(true);
    String action = ereq.getParameter("Action");
       
    if (action != null) {
      // the action class is named by the request, so only load it without initializing
      // and instantiate it only if it really is an action
      Class actionClass = Class.forName(action, false, ESServlet.class.getClassLoader());
      if (!ESAction.class.isAssignableFrom(actionClass))
          throw new ServletException("ACCESS DENIED: " + action + " is not an action");
      ESAction act = (ESAction) actionClass.newInstance();

      // Actions marked server-side are refused when named by a request.
      if (act.serverSide()) 
          throw new ServletException("ACCESS DENIED: " + action+ " is a server-side only action");

	  logger = ESCategory.getCategory("openeas.servlet");
      logger.debug("ESServlet:sget " + act.toString());
      // No DynHtml or factory is passed; the returned flag becomes this thread's status.
      this.actionStatus_.set(act.processRequest(session, ereq, null, null));
    }
    // Runs after the action, so underscore-ended parameters the action added to ereq reach the
    // cookie too, since getParameterNames merges them.
    if (session != null) session.getCookie().setCookie(ereq);
    if (get) this.getRequest(session, ereq, res);
    else this.postRequest(session, ereq, res);
  }

  /**
   * One lock for the whole servlet: non-multithread requests from all clients wait on each other,
   * not just those of one client.
   */
  public synchronized void syncsget(OpenClient session, ESServletRequest ereq, HttpServletResponse res, boolean get) throws Exception  {
    // serializes the requests of sessions that are not multithreaded
    this.sget(session, ereq, res, get);
  }

  /**
   * Same steps as doGet, with get false and POST as the error label; a change to one belongs in
   * both.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    OpenClient session = null;

    try {
      res.setStatus(HttpServletResponse.SC_OK);
      if (autoconnect_) {
        String sessionid = ESHttpUtils.getSessionId(req);
        session = ESStore.getInstance().getClient(sessionid, req);
      }
      String contentType = req.getParameter("ContentType");
      if (contentType != null) res.setContentType(ESStore.getInstance().getShopConfiguration().getContentType(contentType));
      else res.setContentType("text/html");
      String httpStatus = req.getParameter("http.Status");
      if (httpStatus != null) {
	try {
	  res.setStatus(Integer.parseInt(httpStatus));
        } catch (Exception e) {
	  res.setStatus(HttpServletResponse.SC_OK);
        }
      }
      ESServletRequest ereq = new ESServletRequest(req, res, session);
      logger = ESCategory.getCategory("openeas.servlet");
      logger.debug("ESServlet:doGet session=<" + session + ">");
      if ( session != null ) {
        Hashtable param = new Hashtable();
        Enumeration enu = req.getParameterNames();
        while ( enu.hasMoreElements() ) {
          String cl = (String)enu.nextElement();
          param.put(cl, req.getParameter(cl));
        }
        session.setParam(param);
        if(session.getAppConfiguration().useCookies()) { 
            HttpSession hs = req.getSession();
	    hs.setMaxInactiveInterval(session.getAppConfiguration().getCookieTimeout());
	    session.getCookie().fromHttpSession(hs, session.getAppConfiguration(), req, res);
        }
        session.resetTimer();
	if (session.multithread()) this.sget(session, ereq, res, false);
        else
	  this.syncsget(session, ereq, res, false);
	if(session.getAppConfiguration().useCookies())
          session.getCookie().toHttpSession(req.getSession());
      } else this.sget(session, ereq, res, false);
    } catch (Exception e) {
      this.printException("POST", e, res);
    }
  }

  /**
   * True only when this thread's latest sget ran an action that returned false.
   */
  public boolean actionFailed() {
    return !actionStatus_.get();
  }

  public void printException(String type, Exception e, HttpServletResponse res) throws IOException {

    System.err.println("[" + new Date(System.currentTimeMillis()) + "] ERROR IN ESSservlet (" + type + "), sending msg to the user's Web Browser");
    e.printStackTrace(System.err);
    // With an offline template configured, the template is expanded inside an HTML body; expansion
    // errors are ignored so the closing tags still go out.
    if (ESStore.getInstance().getShopConfiguration().getOfftmpl() != null) {
      PrintWriter out = res.getWriter();
      out.println("<HTML><BODY>");
      DynHtml expander = new ESDynHtml(null, new File(ESStore.getInstance().getShopConfiguration().getOfftmpl()));
      try {
	expander.expand(out);
      } catch(Exception ignore) {}
      out.println("</BODY></HTML>");
    }

  }
    
}
