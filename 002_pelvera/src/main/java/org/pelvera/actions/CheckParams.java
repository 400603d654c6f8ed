/*
 * Checks that the request carries every parameter named in its comma-separated "Mandatory"
 * parameter, and leaves the check itself to the request's checkParameters. When a name comes back
 * as undefined, it is stored as MissingField and a Message is built from ErrorTemplate or from a
 * default text. The method then returns false; otherwise it returns true.
 */
package org.pelvera.actions;

import java.util.StringTokenizer;
import java.util.Vector;

import org.pelvera.base.ESAction;
import org.pelvera.base.ESServletRequest;
import org.pelvera.gencode.DynHtml;
import org.pelvera.gencode.ESDynHtml;
import org.pelvera.util.Client;

public class CheckParams implements ESAction
{

    public CheckParams()
    {
        super();
    }

    public boolean serverSide()
    {
        return false;
    }

    public boolean processRequest(Client session,
                                  ESServletRequest req,
                                  DynHtml page,
                                  Object info) throws Exception
    {
        String mandp = req.getParameter("Mandatory");
        // With no Mandatory list there is nothing to check, so the request passes.
        if (mandp == null) return true;
        
        // Splits on commas only, so "Name,Email" gives two names, and any spaces around a name are
        // kept.
        StringTokenizer st = new StringTokenizer(mandp, ",");
        Vector tokens = new Vector();
        while(st.hasMoreTokens()) tokens.addElement(st.nextToken());
        String[] mandatory = new String[tokens.size()];
        for(int i = 0; i < tokens.size(); i++)
            mandatory[i] = (String)tokens.elementAt(i);
        // Only the text "true", in any case, turns All on; an absent or different value leaves it
        // false.
        boolean all = false;
        String allp = req.getParameter("All");
        if (allp != null)
            all = allp.equalsIgnoreCase("true");
        String undefined = req.checkParameters(mandatory, all);

        if (undefined != null) {
            req.addParameter("MissingField", undefined);

            String tmpl = req.getParameter("ErrorTemplate");
            if (tmpl == null)
                tmpl = "Parameter " + undefined + " should have a value.";
            
            String msg;
            // A template without '$' is used verbatim; one with '$' is expanded against this
            // request.
            if (tmpl.indexOf('$') < 0) {
                msg = tmpl;
            } else {
                DynHtml expander = new ESDynHtml(session, null);
                expander.setServletRequest(req);
                msg = expander.expandString(tmpl);
            }

            req.addParameter("Message", msg);
            
            return false;
        }

        return true;
    }
}
