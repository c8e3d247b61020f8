/*
 * Lists weighing inventory documents from the local SQLite database and lets the user open,
 * create, delete or mark them for sending. onCreate wires the exit and new buttons, fills the
 * shared data list through create_list and binds that list to a MyAdapter on the ListView; tapping
 * a row or choosing edit sends the row's kod and label to revizD. The flow matches the ordinary
 * inventory list, differing in the list query qr_revlist_ves, the "вага" label, the insert
 * qr_insDok(3,0) and the "ВАГ " number prefix. Both screens draw document numbers from the same
 * num_rev setting, so numbers advance across both kinds.
 */
package company.irbis.tsd;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class list_reviziya_ves extends AppCompatActivity {
    private final static String LOG_DB = "DB";
    /**
     * Row maps with keys kod, str and sync; the adapter keeps a reference to this list, so it is
     * only ever cleared, appended to or trimmed in place.
     */
    List<Map<String, String>> data = null;
    MyAdapter ADAhere;
    DbHelper dbHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lst_reviziya_ves);
        // Created before create_list, which appends to it.
        data = new ArrayList<Map<String, String>>();
        Button btn_exit = (Button) findViewById(R.id.RExit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Button btn_new = (Button) findViewById(R.id.btn_new_R);
        btn_new.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               add_new();
            }
        });
        // Filled before the adapter is set so the list shows rows on first display.
        create_list();
        ListView basket =  (ListView) findViewById(R.id.lst_reviz);
        registerForContextMenu(basket);
        basket.setAdapter(ADAhere=new MyAdapter(this, data, R.layout.mainview, new String[] { },new int[] { }));
        basket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's map supplies the document key and label passed to the detail
                // screen.
                HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(position);
                String kod = (String) obj.get("kod");
                Intent intent = new Intent(list_reviziya_ves.this, revizD.class);
                intent.putExtra("kod", kod);
                intent.putExtra("full", (String) obj.get("str"));
                startActivity(intent);
            }
        });
    }

    /**
     * Appends one map per row of qr_revlist_ves and never clears data itself, so reloads clear it
     * first. For data "X" and num "7" the label is "Інв. вед. вага X №7".
     */
    public void create_list(){

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(Query.qr_revlist_ves(), null);
        // The loop runs getCount times, moving forward once per row; zero rows add nothing.
        cursor.moveToFirst();
        Log.d(LOG_DB, "count cursor =" + cursor.getCount());
        for (int q = 0; q < cursor.getCount(); q++) {
            Map<String, String> datanum = new HashMap<String, String>();
            datanum.put("kod", cursor.getString(cursor.getColumnIndex("kod")));
            datanum.put("str", "Інв. вед. вага " + cursor.getString(cursor.getColumnIndex("data")) + " №" + cursor.getString(cursor.getColumnIndex("num")));
            datanum.put("sync", cursor.getString(cursor.getColumnIndex("flsync")));
             data.add(datanum);
            cursor.moveToNext();
        }
        db.close();
        cursor.close();
    }
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Ids 1 to 4 here are the values switched on in onContextItemSelected.
        menu.add(0, 1, 0, R.string.m_add);//groupId, itemId, order, title
        menu.add(0, 2, 0, R.string.m_edit);
        menu.add(0, 3, 0, R.string.m_del);
        menu.add(0, 4, 0, R.string.m_send);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {  // Обработка контекстного меню
        // Position of the long-pressed row, used by edit, delete and send.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String kod="";
        switch (item.getItemId())
        {

            case 1: // Добавление
                add_new();
                return true;
            case 2: //Редактирование
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(info.position);
                kod = (String) obj.get("kod");
                Intent intent = new Intent(this, revizD.class);
                intent.putExtra("kod", kod);
                intent.putExtra("full", (String) obj.get("str"));
                startActivity(intent);
                return true;
            case 3: // Удаление
                // Nothing is deleted unless the user confirms in this dialog.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.confirm_delete);
                alertDialog.setMessage(R.string.confirm_delete2);
                alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The row and its kod are looked up when the yes button is pressed, and
                        // both delete statements run with that kod.
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        String kod = (String) ((HashMap<?, ?>) ADAhere.getItem(info.position)).get("kod");
                        //Удаление
                        dbHelper = new DbHelper(list_reviziya_ves.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.execSQL(Query.qr_delSod(kod));
                        db.execSQL(Query.qr_delSag(kod));
                        db.close();
                        // Removes only that position from data so the list matches the database
                        // without a fresh query.
                        data.remove(info.position);
                        ADAhere.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(), R.string.delete_ok, Toast.LENGTH_SHORT).show();

                    }
                });
                alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), R.string.delete_cancel, Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });
                alertDialog.show();
                return true;
            case 4: //Статус отправлять
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                kod = (String) ((HashMap<?, ?>) ADAhere.getItem(info.position)).get("kod");
                // Marks the document with flsync "F", then clears and reloads data so each row's
                // sync value comes from the database again.
                set_status("F",kod);
                data.clear();
                create_list();
                ADAhere.notifyDataSetChanged();

                return true;
        }

        return super.onContextItemSelected(item);

    }
    /**
     * Uses the shared num_rev value as the number and stores value plus one: num_rev "12" yields
     * document "ВАГ 12" and counter "13". A non-numeric stored value makes Integer.parseInt throw
     * before anything is inserted.
     */
    public void add_new(){
        String num_r=Main.getValpar("num_rev",this);
        Main.setValpar("num_rev",String.valueOf(Integer.parseInt(num_r)+1),this);
        // Trailing space in the pattern ends up in the stored timestamp.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
        String dt = dateFormat.format(new Date());
        ///заносим новый документ
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The number is prefixed with "ВАГ " before binding, so weighing documents carry text
        // numbers unlike the plain list.
        db.execSQL(Query.qr_insDok(3,0), new Object[]{"ВАГ "+num_r, dt});
        String koddok="";
        // The largest kod in TSDSag is taken as the key of the row just inserted, which depends on
        // the new row having the highest kod.
        Cursor cursor = db.rawQuery("select max(kod) kod from TSDSag ", null);
        cursor.moveToFirst();
        koddok = cursor.getString(cursor.getColumnIndex("kod"));
        cursor.close();
        db.close();
        data.clear();
        // Reloaded before reviz starts so the new entry is visible on return.
        create_list();
        ADAhere.notifyDataSetChanged();

        Intent intent = new Intent(this, reviz.class);
        intent.putExtra("koddok", koddok);
        startActivity(intent);

    }
    /**
     * Writes status into flsync of the TSDsag row matching koddok, both values passed as bound
     * parameters.
     */
    public void set_status(String status,String koddok){
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update TSDsag set flsync=? where kod =?", new Object[]{status, koddok});
        db.close();
    }
}
