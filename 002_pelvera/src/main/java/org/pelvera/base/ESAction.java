package org.pelvera.base;

import org.pelvera.gencode.DynHtml;
import org.pelvera.util.Client;

public interface ESAction {
    public boolean processRequest(Client client,
                                  ESServletRequest ereq,
                                  DynHtml dyn,
                                  Object factory) throws Exception;
    /** @return true if that action can only be called 
     *          server side, false for both client
     *          and server side.
     */
    public boolean serverSide();
}
