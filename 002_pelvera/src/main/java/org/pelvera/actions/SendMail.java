/*
 * Sends one email whose body is a template expanded by ESDynHtml, streaming the expanded text
 * straight into an ESMailer connection. Sender and recipient come from the request, or from the
 * application configuration when they are absent or too short. Failures before sending return
 * false with MissingField and ErrCode set. Mail errors return false with ErrCode MAILERROR and the
 * exception message in Info.
 */
package org.pelvera.actions;

import java.io.File;
import java.io.PrintWriter;
import java.net.Socket;

import org.pelvera.base.ESAction;
import org.pelvera.base.ESCookie;
import org.pelvera.base.ESServletRequest;
import org.pelvera.gencode.DynHtml;
import org.pelvera.gencode.ESDynHtml;
import org.pelvera.util.AppConfiguration;
import org.pelvera.util.Client;
import org.pelvera.util.ESMailer;

public class SendMail implements ESAction
{

    public SendMail()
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
            req.addParameter("ErrCode", "MISSINGFIELD");
            return false;
        }

        // A template rejected by isSecurePath returns false without setting any error parameter.
        if (! AppConfiguration.isSecurePath(template))
            return false;

        String from = req.getParameter("From");
        // A value under five characters after trimming, such as "a@b", counts as missing and falls
        // back to email.From.
        if (from == null || from.trim().length() < 5)
            from = session.getAppConfiguration().get("email.From");

        if (from == null || from.trim().length() < 5) {
            req.addParameter("MissingField", "From");
            req.addParameter("ErrCode", "MISSINGFIELD");
            return false;
        }

        String to = req.getParameter("To");
        if (to == null || to.trim().length() < 5)
            to = session.getAppConfiguration().get("email.ManagerEmail");
        
        if (to == null || to.trim().length() < 5) {
            req.addParameter("MissingField", "To");
            req.addParameter("ErrCode", "MISSINGFIELD");
            return false;
        }
        
        DynHtml expander = new ESDynHtml(session, null);
        expander.setServletRequest(req);
            
        // Resolve the template path under the root directory
        String fnm;
        String root = session.getAppConfiguration().getRootDir();
        // Avoids doubling the separator: root "/srv/app/" or "/srv/app" with "mail.tpl" both give
        // "/srv/app/mail.tpl".
        if (root.endsWith(File.separator)) {
            fnm = root + template;
        } else {
            fnm = root + File.separator + template;
        }
        expander.setInputFile(new File(fnm));
        expander.addDataObject("Cookie", (ESCookie)session.getCookie());
        // The template sees the same configuration object under both ShopConfig and AppConfig.
        expander.addDataObject("ShopConfig", session.getAppConfiguration());
        expander.addDataObject("AppConfig", session.getAppConfiguration());

        String subject = req.getParameter("Subject");
        if (subject == null)
            subject = "(No Subject)";

        ESMailer mailer =
            new ESMailer(session.getAppConfiguration().get("email.MailHost"));

        String mailPort = session.getAppConfiguration().get("email.MailPort");
        if (mailPort != null) {
            // A non-numeric email.MailPort is ignored, leaving the mailer's own port setting.
            try {
                mailer.setPort(Integer.parseInt(mailPort));
            } catch(NumberFormatException e) {
            }
        }

        if ("true".equalsIgnoreCase(session.getAppConfiguration().get("email.Legacy")))
            mailer.setLegacy(true);
        
        mailer.setContentType(req.getParameter("Content_type"));

        Socket s = null;
        // The body is expanded directly into the SMTP writer between beginMessage and endMessage,
        // so template errors surface here and are reported as MAILERROR.
        try {
            s = mailer.open();
            PrintWriter p = mailer.beginMessage(s, from, to, subject);
            expander.expand(p);
            mailer.endMessage(p);
            mailer.close(s);
                
        } catch(Exception ee) {
            System.err.println("SendMail:processRequest Exception " + ee);
            // Closing is best effort, and a failure to close does not replace the original error.
            try {
                if (s != null) mailer.close(s);
            } catch(Exception ex) {
            }
            req.addParameter("ErrCode", "MAILERROR");
            req.addParameter("Info", ee.getMessage());
            return false;
        }

        return true;
    }
}
