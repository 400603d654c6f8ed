/*
 * Keeps a list of log strings, each numbered and date-stamped, with removal from the front, size,
 * clear and a text form of the whole list.
 */
package org.pelvera.base;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

public class DatasourceRequest {
    Vector vect = new Vector();
    int count = 0;
    
    public void addLog(String alog) {
        ++count;
        // The counter keeps rising through clear and removeFirstLog, so numbers are not reused;
        // the stamp holds only the date.
        vect.add("[" + count + " " + 
                         DateFormat.getDateInstance().format(new Date(System.currentTimeMillis())) + 
                              ": " + alog + "]");
    }
    
    public void removeFirstLog() {
        vect.remove(0);
    }
    
    public int size() {
        return vect.size();
    }
    
    public void clear() {
        vect.clear();
    }
    
    public String toString() {
        return vect.toString();
    }
}
