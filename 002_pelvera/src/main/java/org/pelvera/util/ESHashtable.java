/*
 * Keeps values in the order they were added, with key lookup. v_ holds the values and h_ maps each
 * key to its index in v_. Every insert or removal in the middle calls shiftH to move the stored
 * indexes, so the two structures stay aligned. Replacing an existing key's value keeps its
 * position.
 */
package org.pelvera.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class ESHashtable {
    Hashtable h_ = null;
    Vector v_ = null;
    public ESHashtable() {
	v_ = new Vector();
	h_ = new Hashtable();
    }
    public void put(Object key, Object val) {
	Integer pos = (Integer)h_.get(key);
	if(pos == null) {
	    v_.addElement(val);
	    h_.put(key, new Integer(v_.size() - 1));
	} else { v_.setElementAt(val, pos); }
    }
    public void putAfter(Object before,  Object key, Object val) {
	if(before == null || h_.containsKey(key))
	    { put(key, val); return; }
	 Integer bpos = (Integer)h_.get(before);
	 if(bpos == null) { put(key, val); return; }
	 // The new key goes right after the before key. If that key is unknown or null, the entry is
	 // appended instead.
	 insertElementAt(key, val, bpos.intValue()+1);
    }
    public  int getIndex(Object key) {
	Integer idx = (Integer)h_.get(key);
	return(idx == null ? -1 : idx.intValue());
    }
    public void insertElementAt(Object key, Object val, int index) throws ArrayIndexOutOfBoundsException {
	v_.insertElementAt(val, index);
	// The shift must run before the new key is stored, or its own index would be shifted too. For
	// example, with a→0 and b→1, inserting c at 1 moves b to 2 and stores c→1.
	shiftH (index, 1);
	h_.put(key, new Integer(index));
    }
    public Object get(Object key) {
	Integer pos = (Integer)h_.get(key);
	if(pos == null) { return(null); }
	return(v_.elementAt(pos));
    }
    public Object remove(Object key) {
	Integer pos = (Integer)h_.remove(key);
	if(pos == null) { return null; }
	int at = pos.intValue();
	// The removed key has already left h_, so only later entries move down: with c at 2, removing
	// b at 1 leaves c at 1.
	shiftH (at, -1);
	Object ret = v_.elementAt(at);
	v_.removeElementAt(at);
	return(ret);
    }
    private void shiftH (int startindex, int shift) {
	Enumeration e = h_.keys();
	while(e.hasMoreElements()) {
	    Object k = e.nextElement();
	    int p = ((Integer)h_.get(k)).intValue();
	    if(p >= startindex) { h_.put(k, new Integer(p+shift)); }
	}
    }
    public Set keySet() { return(h_.keySet()); }
    public int size() { return(v_.size()); }
    public void clear() { h_.clear(); v_.clear(); }
    public Object elementAt(int pos) { return(v_.elementAt(pos)); }
    public Enumeration elements() { return(v_.elements()); }
    /**
     * Returns a new table of each key to its value.
     */
    public Hashtable toHashtable() {
	// The returned Hashtable does not keep the insertion order.
	Hashtable h = new Hashtable();
	Enumeration e = h_.keys();
	while(e.hasMoreElements()) { Object k = e.nextElement(); h.put(k, get(k)); }
	return(h);
    }
}
