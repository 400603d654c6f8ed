/*
 * Holds the application's settings in one Properties table filled by parseProperties. Typed
 * getters each read one key, with ints falling back to INT_DEFAULT and booleans to false. Setters
 * write a value as text or remove its key. Static helpers check whether a path stays inside a
 * folder.
 */
package org.pelvera.util;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The deployment configuration: each getter reads one setting of the properties given to
 * parseProperties, and each setter changes it. An unset int gives INT_DEFAULT.
 */
public class AppConfiguration implements Configuration {
    Properties props_ = new Properties();

    /**
     * putAll merges: keys already held are overwritten and other keys are kept, so a later call
     * with one key changes just that setting.
     */
    public void parseProperties(Properties props) {
        props_.putAll(props);
    }
    public String get(String value) {
        return props_.getProperty(value);
    }
    /**
     * Joins table and key with a dot, so get("From", "email") reads email.From.
     */
    public String get(String value, String table) {
        return get(table + "." + value);
    }
    /**
     * An unset key reaches parseDouble as null, and a bad text fails to parse; both runtime errors
     * become an IOException that names the key.
     */
    public double getDouble(String value) throws IOException {
        try {
            return Double.parseDouble(get(value));
        } catch (RuntimeException e) {
            throw new IOException(value + ": not a number");
        }
    }
    /**
     * Surrounding spaces are trimmed, so " 30 " gives 30; an unset or non-numeric value gives
     * INT_DEFAULT.
     */
    private int getInt(String key) {
        try {
            return Integer.parseInt(get(key).trim());
        } catch (RuntimeException e) {
            return INT_DEFAULT;
        }
    }
    /**
     * Only the text true counts, in any case; an unset key or any other value gives false.
     */
    private boolean getBoolean(String key) {
        return "true".equalsIgnoreCase(get(key));
    }
    /**
     * A null removes the key; any other value is stored as its toString, so setTimeout(60) stores
     * "60", which getInt reads back.
     */
    private void set(String key, Object val) {
        if (val == null) props_.remove(key);
        else props_.setProperty(key, val.toString());
    }

