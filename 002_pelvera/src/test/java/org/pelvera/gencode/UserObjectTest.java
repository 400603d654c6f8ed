/*
 * Builds UserObject instances from one-line "def" definitions and runs "call" lines against them,
 * checking the values and result wrappers. define registers each object in u under its name, so
 * later lines can pass an earlier object, such as "name", as an argument. List results come back
 * as a VectorDataSet, and JDBC result sets as an ESDBDataSet, which also honours row boundaries.
 */
package org.pelvera.gencode;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.Hashtable;

import org.apache.log4j.Category;
import org.junit.Test;
import org.pelvera.db.ESDBDataSet;
import org.pelvera.openeas.api.DataSet;
import org.pelvera.openeas.api.VectorDataSet;
import org.pelvera.util.ESCategory;

public class UserObjectTest {
    Hashtable u = new Hashtable(), s = new Hashtable();
    Category log = ESCategory.getCategory("userobject");

    /**
     * Registering under getName is what lets later definitions and calls refer to this object by
     * name.
     */
    UserObject define(String line) throws Exception {
        UserObject o = new UserObject(line, 1, u, s, log);
        u.put(o.getName(), o);
        return o;
    }

    @Test
    public void definitionsAndCalls() throws Exception {
        assertEquals("abc", define("def name {String(\"abc\")}").getObject());
        // The optional isPersist word before the name sets the persistence flag. A "(int)" cast
        // picks the primitive parameter type.
        UserObject n = define("def isPersist n {Integer((int)42)}");
        assertTrue(n.isPersist());
        assertEquals(42, n.getObject());
        assertEquals("Integer", n.getStringType());
        UserObject sb = define("def sb {java.lang.StringBuffer(name)}");
        sb.invoke("call r {sb.append((int)7)}", 2, u, s);
        assertEquals("abc7", sb.getObject().toString());
        // Parentheses inside a quoted string are taken as text, not as the end of the argument
        // list.
        sb.invoke("call r {sb.append(\"a(b)\")}", 2, u, s);
        assertEquals("abc7a(b)", sb.getObject().toString());
        // A method that does not exist yields null rather than an exception.
        assertNull(sb.invoke("call r {sb.nosuch()}", 3, u, s));
        UserObject l = define("def l {java.util.ArrayList()}");
        l.invoke("call r {l.add((java.lang.Object)name)}", 4, u, s);
        // "|" separates arguments. The List result is wrapped as a data set with each element
        // under "value".
        DataSet list = (DataSet)l.invoke("call r {l.subList((int)0|(int)1)}", 5, u, s);
        assertTrue(list instanceof VectorDataSet);
        assertTrue(list.next());
        assertEquals("abc", list.getTuple().get("value"));
        assertFalse(list.next());
    }

    @Test
    public void resultSetComesBackAsDataSet() throws Exception {
        UserObject dm = new UserObject(null, "java.sql.DriverManager", log);
        Connection conn = (Connection)dm.invoke("call r {dm.getConnection(\"jdbc:postgresql://localhost/javatest\"|\"DB_USER\"|\"DB_PASSWORD\")}", 1, u, s);
        UserObject st = new UserObject(new UserObject(conn, "c", log).invoke("call r {c.createStatement()}", 2, u, s), "st", log);
        DataSet rows = (DataSet)st.invoke("call r {st.executeQuery(\"SELECT id, name FROM testdata WHERE id <= 3 ORDER BY id\")}", 3, u, s);
        assertTrue(rows instanceof ESDBDataSet);
        // Boundaries are 1-based and inclusive, so (2, 3) over the ids up to 3 keeps the second
        // and third rows.
        rows.setBoundaries(2, 3);
        StringBuilder b = new StringBuilder();
        while (rows.next()) b.append(rows.getTuple().get("name")).append(' ');
        assertEquals("beta gamma ", b.toString());
        rows.close();
        conn.close();
    }
}
