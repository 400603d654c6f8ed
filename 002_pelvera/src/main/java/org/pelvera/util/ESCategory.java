package org.pelvera.util;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

/**
   This class implements a layout on log4j. It manages categories name space.
 */
public class ESCategory {
    /**
     * Categories by name. setLevel and common enumerate or read it.
     */
    static Hashtable categories = new Hashtable();
    static Hashtable levels_ = new Hashtable();
    static Hashtable outputs = new Hashtable();
    static String level_ = "INFO";
    public static void setLevel(String newLevel, String application) {
	if(levels_ == null) { levels_ = new Hashtable(); }
	Enumeration e = categories.keys();
	while(e.hasMoreElements()) {
	    String name = (String)e.nextElement();
	    // Changes both names that start with the application and names containing "openeas." plus
	    // the application, each followed by a dot or the end, so "shop" leaves "shopping" alone.
	    if((name + ".").startsWith(application + ".") ||
	       (name + ".").indexOf("openeas." + application + ".") != -1) {
		Category cat = (Category)categories.get(name);
		cat.setPriority(Priority.toPriority(newLevel));
	    }
	}
	// Kept so that categories created later for this application start at this level.
	levels_.put(application, newLevel);
    }
    public static String getLevel(String application) {
	if (application == null) { return(level_); }
	// Applications with no level of their own get level_.
	String level =(String)levels_.get(application);
        return(level == null ? level_ : level);
    }
/**
   Sets output where log information should be saved.
   @param: output file name.
   @param: application
 */
    public static void setOutput(String output, String application) {
	// Only categories created after this call use the new output, because the appender is chosen
	// once, at creation.
	if(outputs == null) { outputs = new Hashtable(); }
	outputs.put(application, output);
    }
    public static String getOutput(String application) {
	return((String)outputs.get(application) );
    }
    /**
     * Builds each category once, keyed by application.cat or by cat alone, with a single appender.
     * Later calls return the cached object unchanged.
     */
    private static Category common(String application, String cat) {
	Category category = null;
	String all = null;
	if (application == null) { all = cat; } else { all = application + "." + cat; }
	if(categories.get(all) == null) {
	    category = Category.getInstance(all);
	    PatternLayout layout = new PatternLayout("%d [%t] (%F:%L) %-5p %c - %m%n");
	    Appender appender = null;
	    // With no application or no output table, logs go to standard error.
	    if(application == null || outputs == null) {
		appender = new ConsoleAppender(layout, "System.err");
	    } else {
		String output = (String)outputs.get(application);
		if(output != null ) {
		    try {
			appender = new FileAppender(layout, output, true);
		    } catch (Exception  e) {
			// A file that cannot be opened falls back to standard error, so logging still works.
			System.err.println("Can not log into:" + output + ", an exception occurs. Uses Console instead of.");
			appender = new ConsoleAppender(layout, "System.err");
		    }
		} else {
		    appender = new ConsoleAppender(layout, "System.err");
		}
	    }
	    category.addAppender(appender);
	    if(levels_ == null) { levels_ = new Hashtable(); }
	    String theLevel;
	    if(application == null) { theLevel = level_; }
	    else {
		try { theLevel = getLevel(application); }
		catch(Exception  e) { theLevel = level_; }
	    }
	    category.setPriority(Priority.toPriority(theLevel));
	    categories.put(all, category);
	    return(category);
	}
	return ((Category)categories.get(all));
    }
    /**
       Sets or gets a category object.
       @param application: Name of application.
       @param cat: Name of category of the application.
       @return: Returns a log4j Category object.
     */
    public static Category getCategory(String application, String cat) {
	if(categories == null) { categories = new Hashtable(); }
	if(levels_ == null) { levels_ = new Hashtable(); }
	return( common(application, cat) );
    }
    public static Category getCategory(String cat) {
	if(categories == null) { categories = new Hashtable(); }
	if(levels_ == null) { levels_ = new Hashtable(); }
	return( common(null, cat) );
    }
}
