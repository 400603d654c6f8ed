/*
 * Inserts a row built from the request into the table named by the Table parameter. The insert
 * happens only when that name appears in the allow-list configured as
 * actions.ESTableInsert.tables. Failures set ERRCODE to MISSINGFIELD or ACCESSDENIED and return
 * false.
 */
package org.pelvera.actions;

import java.util.StringTokenizer;

import org.pelvera.base.ESAction;
import org.pelvera.base.ESServletRequest;
import org.pelvera.base.OpenClient;
import org.pelvera.db.ESDbObject;
import org.pelvera.gencode.DynHtml;
import org.pelvera.util.Client;

public class TableInsert implements ESAction
{
    public TableInsert()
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
        String tbl = req.getParameter("Table");
        if (tbl== null)
        {
            req.addParameter("ERRCODE","MISSINGFIELD");
            req.addParameter("MissingField", "Table");
            return false;
        }

        String allowtables = session.getAppConfiguration().get("actions.ESTableInsert.tables");
        // Without this setting, no table is allowed.
        if (allowtables == null)
        {
            req.addParameter("ERRCODE","ACCESSDENIED");
            return false;
        }

        // Entries are separated by semicolons and compared case-sensitively without trimming: with
        // "orders;customers", Table=Orders is denied.
        StringTokenizer st = new StringTokenizer(allowtables,";");
        boolean allow = false;
        while(st.hasMoreTokens())
            if (tbl.equals(st.nextToken()))
                allow = true;

        if (!allow)
        {
            req.addParameter("ERRCODE","ACCESSDENIED");
            return false;
        }

        // The session must be an OpenClient, or the cast throws ClassCastException. The row's
        // columns are filled from the request before the insert query is built and run.
        ESDbObject dbo = new ESDbObject((OpenClient)session, tbl, null);
        dbo.setFromRequest(req);
        
        session.updateDB(dbo.insertQuery());

        return true;
    }
}
