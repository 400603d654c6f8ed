/*
 * Builds and sends a multipart MIME message through JavaMail, combining an optional expanded
 * template body with optional file attachments from the upload directory. Recipients come from
 * comma-separated To, Cc and Bcc parameters. When all three are absent or too short,
 * email.ManagerEmail is used instead. SMTP host, port and optional authentication come from the
 * application configuration. After a successful send, the attached files and directories can be
 * deleted when Remove is "1". Validation failures return false, while JavaMail exceptions
 * propagate to the caller.
 */
package org.pelvera.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.pelvera.base.ESAction;
import org.pelvera.base.ESCookie;
import org.pelvera.base.ESServletRequest;
import org.pelvera.gencode.DynHtml;
import org.pelvera.gencode.ESDynHtml;
import org.pelvera.util.AppConfiguration;
import org.pelvera.util.Client;

public class SendMailMP implements ESAction
{
	public SendMailMP()
	{
		super();
	}
	public boolean serverSide()
	{
		return true;
	}
	public boolean processRequest(Client session, ESServletRequest req, DynHtml page, Object info) throws Exception
	{
		String template=req.getParameter("Template");
		// A template or an attachment is required, and either one alone is enough.
		if(template==null&&req.getParameter("Attachment")==null)
		{
			req.addParameter("MissingField","Template");
			req.addParameter("ErrCode","MISSINGFIELD");
			return false;
		}
		if(template!=null&&!AppConfiguration.isSecurePath(template)) return false;
		String from=req.getParameter("From");
		if(from==null||from.trim().length()<5) from=session.getAppConfiguration().get("email.From");
		if(from==null||from.trim().length()<5)
		{
			req.addParameter("MissingField","From");
			req.addParameter("ErrCode","MISSINGFIELD");
			return false;
		}
		String to=req.getParameter("To");
		// Each recipient field under five characters after trimming is dropped. The manager
		// address is used only when all three fields are dropped.
		if(to!=null&&to.trim().length()<5) to=null;
		String cc=req.getParameter("Cc");
		if(cc!=null&&cc.trim().length()<5) cc=null;
		String bcc=req.getParameter("Bcc");
		if(bcc!=null&&bcc.trim().length()<5) bcc=null;
		boolean norecipient=(to==null)&&(cc==null)&&(bcc==null);
		if(norecipient)
		{
			to=session.getAppConfiguration().get("email.ManagerEmail");
			if(to==null||to.trim().length()<5)
			{
				req.addParameter("MissingField","To");
				req.addParameter("ErrCode","MISSINGFIELD");
				return false;
			}
		}
		String subject=req.getParameter("Subject");
		if(subject==null) subject="(No Subject)";
		// SMTP properties
		Properties prop=new Properties();
		String mailHost=session.getAppConfiguration().get("email.MailHost");
		if(mailHost!=null) prop.put("mail.smtp.host",mailHost);
        try
		{
			String mailPort=session.getAppConfiguration().get("email.MailPort");
			// Port 25 is JavaMail's default and is not set explicitly; an unparsable port is
			// ignored.
			if(mailPort!=null&&Integer.parseInt(mailPort)!=25)
			{
				prop.put("mail.smtp.port",mailPort);
			}
		}
		catch(NumberFormatException e)
		{
		}
		String user=session.getAppConfiguration().get("email.User");
		String passwd="";
		// Setting email.User turns on SMTP authentication, and a missing email.Password becomes
		// the empty string.
		if(user!=null)
		{
			prop.put("mail.smtp.auth","true");
			passwd=session.getAppConfiguration().get("email.Password");
			if(passwd==null) passwd="";
		}
		// Get session
		Session msession=Session.getInstance(prop,null);
		// create a message
		MimeMessage message=new MimeMessage(msession);
		String contentType=req.getParameter("Content_type");
		// The content type applies only to the template body part; attachments get theirs from
		// their data handler.
		if(contentType==null) contentType="text/plain";
		message.setSubject(subject);
		Address address=new InternetAddress(from);
		message.setFrom(address);
		if(to!=null)
		{
			// Addresses are split on commas and trimmed. A malformed one makes InternetAddress
			// throw AddressException out of this method.
			StringTokenizer stok=new StringTokenizer(to,",");
			while(stok.hasMoreTokens())
			{
				address=new InternetAddress(stok.nextToken().trim());
				message.addRecipient(Message.RecipientType.TO,address);
			}
		}
		if(cc!=null)
		{
			StringTokenizer stok=new StringTokenizer(cc,",");
			while(stok.hasMoreTokens())
			{
				address=new InternetAddress(stok.nextToken().trim());
				message.addRecipient(Message.RecipientType.CC,address);
			}
		}
		if(bcc!=null)
		{
			StringTokenizer stok=new StringTokenizer(bcc,",");
			while(stok.hasMoreTokens())
			{
				address=new InternetAddress(stok.nextToken().trim());
				message.addRecipient(Message.RecipientType.BCC,address);
			}
		}
		// Optional Reply-to
		String replyto=req.getParameter("ReplyTo");
		// Unlike the recipient fields, ReplyTo is not trimmed before the five-character check.
		// countTokens sizes the array to the number of addresses.
		if(replyto!=null&&replyto.length()>=5)
		{
			StringTokenizer stok=new StringTokenizer(replyto,",");
			InternetAddress[] addrs=new InternetAddress[stok.countTokens()];
			int i=0;
			while(stok.hasMoreTokens())
			{
				addrs[i++]=new InternetAddress(stok.nextToken().trim());
			}
			message.setReplyTo(addrs);
		}
		String header=req.getParameter("ReturnReceiptTo");
		if(header!=null) message.addHeader("Return-Receipt-To",header);
		header=req.getParameter("ConfirmReadingTo");
		if(header!=null) message.addHeader("X-Confirm-Reading-To",header);
		// Create and fill the first message part
		MimeMultipart multipart=new MimeMultipart();
		if(template!=null)
		{
			DynHtml expander=new ESDynHtml(session,null);
			expander.setServletRequest(req);
			// Resolve the template path under the root directory
			String fnm;
			String root=session.getAppConfiguration().getRootDir();
			if(root.endsWith(File.separator))
			{
				fnm=root+template;
			}
			else
			{
				fnm=root+File.separator+template;
			}
			expander.setInputFile(new File(fnm));
			expander.addDataObject("Cookie",(ESCookie)session.getCookie());
			expander.addDataObject("ShopConfig",session.getAppConfiguration());
			expander.addDataObject("AppConfig",session.getAppConfiguration());
			// The template is expanded into memory so that it becomes a single body part, and the
			// writer is flushed before its buffer is read.
			StringWriter sw=new StringWriter();
			PrintWriter p=new PrintWriter(sw);
			expander.expand(p);
			p.flush();
			BodyPart messageBodyPart=new MimeBodyPart();
			messageBodyPart.setContent(sw.getBuffer().toString(),contentType);
			multipart.addBodyPart(messageBodyPart);
		}
		// Add attachments if any, directories included
		String filename=req.getParameter("Attachment");
		String toRemove="";
		File f;
		String uploaddir,nm;
		if(filename!=null)
		{
			// Attachment names may be separated by commas or semicolons.
			StringTokenizer st=new StringTokenizer(filename,",;");
			while(st.hasMoreTokens())
			{
				String afile=st.nextToken();
				if(afile!=null)
				{
					uploaddir=session.getAppConfiguration().getUploadDir();
					// A missing upload directory stops the method before sending, with
					// MissingProperty naming app.UploadDir.
					if(uploaddir==null)
					{
						req.addParameter("MissingProperty","app.UploadDir");
						req.addParameter("ErrCode","MISSINGPROPERTY");
						return false;
					}
					// Each name must pass isSecurePathStrong against the upload directory. One
					// rejected name returns false, so nothing is sent and nothing is deleted.
					if(!AppConfiguration.isSecurePathStrong(afile,uploaddir)) return false;
					// A name that already starts with the upload directory is used as given.
					// Others are joined under it, so "/data/up" and "a.pdf" give "/data/up/a.pdf".
					if(afile.startsWith(uploaddir))
					{
						nm=afile;
					}
					else
					{
						if(uploaddir.endsWith(File.separator))
						{
							nm=uploaddir+afile;
						}
						else
						{
							nm=uploaddir+File.separator+afile;
						}
					}
					// Collects the resolved paths, each followed by ';', for the optional deletion
					// after sending, for example "/data/up/a.pdf;/data/up/dir;".
					toRemove=toRemove+nm+";";
					f=new File(nm);
					addAttachment(f,multipart);
				}
			}
		}
		// Put parts in message
		message.setContent(multipart);
		// and save changes
		message.saveChanges();
		// and send it away
		if(user!=null)
		{
			Transport transport=msession.getTransport("smtp");
			try
			{
				transport.connect(mailHost,user,passwd);
				transport.sendMessage(message,message.getAllRecipients());
			}
			finally
			{
				transport.close();
			}
		}
		else
		{
			Transport.send(message);
		}
		// Delete files and directories if requested
		String remove=req.getParameter("Remove");
		// Deletion happens only after a successful send, since FileDataSource reads the files
		// while the message is written.
		if(remove!=null&&remove.compareTo("1")==0&&toRemove.length()>0)
		{
			StringTokenizer st=new StringTokenizer(toRemove,";");
			while(st.hasMoreTokens())
			{
				deleteFileOrDir(new File(st.nextToken()));
			}
		}
		return true;
	}
	
