/*
 * Wraps a JDBC result set as a DataSet, handing out one tuple per row with every column read as a
 * string, limited to the 1-based window given to setBoundaries; dataAvailable keeps a one-row
 * lookahead that getTuple consumes.
 */
package org.pelvera.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.pelvera.openeas.api.DataObject;
import org.pelvera.openeas.api.DataSet;
import org.pelvera.util.Client;
import org.pelvera.util.ESSimpleDataTuple;

/**
 * Data set over the rows of a result set, a tuple per row (column label to value). close() closes
 * the result set and statement and gives the connection back.
 */
public class ESDBDataSet implements DataSet {
    ResultSet rs_;
    Statement st_;
    Connection conn_;
    Client client_;
    String name_;
    /**
     * fetched_ says whether rs_ was already advanced for the current row and row_ holds that
     * advance's result, so repeated dataAvailable calls move the cursor only once.
     */
    boolean fetched_ = false, row_ = false;
    int pos_ = 0;
    /**
     * low_ is the 0-based first row and high_ the row count to stop at; the defaults put high_
     * below low_, which means no upper limit.
     */
    int low_ = 0, high_ = -1;

    public ESDBDataSet(ResultSet rs, Statement st, Connection conn, Client client, String name) {
        rs_ = rs;
        st_ = st;
        conn_ = conn;
        client_ = client;
        name_ = name;
    }
    public boolean next() throws SQLException {
        return dataAvailable();
    }
    public boolean dataAvailable() throws SQLException {
        if (!fetched_) { row_ = rs_.next(); fetched_ = true; }
        return row_ && (high_ < low_ || pos_ < high_);
    }
    public DataObject getTuple() throws SQLException {
        if (!dataAvailable()) throw new SQLException("No more data available");
        ESSimpleDataTuple dt = new ESSimpleDataTuple();
        ResultSetMetaData md = rs_.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) dt.put(md.getColumnLabel(i), rs_.getString(i));
        fetched_ = false;
        pos_++;
        return dt;
    }
    public void open() throws SQLException {
    }
    public void close() throws SQLException {
        rs_.close();
        if (st_ != null) st_.close();
        if (client_ != null) client_.closeConnection(conn_, name_);
        else if (conn_ != null) conn_.close();
    }
    public boolean isTransient() {
        return true;
    }
    public void setBoundaries(int low, int high) throws SQLException {
        if (low <= 0) low = 1;
        // For setBoundaries(3, 5), low_ is 2 and high_ is 5; the loop discards two rows, and
        // tuples then come while pos_ is 2, 3 or 4, giving rows 3 to 5.
        low_ = low - 1; high_ = high;
        while (pos_ < low_ && next()) { fetched_ = false; pos_++; }
    }
}
