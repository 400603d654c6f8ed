/*
 * Declares settings fixed at deployment time, extending DataObject so generic lookups go through
 * get and may throw SQLException. It covers JDBC driver, data source, user, password, URL, test
 * statement, isolation and pool limits, plus locale, currency, timeout, directories, templates and
 * content types.
 */
package org.pelvera.util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import org.pelvera.openeas.api.DataObject;

/*
   A Configuration object containing infomation specified at deployment time.
*/
public interface Configuration extends DataObject {
    final static int INT_DEFAULT = -32767;
    /**
     * Takes the settings in as a Properties object, as opposed to the individual setters below.
     */
    void parseProperties(Properties props);
    String getSqlEncodeSubst(String type);
    String getSqlEncodeSeparator(String type);
    Hashtable getDatasources();
    String getJdbcDriverClass();
    String getDataSourceName();
    String getJdbcUser();
    String getJdbcPassword();
    String getJdbcUrl();
    String getResultSet();
    int getMaxConn();
    int getMinConn();
    String getJdbcTestStmt();
    boolean isGC();
    int getCheckLevelObject();
    String getDriverClass();
    String getMbeanserver();
    String getDelegatefile();
    String getConffilename();
    void setJdbcDriverClass(String name);
    void setDataSourceName(String name);
    void setJdbcUser(String user);
    void setJdbcPassword(String pw);
    void setJdbcUrl(String url);
    void setMaxConn(int maxconn);
    void setMinConn(int minconn);
    void setJdbcTestStmt(String jdbctest);
    void setGC(boolean clean);
    void setCheckLevelObject(int duration);
    void setDriverClass(String driverclass);
    void setTimeout(int seconds);
    void setDelegatefile(String file);

    String getName();
    String getAdminPassword(String user);
    String getRootDir();
    String getCurrency();
    Locale getLocale();
    void setLocale(String lang);
    int getTimeout();
    boolean servletsOnly();
    /**
     * The second form also names the table the value belongs to.
     */
    String get(String value) throws SQLException;
    String get(String value, String table) throws SQLException;
    /**
     * Unlike the string lookups, the numeric lookup reports failures as IOException.
     */
    double getDouble(String value) throws IOException;
    void setOfftmpl(String tmpl);
    String getOfftmpl();
    String getUploadDir();
    int getJdbcTxIsolation();
    /**
     * Takes a file name, not a MIME type.
     */
    String getContentType(String filename);
};
