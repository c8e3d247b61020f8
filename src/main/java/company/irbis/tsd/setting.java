/*
 * Shows the stored connection and app settings in text fields and switches, and saves them back
 * when Save is tapped. Each field is loaded with Main.getValpar under a fixed key and written with
 * Main.setValpar under the same key. The three switches are stored as "T" or "F". After saving,
 * the screen shows a confirmation toast and closes itself.
 */
package company.irbis.tsd;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

public class setting extends Activity {

    DbHelper dbHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        final EditText tv_srv = (EditText) findViewById(R.id.etSrv);
        final EditText tv_db = (EditText) findViewById(R.id.etDb);
        final EditText tv_pass=(EditText) findViewById(R.id.etPass);
        final EditText tv_login=(EditText) findViewById(R.id.etLogin);
        final EditText setUser=(EditText) findViewById(R.id.setUser);
        final EditText setAdmin=(EditText) findViewById(R.id.passAdm);
        final EditText tv_addr_update=(EditText) findViewById(R.id.etUpdate);
        final EditText et_app_name=(EditText) findViewById(R.id.etName);

        final Switch sw_new_tov=(Switch) findViewById(R.id.sw_new_tov);
        final Switch sw_hide_kb=(Switch) findViewById(R.id.sw_hide_kb);
        final Switch sw_ignor_cu=(Switch) findViewById(R.id.sw_ignor_cu);


        // Each field starts with the value stored under its key, so reopening the screen shows the
        // last saved values.
        tv_srv.setText(Main.getValpar("srv", this));
        tv_db.setText(Main.getValpar("db", this));
        tv_pass.setText(Main.getValpar("pass", this));
        tv_login.setText(Main.getValpar("login", this));
        setUser.setText(Main.getValpar("user", this));
        setAdmin.setText(Main.getValpar("passAdmin", this));
        tv_addr_update.setText(Main.getValpar("addr_update", this));
        et_app_name.setText(Main.getValpar("appname", this));

        // Only an exact "T" checks a switch; any other stored value, such as "t" or an empty
        // string, leaves it unchecked.
        if (Main.getValpar("add_new_tov", this).equals("T")) sw_new_tov.setChecked(true); else sw_new_tov.setChecked(false);
        if (Main.getValpar("hide_kb", this).equals("T")) sw_hide_kb.setChecked(true); else sw_hide_kb.setChecked(false);
        if (Main.getValpar("ignor_cu", this).equals("T")) sw_ignor_cu.setChecked(true); else sw_ignor_cu.setChecked(false);

        Button btn = (Button) findViewById(R.id.btnSave);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String  srv = tv_srv.getText().toString();
                String  db = tv_db.getText().toString();
                String  pass = tv_pass.getText().toString();
                String  login = tv_login.getText().toString();
                String user = setUser.getText().toString();
                String admin = setAdmin.getText().toString();
                String addr_update = tv_addr_update.getText().toString();
                String appname = et_app_name.getText().toString();


                // Text is saved exactly as typed, with no trimming or checks, so an empty field is
                // stored as an empty string. These keys are read again by the sync code on every
                // connection.
                Main.setValpar("srv", srv, setting.this);
                Main.setValpar("db", db, setting.this);
                Main.setValpar("login", login, setting.this);
                Main.setValpar("pass", pass, setting.this);
                Main.setValpar("user", user, setting.this);
                Main.setValpar("passAdmin", admin, setting.this);
                Main.setValpar("addr_update", addr_update, setting.this);
                Main.setValpar("appname", appname, setting.this);

                // Switches are written as the same "T"/"F" pair that onCreate reads back, so a
                // value saved here shows correctly the next time the screen opens.
                if (sw_new_tov.isChecked()) Main.setValpar("add_new_tov", "T", setting.this); else Main.setValpar("add_new_tov", "F", setting.this);
                if (sw_hide_kb.isChecked()) Main.setValpar("hide_kb", "T", setting.this); else Main.setValpar("hide_kb", "F", setting.this);
                if (sw_ignor_cu.isChecked()) Main.setValpar("ignor_cu", "T", setting.this); else Main.setValpar("ignor_cu", "F", setting.this);

                Toast.makeText(setting.this, getText(R.string.saved), Toast.LENGTH_SHORT).show();
                // Leaving the screen with Back instead of Save discards all edits, because values
                // are only written in this handler.
                finish();
            }
        });



    }


}
