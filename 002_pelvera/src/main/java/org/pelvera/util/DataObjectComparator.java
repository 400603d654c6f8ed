/*
 * Orders DataObject rows by the string value of one column; null rows and failed lookups count as
 * empty strings, and the sign is flipped for descending order.
 */
package org.pelvera.util;

import java.sql.SQLException;
import java.util.Comparator;

import org.pelvera.openeas.api.DataObject;

class DataObjectComparator implements Comparator {
    int asc_ = 1;
    String col_;
    public DataObjectComparator(String col, boolean asc) { col_ = col; asc_ = asc ? 1 : -1; }
    public int compare(Object o1, Object o2) {
        String s1, s2;
        try{ s1 = o1 == null ? "" : ((DataObject)o1).get (col_); } catch (SQLException e) { s1 = ""; }
        try{ s2 = o2 == null ? "" : ((DataObject)o2).get (col_); } catch (SQLException e){ s2 = ""; }
        return (asc_ * s1.compareTo(s2));
    }
}
