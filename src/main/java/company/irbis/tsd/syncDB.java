/*
 * Copies reference data from a remote SQL server over JDBC into local SQLite tables, and sends
 * locally recorded documents back to the server. Each download method opens the local database,
 * connects with the srv/db/login/pass settings, and runs a server query built by Query. It then
 * replaces one local table inside a transaction, reports any failure as a toast, and closes the
 * connection and the database. upload reserves a server id for each unsent local document, inserts
 * its header into TSDSag and its lines into TSDSod, and then sets the document's local flag. The
 * static counter i grows by one for each row copied and each line handled.
 */
package company.irbis.tsd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class syncDB {

    /**
     * Every method treats a null result from CONN as a failed connection and shows error_conn
     * instead of syncing.
     */
    ConnectionClass connectionClass = new ConnectionClass();
    private static final String LOG_DB= "DB";
    /**
     * Static, so it counts rows across all instances and calls. Nothing here resets it. Written by
     * the sync thread and read by Main's progress poll.
     */
    public static volatile int i=0;

    Context context;
    DbHelper dbHelper;

    /**
     * The context is used for settings lookups, string resources and toasts. Each method opens and
     * closes its own database, so the methods can be called one after another on the same
     * instance.
     */
    public  syncDB(Context context){
        this.context=context;
        dbHelper = new DbHelper(this.context);
    }

    // The copies run on Main's sync thread, which has no looper: a toast is shown from the UI thread.
    void toast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    //скачать товар
    public void download() {

        // The database is opened before connecting and is closed at the end of the method on both
        // the connected and the failed path.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Settings are read again on every call, so values saved on the settings screen apply to
        // the next sync.
        Connection con = connectionClass.CONN(Main.getValpar("srv", context),
                Main.getValpar("db", context),
                Main.getValpar("login", context),
                Main.getValpar("pass", context));


        if (con!=null) {
            try {


                Statement stmt = con.createStatement();
                String query_new=Query.getTovar();
                ResultSet rs = stmt.executeQuery(query_new);
                // The local table is cleared only after the server query has returned. Delete and
                // inserts are one transaction, so an exception inside the loop leaves the table as
                // it was.
                db.beginTransaction();
                db.execSQL("delete from tovar");
                while (rs.next()) {
                    // Single quotes are stripped from names. A null tname throws and ends the copy
                    // through the catch below, which undoes it. A null article is stored as "".
                    String sname = rs.getString("tname").replaceAll("'","");
                    String art = "";
                    if (rs.getString("article")!=null){
                        art = rs.getString("article").replaceAll("'","");
                    }
                    // The twelve values are bound in the same order as the column list, and that
                    // order must be kept if a column is added.
                    db.execSQL("insert into tovar (kod, tname, id_scan, fasov, article, grouptovar, co1, co2, co3, co4, co5, co6) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ",
                            new Object[]{rs.getString("kod"), sname, rs.getString("id_scan"), rs.getString("fasov"), art, rs.getString("grouptovar"),
                                    rs.getString("co1"), rs.getString("co2"), rs.getString("co3"), rs.getString("co4"), rs.getString("co5"), rs.getString("co6")});
                    // The counter is shared by all the copy methods, so it gives a running total
                    // across tables, not a per-table count.
                    i++;
                    Log.d("TST", sname);
                }
                db.setTransactionSuccessful();

            } catch (Exception ex) {
                toast(ex.toString());
            } finally {
                // When the connection or the server query throws, no transaction has begun yet,
                // and this check avoids ending one that doesn't exist. Ending a transaction that
                // wasn't marked successful undoes the delete and the inserts.
                if (db.inTransaction()) db.endTransaction();
                ConnectionClass.close(con);
            }
        } else {
            toast(context.getString(R.string.error_conn));
        }
        db.close();
    }

    //скачать 2 коды товара
    public void download_dop() {

        // Follows the same steps as download, but rebuilds dopscankod, which holds pairs of
        // product code and scan code.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Connection con = connectionClass.CONN(Main.getValpar("srv", context),
                Main.getValpar("db", context),
                Main.getValpar("login", context),
                Main.getValpar("pass", context));


        if (con!=null) {
            try {
                Statement stmt = con.createStatement();
                String query_new=Query.getTovar_dop();
                ResultSet rs = stmt.executeQuery(query_new);
                db.beginTransaction();
                db.execSQL("delete from dopscankod");
                while (rs.next()) {
                    // A null id_scan throws here, and the whole dopscankod copy is rolled back.
                    String scan = rs.getString("id_scan").replaceAll("'","");
                    db.execSQL("insert into dopscankod (kod, id_scan) values (?, ? ) ", new Object[]{rs.getString("kod"), scan});
                    i++;
                    Log.d("TST", rs.getString("kod")+", "+ rs.getString("id_scan"));
                }
                db.setTransactionSuccessful();

            } catch (Exception ex) {
                toast(ex.toString());
            } finally {
                if (db.inTransaction()) db.endTransaction();
                ConnectionClass.close(con);
            }
        } else {
            toast(context.getString(R.string.error_conn));
        }
        db.close();
    }

    //остатки
    public void download_ost() {

        // Follows the same steps as download, but rebuilds kart from the server's kod and kol
        // pairs.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Connection con = connectionClass.CONN(Main.getValpar("srv", context),
                Main.getValpar("db", context),
                Main.getValpar("login", context),
                Main.getValpar("pass", context));


        if (con!=null) {
            try {
                Statement stmt = con.createStatement();
                String query_new=Query.getOst();
                ResultSet rs = stmt.executeQuery(query_new);
                db.beginTransaction();
                db.execSQL("delete from kart");
                while (rs.next()) {
                    db.execSQL("insert into kart (kod, kol) values (?, ? ) ", new Object[]{rs.getString("kod"), rs.getString("kol")});
                    i++;
                    Log.d("TST", rs.getString("kod")+", "+ rs.getString("kol"));
                }
                db.setTransactionSuccessful();

            } catch (Exception ex) {
                toast(ex.toString());
            } finally {
                if (db.inTransaction()) db.endTransaction();
                ConnectionClass.close(con);
            }
        } else {
            toast(context.getString(R.string.error_conn));
        }
        db.close();
    }

    //группы товаров
    public void download_grouptov() {


        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Connection con = connectionClass.CONN(Main.getValpar("srv", context),
                Main.getValpar("db", context),
                Main.getValpar("login", context),
                Main.getValpar("pass", context));


        if (con!=null) {
            try {
                String query_new=Query.getSql_getGrouptov();
                // The group query takes one parameter, the "user" setting, so which groups are
                // copied depends on the user entered on the settings screen.
                PreparedStatement stmt_new = con.prepareStatement(query_new);
                stmt_new.setString(1, Main.getValpar("user", context));
                ResultSet rs = stmt_new.executeQuery();

                db.beginTransaction();
                db.execSQL("delete from grouptov");
                while (rs.next()) {
                    // A null grnm throws here and rolls back the whole grouptov copy.
                    String gname = rs.getString("grnm").replaceAll("'","");
                    db.execSQL("insert into grouptov (kod, grnm) values (?, ? ) ", new Object[]{rs.getString("kod"), gname});
                    i++;
                    Log.d("TST", rs.getString("kod")+", "+ rs.getString("grnm"));
                }
                db.setTransactionSuccessful();

            } catch (Exception ex) {
                toast(ex.toString());
            } finally {
                if (db.inTransaction()) db.endTransaction();
                ConnectionClass.close(con);
            }
        } else {
            toast(context.getString(R.string.error_conn));
        }
        db.close();
    }

    //отправить данные на сервер
    public void upload(){
        // Declared outside the loop. Each document overwrites it with the id fetched from the
        // server, or with null when that fails.
        String new_kod = null;
        // The local database is only opened after a connection succeeds, and it is closed inside
        // that branch.
        Connection con = connectionClass.CONN(Main.getValpar("srv", context),
                Main.getValpar("db", context),
                Main.getValpar("login", context),
                Main.getValpar("pass", context));

        if (con!=null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Documents are sent one by one. Each is marked flsync = 'T' after its header and all its
            // lines have reached the server.
            Cursor rs = db.rawQuery(Query.get_rev_send(), null);

            rs.moveToFirst();
            for (int ii = 0; ii < rs.getCount(); ii++) {
                // Set once the header is sent; a failing line clears it, so the document stays unsent.
                boolean sent = false;
                try {

                    //получить код реквизита
                Statement stmt = con.createStatement();
                ResultSet rs_doc =null;
                new_kod = null;

                // Reserves an id by reading Current_ID, adding one and writing it back. For
                // example, "41" becomes new_kod "42", and the counter is set to 42. If the query
                // returns no rows, new_kod stays null and the document isn't sent. A value that
                // isn't a number throws, which the catch turns into null.
                rs_doc = stmt.executeQuery(Query.New_kod_rev());
                while (rs_doc.next()) {
                    new_kod =  rs_doc.getString("Current_ID");
                    int n_k=Integer.parseInt(new_kod)+1;
                    new_kod=String.valueOf(n_k);
                    Statement st = con.createStatement();
                    st.execute("update Record_IDs set Current_ID = '"+new_kod+"' where Table_name = 'TSDSag' ");
                }
            } catch (Exception ex) {
                new_kod = null;
                toast(ex.toString());
            }
                // With no id, sent stays false. The line loop below still walks the lines and
                // counts them, but sends none of them.
                if (new_kod != null) try {

                    //отправить заголовок документа
                    String query_new= "insert into TSDSag(kod, num, data, klkod, typd) values(?,?,?,null,?);";
                    PreparedStatement stmt_new = con.prepareStatement(query_new);
                    stmt_new.setString(1, new_kod);
                    stmt_new.setString(2, rs.getString(rs.getColumnIndex("num")));
                    stmt_new.setString(3, rs.getString(rs.getColumnIndex("data")));
                    int typdok = rs.getInt(rs.getColumnIndex("typd"));
                    // A local typd of 3 is sent as 2; any other value is sent unchanged.
                    if (typdok==3) typdok=2;
                    stmt_new.setInt(4, typdok);
                    stmt_new.execute();
                    sent = true;
                } catch (Exception ex) {
                    toast(ex.toString());
                }

                // The local code is read here, before the cursor moves on, because the flag update
                // below needs this document's code.
                String local_kod =rs.getString(rs.getColumnIndex("kod"));
                //Получить содержимое документа и отправить его на сервер
                Cursor rs2 = db.rawQuery(Query.get_revD_send(local_kod), null);

                rs2.moveToFirst();

                // Each line carries new_kod, which links the TSDSod rows to their TSDSag header. A
                // failing line is reported and the document's later lines are not sent.
                for (int iii=0; iii<rs2.getCount(); iii++) {
                    if (sent) try {
                        String query_new = "insert into TSDSod(kod, id_scan, kodtov, kol, co) values(?,?,?,?,?);";
                        PreparedStatement stmt_new = con.prepareStatement(query_new);
                        stmt_new.setString(1, new_kod);
                        stmt_new.setString(2, rs2.getString(rs2.getColumnIndex("id_scan")));
                        stmt_new.setString(3, rs2.getString(rs2.getColumnIndex("kodtov")));
                        stmt_new.setString(4, rs2.getString(rs2.getColumnIndex("kol")));
                        // co is sent as a double, while the other line values are sent as strings.
                        stmt_new.setDouble(5, rs2.getDouble(rs2.getColumnIndex("co")));
                        stmt_new.execute();
                    } catch (Exception ex) {
                        sent = false;
                        toast(ex.toString());
                    }
                    rs2.moveToNext();
                    // The counter grows for skipped lines too, so progress always covers every
                    // local line.
                    i++;
                }
                rs2.close();

                // The cursor moves on before the update, which is why the update uses the saved
                // local_kod rather than reading from rs.
                rs.moveToNext();
                //изменить признак отправки документа на сервер
                if (sent) db.execSQL("update TSDSag set flsync = 'T' where kod = ?", new Object[]{local_kod});

           }
           rs.close();
           db.close();
           ConnectionClass.close(con);
        }else {
            toast(context.getString(R.string.error_conn));
        }
    }
}
