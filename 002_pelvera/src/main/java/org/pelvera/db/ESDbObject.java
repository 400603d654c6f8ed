package org.pelvera.db;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import org.pelvera.base.ESServletRequest;
import org.pelvera.base.OpenClient;
import org.pelvera.util.ESDbMapper;
import org.pelvera.util.ESHashtable;

/**
 * A row of a table built from a request: the parameters whose (mapped) names are columns of the
 * table, compared ignoring case.
 */
public class ESDbObject {
    OpenClient client_;
    String table_, dbTable_;
    ESDbMapper mapper_;
    ESHashtable values_ = new ESHashtable();

    public ESDbObject(OpenClient client, String table, ESDbMapper mapper) {
        client_ = client;
        mapper_ = mapper;
        table_ = table;
        dbTable_ = (mapper == null) ? table : mapper.getTable(table);
    }

    /** Keeps the request parameters that are columns of the table, read from its metadata. */
    public void setFromRequest(ESServletRequest req) throws Exception {
        Hashtable columns = new Hashtable();
        Connection conn = client_.getConnection(null);
        try (Statement st = conn.createStatement()) {
            ResultSetMetaData md = st.executeQuery("SELECT * FROM " + dbTable_ + " WHERE 1 = 0").getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
                columns.put(md.getColumnName(i).toUpperCase(), md.getColumnName(i));
        } finally {
            client_.closeConnection(conn, null);
        }
        for (Enumeration names = req.getParameterNames(); names.hasMoreElements();) {
            String name = (String)names.nextElement();
            String field = (mapper_ == null) ? name : mapper_.getField(table_, name);
            String column = (String)columns.get(field.toUpperCase());
            if (column != null) values_.put(column, req.getParameter(name));
        }
    }

    /**
     * The INSERT of the row. Client.updateDB takes SQL text only, so the values are written as
     * quoted literals with their quotes doubled.
     */
    public String insertQuery() {
        StringBuffer cols = new StringBuffer(), vals = new StringBuffer();
        for (Object key : values_.keySet()) {
            if (cols.length() > 0) { cols.append(", "); vals.append(", "); }
            cols.append(key);
            vals.append('\'').append(values_.get(key).toString().replace("'", "''")).append('\'');
        }
        return "INSERT INTO " + dbTable_ + " (" + cols + ") VALUES (" + vals + ")";
    }
}
