/*
 * Fills two static string lists once, with a count from the first constructor call, and main
 * prints them side by side; getResultSet separately queries a PostgreSQL table and returns the
 * open result set.
 */
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

public class TesterCollection {

  public static Vector vec_ = null;
  public static ArrayList alist_ = null;
  public static int var_ = 0;

  // The shared collections are only filled by the first instance created.
  public TesterCollection(int var) {

    // A later instance keeps the first count, so new TesterCollection(5) then new
    // TesterCollection(9) still gives getVar() 5.
    if( vec_ == null ) {
      var_ = var;
      vec_ = new Vector();
      alist_ = new ArrayList();
      // Both lists use the same index suffix, so entry i of one pairs with entry i of the other.
      for( int i=0; i < var_ ; i++ ) {
        vec_.add("Vbidul"+i);
        alist_.add("ALbidul"+i);
      }
    }
  }
  public int getVar() {
    return var_;
  }
  public Vector getVector() {
    return vec_;
  }
  public ArrayList getArrayList() {
    return alist_;
  }
  public static void main(String [] args) {
  
    TesterCollection testCol = new TesterCollection( 5);
    System.out.println("getVar="+testCol.getVar()  );
    Vector vec = testCol.getVector();
    ArrayList alist = testCol.getArrayList();
    // Reading alist at vec's indices relies on the constructor giving both lists equal length.
    for( int i=0; i < vec.size(); i++ ) {
      System.out.println(vec.get(i)+" - "+alist.get(i));
    }
  
  }
  public ResultSet getResultSet() {
     java.sql.Connection conn = null;
     Statement stmt = null;
     ResultSet rs = null;
     try {
        Class.forName("org.postgresql.Driver");
        conn = DriverManager.getConnection("jdbc:postgresql://localhost/javatest", "DB_USER","DB_PASSWORD");  
        stmt = conn.createStatement();
       String str = "select * from testdata";
       System.out.println("Executing this command: "+str+"\n");
       // On success the connection and statement stay open so the caller can read rs.
       rs = stmt.executeQuery(str);
    } catch( Exception ex ) {
        System.out.println("****************************"+ex);
        // closing the connection closes its statement too
        try { if( conn != null ) conn.close(); } catch( Exception ignore ) { }
    }
    // Null when loading the driver, connecting or querying throws.
    return rs;
  }
  
  
}
