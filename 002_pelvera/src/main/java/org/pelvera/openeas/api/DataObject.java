package org.pelvera.openeas.api;

import java.sql.SQLException;

/**
 * A tuple of named values, read by name.
 */
public interface DataObject {
    String get(String name) throws SQLException;
}
