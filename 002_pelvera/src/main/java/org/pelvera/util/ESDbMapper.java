package org.pelvera.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.pelvera.openeas.api.DataObject;

/**
 * Maps logical table and field names to database names, read from a properties file.
 * It just provides the get method.
 */
public class ESDbMapper implements DataObject {
    Hashtable tab_ = null;
    public ESDbMapper(String fname) throws IOException {
	// With no file name, tab_ stays null and every lookup uses the prefix-stripping fallback.
	if(fname == null) { return; }
        Properties props = null;
	FileInputStream in = null;
	try {
	    in = new FileInputStream(new File(fname));
	    props = new Properties();
	    props.load(in);
	    in.close();
	}
	catch (IOException ioe)
	    {
		if (in != null) { try { in.close(); } catch(IOException ee) { System.err.println("ESDbMapper Exception " + ee);} }		
		throw ioe;
	    }
	tab_ = new Hashtable(props.size());
	Enumeration en = props.keys();
	while(en.hasMoreElements()) {
	    String name = en.nextElement().toString();
	    // Keys are upper-cased here and in get, so lookups ignore case. Values keep their case.
	    tab_.put(name.toUpperCase(), props.get(name));
	}
    }
/**
   Returns mapping of a table.
   @param table: Logical table name.
   @return: Name of table.
 */
    public String getTable(String table) {
	try { return(get(table)); }
	catch(SQLException e) { return(table); }
    }
/**
   Returns mapping of a field of a table.
   @param table: Name of table.
   @param field: Logical field name.
   @return: field name.
 */
    public String getField(String table, String field) {
	// The key is table.field. When it is unmapped the fallback strips the table part, so the field
	// name comes back.
	try { return(get(table + "."+field)); }
	catch(SQLException e) { return(field); }
    }
    /**
     * Returns database column name.
     * @param name - the name corresponding to the SQL column that it is desired
     *  that the value be returned from.
     */
    public String get(String name) throws SQLException {
	if(tab_ == null) { return(getName(name)); }
	String newname = (String)tab_.get(name.toUpperCase());
	if(newname == null) { return(getName(name)); }
	return(newname);
    }
    /**
     * Drops everything up to the first dot: "ORDERS.ID" gives "ID". A name with no dot is returned
     * as it is.
     */
    private String getName(String name) {
	int pos = name.indexOf('.');
	if(pos >= 0) {
	    return(name.substring(pos+1));
	}
	return name;	    
    }
    protected void finalize() {
	if(tab_ != null) { tab_.clear(); }
	tab_ = null;
    }
}
