/*
 * Computes a message digest of the MDMessage parameter and stores it as lowercase hex in MDDigest.
 * MDAlgorithm picks the algorithm and defaults to MD5. A main method does the same for a
 * command-line argument.
 */
package org.pelvera.actions;

import org.pelvera.base.ESAction;
import org.pelvera.base.ESServletRequest;
import org.pelvera.gencode.DynHtml;
import org.pelvera.util.Client;

public class MessageDigest implements ESAction
{
    public MessageDigest()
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
        String msg = req.getParameter("MDMessage");
        if (msg == null) {
            req.addParameter("MissingField", "MDMessage");
            return false;
        }

        String algorithm = req.getParameter("MDAlgorithm");
        if (algorithm == null) algorithm = "MD5";

        // An unknown algorithm name makes getInstance throw NoSuchAlgorithmException, which
        // propagates to the caller.
        java.security.MessageDigest md =
            java.security.MessageDigest.getInstance(algorithm);

        // getBytes uses the JVM default charset, so the digest of non-ASCII text depends on that
        // setting.
        md.update(msg.getBytes());
        req.addParameter("MDDigest", hexString(md.digest()));
        return true;
    }

    private final static char[] HEX_CHARS =
    {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
     'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Writes two characters per byte, high nibble first: the byte 0xAB yields "ab", so a 16-byte
     * MD5 digest gives 32 characters. Masking before the shift drops the sign extension of
     * negative bytes.
     */
    private String hexString(byte[] bytes)
    {
        StringBuffer res = new StringBuffer();
        for(int i = 0; i < bytes.length; i++) {
            res.append(HEX_CHARS[(bytes[i] & 0xf0) >>> 4]);
            res.append(HEX_CHARS[bytes[i] & 0x0f]);
        }
        return res.toString();
    }
    
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1) {
            System.err.println("Usage: org.pelvera.actions.MessageDigest message [algorithm]");
            System.exit(1);
        }

        String algorithm = args.length > 1 ? args[1] : "MD5";

        java.security.MessageDigest md =
            java.security.MessageDigest.getInstance(algorithm);

        md.update(args[0].getBytes());

        System.out.println(algorithm + " digest for message is: [" + 
                           (new MessageDigest()).hexString(md.digest()) + "]");
    }
}
