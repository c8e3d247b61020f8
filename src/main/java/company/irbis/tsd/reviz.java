/*
 * Entry screen for adding goods to the document whose code arrives as "koddok". A product is
 * looked up from a code entered with Enter or returned by an external barcode-scan intent (Scan),
 * or by article through the OK button (search_art). Each lookup fills ids, kodtov, fasov and art
 * and the labels, and shows the quantity already recorded for that product in this document. Save
 * inserts a row with the entered quantity and zero price using the last lookup's ids and kodtov,
 * then clears the form. Focus listeners keep the user in the code field until a product id is
 * shown.
 */
package company.irbis.tsd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class reviz extends AppCompatActivity {

    DbHelper dbHelper;

    /**
     * Set by the last successful lookup and checked by the save button; kodtov is cleared before
     * each lookup, so after a failed lookup save is refused even if ids still holds an earlier
     * value.
     */
    String ids = "";
    String kodtov = "";
    String fasov = "";
    String art = "";
    String koddok;
    InputMethodManager imm;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reviziya);
        koddok = getIntent().getExtras().getString("koddok");

        final EditText edittext = (EditText) findViewById(R.id.editReviz);
        final EditText edit_kol = (EditText) findViewById(R.id.Rkol);
        Button btn_save = (Button) findViewById(R.id.button);
        Button btn_ok = (Button) findViewById(R.id.btn_enter);

        final TextView name = (TextView) findViewById(R.id.RName);
        final TextView kod = (TextView) findViewById(R.id.tvKod);
        final TextView idscan = (TextView) findViewById(R.id.tvIdScan);
        final TextView count = (TextView) findViewById(R.id.findkol);
        final TextView etFasov = (TextView) findViewById(R.id.fasov);
        final TextView etArt = (TextView) findViewById(R.id.tvArt);

        // Placeholder in the same comma-decimal form as the counts that lookups format.
        count.setText("0,000");
        edit_kol.setText("1");

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        edittext.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Testing ACTION_DOWN handles Enter once per press instead of again on key
                // release.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    kodtov = "";
                    String ss = edittext.getText().toString();

                    // After a lookup the quantity resets to 1 and is selected, so typed digits
                    // replace it; returning true consumes the Enter.
                    if (!ss.equals("")) {

                        reviz.hideSoftKeyboard(reviz.this);
                        Scan(edittext.getText());
                        edittext.setText("");
                        edit_kol.setText("1");
                        showKeyboard(edit_kol);
                        edit_kol.selectAll();

                        return true;

                    } else {

                        reviz.hideSoftKeyboard(reviz.this);

                        name.setText(R.string.not_found);
                        PlaySound.playSound_fail(reviz.this);

                        kod.setText("");
                        edit_kol.selectAll();
                        idscan.setText("");
                        etArt.setText("");
                        etFasov.setText("");
                        reviz.hideSoftKeyboard(reviz.this);
                        edittext.requestFocus();

                    }

                }
                return false;
            }
        });

        edit_kol.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // A quantity longer than six characters is reset to 1; every Enter here is
                    // consumed, so it never moves focus on its own.
                    if (edit_kol.getText().length() > 6) {
                        edit_kol.setText("1");
                        edit_kol.selectAll();
                        edit_kol.requestFocus();
                        showKeyboard(edit_kol);
                    }

                    return true;
                }
                return false;
            }
        });

        // If the save button gains focus, for example through key navigation, focus goes back to
        // the quantity field.
        btn_save.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    edit_kol.requestFocus();

                }

            }
        });

        edit_kol.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    // When the product-id label compares equal to an empty string, focus is sent
                    // back to the code field, so a quantity cannot be typed before a lookup.
                    if (idscan.getText().equals("")) {

                        edittext.requestFocus();

                    } else {

                        showKeyboard(edit_kol);
                    }
                }

            }

        });

        // The OK button looks up the entered text as an article through search_art, not as a scan
        // code.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                kodtov = "";
                String ss = edittext.getText().toString();

                if (!ss.equals("")) {

                    hideSoftKeyboard(reviz.this);
                    search_art(edittext.getText());
                    edittext.setText("");
                    edit_kol.requestFocus();
                    edit_kol.setText("1");
                    showKeyboard(edit_kol);
                    edit_kol.selectAll();

                } else {

                    reviz.hideSoftKeyboard(reviz.this);

                    name.setText(R.string.not_found);
                    PlaySound.playSound_fail(reviz.this);

                    kod.setText("");
                    edit_kol.selectAll();
                    idscan.setText("");
                    etArt.setText("");
                    etFasov.setText("");
                    reviz.hideSoftKeyboard(reviz.this);
                    edittext.requestFocus();

                }

            }

        });

        Button btn_scan = (Button) findViewById(R.id.btn_scan);
        btn_scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Launches the ZXing scanner in product mode; the scanned text comes back in
                // onActivityResult.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                startActivityForResult(intent, 0);

            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String ss = edit_kol.getText().toString();

                // Save is refused when no product is selected, the quantity is empty, or it has
                // six or more characters, such as "100000"; the quantity then resets to 1.
                if (kodtov.equals("") || ids.equals("") || ss.equals("") || (ss.length() >= 6)) {
                    edit_kol.setText("1");
                    Toast.makeText(reviz.this, getString(R.string.error_save), Toast.LENGTH_LONG).show();
                    edit_kol.selectAll();
                    edit_kol.requestFocus();
                } else {

                    save_record(koddok, ids, kodtov, ss);

                }
            }
        });

    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        final EditText edit_kol = (EditText) findViewById(R.id.Rkol);

        if (resultCode == RESULT_OK) {
            // Only resultCode is checked; the "SCAN_RESULT" text is wrapped as an Editable so it
            // goes through the same Scan path as typed codes.
            String contents = intent.getStringExtra("SCAN_RESULT");

            Editable edt = new SpannableStringBuilder(contents);

            kodtov = "";
            Scan(edt);

            edit_kol.setText("1");
            edit_kol.selectAll();
            edit_kol.requestFocus();

            // задаем задачу
            Runnable tt = new Runnable() {
                @Override
                public void run() {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edit_kol, InputMethodManager.SHOW_IMPLICIT);

                }
            };

            // Posting the keyboard request 200 ms later lets it run once the window is focused
            // again after the scanner closes; a request made while the window lacks focus can be
            // ignored.
            edit_kol.postDelayed(tt, 200);

        }
    }

    /**
     * Looks the code up with getIDScan and, when that does not return exactly one row, retries
     * with getIDScan_dop; only a single-row result selects a product, while zero or several rows
     * count as not found.
     */
    public void Scan(Editable code) {

        final TextView name = (TextView) findViewById(R.id.RName);
        final TextView kod = (TextView) findViewById(R.id.tvKod);
        final TextView idscan = (TextView) findViewById(R.id.tvIdScan);
        final TextView count = (TextView) findViewById(R.id.findkol);
        final EditText edittext = (EditText) findViewById(R.id.editReviz);
        final TextView etFasov = (TextView) findViewById(R.id.fasov);
        final TextView etArt = (TextView) findViewById(R.id.tvArt);
        Cursor cursor;

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (code.equals("")) return;

        cursor = db.rawQuery(Query.getIDScan(String.valueOf(code)), null);
        cursor.moveToFirst();

        if (cursor.getCount() != 1) {
            cursor.close();
            cursor = db.rawQuery(Query.getIDScan_dop(String.valueOf(code)), null);
            cursor.moveToFirst();
        }

        if (cursor.getCount() == 1) {

            name.setText(cursor.getString(cursor.getColumnIndex("tname")));

            ids = cursor.getString(cursor.getColumnIndex("id_scan"));
            kodtov = cursor.getString(cursor.getColumnIndex("kod"));
            fasov = cursor.getString(cursor.getColumnIndex("fasov"));
            art = cursor.getString(cursor.getColumnIndex("article"));

            kod.setText(kodtov);
            idscan.setText(ids);
            etFasov.setText(fasov);
            etArt.setText(art);

            // Fetches the quantity already recorded for this product in the document as column
            // "ss"; a null sum shows "0,000", and "3" shows as "3,000" or "3.000" depending on
            // locale.
            Cursor cursor2 = db.rawQuery(Query.getCountRev(koddok, kodtov), null);

            cursor2.moveToFirst();

            if (cursor2.getCount() == 1) {

                String ss = cursor2.getString(cursor2.getColumnIndex("ss"));

                if (ss == null) {
                    count.setText("0,000");
                } else {
                    count.setText(String.format("%.3f", Double.valueOf(ss)));
                }
            }
            cursor2.close();

        } else {

            name.setText(R.string.not_found);
            PlaySound.playSound_fail(this);

            kod.setText("");
            idscan.setText("");
            etArt.setText("");
            etFasov.setText("");
            count.setText("0,000");
            edittext.requestFocus();

        }

        cursor.close();
        db.close();

    }

    /**
     * Same result handling as Scan, but with one getArtScan query by article and no second query.
     */
    public void search_art(Editable code) {

        final TextView name = (TextView) findViewById(R.id.RName);
        final TextView kod = (TextView) findViewById(R.id.tvKod);
        final TextView idscan = (TextView) findViewById(R.id.tvIdScan);
        final TextView count = (TextView) findViewById(R.id.findkol);
        final EditText edittext = (EditText) findViewById(R.id.editReviz);
        final TextView etFasov = (TextView) findViewById(R.id.fasov);
        final TextView etArt = (TextView) findViewById(R.id.tvArt);

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (code.equals("")) return;

        Cursor cursor = db.rawQuery(Query.getArtScan(String.valueOf(code)), null);
        cursor.moveToFirst();

        if (cursor.getCount() == 1) {

            name.setText(cursor.getString(cursor.getColumnIndex("tname")));

            ids = cursor.getString(cursor.getColumnIndex("id_scan"));
            kodtov = cursor.getString(cursor.getColumnIndex("kod"));
            fasov = cursor.getString(cursor.getColumnIndex("fasov"));
            art = cursor.getString(cursor.getColumnIndex("article"));

            kod.setText(kodtov);
            idscan.setText(ids);
            etFasov.setText(fasov);
            etArt.setText(art);

            Cursor cursor2 = db.rawQuery(Query.getCountRev(koddok, kodtov), null);

            cursor2.moveToFirst();

            if (cursor2.getCount() == 1) {

                String ss = cursor2.getString(cursor2.getColumnIndex("ss"));

                if (ss == null) {
                    count.setText("0,000");
                } else {
                    count.setText(String.format("%.3f", Double.valueOf(ss)));
                }
            }
            cursor2.close();

        } else {

            name.setText(R.string.not_found);
            PlaySound.playSound_fail(this);

            kod.setText("");
            idscan.setText("");
            etArt.setText("");
            etFasov.setText("");
            count.setText("0,000");
            edittext.requestFocus();

        }

        cursor.close();
        db.close();

    }

    /**
     * Shows the keyboard only when the "hide_kb" setting equals "F"; any other value leaves the
     * keyboard as it is.
     */
    public void showKeyboard(View view) {

        String hkb = Main.getValpar("hide_kb", this);

        if (hkb.equals("F")) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

    }

    /**
     * Static so any activity can use it; the window token comes from the focused view, so nothing
     * happens when no view has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Validates the quantity, inserts the document row, then resets the form for the next item.
     */
    public void save_record(String koddok, String ids, String kodtov, String kol) {

        final TextView name = (TextView) findViewById(R.id.RName);
        final TextView kod = (TextView) findViewById(R.id.tvKod);
        final TextView idscan = (TextView) findViewById(R.id.tvIdScan);
        final EditText edittext = (EditText) findViewById(R.id.editReviz);
        final EditText edit_kol = (EditText) findViewById(R.id.Rkol);
        final TextView count = (TextView) findViewById(R.id.findkol);
        final TextView etFasov = (TextView) findViewById(R.id.fasov);
        final TextView etArt = (TextView) findViewById(R.id.tvArt);

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Worked example: "2,5" becomes "2.5", passes Float.parseFloat and is passed to the insert
        // as that string.
        kol = kol.replace(",", ".");
        try {
            Float.parseFloat(kol);
        } catch (NumberFormatException e) {
            db.close();
            Toast.makeText(reviz.this, getString(R.string.error_save), Toast.LENGTH_LONG).show();
            edit_kol.selectAll();
            edit_kol.requestFocus();
            return;
        }

        // Every row saved here has price 0.
        float price = 0;

        db.execSQL(Query.qr_insDokD(koddok, ids, kodtov, kol, price));
        db.close();

        // Clears the product fields and restores the defaults, so the next save is refused until
        // another lookup succeeds.
        kod.setText("");
        name.setText("");
        idscan.setText("");
        edit_kol.setText("1");
        count.setText("0,000");
        edittext.requestFocus();
        etArt.setText("");
        etFasov.setText("");
        reviz.hideSoftKeyboard(this);
    }

}
