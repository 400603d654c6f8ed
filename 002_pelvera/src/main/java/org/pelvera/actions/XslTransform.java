/*
 * Applies the XSLT stylesheet named by Xslt to the XML named by Xml and writes the result to the
 * servlet response. Request parameters prefixed "X-" become stylesheet parameters. A static
 * throttle pauses all transforms for a while after one exceeds XsltTimeout. Compiled stylesheets
 * can be shared across requests through a static cache keyed by the Xslt string.
 */
package org.pelvera.actions;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.pelvera.base.ESAction;
import org.pelvera.base.ESServletRequest;
import org.pelvera.gencode.DynHtml;
import org.pelvera.util.Client;

public class XslTransform implements ESAction
{
    /**
     * Both fields are shared by every request and instance: the compiled Templates keyed by
     * stylesheet source, and the time in milliseconds until which transforms are skipped.
     */
    static Hashtable tCache_ = new Hashtable();
    static long delayedBy_ = 0;
    
    public XslTransform()
    {
        super();
    }

    public boolean serverSide()
    {
        return true;
    }

    public boolean processRequest(Client session,
                                  ESServletRequest req,
                                  DynHtml expander,
                                  Object info) throws Exception
    {
        long crt = System.currentTimeMillis();
        
        // While the throttle is active, the request succeeds without producing any output and
        // reports the resume time in XsltDelayedBy.
        if (crt < delayedBy_) {
            req.addParameter("XsltDelayedBy", Long.toString(delayedBy_));
            return true;
        } else {
            req.addParameter("XsltDelayedBy", "0");
        }

        long timeout = req.getLongParam("XsltTimeout", -1);
        long delay = -1;
        // Timeout and delay are in seconds, and the delay defaults to three times the timeout. A
        // timeout of zero or less, including the fallback -1, turns the throttle off.
        if (timeout > 0)
            delay = req.getLongParam("XsltDelay", 3 * timeout);


        String xslt = req.getParameter("Xslt");
        String xml  = req.getParameter("Xml");

        String cac  = req.getParameter("XsltCache");
        // Caching is on when XsltCache is present and is not "false" in any case.
        boolean cache = cac != null && !"false".equalsIgnoreCase(cac);
        
        try {

            // the compiled stylesheet is cached, each request transforms with a transformer of its own
            Templates templates = null;

            if (cache)
                templates = (Templates)tCache_.get(xslt);

            if (templates == null)
            {
                TransformerFactory tFactory = TransformerFactory.newInstance();
                templates = tFactory.newTemplates(new StreamSource(xslt));

                if (cache)
                    tCache_.put(xslt, templates);
            }

            Transformer transformer = templates.newTransformer();
            transformer.clearParameters();

            Enumeration pn = req.getParameterNames();
            while(pn.hasMoreElements()) {
                String nm = (String)pn.nextElement();
                // "X-title" sets the stylesheet parameter "title"; a bare "X-" is ignored.
                if (nm.startsWith("X-") && nm.length() > "X-".length()) {
                    transformer.setParameter(nm.substring("X-".length()),
                                             req.getParameter(nm));
                }
            }
            
            transformer.transform(new StreamSource(xml),
                                  new StreamResult(req.getServletResponse().getWriter()));

            // With XsltTimeout=2, a transform taking 2500 ms exceeds 2000 ms. With the default
            // delay of 6, transforms are then skipped for the next 6000 ms.
            if (timeout > 0)
                if ((System.currentTimeMillis() - crt) > (timeout * 1000))
                    delayedBy_ = System.currentTimeMillis() + (delay * 1000);

            return true;
            
        } catch ( Exception e ) {
            // Any failure is printed to standard error and returns false instead of propagating.
            e.printStackTrace(System.err);
        }

        return false;
    }
}
