package org.pelvera.openeas.api;

import java.sql.SQLException;
import java.util.Vector;

import org.pelvera.util.ESSimpleDataTuple;

/**
 * Data set over the items of a Vector, from the 1-based position first on. A DataObject item is
 * its own tuple; any other item gives a one-column tuple, value.
 */
public class VectorDataSet implements DataSet {
    private Vector items_;
    private int pos_;
    int low_ = 0, high_ = -1;

    public VectorDataSet(int first, Vector items) {
        items_ = items;
        pos_ = (first <= 0) ? 0 : first - 1;
    }
    public boolean next() throws SQLException {
        return dataAvailable();
    }
    public boolean dataAvailable() throws SQLException {
        if (items_ == null || !(high_ < low_ || pos_ < high_)) return false;
        return pos_ < items_.size();
    }
    public DataObject getTuple() throws SQLException {
        if (!dataAvailable()) throw new SQLException("No more data available");
        Object item = items_.elementAt(pos_++);
        if (item instanceof DataObject) return (DataObject)item;
        ESSimpleDataTuple dt = new ESSimpleDataTuple();
        dt.put("value", (item == null) ? null : item.toString());
        return dt;
    }
    public void open() throws SQLException {
    }
    public void close() throws SQLException {
    }
    public boolean isTransient() {
        return true;
    }
    public void setBoundaries(int low, int high) throws SQLException {
        if (low <= 0) low = 1;
        low_ = low - 1; high_ = high;
        while (pos_ < low_ && next()) pos_++;
    }
}