    public String getSqlEncodeSubst(String type) { return get("sql.EncodeSubst." + type); }
    public String getSqlEncodeSeparator(String type) { return get("sql.EncodeSeparator." + type); }
    /** Each setting datasource.NAME gives NAME → its JDBC URL. */
    public Hashtable getDatasources() {
        Hashtable ds = new Hashtable();
        for (Enumeration e = props_.propertyNames(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            // The prefix is cut off, so a setting datasource.orders becomes the name orders,
            // mapped to its URL.
            if (key.startsWith("datasource.")) ds.put(key.substring("datasource.".length()), get(key));
        }
        return ds;
    }
    public String getJdbcDriverClass() { return get("jdbc.Driver"); }
    public String getDataSourceName() { return get("jdbc.DataSourceName"); }
    public String getJdbcUser() { return get("jdbc.User"); }
    public String getJdbcPassword() { return get("jdbc.Password"); }
    public String getJdbcUrl() { return get("jdbc.Url"); }
    public String getResultSet() { return get("jdbc.ResultSet"); }
    public int getMaxConn() { return getInt("jdbc.MaxConn"); }
    public int getMinConn() { return getInt("jdbc.MinConn"); }
    public String getJdbcTestStmt() { return get("jdbc.TestStmt"); }
    public boolean isGC() { return getBoolean("jdbc.GC"); }
    public int getCheckLevelObject() { return getInt("jdbc.CheckLevelObject"); }
    public String getDriverClass() { return get("app.DriverClass"); }
    public String getMbeanserver() { return get("app.Mbeanserver"); }
    public String getDelegatefile() { return get("app.Delegatefile"); }
    public String getConffilename() { return get("app.Conffilename"); }
    public void setJdbcDriverClass(String name) { set("jdbc.Driver", name); }
    public void setDataSourceName(String name) { set("jdbc.DataSourceName", name); }
    public void setJdbcUser(String user) { set("jdbc.User", user); }
    public void setJdbcPassword(String pw) { set("jdbc.Password", pw); }
    public void setJdbcUrl(String url) { set("jdbc.Url", url); }
    public void setMaxConn(int maxconn) { set("jdbc.MaxConn", maxconn); }
    public void setMinConn(int minconn) { set("jdbc.MinConn", minconn); }
    public void setJdbcTestStmt(String jdbctest) { set("jdbc.TestStmt", jdbctest); }
    public void setGC(boolean clean) { set("jdbc.GC", clean); }
    public void setCheckLevelObject(int duration) { set("jdbc.CheckLevelObject", duration); }
    public void setDriverClass(String driverclass) { set("app.DriverClass", driverclass); }
    public void setTimeout(int seconds) { set("app.Timeout", seconds); }
    public void setDelegatefile(String file) { set("app.Delegatefile", file); }

    public String getName() { return get("app.Name"); }
    public String getAdminPassword(String user) { return get("admin." + user); }
    public String getRootDir() { return get("app.RootDir"); }
    public String getCurrency() { return get("app.Currency"); }
    public Locale getLocale() {
        String lang = get("app.Locale");
        // The setting is a language tag such as de-CH; when it is unset, the JVM's default locale
        // is used.
        return (lang == null) ? Locale.getDefault() : Locale.forLanguageTag(lang);
    }
    public void setLocale(String lang) { set("app.Locale", lang); }
    /** Seconds a client may stay idle; INT_DEFAULT when unset. */
    public int getTimeout() { return getInt("app.Timeout"); }
    public boolean servletsOnly() { return getBoolean("app.ServletsOnly"); }
    public void setOfftmpl(String tmpl) { set("app.Offtmpl", tmpl); }
    public String getOfftmpl() { return get("app.Offtmpl"); }
    public String getUploadDir() { return get("app.UploadDir"); }
    public int getJdbcTxIsolation() { return getInt("jdbc.TxIsolation"); }

    /** The type of a file name, such as text/xml for x.xml; text/html when unknown. */
    public String getContentType(String filename) {
        // The JDK's file name map picks the type from the file's extension.
        String type = URLConnection.getFileNameMap().getContentTypeFor(filename);
        return (type == null) ? "text/html" : type;
    }
    public boolean useCookies() { return getBoolean("app.UseCookies"); }
    public int getCookieTimeout() { return getInt("app.CookieTimeout"); }
    /** True when key is one of the app.StoreInCookie list. */
    public boolean storeInCookie(String key) {
        String keys = get("app.StoreInCookie");
        if (keys == null) return false;
        // The list may be split by commas, semicolons or spaces, and the key must equal a token
        // exactly, case included: "Lang, Cur" gives the tokens Lang and Cur.
        for (StringTokenizer st = new StringTokenizer(keys, ",; "); st.hasMoreTokens();)
            if (st.nextToken().equals(key)) return true;
        return false;
    }

    /** A relative path with no .. part. */
    public static boolean isSecurePath(String path) {
        if (path == null || new File(path).isAbsolute()) return false;
        // Both slash kinds separate parts, so a/../b and a\..\b fail while a..b passes; only a
        // whole part equal to .. is rejected.
        for (StringTokenizer st = new StringTokenizer(path, "/\\"); st.hasMoreTokens();)
            if (st.nextToken().equals("..")) return false;
        return true;
    }
    /** The path, resolved against base when relative, lies inside base. */
    public static boolean isSecurePathStrong(String path, String base) {
        if (path == null || base == null) return false;
        // The base is made absolute and normalized, so the prefix test below compares clean names.
        File b = new File(base).getAbsoluteFile().toPath().normalize().toFile();
        File f = new File(path);
        if (!f.isAbsolute()) f = new File(b, path);
        // normalize folds .. parts, so x/../../y under base /r becomes /y and fails;
        // Path.startsWith compares whole names, so /r-out does not count as lying inside /r.
        return f.toPath().normalize().startsWith(b.toPath());
    }
}
