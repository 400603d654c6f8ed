/*
 * Checks TesterCollection in two ways: main must print a getVar line and then five Vbidul/ALbidul
 * pairs numbered 0 to 4, and a collection built with 5 must return a result set whose first rows
 * are ids 1 to 3 named alpha, beta and gamma.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;

import org.junit.Test;

public class TesterCollectionTest {
    @Test
    public void mainPrintsTheFiveEntries() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output goes to an in-memory buffer with autoflush and is put back in the
        // finally block, even when main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            TesterCollection.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        StringBuilder expected = new StringBuilder("getVar=5\n");
        for (int i = 0; i < 5; i++) expected.append("Vbidul" + i + " - ALbidul" + i + "\n");
        // Line ends are turned into \n so the comparison holds on any platform; startsWith further
        // down lets the result set hold more rows after the three.
        assertEquals(expected.toString(), buf.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void getResultSetReadsTestdata() throws Exception {
        ResultSet rs = new TesterCollection(5).getResultSet();
        assertNotNull(rs);
        StringBuilder names = new StringBuilder();
        while (rs.next()) names.append(rs.getInt("id")).append(rs.getString("name")).append(' ');
        assertTrue(names.toString(), names.toString().startsWith("1alpha 2beta 3gamma "));
    }
}
