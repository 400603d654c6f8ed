/*
 * Tests the utility classes against files in a per-test temporary folder and the embedded web
 * helper. They cover enum and directory data sets with row boundaries, the table and field name
 * mapper, and the ordered hashtable. They also cover line reads and seeks in the buffered
 * random-access file, logger levels and file outputs by name, and the blank-value rules of the
 * HTTP parameter helpers.
 */
package org.pelvera.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelvera.base.Web;
import org.pelvera.openeas.api.DataObject;
import org.pelvera.openeas.api.DataSet;

public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Drains the data set, so it can be read only once afterwards.
     */
    static List<String> column(DataSet ds, String col) throws SQLException {
        List<String> l = new ArrayList<>();
        while (ds.next()) l.add(ds.getTuple().get(col));
        return l;
    }

    /**
     * Creates missing parent folders and writes the text as UTF-8.
     */
    File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void enumDataSet() throws Exception {
        // Any character of ",;" splits entries, and empty entries are kept. "3->1" expands to 3,
        // 2, 1, while "1->x" stays literal because x is not a number. "4->5" counts upward.
        assertEquals("[a, , b, 3, 2, 1, 1->x, 4, 5]", column(new ESEnumDataSet("a,,b,3->1,1->x;4->5", ",;"), "value").toString());
        ESEnumDataSet ds = new ESEnumDataSet("a,b,c,d", ",");
        // Boundaries are 1-based and inclusive: (2, 3) keeps b and c.
        ds.setBoundaries(2, 3);
        assertEquals("[b, c]", column(ds, "value").toString());
        ds = new ESEnumDataSet("a,b,c", ",");
        // An end of -1 leaves the range open, so every entry is returned.
        ds.setBoundaries(0, -1);
        assertEquals("[a, b, c]", column(ds, "value").toString());
    }

    @Test
    public void fileDataSet() throws Exception {
        File input = file("page.html", "");
        file("dir/a.tar.gz", "");
        file("dir/b", "");
        new File(tmp.getRoot(), "dir/c").mkdir();
        // A relative folder is resolved against the input file's folder.
        ESFileDataSet ds = new ESFileDataSet(input, "dir");
        List<String> rows = new ArrayList<>();
        while (ds.next()) {
            DataObject t = ds.getTuple();
            rows.add(t.get("name") + "|" + t.get("ext") + "|" + t.get("isfile"));
        }
        Collections.sort(rows);
        // Rows come in directory order, so they are sorted first. ext starts at the first dot, so
        // "a.tar.gz" gives "tar.gz". isfile is 0 for a folder.
        assertEquals("[a.tar.gz|tar.gz|1, b||1, c||0]", rows.toString());
        ds = new ESFileDataSet(input, new File(tmp.getRoot(), "dir").getPath());
        ds.setBoundaries(2, 2);
        assertEquals(1, column(ds, "name").size());
        // Both a folder that does not exist and a path to a regular file are rejected with
        // SQLException.
        for (String bad : new String[] {"missing", "page.html"}) {
            try {
                new ESFileDataSet(input, bad);
                fail(bad);
            } catch (SQLException expected) {
            }
        }
    }

    @Test
    public void dbMapper() throws Exception {
        // Keys are a table name or "table.field". Lookups ignore case, and names with no mapping
        // come back unchanged, as they do with a null path.
        ESDbMapper m = new ESDbMapper(file("map.properties", "orders=T_ORDERS\norders.id=ORDER_ID\n").getPath());
        assertEquals("T_ORDERS", m.getTable("ORDERS"));
        assertEquals("ORDER_ID", m.getField("Orders", "ID"));
        assertEquals("name", m.getField("orders", "name"));
        assertEquals("other", m.getTable("other"));
        assertEquals("f", new ESDbMapper(null).getField("t", "f"));
    }

    @Test
    public void hashtableKeepsOrder() {
        ESHashtable h = new ESHashtable();
        h.put("a", "1");
        h.put("b", "2");
        h.put("c", "3");
        // Starting from a, b, c: x goes after a, and y goes to index 0.
        h.putAfter("a", "x", "X");
        h.insertElementAt("y", "Y", 0);
        // Putting a key that exists only replaces its value, so b keeps its place. An unknown
        // anchor appends at the end.
        h.putAfter("c", "b", "B");
        h.putAfter("unknown", "z", "Z");
        assertEquals("[Y, 1, X, B, 3, Z]", Collections.list(h.elements()).toString());
        assertEquals("X", h.remove("x"));
        assertEquals("[Y, 1, B, 3, Z]", Collections.list(h.elements()).toString());
        // After x is removed, the order is y, a, b, c, z, so b sits at zero-based index 2.
        assertEquals(2, h.getIndex("b"));
        assertEquals("3", h.get("c"));
        assertEquals("{a=1, b=B, c=3, y=Y, z=Z}", new java.util.TreeMap(h.toHashtable()).toString());
    }

    @Test
    public void bufferedRandomAccessFileLines() throws Exception {
        String one = "a".repeat(100), two = "b".repeat(60);
        // The first line is 100 chars plus CRLF, which puts the pointer at 102. Then 60 chars plus
        // LF brings it to 163. The last line has no newline and still reads, and the next read
        // gives null.
        BufferedRandomAccessFile f = new BufferedRandomAccessFile(file("lines.txt", one + "\r\n" + two + "\n" + "c"));
        assertEquals(one, f.readLine());
        assertEquals(102, f.getFilePointer());
        assertEquals(two, f.readLine());
        assertEquals(163, f.getFilePointer());
        assertEquals("c", f.readLine());
        assertNull(f.readLine());
        f.seek(102);
        assertEquals(two, f.readLine());
        f.seek(0);
        assertEquals(one, f.readLine());
        f.close();
        // Each character takes two bytes in UTF-8, so the line is 200 bytes plus the newline.
        String wide = "\u00e9".repeat(100);
        f = new BufferedRandomAccessFile(file("wide.txt", wide + "\n"));
        // decoded in the platform charset, as a line inside the buffer is
        assertEquals("past the buffer's end", new String(wide.getBytes("UTF-8")), f.readLine());
        f.close();
    }

    @Test
    public void categoryLevelsAndOutputs() throws Exception {
        // A name with nothing set reports INFO and no output file.
        assertEquals("INFO", ESCategory.getLevel("nothing set"));
        assertNull(ESCategory.getOutput("nothing set"));
        // A level set by name carries over to categories made under it, and a later change reaches
        // a category that already exists.
        ESCategory.setLevel("DEBUG", "early");
        assertEquals("DEBUG", ESCategory.getLevel("early"));
        assertEquals(Level.DEBUG, ESCategory.getCategory("early", "c").getLevel());
        ESCategory.setLevel("WARN", "early");
        assertEquals(Level.WARN, ESCategory.getCategory("early", "c").getLevel());
        File log = new File(tmp.getRoot(), "app.log");
        ESCategory.setOutput(log.getPath(), "filed");
        assertEquals(log.getPath(), ESCategory.getOutput("filed"));
        ESCategory.getCategory("filed", "c").info("to the file");
        // The file line is expected to hold the full category name "filed.c" before the message.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("filed.c - to the file"));
    }

    @Test
    public void httpUtils() throws Exception {
        // "b" decodes to two spaces and "t" to " v ", so blanks count as absent and values are
        // trimmed.
        Web.inRequest(Web.browser(), "b=%20%20&t=%20v%20", r -> {
            javax.servlet.http.HttpServletRequest q = r.getServletRequest();
            assertNull(ESHttpUtils.getParamValue(q, "b"));
            assertNull(ESHttpUtils.getParamValue(q, "none"));
            assertEquals("v", ESHttpUtils.getMandatoryParam(q, "t", null));
            try {
                ESHttpUtils.getMandatoryParam(q, "b", null);
                fail();
            } catch (SQLException e) {
                // With no message given, the error text is the name followed by ": should have a
                // value". A given message replaces that suffix.
                assertEquals("b: should have a value", e.getMessage());
            }
            try {
                ESHttpUtils.getMandatoryParam(q, "none", "is needed");
                fail();
            } catch (SQLException e) {
                assertEquals("none: is needed", e.getMessage());
            }
        });
    }
}
