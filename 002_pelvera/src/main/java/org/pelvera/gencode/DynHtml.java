package org.pelvera.gencode;

import java.io.File;
import java.io.PrintWriter;

import org.pelvera.base.ESServletRequest;
import org.pelvera.openeas.api.DataObject;

/**
 * A template expander: references in the input file or a string are replaced by the values of
 * the request and of the named data objects.
 */
public interface DynHtml {
    void setServletRequest(ESServletRequest req);
    void setInputFile(File input);
    void addDataObject(String name, DataObject obj);
    void expand(PrintWriter out) throws Exception;
    String expandString(String text) throws Exception;
}
