/*
 * Screen for adding lines to one document, whose key koddok arrives in the launching intent. A
 * barcode comes from the text field (Enter) or from an external scanner app, and Scan looks it up;
 * the OK button looks up by article through search_art instead. Both lookups store the match in
 * the shared fields ids and kodtov, which the save button reads. save_record then inserts the row
 * and adds quantity times price to the document total. Pressing back hands koddok back to the
 * caller.
 */
package company.irbis.tsd;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class prihod extends AppCompatActivity {
    /**
     * Each lookup and each save makes a new DbHelper, opens its own database and closes it before
     * returning.
     */
    DbHelper dbHelper;
    InputMethodManager imm;
    /**
     * Key of the document being filled. It is read from the "koddok" extra in onCreate, passed to
     * every insert and returned to the caller in onBackPressed.
     */
    String koddok;
    /**
     * ids and kodtov are set by Scan or search_art and checked by the save button. kodtov empty
     * means no matched item, and that blocks saving when adding new items is off. fasov and art
     * only feed their text views.
     */
    String ids="",kodtov="",fasov="",art="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prihod);

        // The launching intent must carry extras holding "koddok", because they are read here
        // without a check.
        Bundle extras = getIntent().getExtras();
        koddok=extras.getString("koddok");
        final EditText edittext= (EditText) findViewById (R.id.editReviz);
        final EditText edit_kol=(EditText) findViewById(R.id.Rkol);
        Button btn_save=(Button)findViewById(R.id.button);
        Button btn_ok=(Button)findViewById(R.id.btn_enter);
        final TextView name=(TextView)findViewById (R.id.RName);
        final TextView kod=(TextView)findViewById (R.id.tvKod);
        final TextView idscan=(TextView)findViewById (R.id.tvIdScan);
        final EditText cena=(EditText)findViewById(R.id.Rcena);
        final TextView etFasov=(TextView)findViewById(R.id.fasov);
        final TextView etArt=(TextView)findViewById(R.id.tvArt);

        // Quantity defaults to 1, so a scan followed by save records one unit unless the user
        // edits it.
        edit_kol.setText("1");
        imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        edittext.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((event.getAction() == KeyEvent.ACTION_DOWN))
                {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER))
                    {
                        // kodtov is cleared before every lookup, so a failed lookup cannot leave
                        // the previous item's code to pass the save check.
                        kodtov="";

                        String ss =edittext.getText().toString();

                        // With text, the lookup runs and the barcode and price are cleared for the
                        // next entry, with the keyboard moved toward the quantity. Empty input
                        // shows not found, plays the failure sound, clears the item fields and
                        // returns focus to the barcode field.
                        if (!ss.equals(""))
                        {
                            hideSoftKeyboard(prihod.this);
                            Scan(edittext.getText());
                            edittext.setText("");
                            edit_kol.setText("1");
                            cena.setText("");
                            showKeyboard(edit_kol);
                            edit_kol.selectAll();
                            // Returning true consumes Enter only after a lookup. The empty branch
                            // falls through to false, so default key handling still runs.
                            return true;
                        } else {
                            hideSoftKeyboard(prihod.this);

                            name.setText(R.string.not_found);
                            PlaySound.playSound_fail(prihod.this);

                            kod.setText("");
                            edit_kol.selectAll();
                            idscan.setText("");
                            etArt.setText("");
                            etFasov.setText("");
                            hideSoftKeyboard(prihod.this);
                            edittext.requestFocus();
                        }
                    }
                }
                return false;
            }
        });
        // Enter in the quantity field is always consumed. A value longer than six characters, e.g.
        // "1234567", is replaced with "1" and reselected.
        edit_kol.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER)) {

                        if (edit_kol.getText().length() > 6) {
                            edit_kol.setText("1");
                            edit_kol.selectAll();
                            edit_kol.requestFocus();
                            showKeyboard(edit_kol);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        Button btn_scan=(Button)findViewById(R.id.btn_scan);
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts an external scanner app by its SCAN action. The scanned text comes back
                // through onActivityResult.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE"); // сканируем только штрих-коды товаров
                startActivityForResult(intent, 0);
            }
        });
        // Focus landing on the save button is passed back to the quantity field.
        btn_save.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edit_kol.requestFocus();
                }
            }
        });
        // While no item is shown (idscan is empty), focus on the quantity is sent back to the
        // barcode field, so a quantity cannot be typed before a scan.
        edit_kol.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (idscan.getText().equals("")) {
                        cena.selectAll();
                        edittext.requestFocus();
                    }
                }
            }
        });
        // Same guard for the price. Once an item is shown, the whole price is selected so typing
        // replaces it.
        cena.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    if (idscan.getText().equals("")) {
                        cena.selectAll();
                        edittext.requestFocus();
                    }else{
                        cena.selectAll();
                    }
                }
            }
        });
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ss=edit_kol.getText().toString();
                String cc=cena.getText().toString();
                // With add_new_tov "F", only a matched item may be saved, and its values are
                // checked here first. Otherwise the row goes to save_record with item code "0" and
                // only save_record's number check applies.
                if (Main.getValpar("add_new_tov",prihod.this).equals("F")){//если не разрешено добавлять новый товар
                    // With ignor_cu "T", the typed price is replaced by "1", so the price checks
                    // pass and the total grows by quantity times 1.
                    if (Main.getValpar("ignor_cu",prihod.this).equals("T")){//если игнорируем цены
                        cc="1";
                    }
                    // Rejects when no item matched, the quantity is empty or 8+ characters (e.g.
                    // "12345678"), or the price is empty or exactly "0,00". The quantity is then
                    // reset to 1 and refocused.
                    if(kodtov.equals("") || ids.equals("")||ss.equals("")||ss.length() >= 8||cc.equals("")||cc.equals("0,00")){
                        edit_kol.setText("1");
                        Toast t=Toast.makeText(prihod.this,getString(R.string.error_save),Toast.LENGTH_LONG);
                        t.show();
                        edit_kol.selectAll();
                        edit_kol.requestFocus();
                    }else{
                        save_record(koddok,ids,kodtov,ss,cc);
                    }
                }else{//добавлять можно то сохраняем без привязки
                    save_record(koddok,ids,"0",ss,cc);
                }
            }
        });
        // Looks up by article instead of barcode. Unlike the Enter path, the price field is left
        // as it was.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    kodtov = "";

                    String ss =edittext.getText().toString();

                    if (!ss.equals(""))
                    {
                        hideSoftKeyboard(prihod.this);
                        search_art(edittext.getText());
                        edittext.setText("");
                        edit_kol.requestFocus();
                        edit_kol.setText("1");
                        showKeyboard(edit_kol);
                        edit_kol.selectAll();
                    } else {
                        hideSoftKeyboard(prihod.this);
                        name.setText(R.string.not_found);
                        PlaySound.playSound_fail(prihod.this);
                        kod.setText("");
                        edit_kol.selectAll();
                        idscan.setText("");
                        etArt.setText("");
                        etFasov.setText("");
                        hideSoftKeyboard(prihod.this);
                        edittext.requestFocus();
                    }
                }
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu1, menu);
        return true;
    }
    /**
     * Calculator, settings and update are delegated to Main. Every item, known or not, is reported
     * as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Операции для выбранного пункта меню
        switch (item.getItemId()) {
            case R.id.mCalc:
                Main.ShowCalculator(prihod.this);
                break;
            case R.id.mSetting:
                Main.getSetting(prihod.this);
                break;
            case R.id.mUpdate:
                Main. getupdate(prihod.this);
                break;
            default:
                break;
        }
        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        final EditText edit_kol=(EditText) findViewById(R.id.Rkol);
        if (resultCode==RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            // Wraps the scanned string in an Editable, so the same Scan serves typed and scanned
            // codes.
            Editable edt =  new SpannableStringBuilder(contents);
            kodtov="";
            Scan(edt);
            edit_kol.setText("1");
            edit_kol.selectAll();
            edit_kol.requestFocus();
            // The show request runs through the view's queue 200 ms later, after the requestFocus
            // above. Unlike showKeyboard, it does not consult hide_kb.
            Runnable tt=new Runnable(){
                @Override
                public void run()
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edit_kol, InputMethodManager.SHOW_IMPLICIT);
                }
            };
            edit_kol.postDelayed(tt,200);
        }
    }
    /**
     * Looks up a barcode, first with getIDScan, then with getIDScan_dop when the first query does
     * not return exactly one row. When add_new_tov is "F", exactly one row fills the fields and
     * any other count shows not found. Otherwise the query rows are not used and the raw code
     * becomes ids.
     */
    public void Scan(Editable code){
        TextView name=(TextView)findViewById (R.id.RName);
        TextView kod=(TextView)findViewById (R.id.tvKod);
        final TextView idscan=(TextView)findViewById (R.id.tvIdScan);
        EditText edittext= (EditText) findViewById (R.id.editReviz);
        TextView etFasov=(TextView)findViewById(R.id.fasov);
        TextView etArt=(TextView)findViewById(R.id.tvArt);

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (code.equals("")) {
            return;
        }
        String Sql = Query.getIDScan(String.valueOf(code));
        Cursor cursor = db.rawQuery(Sql, null);

        cursor.moveToFirst();
        //Если не нашли по ШК то ищем по доп шк
        if (cursor.getCount() != 1) {
            Sql= Query.getIDScan_dop(String.valueOf (code));
            cursor.close();
            cursor = db.rawQuery(Sql, null);
            cursor.moveToFirst();
        }


        // Both queries run in either mode, but their rows are read only in this branch.
        if (Main.getValpar("add_new_tov",this).equals("F")) {//если не разрешено добавлять новый товар

            if (cursor.getCount() == 1) {
                    name.setText(cursor.getString(cursor.getColumnIndex("tname")));
                    // ids takes the row's id_scan value, which is not necessarily the typed code.
                    ids = cursor.getString(cursor.getColumnIndex("id_scan"));
                    kodtov = cursor.getString(cursor.getColumnIndex("kod"));
                    fasov = cursor.getString(cursor.getColumnIndex("fasov"));
                    art = cursor.getString(cursor.getColumnIndex("article"));
                    kod.setText(kodtov);
                    idscan.setText(ids);
                    etFasov.setText(fasov);
                    etArt.setText(art);
            } else {
                name.setText(R.string.not_found);
                PlaySound.playSound_fail(prihod.this);

                kod.setText("");
                idscan.setText("");
                etArt.setText("");
                etFasov.setText("");
                edittext.requestFocus();
            }
        }else{//разрешено добавлять по любому ШК

            name.setText("");
            // In add mode the scanned code itself becomes ids and kodtov stays empty. The save
            // button then stores "0" as the item code.
            ids = String.valueOf(code);
            kodtov = "";
            fasov = "";
            art = "";
            kod.setText("");
            idscan.setText(ids);
            etFasov.setText(fasov);
            etArt.setText(art);
        }
        cursor.close();
        db.close();
    }
    /**
     * Single lookup by article. Exactly one row fills the fields as in Scan, with no second query
     * and no add_new_tov check.
     */
    public void search_art(Editable code){
        TextView name=(TextView)findViewById (R.id.RName);
        TextView kod=(TextView)findViewById (R.id.tvKod);
        TextView idscan=(TextView)findViewById (R.id.tvIdScan);
        EditText edittext= (EditText) findViewById (R.id.editReviz);
        TextView etFasov=(TextView)findViewById(R.id.fasov);
        TextView etArt=(TextView)findViewById(R.id.tvArt);
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (code.equals("")) {
            return;
        }
        String Sql = Query.getArtScan(String.valueOf(code));
        Cursor cursor = db.rawQuery(Sql, null);
        cursor.moveToFirst();
        if(cursor.getCount()==1) {
            name.setText(cursor.getString(cursor.getColumnIndex("tname")));
            ids = cursor.getString(cursor.getColumnIndex("id_scan"));
            kodtov = cursor.getString(cursor.getColumnIndex("kod"));
            fasov = cursor.getString(cursor.getColumnIndex("fasov"));
            art = cursor.getString(cursor.getColumnIndex("article"));
            kod.setText(kodtov);
            idscan.setText(ids);
            etFasov.setText(fasov);
            etArt.setText(art);
        }else{
            name.setText(R.string.not_found);
            PlaySound.playSound_fail(prihod.this);
            kod.setText("");
            idscan.setText("");
            etArt.setText("");
            etFasov.setText("");
            edittext.requestFocus();
        }
        cursor.close();
        db.close();
    }
    /**
     * Forces the soft keyboard on only when hide_kb is "F". Any other value leaves the keyboard as
     * it is.
     */
    public void showKeyboard(View v) {
        if (Main.getValpar("hide_kb",this).equals("F")) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
    /**
     * Hides the keyboard for whichever view has focus. With no focused view nothing happens.
     */
    public static void hideSoftKeyboard(Activity activity) {

        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void save_record(String koddok,String ids,String kodtov,String kol,String cenaPr){
        TextView name=(TextView)findViewById (R.id.RName);
        TextView kod=(TextView)findViewById (R.id.tvKod);
        final TextView idscan=(TextView)findViewById (R.id.tvIdScan);
        final EditText edittext= (EditText) findViewById (R.id.editReviz);
        final EditText edit_kol=(EditText) findViewById(R.id.Rkol);
        final EditText cena=(EditText)findViewById(R.id.Rcena);
        final TextView etFasov=(TextView)findViewById(R.id.fasov);
        final TextView etArt=(TextView)findViewById(R.id.tvArt);
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Commas become dots so decimal-comma input parses; for example "2,5" becomes "2.5".
        cenaPr = cenaPr.replace(",",".");
        kol=kol.replace(",",".");
        // Parsing here only validates. On failure the database is closed, an error toast is shown
        // and nothing is written.
        try {
            Float.parseFloat(kol);
            Float.parseFloat(cenaPr);
        } catch (NumberFormatException e) {
            db.close();
            Toast.makeText(prihod.this,getString(R.string.error_save),Toast.LENGTH_LONG).show();
            edit_kol.selectAll();
            edit_kol.requestFocus();
            return;
        }

        db.execSQL(Query.qr_insDokD(koddok, ids, kodtov, kol, Float.parseFloat(cenaPr)));
        // The total is read from the first column of getSumDok, increased and written back with
        // qr_updateSumDok. Example: a total of 100.0, kol "2,5" and price "10,00" give 100.0 + 2.5
        // × 10.0 = 125.0. The product is computed in float.
        Cursor getsum=db.rawQuery(Query.getSumDok(koddok),null);
        getsum.moveToFirst();
        Double SO=getsum.getDouble(0);
        getsum.close();
        SO +=(Float.parseFloat(kol)* Float.parseFloat(cenaPr));
        db.execSQL(Query.qr_updateSumDok(koddok,SO));
        db.close();
        // Clearing idscan makes the focus guards send the user back to the barcode field for the
        // next item.
        kod.setText("");
        name.setText("");
        idscan.setText("");
        edit_kol.setText("1");
        etArt.setText("");
        etFasov.setText("");
        cena.setText("");
        edittext.requestFocus();
        hideSoftKeyboard(prihod.this);
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("koddok",koddok);
        setResult(RESULT_OK,returnIntent);
        finish();
    }
}
