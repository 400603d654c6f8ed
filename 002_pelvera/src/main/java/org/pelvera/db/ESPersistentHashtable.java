package org.pelvera.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.pelvera.base.OpenClient;
import org.pelvera.util.ESHashtable;

/**
 * Ordered table of a client's values. With a client, put and remove also write the rows
 * (id, name, value) of the table through the client's connection to the datasource, and the rows
 * of that id are read back when it is built. clear() only empties memory.
 */
public class ESPersistentHashtable extends ESHashtable {
    OpenClient client_;
    String datasource_;
    String table_;
    String id_;

    public ESPersistentHashtable(OpenClient client, String datasource, String table, String id) throws SQLException {
        client_ = client;
        datasource_ = datasource;
        table_ = (table == null) ? "escookie" : table;
        id_ = (id == null && client != null) ? client.getClientId() : id;
        if (client_ == null) return;
        Connection conn = connect();
        try (PreparedStatement st = conn.prepareStatement("SELECT name, value FROM " + table_ + " WHERE id = ?")) {
            st.setString(1, id_);
            ResultSet rs = st.executeQuery();
            while (rs.next()) super.put(rs.getString(1), rs.getString(2));
        } finally {
            client_.closeConnection(conn, datasource_);
        }
    }

    public void put(Object key, Object val) {
        super.put(key, val);
        if (client_ != null) write(key, val);
    }

    public void putNoPersist(Object key, Object val) {
        super.put(key, val);
    }

    public Object remove(Object key) {
        Object ret = super.remove(key);
        if (client_ != null) write(key, null);
        return ret;
    }

    public Enumeration keys() {
        return Collections.enumeration(keySet());
    }

    public void fromHashtable(Hashtable h) throws SQLException {
        for (Object o : h.entrySet()) put(((Map.Entry)o).getKey(), ((Map.Entry)o).getValue());
    }

    private Connection connect() throws SQLException {
        try {
            return client_.getConnection(datasource_);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Replaces the row of key by one holding val (none when val is null), on one connection.
     * ESHashtable's put and remove throw nothing, so a failed write is a runtime error.
     */
    private void write(Object key, Object val) {
        try {
            Connection conn = connect();
            try (PreparedStatement del = conn.prepareStatement("DELETE FROM " + table_ + " WHERE id = ? AND name = ?");
                 PreparedStatement ins = conn.prepareStatement("INSERT INTO " + table_ + " (id, name, value) VALUES (?, ?, ?)")) {
                del.setString(1, id_);
                del.setString(2, key.toString());
                del.executeUpdate();
                if (val != null) {
                    ins.setString(1, id_);
                    ins.setString(2, key.toString());
                    ins.setString(3, val.toString());
                    ins.executeUpdate();
                }
            } finally {
                client_.closeConnection(conn, datasource_);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
