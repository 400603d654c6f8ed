/*
 * Declares the per-client contract: configuration, identity, Cookie, last access and session
 * expiry, plus SQL updates and borrowing and returning JDBC connections by user name.
 */
package org.pelvera.util;

import java.sql.Connection;
import java.sql.SQLException;

public interface Client {
    AppConfiguration getAppConfiguration();
    String getClientId();
    void updateDB(String sqlQuery) throws SQLException, Exception ;
    void updateDB(String sqlQuery, String userName) throws SQLException, Exception;
    long getLastaccess();
    Cookie getCookie();
    void setCookie(Cookie c);
    Connection getConnection(String userName) throws Exception;
    void closeConnection(Connection conn, String userName) throws SQLException;
    boolean cacheRS();
    String getAppName();
    boolean sessionExpired();
}
