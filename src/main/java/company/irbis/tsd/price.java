/*
 * Shows price and stock for a product identified by barcode. A code arrives either as text ending
 * with Enter in the edit field or as the result of an external scanner activity, and both paths
 * call Scan. Scan finds the product in the local database (main query, then a second query), shows
 * its name, kod and co2 price, reads local stock, asks a remote server through ConnectionClass for
 * a quantity, and shows local stock minus that quantity. Focus listeners on the back button and
 * the checkbox hand focus back to the edit field so keyed-in scanner input keeps landing there;
 * ticking the checkbox clears the shown product.
 */
package company.irbis.tsd;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class price  extends AppCompatActivity {
String IDSCAN;
DbHelper dbHelper;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_price);
        final CheckBox check_cena=(CheckBox) findViewById(R.id.checkBox);


        // Keeps the soft keyboard hidden at start, since codes are expected to come in as key
        // events.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final EditText edittext= (EditText) findViewById(R.id.editText);
        edittext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Unchecked before each lookup so a later tick on the checkbox clears the new
                    // result.
                    check_cena.setChecked(false);
                    // Perform action on key press
                    IDSCAN=edittext.getText().toString();
                    Scan(edittext.getText());
                    // Emptied and refocused so the next code starts from a blank field.
                    edittext.setText("");
                    edittext.requestFocus();

                    return true;
                }
                // Other keys are not consumed and reach the field as usual.
                return false;
            }
        });
        Button btn_exit = (Button) findViewById(R.id.btn_back);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Whenever the back button gains focus, focus is sent back to the input field.
        btn_exit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext.requestFocus();
                }
            }
        });

        check_cena.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext.requestFocus();
                }
            }
        });
        check_cena.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView name = (TextView) findViewById(R.id.tname);
                TextView kod =(TextView) findViewById(R.id.tkod);
            // is the checkbox checked?
            if (check_cena.isChecked() && !kod.getText().toString().equals("") && name.length()>1) {

                clear_all();

                System.out.println("Checked");


            } else {
                System.out.println("Un-Checked");
            }
        }
    });

        Button btn_scan= (Button) findViewById(R.id.btn_scan2);
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the ZXing scan activity in product mode; the result comes back in
                // onActivityResult with request code 0.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                startActivityForResult(intent, 0);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        final CheckBox check_cena=(CheckBox) findViewById(R.id.checkBox);
        final EditText edittext= (EditText) findViewById(R.id.editText);
        // Only a successful scan is handled; a cancelled scan leaves the screen as it was. The
        // text is wrapped in an Editable because Scan takes one.
        if (resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");

            Editable edt = new SpannableStringBuilder(contents);
            check_cena.setChecked(false);
            Scan(edt);
            edittext.setText("");
            edittext.requestFocus();
        }
    }

    /**
     * kolvo and kolvo_oper start at "0", so any quantity that cannot be read counts as zero in the
     * final difference.
     */
    public void Scan(Editable code)  {
        TextView name = (TextView) findViewById(R.id.tname);
        TextView kod =(TextView) findViewById(R.id.tkod);
        TextView cena2 =(TextView) findViewById(R.id.co2);
        TextView prod =(TextView) findViewById(R.id.oper);
        TextView cena6 =(TextView) findViewById(R.id.co6);

        String kolvo="0";

        String kolvo_oper="0";

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // ищем товар по штрихкоду, получаем Cursor
        Cursor cursor = db.rawQuery(Query.getIDScan(String.valueOf(code)), null);
        cursor.moveToFirst();
        ////ищем в остальном
        if (cursor.getCount()!=1) {
            cursor.close();
            cursor = db.rawQuery(Query.getIDScan_dop(String.valueOf(code)), null);
            cursor.moveToFirst();
        }
        if (cursor.getCount()==1) {
            name.setText(cursor.getString(cursor.getColumnIndex("tname")));
            String kodt=cursor.getString(cursor.getColumnIndex("kod"));
            kod.setText(kodt);
            // "%.2f%n" gives two decimals plus a line separator: 12.5 shows as "12.50" followed by
            // a newline.
            cena2.setText(String.format("%.2f%n", cursor.getFloat(cursor.getColumnIndex("co2"))));
            ///получаем  остатки из локальной базы
            cursor.close();
            cursor = db.rawQuery(Query.getStock(kodt), null);
            cursor.moveToFirst();
            Log.d("TST", kodt);
            // Local stock is taken only when exactly one row returns, and a null value is turned
            // into "0".
            if (cursor.getCount()==1) {
                kolvo = cursor.getString(cursor.getColumnIndex("kolvo"));
                if (kolvo==null){kolvo="0";}
                Log.d("TST", kolvo);
            }
            ///получаем остатки из сервера
            ConnectionClass connectionClass = new ConnectionClass();
            // Server, database, login and password come from stored settings; a null connection
            // shows no_connect in red and leaves the remote quantity at "0".
            Connection con = connectionClass.CONN(Main.getValpar("srv", this),Main.getValpar("db", this),Main.getValpar("login", this),Main.getValpar("pass", this));
            if (con != null) {
                try {
                    Statement stmt = con.createStatement();
                    String query_new = Query.getOpergurn(kodt);
                    ResultSet rs = stmt.executeQuery(query_new);
                    Log.d("TST", kodt);
                    // Each returned row overwrites kolvo_oper and the displayed text, so the last
                    // row's value is the one used.
                    while (rs.next()) {
                        String kol = rs.getString("kolvo");

                        if (kol==null){kol="0";}
                        kolvo_oper=kol;
                        Log.d("TST", kol);
                        prod.setText(kolvo_oper);
                        prod.setTextColor(Color.BLUE);

                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    prod.setText(R.string.no_connect);
                    prod.setTextColor(Color.RED);
                } finally {
                    // Runs after success or an SQLException, so the connection is closed on both
                    // paths.
                    ConnectionClass.close(con);
                }
            } else {
                prod.setText(R.string.no_connect);
                prod.setTextColor(Color.RED);
            }
            // Local stock minus remote quantity: local "10" and remote "3.5" give 6.5, shown as
            // "6.50". parseFloat throws if either value is not numeric text.
            float k=Float.parseFloat(kolvo)-Float.parseFloat(kolvo_oper);

            cena6.setText(String.format("%.2f%n", k));
        } else {
            // Not found: message in the name field, failure sound, and the other fields emptied.
            name.setText(R.string.not_found);
            PlaySound.playSound_fail(this);
            kod.setText("");
            prod.setText("");
            cena2.setText("");
            cena6.setText("");
        }
        cursor.close();
        db.close();
    }
    /**
     * Empties name, kod, price and difference fields; the remote quantity field keeps its text.
     */
    public void clear_all(){
        TextView name = (TextView) findViewById(R.id.tname);
        TextView kod =(TextView) findViewById(R.id.tkod);
        TextView cena2 =(TextView) findViewById(R.id.co2);
        TextView cena6 =(TextView) findViewById(R.id.co6);
        name.setText("");
        kod.setText("");
        cena2.setText("");
        cena6.setText("");
    }
}
