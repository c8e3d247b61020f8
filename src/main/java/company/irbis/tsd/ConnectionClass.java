package company.irbis.tsd;

import android.os.StrictMode;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Opens a connection to the shop's Microsoft SQL Server through jTDS. srv is a host or host:port.
 */
public class ConnectionClass {

    public Connection CONN(String srv, String db, String login, String pass) {
        // The callers connect on the UI thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            return DriverManager.getConnection("jdbc:jtds:sqlserver://" + srv + "/" + db, login, pass);
        } catch (Exception ex) {
            Log.e("ERRO", ex.toString());
            return null;
        }
    }

    /** Closes a connection from CONN, and with it its statements and result sets. */
    public static void close(Connection con) {
        try {
            con.close();
        } catch (Exception ex) {
            Log.e("ERRO", ex.toString());
        }
    }
}
