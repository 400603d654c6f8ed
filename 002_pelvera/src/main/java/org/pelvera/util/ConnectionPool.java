/*
 * Declares a JDBC connection pool that hands out connections by user name, runs updates on a given
 * connection, and exposes or prunes its free and in-use GenerationObject tables.
 */
package org.pelvera.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import org.enhydra.jdbc.pool.GenerationObject;

public interface  ConnectionPool {    
    void updateDB(Connection con, String sqlQuery) throws SQLException, Exception;
    Connection connectDb(String userName) throws Exception;
    void setShopConfig( Configuration sc, String propDir) throws Exception;
    void setReconnect_on_err(boolean r);
    String toString();
    Hashtable getPool();
    void removeUnlockedObject (GenerationObject obj);
    Hashtable getUsedPool();
    void removeLockedObject (GenerationObject obj);
}
