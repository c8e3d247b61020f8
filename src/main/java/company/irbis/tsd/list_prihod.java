/*
 * Shows the receipt documents (TSDSag headers with typd 1), newest first, and lets the user
 * create, open, delete, rename or mark them for sending. create_list reads the headers into data,
 * a list of string maps that MyAdapter displays, and every change clears and refills that same
 * list before notifyDataSetChanged. Tapping a row opens prihodD with the header's kod, label and
 * total. add_new takes the next number from the num_prihod setting, inserts a header and opens
 * prihod for the new document. Both child screens use request code 1, and onActivityResult reloads
 * the list when a child returns an Intent.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class list_prihod extends AppCompatActivity {
    /**
     * Replaced with a new DbHelper before each database action in this class.
     */
    DbHelper dbHelper;
    private static final String LOG_DB = "DB";
    MyAdapter ADAhere;
    /**
     * The same list object is handed to the adapter, so refreshes clear and refill it in place
     * rather than assign a new list.
     */
    List<Map<String, String>> data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lst_reviziya);
        data = new ArrayList<Map<String, String>>(); // список документов прихода
        Button btn_exit = (Button) this.findViewById(R.id.RExit);
        btn_exit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onBackPressed();
            }
        });
        Button btn_new=(Button) this.findViewById(R.id.btn_new_R);
        btn_new.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                add_new();
            }
        });
        // Fills data before the adapter is built. create_list does not touch ADAhere, so this
        // order is needed only for the first display.
        create_list();
        ListView basket = (ListView) findViewById(R.id.lst_reviz);
        registerForContextMenu(basket);
        ADAhere= new MyAdapter(this, data, R.layout.mainview, new String[] {}, new int[] {});
        basket.setAdapter(ADAhere);
        basket.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick (AdapterView<?> parent, final View view,final int position, long id){
                // The cast works because create_list stores each row as a HashMap. The row's kod,
                // label and formatted total travel to prihodD as extras.
                HashMap<String, Object> obj =  (HashMap)ADAhere.getItem(position);
                String kod  = (String) obj.get("kod");
                Intent intent = new Intent (list_prihod.this, prihodD.class);
                intent.putExtra("kod", kod);
                intent.putExtra("full", (String) obj.get("str"));
                intent.putExtra("sumdok", (String) obj.get("sumdok"));
                // Request code 1 is the only one that onActivityResult reacts to.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mCalc:
                Main.ShowCalculator(this);
                break;
            case R.id.mSetting:
                Main.getSetting(this);
                break;
            case R.id.mUpdate:
                Main.getupdate(this);
                break;
            default:
                break;
        }
        return true;
    }

    public void create_list(){
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Header rows come newest first by data, and only those with typd 1.
        Cursor cursor = db.rawQuery(Query.qr_prihlist(), null);
        cursor.moveToFirst();
        Log.d(LOG_DB, "count cursor =" + cursor.getCount());
        int q = 0;
        // Walks by counting up to getCount. With no headers, the loop body never runs.
        while (q < cursor.getCount()) {
            Map<String, String> datanum = new HashMap<String, String>();
            datanum.put("kod", cursor.getString(cursor.getColumnIndex("kod")));
            // The label shown in the list is the word Прибуток, then the header date and № with
            // the document number.
            datanum.put("str", "Прибуток  "+cursor.getString(cursor.getColumnIndex("data"))+" №"+cursor.getString(cursor.getColumnIndex("num")));
            datanum.put("num", cursor.getString(cursor.getColumnIndex("num")));
            // Parses SO and formats it with two decimals in the default locale, so 12.5 becomes
            // 12.50. A NULL SO makes Double.valueOf throw.
            datanum.put("sumdok",  String.format("%.2f", Double.valueOf(cursor.getString(cursor.getColumnIndex("SO")))));
            datanum.put("sync", cursor.getString(cursor.getColumnIndex("flsync")));
            data.add(datanum);
            q = q + 1;
            cursor.moveToNext();
        }
        db.close();
        cursor.close();
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v,
                                     ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item ids 1 to 5 given here are the ones that onContextItemSelected switches on.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.m2_add);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.m2_edit);
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.m2_del);
        menu.add(Menu.NONE, 4, Menu.NONE, R.string.m_send);
        menu.add(Menu.NONE, 5, Menu.NONE, R.string.renameDok);

    }
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Read once for the long-pressed row. Case 5 uses this value directly.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final AlertDialog.Builder alertDialog;
        switch (item.getItemId()) {
            case 1: //Добавить Строку
                add_new();
                return true;
            case 2:
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // Unlike a tap on the row, this path does not pass the sumdok extra.
                HashMap<String, Object> obj =  (HashMap)ADAhere.getItem(info.position);
                String kod  = (String) obj.get("kod");
                final Intent intent = new Intent (this, prihodD.class);
                intent.putExtra("kod", kod);
                intent.putExtra("full", (String) obj.get("str"));
                startActivityForResult(intent, 1);
                return true;
            case 3:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.confirm_delete);
                alertDialog.setMessage(R.string.confirm_delete2);
                alertDialog.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Read again from the captured item when the user confirms, so the row is
                        // the one long-pressed.
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        HashMap<String, Object> obj =  (HashMap)ADAhere.getItem(info.position);
                        String kod  = (String) obj.get("kod");
                        dbHelper = new DbHelper(list_prihod.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // Lines go first and the header second, both removed by the same kod.
                        db.execSQL(Query.qr_delSod(kod));
                        db.execSQL(Query.qr_delSag(kod));
                        db.close();
                        // Removes the row by adapter position. This matches the list index because
                        // the adapter was built on data itself.
                        data.remove(info.position);
                        ADAhere.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(), R.string.delete_ok,  Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), R.string.delete_cancel,  Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });
                alertDialog.show();
                return true;
            case 4: // выгрузка данного документа
            {
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                HashMap<String, Object> obj2 =  (HashMap)ADAhere.getItem(info.position);
                String kod2  = (String) obj2.get("kod");
                // Sets flsync to 'F', the value that Query.get_rev_send and getCountDok select for
                // upload. The list is then reloaded so each row's sync value reflects it.
                set_status("F", kod2);
                data.clear();
                create_list();
                ADAhere.notifyDataSetChanged();
            }
            return true;
            case 5: //  редактировать номер документа
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle("Номер документа");
                builder1.setMessage("Укажите номер документа");
                builder1.setCancelable(true);
                final HashMap<String, Object> obj3 =  (HashMap)ADAhere.getItem(info.position);
                final String kod3  = (String) obj3.get("kod");

                final EditText et = new EditText(this);
                et.setInputType(InputType.TYPE_CLASS_TEXT);
                InputFilter[] ifa = new InputFilter[1];
                // Limits a new number to 45 characters here, while add_new allows 60.
                ifa[0] = new InputFilter.LengthFilter(45);
                et.setFilters(ifa);
                builder1.setView(et);
                et.setText((String) obj3.get("num"));
                et.selectAll();
                et.setFocusable(true);
                et.setFocusableInTouchMode(true);
                et.requestFocus();
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                builder1.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                        String num = et.getText().toString();
                        // записываем в базу
                        dbHelper = new DbHelper(list_prihod.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // Binds the new number and kod as parameters, so quotes in the input need
                        // no doubling.
                        db.execSQL( "update TSDSag set num = ? where kod = ?", new Object[] {num, kod3} );
                        db.close();
                        data.clear();
                        create_list();
                        ADAhere.notifyDataSetChanged();
                    }
                });
                builder1.setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                        Toast.makeText(getApplicationContext(), R.string.canceled, Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });
                AlertDialog alert11 = builder1.create();
                alert11.show();
                break;
            default:
                break;
        }
        // Cases 1 to 4 return true themselves. Case 5 and unknown ids reach super.
        return super.onContextItemSelected(item);
    }

    public void add_new(){
        // Integer.parseInt throws if the stored num_prihod is not an integer.
        final String num_r = Main.getValpar("num_prihod", this);
        // The counter advances before the dialog is confirmed, so a cancelled dialog still uses up
        // a number. With 7 stored, the dialog shows 7 and 8 is saved.
        Main.setValpar("num_prihod", String.valueOf(Integer.parseInt(num_r)+1), this);

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(R.string.num_dok);
        builder1.setMessage(R.string.num_dok2);
        builder1.setCancelable(true);

        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        InputFilter[] ifa = new InputFilter[1];
        ifa[0] = new InputFilter.LengthFilter(60);
        et.setFilters(ifa);
        builder1.setView(et);
        et.setText(num_r);
        et.selectAll();
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        builder1.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                String num = et.getText().toString();
                // The pattern ends with a space, which becomes part of the stored date text.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
                String dt = dateFormat.format(new Date());

                dbHelper = new DbHelper(list_prihod.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Creates a header with typd 1, klkod 0 and SO 0, with num and dt bound to the two
                // placeholders.
                db.execSQL(Query.qr_insDok(1, 0), new Object[]{num, dt});
                // Takes the largest kod as the key of the header just inserted.
                Cursor cursor = db.rawQuery("select max(kod) kod from TSDSag ", null);
                cursor.moveToFirst();
                String koddok =  cursor.getString(cursor.getColumnIndex("kod"));
                cursor.close();
                db.close();

                data.clear();
                create_list();
                ADAhere.notifyDataSetChanged();
                // A new document opens prihod with a koddok extra, while an existing one opens
                // prihodD with kod.
                Intent intent = new Intent(list_prihod.this, prihod.class);
                intent.putExtra("koddok", koddok);
                startActivityForResult(intent, 1);
            }
        });
        builder1.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                Toast.makeText(getApplicationContext(), R.string.cancel_dok, Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    public void set_status(String status, String koddok) {
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLite matches table names without regard to case, so TSDsag refers to TSDSag.
        db.execSQL("update TSDsag set flsync=? where kod =?", new Object[] {status, koddok}) ;
        db.close();
    }
    /** Called when an activity started, is now finished */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parameter named data shadows the field, hence this.data below. A child that returns
        // no Intent leaves the list as it is.
        if (requestCode == 1) {
            if (data == null){
                return;
            }
            this.data.clear();
            create_list();
            ADAhere.notifyDataSetChanged();
        }
    }
}
