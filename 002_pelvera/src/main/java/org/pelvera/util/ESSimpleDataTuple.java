package org.pelvera.util;

import java.util.Hashtable;

import org.pelvera.openeas.api.DataObject;

/**
 * A DataObject held in memory; a null value leaves the name unset.
 */
public class ESSimpleDataTuple implements DataObject {
    Hashtable values_ = new Hashtable();

    public void put(String name, String val) {
        if (val != null) values_.put(name, val);
    }
    public String get(String name) {
        return (String)values_.get(name);
    }
    public String toString() {
        return values_.toString();
    }
}
