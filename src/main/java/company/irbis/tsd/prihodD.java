/*
 * Shows the line items of the document whose code arrives in the "kod" extra, and lets the user
 * add, re-count, re-price and delete them. createListTov reads every row from the database into
 * the shared data list, which backs the SimpleAdapter ADAhere. Edits and deletes write to the
 * database first, then patch the matching map in data and notify the adapter instead of
 * re-querying. Adding launches the entry screen with request code 1, and onActivityResult reloads
 * the whole list for that code. Leaving returns RESULT_OK with the document code to the caller.
 */
package company.irbis.tsd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class prihodD extends AppCompatActivity {

    /**
     * Recreated before each database access; every method opens its own connection and closes it
     * before returning.
     */
    DbHelper dbHelper;
    /**
     * Built over data, so getItem(position) in the menu handlers returns the same map objects that
     * the edit handlers update through data.get(position).
     */
    SimpleAdapter ADAhere;
    List<Map<String, String>> data = null;

    /**
     * Document code taken from the launching intent; it is passed as "koddok" to the entry screen
     * and into every query, update and delete here.
     */
    String kod;
    // The entry screen that "add" opens: prihod here, reviz in revizD.
    Class<?> entry = prihod.class;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lst_reviziya_d);

        // The launching intent must carry extras; "full" is used only as the header text.
        kod = getIntent().getExtras().getString("kod");
        String fname = getIntent().getExtras().getString("full");
        TextView tvH = (TextView) findViewById(R.id.textView6);
        tvH.setText(fname);

        createListTov(kod);

        Button btn_exit = (Button) findViewById(R.id.button3);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });

        Button btn_new = (Button) findViewById(R.id.button2);
        btn_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the value onActivityResult tests before reloading the list.
                Intent intent = new Intent(prihodD.this, entry);
                intent.putExtra("koddok", kod);
                startActivityForResult(intent, 1);

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Only the request code is checked, so the list is reloaded even when the entry screen was
        // left without saving.
        if (requestCode == 1) {
            createListTov(kod);
        }
    }

    /**
     * Rebuilds data from scratch and installs a new adapter on every call, so rows added on the
     * entry screen appear after returning; with zero rows the loop never runs and the list is
     * empty.
     */
    public void createListTov(String kod) {

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(Query.qr_rev_detail(kod), null);
        cursor.moveToFirst();

        data = new ArrayList<Map<String, String>>();

        for (int q = 0; q < cursor.getCount(); q++) {
            Map<String, String> datanum = new HashMap<String, String>();

            datanum.put("tname", cursor.getString(cursor.getColumnIndex("tname")));
            String st = cursor.getString(cursor.getColumnIndex("kol"));
            // Worked example: a stored kol of "2.5" becomes "2.500", or "2,500" under a
            // comma-decimal default locale; the edit handlers swap the comma back before parsing.
            st = String.format("%.3f", Double.valueOf(st));
            datanum.put("kol", st);

            // The query column "co" is stored under the key "cu", which is the key the view binds
            // and the price editor reads and rewrites.
            st = cursor.getString(cursor.getColumnIndex("co"));
            st = String.format("%.6f", Double.valueOf(st));
            datanum.put("cu", st);
            datanum.put("id_scan", cursor.getString(cursor.getColumnIndex("id_scan")));
            datanum.put("kodtov", cursor.getString(cursor.getColumnIndex("kodtov")));
            datanum.put("article", cursor.getString(cursor.getColumnIndex("article")));
            datanum.put("fasov", cursor.getString(cursor.getColumnIndex("fasov")));
            // "unik" is not displayed, but together with "kodtov" and kod it identifies the row in
            // updates and deletes.
            datanum.put("unik", cursor.getString(cursor.getColumnIndex("unik")));

            data.add(datanum);

            cursor.moveToNext();

        }
        db.close();
        cursor.close();

        // Keys must stay in the same order as the view ids passed beside them; each key fills the
        // view at the same position.
        String[] fromwhere = {"tname", "kol", "cu", "kodtov", "id_scan", "article", "fasov"};

        ListView lstnakl = (ListView) findViewById(R.id.lst1);
        ADAhere = new SimpleAdapter(this, data, R.layout.delaildok, fromwhere,
                new int[]{R.id.tname, R.id.kol, R.id.cu, R.id.TVkodtov, R.id.tvScan, R.id.article, R.id.fasov});

        lstnakl.setAdapter(ADAhere);
        // Enables the long-press menu whose items onCreateContextMenu builds; the list's adapter
        // position identifies the chosen row.
        registerForContextMenu(lstnakl);
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item ids 1 to 4 are the values switched on in onContextItemSelected; changing one means
        // changing its case too.
        menu.add(0, 1, 0, R.string.m3_add);
        menu.add(0, 2, 0, R.string.m3_edit);
        menu.add(0, 3, 0, R.string.m3_edit2);
        menu.add(0, 4, 0, R.string.m3_del);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        HashMap<String, String> obj = (HashMap<String, String>) ADAhere
                .getItem(info.position);

        switch (item.getItemId()) {
            // Same action as the add button, including request code 1, so the list reloads on
            // return.
            case 1:

                Intent intent = new Intent(this, entry);
                intent.putExtra("koddok", kod);
                startActivityForResult(intent, 1);

                return true;

            case 2:
                EditTovarKol(item);
                return true;

            case 3:
                EditTovarCena(item);
                return true;

            case 4:

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.confirm_delete);
                alertDialog.setMessage(R.string.confirm_delete2);
                alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The position comes from the long-pressed row and is read when the user
                        // confirms, after the dialog has been shown.
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                                .getMenuInfo();

                        HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere
                                .getItem(info.position);

                        String kodtov = (String) obj.get("kodtov");
                        String unik = (String) obj.get("unik");

                        dbHelper = new DbHelper(prihodD.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.execSQL(Query.qr_delSod2(kod, kodtov, unik));
                        db.close();

                        // Removing by position keeps data and the screen in step with the database
                        // without re-running the list query.
                        data.remove(info.position);
                        ADAhere.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(), R.string.delete_ok, Toast.LENGTH_SHORT).show();
                    }
                });

                // нет
                alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Toast.makeText(getApplicationContext(), R.string.delete_cancel, Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });

                alertDialog.show();
                return true;
            default:

                return super.onContextItemSelected(item);
        }
    }

    /**
     * Shows a dialog prefilled with the row's displayed quantity; on confirm the new quantity is
     * written together with the row's displayed price, because qr_updateSod takes both values.
     */
    public void EditTovarKol(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere
                .getItem(info.position);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.confirm_edit_kol);
        alertDialog.setMessage(R.string.confirm_edit_kol2);
        alertDialog.setIcon(R.mipmap.ic_edit);

        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(60);
        alertDialog.setView(et);
        et.setText((String) obj.get("kol"));
        et.selectAll();
        et.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open for the dialog's field; both buttons hide it again through
        // the same InputMethodManager.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // кнопка ок
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                String kodtov = (String) obj.get("kodtov");
                String newkol = et.getText().toString();
                String unik = (String) obj.get("unik");
                String co = (String) obj.get("cu");

                dbHelper = new DbHelper(prihodD.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Double.parseDouble accepts only a dot, while the input and the locale-formatted
                // price may use a comma: "1,5" becomes "1.5" and parses to 1.5.
                String kol = newkol.replace(",", ".");
                String cu = co.replace(",", ".");
                // The parse only validates; on bad input the connection is closed, a cancel
                // message is shown, and neither the database nor the list changes.
                try {
                    Double.parseDouble(kol);
                } catch (NumberFormatException e) {
                    db.close();
                    Toast.makeText(getApplicationContext(), R.string.edit_cancel, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The price is the displayed "cu" text, so the stored price is the six-decimal
                // value shown, e.g. "12,345678" is stored as 12.345678.
                db.execSQL(Query.qr_updateSod(kod, kodtov, unik, Double.parseDouble(kol), Double.parseDouble(cu)));
                db.close();

                // Reformatted to three decimals so the edited row looks the same as rows built by
                // createListTov.
                data.get(info.position).put("kol", String.format("%.3f", Double.valueOf(kol)));

                ADAhere.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), R.string.edit_ok, Toast.LENGTH_SHORT).show();

            }
        });

        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                Toast.makeText(getApplicationContext(), R.string.edit_cancel, Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        });

        alertDialog.show();

    }

    /**
     * Works like EditTovarKol with the roles swapped: the user enters the price, and the quantity
     * is taken from the row's displayed "kol" text.
     */
    public void EditTovarCena(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere
                .getItem(info.position);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.confirm_edit_price);
        alertDialog.setMessage(R.string.confirm_edit_price2);
        alertDialog.setIcon(R.mipmap.ic_edit);

        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(60);
        alertDialog.setView(et);
        et.setText((String) obj.get("cu"));
        et.selectAll();
        et.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                String kodtov = (String) obj.get("kodtov");
                String newcena = et.getText().toString();
                String unik = (String) obj.get("unik");
                String kol = (String) obj.get("kol");

                dbHelper = new DbHelper(prihodD.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Worked example: a displayed quantity "2,500" becomes "2.500" and is passed as
                // 2.5 beside the new price.
                String kol_1 = kol.replace(",", ".");
                String cu = newcena.replace(",", ".");
                try {
                    Double.parseDouble(cu);
                } catch (NumberFormatException e) {
                    db.close();
                    Toast.makeText(getApplicationContext(), R.string.edit_cancel, Toast.LENGTH_SHORT).show();
                    return;
                }

                db.execSQL(Query.qr_updateSod(kod, kodtov, unik, Double.parseDouble(kol_1), Double.parseDouble(cu)));
                db.close();

                // Six decimals, matching the price formatting in createListTov.
                data.get(info.position).put("cu", String.format("%.6f", Double.valueOf(cu)));

                ADAhere.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), R.string.edit_ok, Toast.LENGTH_SHORT).show();

            }
        });

        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                Toast.makeText(getApplicationContext(), R.string.edit_cancel, Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        });

        alertDialog.show();

    }

    /**
     * The result must be set before finish() for the caller to receive the document code; the exit
     * button also ends here.
     */
    public void onBackPressed() {

        Intent intent = new Intent();
        intent.putExtra("koddok", kod);
        setResult(RESULT_OK, intent);
        finish();

    }
}
