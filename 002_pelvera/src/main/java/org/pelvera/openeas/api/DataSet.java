package org.pelvera.openeas.api;

import java.sql.SQLException;

/**
 * A sequence of DataObject tuples: while next() is true, getTuple() gives the next one.
 * Boundaries are 1-based and inclusive; a high below low means no upper limit.
 */
public interface DataSet {
    boolean next() throws SQLException;
    boolean dataAvailable() throws SQLException;
    DataObject getTuple() throws SQLException;
    void open() throws SQLException;
    void close() throws SQLException;
    boolean isTransient();
    void setBoundaries(int low, int high) throws SQLException;
}
