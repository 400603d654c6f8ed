/*
 * Turns a separator-delimited list into a DataSet of one-column tuples keyed "value". The
 * constructor expands numeric ranges and marks empty entries, then re-tokenizes the result. next
 * and getTuple walk the tokens, and setBoundaries limits the walk to a 1-based window.
 */
package org.pelvera.util;

import java.sql.SQLException;
import java.util.StringTokenizer;

import org.pelvera.openeas.api.DataObject;
import org.pelvera.openeas.api.DataSet;

public class ESEnumDataSet implements DataSet {
    StringTokenizer stok_ = null;
    int position_ = 0;
    int low_ = 0, high_ = -1;
    public ESEnumDataSet(String enu, String sep) throws SQLException {
	StringBuffer b = new StringBuffer();
	StringTokenizer st = new StringTokenizer(enu, sep, true);
	boolean istoken = true;
	while(st.hasMoreTokens()) {
	    String ct = st.nextToken();
	    boolean isdelim = isDelim(ct, sep);
	    if(isdelim) {
		// Two delimiters in a row mean an empty entry, so a placeholder is stored; getTuple turns
		// it back into "". A leading delimiter adds none, because istoken starts true.
		if(!istoken) { b.append("00void00"+sep); }
	    } else {
		int pos = ct.indexOf("->");
		// "3->1" becomes 3, 2, 1 and "1->3" becomes 1, 2, 3. Entries that are non-numeric or lack
		// a start or end are kept as written.
		if(pos > 0 && ct.length() > pos+2) {
		    String fromStr = ct.substring(0, pos);
		    String toStr = ct.substring(pos+2);
		    try {
			int from = Integer.parseInt(fromStr);
			int to = Integer.parseInt(toStr);
			if(from > to) {
			    for(int i = from; i >=to; i--) { b.append(Integer.toString(i)+sep); }
			} else { for(int i = from; i <=to; i++) { b.append(Integer.toString(i)+sep); } }
		    } catch (NumberFormatException nfx) { b.append(ct + sep); }
		} else { b.append(ct + sep) ; }
	    }
	    istoken =!isdelim;
	}
	stok_ = new StringTokenizer(b.toString(), sep);
    }
    private boolean isDelim(String tok, String sep) { return(sep.indexOf(tok) >= 0); }
    public boolean next() throws SQLException {
	boolean ret = dataAvailable();
	if(ret) { position_++; }
	return(ret);
    }
    public boolean dataAvailable() throws SQLException {
	return((high_ < low_ || position_ <= high_)  && stok_.hasMoreTokens());
    }
    public DataObject getTuple() throws SQLException {
        if(!stok_.hasMoreTokens()) { throw new SQLException("No more data available"); }
        ESSimpleDataTuple dt = new ESSimpleDataTuple();
	String val = stok_.nextToken();
	if(val.equals("00void00")) { val = ""; }
	dt.put("value", val);
        return(dt);
    }
    public void open() throws SQLException {
    }
    public void close() throws SQLException {
    }
    public boolean isTransient() {
	return(true);
    }
    public void setBoundaries(int low, int high) throws SQLException {
	if(low <= 0) { low = 1; }
	// Bounds become 0-based. high_ below low_, as with the defaults 0 and -1, means no upper
	// limit. For example, (3,5) skips two tokens and then yields positions 2 through 4.
	low_ = low -1; high_ = high -1;
	while(position_ <low_ && next()) { stok_.nextToken(); }
    }
}
