/*
 * Lists the entries of a directory as a DataSet. Each tuple holds the entry's name, extension,
 * file flag and modification time. A relative directory name is resolved against the parent of the
 * given file. next only checks availability; getTuple is what advances.
 */
package org.pelvera.util;

import java.io.File;
import java.sql.SQLException;

import org.pelvera.openeas.api.DataObject;
import org.pelvera.openeas.api.DataSet;

public class ESFileDataSet implements DataSet {
    private File []lst_ ;
    private int pos_ = 0;
    int low_ = 0, high_ = -1;
    public ESFileDataSet(File input, String fnm) throws SQLException {
	File f, tmp = new File(fnm);
	if(tmp.isAbsolute()) { f = tmp; }
	else {
	    String parent = input.getParent();
	    if(parent == null) { f = tmp; }
	    else if(parent.endsWith(File.separator)) { f = new File(parent + tmp);}
	    else {
		// For example, input "conf/app.xml" with "img" resolves to "conf/img".
		f = new File(parent+File.separatorChar+ tmp);
	    }
	}
	if(!f.exists()) { throw new SQLException(fnm + ": No such file or directory"); }
	if(!f.isDirectory()) { throw new SQLException(fnm+" is not a valid directory") ;}
	lst_ = f.listFiles();
	// An empty or unreadable directory leaves lst_ null, so dataAvailable is always false.
	if(lst_ == null || lst_.length <= 0) { lst_ = null; }
    }
    public boolean next() throws SQLException {
	return(dataAvailable());
    }
    public boolean dataAvailable() throws SQLException {
	if (lst_ == null || 
	    !(high_ < low_ || pos_ < high_))
	    { return(false); }
	return(pos_ < lst_.length);
    }
    public DataObject getTuple() throws SQLException {
        if(!dataAvailable()) { throw new SQLException("No more data available"); }
        ESSimpleDataTuple dt = new ESSimpleDataTuple();
	File ff = lst_[pos_++];
	String fnm = ff.getName();
	dt.put("name", fnm);
	int pos = fnm.indexOf('.');
	// The extension starts after the first dot, so "a.tar.gz" gives "tar.gz".
	if(pos >= 0) { dt.put("ext", fnm.substring(pos+1)); }
	else { dt.put("ext", ""); }
	dt.put("isfile", ff.isFile() ? "1" : "0");
	dt.put("lastmodified", Long.toString(ff.lastModified()));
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
	// Unlike the lower bound, high_ stays an exclusive upper index. For example, (3,5) skips to
	// index 2 and then returns indexes 2, 3 and 4. The defaults 0 and -1 mean no upper limit.
	low_ = low-1; high_ = high;
	while(pos_ < low_ && next()) { pos_ ++; }
    }
}
