package org.pelvera.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.pelvera.util.AppConfiguration;
import org.pelvera.util.Client;
import org.pelvera.util.Configuration;
import org.pelvera.util.Cookie;

/**
 * One client of the application, created by ESStore with its id, the settings and its first
 * request. It holds the client's cookie and opens its database connections from the settings.
 */
public class OpenClient implements Client {
    String id_;
    AppConfiguration cnf_;
    Cookie cookie_ = null;
    Hashtable param_ = new Hashtable();
    long lastaccess_ = System.currentTimeMillis();

    public OpenClient(String id, AppConfiguration cnf, HttpServletRequest req) throws Exception {
        id_ = id;
        cnf_ = cnf;
        cookie_ = new ESCookie(this, req, cnf.useCookies(), cnf.get("app.CookieDatasource"), cnf.getCookieTimeout());
    }

    public AppConfiguration getAppConfiguration() { return cnf_; }
    public String getClientId() { return id_; }
    public long getLastaccess() { return lastaccess_; }
    public Cookie getCookie() { return cookie_; }
    public void setCookie(Cookie c) { cookie_ = c; }
    public boolean cacheRS() { return "true".equalsIgnoreCase(cnf_.get("app.CacheRS")); }
    public String getAppName() { return cnf_.getName(); }
    public boolean multithread() { return "true".equalsIgnoreCase(cnf_.get("app.Multithread")); }
    /** The parameters of the latest request. */
    public void setParam(Hashtable param) { param_ = param; }
    public void resetTimer() { lastaccess_ = System.currentTimeMillis(); }

    /** Idle for longer than the timeout in seconds; never when no timeout is set. */
    public boolean sessionExpired() {
        int timeout = cnf_.getTimeout();
        if (timeout == Configuration.INT_DEFAULT || timeout < 0) return false;
        return System.currentTimeMillis() - lastaccess_ > timeout * 1000L;
    }

    /** A connection to the datasource of that name, or to the main database from jdbc.*. */
    public Connection getConnection(String userName) throws Exception {
        if (cnf_.getJdbcDriverClass() != null) Class.forName(cnf_.getJdbcDriverClass());
        String url = (userName == null) ? null : (String)cnf_.getDatasources().get(userName);
        if (url != null) return DriverManager.getConnection(url);
        return DriverManager.getConnection(cnf_.getJdbcUrl(), cnf_.getJdbcUser(), cnf_.getJdbcPassword());
    }
    public void closeConnection(Connection conn, String userName) throws SQLException {
        if (conn != null) conn.close();
    }

    public void updateDB(String sqlQuery) throws SQLException, Exception {
        updateDB(sqlQuery, null);
    }
    public void updateDB(String sqlQuery, String userName) throws SQLException, Exception {
        Connection conn = getConnection(userName);
        try (Statement st = conn.createStatement()) {
            st.executeUpdate(sqlQuery);
        } finally {
            closeConnection(conn, userName);
        }
    }

    public String toString() {
        return id_;
    }
}
