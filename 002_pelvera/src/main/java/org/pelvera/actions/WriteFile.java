/*
 * Expands a template with ESDynHtml and writes the result to the file named by the File parameter,
 * placing relative paths under the application root. Template and File are both required, and a
 * missing one sets MissingField and ERRCODE. A path rejected by isSecurePath or isSecurePathStrong
 * returns false with no error parameter.
 */
package org.pelvera.actions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.pelvera.base.ESAction;
import org.pelvera.base.ESCookie;
import org.pelvera.base.ESServletRequest;
import org.pelvera.gencode.DynHtml;
import org.pelvera.gencode.ESDynHtml;
import org.pelvera.util.AppConfiguration;
import org.pelvera.util.Client;

public class WriteFile implements ESAction
{

    public WriteFile()
    {
        super();
    }

    public boolean serverSide()
    {
        return true;
    }

    public boolean processRequest(Client session,
                                  ESServletRequest req,
                                  DynHtml page,
                                  Object info) throws Exception
    {
        String template = req.getParameter("Template");
        if (template == null) {
            req.addParameter("MissingField", "Template");
            req.addParameter("ERRCODE", "MISSINGFIELD");
            return false;
        }

        if (! AppConfiguration.isSecurePath(template))
            return false;

        String fnam = req.getParameter("File");
        if (fnam == null) {
            req.addParameter("MissingField", "File");
            req.addParameter("ERRCODE", "MISSINGFIELD");
            return false;
        }

        DynHtml expander = new ESDynHtml(session, null);
        expander.setServletRequest(req);
            
        // Resolve the template path under the root directory
        String fnm;
        String root = session.getAppConfiguration().getRootDir();
        // Root "/srv/app" or "/srv/app/" with "t.tpl" both give "/srv/app/t.tpl".
        if (root.endsWith(File.separator)) {
            fnm = root + template;
        } else {
            fnm = root + File.separator + template;
        }

        expander.setInputFile(new File(fnm));
        expander.addDataObject("Cookie", (ESCookie)session.getCookie());
        expander.addDataObject("ShopConfig", session.getAppConfiguration());
        expander.addDataObject("AppConfig", session.getAppConfiguration());

        // The output path is checked against the root after the expander is set up but before any
        // file is opened, so a rejected path writes nothing.
        if (! AppConfiguration.isSecurePathStrong(fnam, root))
            return false;

        File tmp = new File(fnam);
        File f;
        
        // An absolute path is used unchanged; a relative one is joined under the root with a
        // single separator.
        if (tmp.isAbsolute())
        {
            f = tmp;
        }
        else
        {
            if (root.endsWith(File.separator))
            {
                f = new File(root + tmp);
            }
            else
            {
                f = new File(root + File.separatorChar + tmp);
            }
        }
        
        String charset = req.getParameter("Charset");
        
        PrintWriter p;

        // Without Charset the platform default encoding is used, and an unsupported name throws
        // UnsupportedEncodingException. Either writer truncates an existing file.
        if (charset == null)
            p = new PrintWriter(new BufferedWriter(new FileWriter(f)));
        else
            p = new PrintWriter(new BufferedWriter(
                                    new OutputStreamWriter(
                                        new FileOutputStream(f), charset)));

        // The file is opened before expansion, so a failing template leaves it truncated or partly
        // written; finally still closes it.
        try {
            expander.expand(p);
        } finally {
            p.close();
        }
        return true;
    }
}