	/**
	 * Adds one body part per regular file. A directory contributes every file beneath it,
	 * recursively, each named by its simple name, so the folder structure is flattened. A missing
	 * file or an unlistable directory adds nothing.
	 */
	private void addAttachment(File f,Multipart multipart) throws MessagingException
	{
		String[] names=null;
		String base=null,nm;
		File test;
		if(f.isDirectory())
		{
			base=f.getPath();
			names=f.list();
		}
		else
		{
			base=f.getParent();
			if(f.exists())
			{
				names=new String[1];
				names[0]=f.getName();
			}
		}
		if(names==null) return;
		for(int i=0;i<names.length;i++)
		{
			nm=base+File.separator+names[i];
			test=new File(nm);
			if(test.isDirectory())
				addAttachment(test,multipart);
			else
			{
				BodyPart messageBodyPart=new MimeBodyPart();
				DataSource source=new FileDataSource(nm);
				messageBodyPart.setDataHandler(new DataHandler(source));
				messageBodyPart.setFileName(names[i]);
				multipart.addBodyPart(messageBodyPart);
			}
		}
	}
	
	/**
	 * Deletes children before their directory, because File.delete fails on a non-empty directory;
	 * failures of single deletes are not reported.
	 */
	private void deleteFileOrDir(File f) throws IOException
	{
		if(f.isDirectory())
		{
			File[] lst=f.listFiles();
			for(int i=0;i<lst.length;i++)
			{
				if(lst[i].isDirectory())
					deleteFileOrDir(lst[i]);
				else
					lst[i].delete();
			}
		}
		if(f.exists()) f.delete();
	}
}
