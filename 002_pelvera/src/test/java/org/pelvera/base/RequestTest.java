/*
 * Exercises the request wrapper inside a live request made through the Web helper. It checks the
 * typed getters with their defaults, and parameters added on the server side, which shadow or
 * prepend to the HTTP ones. It also covers the missing-field report of checkParameters, and the
 * numbered log kept by DatasourceRequest.
 */
package org.pelvera.base;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class RequestTest {
    @Test
    public void typedGettersAddedParametersAndChecks() throws Exception {
        // "e=%20" decodes to a single space, "m" is given twice, and "bad" is not a number. Each
        // of these drives one case below.
        Web.inRequest(Web.browser(), "n=7&d=2.5&l=9&bad=x&e=%20&m=1&m=2", r -> {
            assertEquals(7, r.getIntParam("n", -1));
            // A value that does not parse, or a name that is absent, gives back the caller's
            // default rather than throwing.
            assertEquals(-1, r.getIntParam("bad", -1));
            assertEquals(-2, r.getIntParam("none", -2));
            assertEquals(2.5, r.getDoubleParam("d", 0), 0);
            assertEquals(-1, r.getDoubleParam("bad", -1), 0);
            assertEquals(9, r.getLongParam("l", 0));
            assertEquals(-1, r.getLongParam("bad", -1));
            r.addParameter("n", "8");
            r.addParameter("added", "a");
            assertEquals("8", r.getParameter("n"));
            // Once a name has been added on the server side, it no longer counts as an HTTP
            // parameter, even though "n" arrived in the query.
            assertFalse(r.isHttpParameter("n"));
            assertFalse(r.isHttpParameter("added"));
            assertTrue(r.isHttpParameter("m"));
            assertEquals(Arrays.asList("1", "2"), Arrays.asList(r.getParameterValues("m")));
            r.addParameter("m", "0");
            // Adding a single value to a name that already has values puts it first: "0" comes
            // before the original "1", "2".
            assertEquals(Arrays.asList("0", "1", "2"), Arrays.asList(r.getParameterValues("m")));
            r.addParameterValues("m", new String[] {"x", "y"});
            r.addParameterValues("v", new String[] {"a", "b"});
            assertEquals("x", r.getParameter("m"));
            // addParameterValues prepends the whole array, and the call with "x", "y" hides the
            // single value "0" added before it.
            assertEquals(Arrays.asList("x", "y", "1", "2"), Arrays.asList(r.getParameterValues("m")));
            assertEquals(Arrays.asList("a", "b"), Arrays.asList(r.getParameterValues("v")));
            // A value of one space counts as missing. With false only the first missing name is
            // returned; with true every missing name is returned, each followed by a comma.
            assertEquals("e", r.checkParameters(new String[] {"n", "e", "none"}, false));
            assertEquals("e,none,", r.checkParameters(new String[] {"n", "e", "none"}, true));
            assertNull(r.checkParameters(new String[] {"n", "v"}, true));
            // Each entry joins all values of a name with commas in lookup order, so the added "8"
            // comes before the HTTP "7".
            Hashtable all = r.getAllParams();
            assertEquals("x,y,1,2", all.get("m"));
            assertEquals("a,b", all.get("v"));
            assertEquals("8,7", all.get("n"));
        });
    }

    @Test
    public void datasourceRequestLog() {
        DatasourceRequest log = new DatasourceRequest();
        log.addLog("a");
        log.addLog("b");
        assertEquals(2, log.size());
        // Entries are numbered from a running counter, and the pattern skips whatever each entry
        // holds between its number and its text.
        assertTrue(log.toString(), log.toString().matches("\\[\\[1 .*: a\\], \\[2 .*: b\\]\\]"));
        log.removeFirstLog();
        assertTrue(log.toString(), log.toString().matches("\\[\\[2 .*: b\\]\\]"));
        log.clear();
        log.addLog("c");
        // clear() does not reset the counter, so the next entry is numbered 3, not 1.
        assertTrue(log.toString(), log.toString().matches("\\[\\[3 .*: c\\]\\]"));
    }
}
