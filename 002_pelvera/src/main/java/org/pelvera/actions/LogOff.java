/*
 * Ends the client's entry in ESStore by its id, then removes the "S_" attribute from any existing
 * HTTP session and invalidates that session.
 */
package org.pelvera.actions;

import javax.servlet.http.HttpSession;

import org.pelvera.base.ESAction;
import org.pelvera.base.ESServletRequest;
import org.pelvera.base.ESStore;
import org.pelvera.gencode.DynHtml;
import org.pelvera.util.Client;

public class LogOff implements ESAction
{
    public LogOff()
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
        ESStore.getInstance().endClient(session.getClientId());
        // getSession(false) avoids creating a session only to discard it; errors such as a session
        // that is already invalidated are ignored.
        HttpSession s = req.getServletRequest().getSession(false);
        if (s != null)
        {
            try {
                s.removeAttribute("S_");
                s.invalidate();
            } catch (Exception ignore) {}
        }
        
        return true;
    }
}
