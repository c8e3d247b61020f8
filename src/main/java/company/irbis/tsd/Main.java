/*
 * Drives the terminal's start screen: it prepares the local SQLite store, shows how many goods are
 * held locally and when data was last downloaded, and starts the work screen, the two-way exchange
 * with the remote SQL server, the password-guarded settings, an update download and a calculator.
 * initDB must run first, because getValpar, setCount and getMaxCount3 read the tables and setting
 * rows it creates. A download or upload first totals the rows to move, checks that the server
 * answers, then opens a progress dialog and starts a syncDB run on a new thread. The static
 * count_tov (target) and syncDB.i (counter) are shared by the sync thread and ProgressBarAsync,
 * which polls them until the counter reaches the target.
 */
package company.irbis.tsd;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Main extends AppCompatActivity {
    /**
     * One helper serves every remote connection here; each connection it opens is closed by its
     * caller right after use.
     */
    ConnectionClass connectionClass  = new ConnectionClass();
    /**
     * Reassigned by initDB and setCount; getMaxCount3 relies on it already being set, which
     * onCreate guarantees.
     */
    DbHelper dbHelper;
    /**
     * Both are replaced on every createProgressDialog call, so only the latest sync is tracked.
     */
    private ProgressBarAsync mProgressbarAsync;
    private ProgressDialog mProgressDialog;

   /**
    * Target value for the progress poll. It is written by the UI thread and the sync threads and
    * read by the AsyncTask thread, so it is volatile to make each write visible.
    */
   public static volatile int count_tov = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Runs before setCount and getValpar, since both read tables and setting rows that initDB
        // creates on first launch.
        initDB();
        setCount();
        // The seeded value is a single space, so the title stays blank until the setting is
        // changed.
        String appname =  getValpar("appname",Main.this);
        setTitle(appname);

        Button btn_work = (Button) findViewById(R.id.btn_work);
        btn_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Main.this, work.class);
                startActivity(intent);
            }
        });

        Button btn_donwl = (Button) findViewById(R.id.btn_download);
        btn_donwl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(Main.this)
                        .setTitle("Обмін даними")
                        .setMessage("Ви дійсно бажаєте синхронізуватися?")

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        // A null listener allows the button to dismiss the dialog and take no further action.
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                                // Restarts the shared counter so the progress poll starts from
                                // zero for this run.
                                syncDB.i = 0;
                                // The dialog maximum is the sum of four remote counts, each using
                                // its own connection. A count that fails adds 0. Example: 1000
                                // goods + 200 extra scan codes + 800 stock rows + 30 groups gives
                                // a maximum of 2030.
                                count_tov = getMaxCount()+getMaxCount2()+getMaxCount_ost()+getMaxCount_grouptov();
                                // This connection only tests that the server answers and is closed
                                // at once; syncDB receives just the activity, not this connection.
                                Connection con = connectionClass.CONN(getValpar("srv", Main.this),
                                        getValpar("db", Main.this), getValpar("login", Main.this), getValpar("pass", Main.this));
                                if (con != null) {
                                    ConnectionClass.close(con);
                                    // The dialog and poll start after count_tov is set, so the
                                    // poll compares against the final target.
                                    createProgressDialog(count_tov,"Завантаження даних");
                                    Thread myThread = new Thread(new Runnable() {
                                        public void run() {


                                            // The four steps run one after another on this single
                                            // thread, all adding to the same counter the dialog
                                            // shows.
                                            syncDB sync = new syncDB(Main.this);
                                            sync.download();
                                            sync.download_dop();
                                            sync.download_grouptov();
                                            sync.download_ost();
                                            // The copies are over, even if one stopped early: the progress poll ends.
                                            count_tov = syncDB.i;

                                            // Saving the timestamp and refreshing the counters
                                            // touch views, so this work is posted back to the UI
                                            // thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The pattern has a trailing space. The text is
                                                    // stored as is under lastDownload and shown by
                                                    // setCount.
                                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
                                                    setValpar("lastDownload", dateFormat.format(new Date()), Main.this);
                                                    setCount();
                                                }
                                            });

                                        }
                                    });
                                    myThread.start();
                                } else  Toast.makeText(Main.this,R.string.error_conn,Toast.LENGTH_LONG).show();
                            }

                        })
                        .create()
                        .show();
            }
        });



        Button btn_upl = (Button) findViewById(R.id.btn_upload);
        btn_upl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(Main.this)
                        .setTitle("Вивантаження даних")
                        .setMessage("Ви дійсно бажаєте синхронізуватися?")

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        // A null listener allows the button to dismiss the dialog and take no further action.
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                                // For an upload the target is a count of local documents, not of
                                // server rows.
                                syncDB.i=0;
                                count_tov = getMaxCount3();
                                Connection con = connectionClass.CONN(getValpar("srv", Main.this),
                                        getValpar("db", Main.this), getValpar("login", Main.this), getValpar("pass", Main.this));
                                if (con != null) {
                                    ConnectionClass.close(con);
                                    createProgressDialog(count_tov,"Вивантаження даних");
                                    Thread myThread2 = new Thread(new Runnable() {
                                        public void run() {


                                            syncDB sync = new syncDB(Main.this);
                                            sync.upload();
                                            // Ends the poll the same way as the download. No
                                            // timestamp is saved and the counters are not
                                            // refreshed after an upload.
                                            count_tov = syncDB.i;
                                        }
                                    });
                                    myThread2.start();
                                } else  Toast.makeText(Main.this,R.string.error_conn,Toast.LENGTH_LONG).show();

                            }
                        })
                        .create()
                        .show();
            }
        });

        Button btn_exit = (Button) findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The exit button goes through the same confirmation as the Back key.
               onBackPressed();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu1, menu);

        return true;
    }

    /**
     * Static, so any screen can ask for the admin password with its own context. The stored
     * password is read once, when the dialog is built. An exact, case-sensitive match opens the
     * settings screen; any other input shows a toast.
     */
    public static void getSetting (final Context context){


        final String passAdmin = getValpar("passAdmin",context);

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.passAdmin);
        final EditText et = new EditText(context);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(60);

        adb.setView(et);
        et.requestFocus();

        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String enter_pass = et.getText().toString();

                if (enter_pass.equals(passAdmin))
                {
                     Intent intent = new Intent(context, setting.class);
                     context.startActivity(intent);

                }
                else
                {
                    Toast.makeText(context,context.getString(R.string.wrong_pass),Toast.LENGTH_LONG).show();


                }



            }
        });
        adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();

                Toast.makeText(context,context.getString(R.string.canceled),Toast.LENGTH_LONG).show();
            }
        });
        adb.show();

    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("Залишити застосунок?")
                .setMessage("Ви дійсно бажаєте вийти?")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                // A null listener allows the button to dismiss the dialog and take no further action.
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        // Kills the whole process rather than finishing this activity, so any
                        // other open screens of the app end with it.
                        android.os.Process.killProcess(android.os.Process.myPid());

                    }
                })
                .create()
                .show();
    }

    /**
     * Each branch, including the default, returns true, so every menu item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.mSetting:

                getSetting(this);

                return true;
            case R.id.mUpdate:
                getupdate(this);
                return true;

            case R.id.mCalc:

                ShowCalculator(this);

                return true;


            default:
                return true;
        }
    }



    /**
     * Queues a system download of the URL stored under addr_update into the public Downloads
     * folder as TSD_store.apk, with a notification when it completes. Nothing here waits for the
     * file or installs it; the download continues even if this screen closes.
     */
    public static void getupdate (Context context){

        DownloadManager dm = (DownloadManager)   context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(getValpar("addr_update", context)));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                "TSD_store.apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        dm.enqueue(request);


    }


    /**
     * Opens a fresh helper and database for each call, runs a parameterized query for the named
     * setting and returns its text value. The row must exist, which initDB ensures for every name
     * used in this class. If several rows share a name, the first one the cursor returns is used.
     */
    public static String getValpar(String name, Context context){
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery( "select * from VARCST where name = ?", new String[]{name});
        cursor.moveToFirst();
        String valpar = cursor.getString(cursor.getColumnIndex("valpar"));
        cursor.close();
        db.close();
        return  valpar;
    }

    /**
     * Creates each table only if it is missing and inserts a default setting only when no row with
     * that name exists. This means values changed later in settings survive restarts. VARCST has
     * no unique key, so each default is checked with a query before it is inserted.
     */
    public void initDB()
    {
        dbHelper = new DbHelper(this);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor;


        // Key/value store for all settings read by getValpar and written by setValpar; both
        // columns are text.
        final String SQL_CREATE_VARCST_TABLE =
                "CREATE TABLE IF NOT EXISTS 'VARCST' " +
                        " (name TEXT, " +
                        "valpar TEXT " +
                        "); ";
        db.execSQL(SQL_CREATE_VARCST_TABLE);


        // Document numbering for the two document kinds starts at '1'.
        cursor = db.rawQuery("select * from VARCST where name = 'num_rev'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('num_rev', '1');");
        }
        cursor.close();


        cursor = db.rawQuery("select * from VARCST where name = 'num_prihod'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('num_prihod', '1');");
        }
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'srv'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('srv', '192.168.10.3');");
        }
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'db'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('db', 'dbkvint7');");
        }
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'login'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('login', 'sa');");
        }
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'pass'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('pass', '<db-password>');");
        }
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'passAdmin'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('passAdmin', '<admin-password>');");
        }
        cursor.close();

        // Read by getMaxCount_grouptov and bound into its server query; the default is '0'.
        cursor = db.rawQuery("select * from VARCST where name = 'user'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('user', '0');");
        }
        cursor.close();


        // '0' is what setCount shows before the first download saves a real timestamp.
        cursor = db.rawQuery("select * from VARCST where name = 'lastDownload'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('lastDownload', '0');");
        }
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'addr_update'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('addr_update', 'http://apps.example/Apps/tsd_store.apk');");
        }
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'appname'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('appname', ' ');");
        }
        cursor.close();

        // The three flags default to the text 'F'; the code that reads them sits in other screens.
        cursor = db.rawQuery("select * from VARCST where name = 'add_new_tov'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('add_new_tov', 'F');");
        }
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'hide_kb'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('hide_kb', 'F');");
        }
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'ignor_cu'",null);
        if (cursor.getCount()==0) {
            db.execSQL("insert into VARCST (name, valpar) values ('ignor_cu', 'F');");
        }
        cursor.close();




        // Local copy of the goods list filled by download; setCount counts its rows through
        // Query.getCountTov. The six co columns keep three decimals.
        final String SQL_CREATE_TOVAR_TABLE =
                "CREATE TABLE IF NOT EXISTS 'tovar' " +
                        " (kod INTEGER, " +
                        "tname TEXT, " +
                        "id_scan TEXT, " +
                        "fasov TEXT, " +
                        "article TEXT, " +
                        "grouptovar int, " +
                        "co1 numeric(15,3), " +
                        "co2 numeric(15,3), " +
                        "co3 numeric(15,3), " +
                        "co4 numeric(15,3), " +
                        "co5 numeric(15,3), " +
                        "co6 numeric(15,3) " +

                        ") ";
        db.execSQL(SQL_CREATE_TOVAR_TABLE);



        // Extra scan codes, many rows possibly pointing to one goods kod.
        final String SQL_CREATE_DOPTOVAR_TABLE =
                "CREATE TABLE IF NOT EXISTS 'dopscankod' " +
                        " (kod INTEGER, " +
                        "id_scan TEXT " +
                        ") ";
        db.execSQL(SQL_CREATE_DOPTOVAR_TABLE);



        // Document headers. kod is assigned automatically, and flsync starts as 'F' for each new
        // row.
        final String SQL_CREATE_TSDSag_TABLE =
                "CREATE TABLE IF NOT EXISTS 'TSDSag' " +
                        " (kod INTEGER primary key autoincrement, " +
                        "num TEXT, " +
                        "data datetime, " +
                        "klkod integer, " +
                        "typd int, " +
                        "SO numeric(15,2), " +
                        "flsync string default 'F' ) ";
        db.execSQL(SQL_CREATE_TSDSag_TABLE);


        // Document lines, joined to a header through kod. Each line has its own autoincrement key,
        // unik, so duplicate scans stay as separate rows.
        final String SQL_CREATE_TSDSod_TABLE =
                "CREATE TABLE IF NOT EXISTS 'TSDSod' " +
                        " (kod INTEGER, " +
                        "unik INTEGER primary key autoincrement," +
                        "id_scan TEXT, " +
                        "kodtov integer, " +
                        "kol numeric(12, 3), " +
                        "co numeric(12, 6) ) ";
        db.execSQL(SQL_CREATE_TSDSod_TABLE);



        final String SQL_CREATE_kart_TABLE =
                "CREATE TABLE IF NOT EXISTS 'kart' " +
                        " (kod INTEGER, " +
                        "kol numeric(25, 3))";
        db.execSQL(SQL_CREATE_kart_TABLE);



        final   String SQL_CREATE_grouptov_TABLE =
                "CREATE TABLE IF NOT EXISTS 'grouptov' " +
                        " (kod INTEGER, " +
                        "grnm TEXT)";
        db.execSQL(SQL_CREATE_grouptov_TABLE);
        db.close();

    }


    /**
     * Reads the single row and column c of the local goods count, then shows it together with the
     * lastDownload setting. It is called at startup and again on the UI thread after each
     * download.
     */
    public void setCount(){
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor;
        cursor = db.rawQuery(Query.getCountTov(), null);
        cursor.moveToFirst();
        String count_tovar = cursor.getString(cursor.getColumnIndex("c"));
        cursor.close();
        db.close();
        TextView count = (TextView) findViewById(R.id.count);
        count.setText("Товару у пам'яті терминалу = " + count_tovar);


        TextView last_time = (TextView) findViewById(R.id.last_time);
        last_time.setText("Дата-время завантаження " + getValpar("lastDownload",this));
    }



    /**
     * Gets the server goods count from column c of Query.getCountTovMS. If several rows come back,
     * the last row's value wins. Any failure shows the exception text in a toast and returns what
     * was parsed so far (0 if nothing). The finally block closes the connection on both paths.
     */
    public int getMaxCount() {
        int c = 0;
        Connection con = connectionClass.CONN(getValpar("srv", Main.this),
                getValpar("db", Main.this), getValpar("login", Main.this), getValpar("pass", Main.this));
        if (con != null) {
            try {
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(Query.getCountTovMS());
                while (rs.next()) {
                    c = Integer.parseInt(rs.getString("c"));
                }

            } catch (Exception ex) {
                Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
            } finally {
                ConnectionClass.close(con);
            }

        }
        return c;
    }

    /**
     * Same pattern as getMaxCount, for the extra scan code count.
     */
    public int getMaxCount2() {
        int c = 0;
        Connection con = connectionClass.CONN(getValpar("srv", Main.this),
                getValpar("db", Main.this), getValpar("login", Main.this), getValpar("pass", Main.this));
        if (con != null) {
            try {
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(Query.getCountDopScancodeMS());
                while (rs.next()) {
                    c = Integer.parseInt(rs.getString("c"));
                }

            } catch (Exception ex) {
                Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
            } finally {
                ConnectionClass.close(con);
            }

        }
        return c;
    }

    /**
     * Counts local documents for the upload target, using the SQLite store rather than the server.
     * It depends on dbHelper having been set by initDB or setCount.
     */
    public int getMaxCount3() {

        int c = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor;
        cursor = db.rawQuery(Query.getCountDok(), null);
        cursor.moveToFirst();
         c = Integer.parseInt(cursor.getString(cursor.getColumnIndex("c")));
        cursor.close();
        db.close();

        return c;
    }

    /**
     * Same pattern as getMaxCount, for the stock row count on the server.
     */
    public int getMaxCount_ost() {
        int c = 0;
        Connection con = connectionClass.CONN(getValpar("srv", Main.this),
                getValpar("db", Main.this), getValpar("login", Main.this), getValpar("pass", Main.this));
        if (con != null) {
            try {
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(Query.getCountOst());
                while (rs.next()) {
                    c = Integer.parseInt(rs.getString("c"));
                }

            } catch (Exception ex) {
                Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
            } finally {
                ConnectionClass.close(con);
            }

        }
        return c;
    }

    public int getMaxCount_grouptov() {
        int c = 0;
        Connection con = connectionClass.CONN(getValpar("srv", Main.this),
                getValpar("db", Main.this), getValpar("login", Main.this), getValpar("pass", Main.this));
        if (con != null) {
            try {
                // Unlike the other counts, this query takes one parameter, which is bound to the
                // local user setting.
                PreparedStatement stmt_new = con.prepareStatement(Query.getSql_getCountGrouptov());
                stmt_new.setString(1, getValpar("user", Main.this));
                ResultSet rs = stmt_new.executeQuery();

                while (rs.next()) {
                    c = Integer.parseInt(rs.getString("c"));
                }

            } catch (Exception ex) {
                Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
            } finally {
                ConnectionClass.close(con);
            }

        }
        return c;
    }



    /**
     * Only updates an existing row. If no row has this name, nothing is stored, which is why
     * initDB seeds every name first.
     */
    public static void setValpar(String name, String valpar, Context context){
        DbHelper dbHelper = new DbHelper(context);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update VARCST set valpar = ? where name = ? ", new Object[]{valpar, name});
        db.close();
    }

    /**
     * The dialog cannot be cancelled, so it stays until the poll reaches count_tov. Its maximum is
     * the count passed in, and a new polling task starts at once.
     */
    public void createProgressDialog(int count,String text) {

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(text);
        mProgressDialog.setMax(count);
        mProgressDialog.show();

        mProgressbarAsync = new ProgressBarAsync();
        mProgressbarAsync.execute();
    }

    // Polls the shared sync counter and mirrors it in the progress dialog until count_tov is reached.
    // The sync thread sets count_tov to the counter when it ends, so the poll ends with it.
    private class ProgressBarAsync extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Polls about 33 times a second (30 ms sleep). If count_tov is 0 when the task starts,
            // the loop never runs and the dialog closes immediately.
            while (syncDB.i < count_tov) {
                try {
                    publishProgress(syncDB.i);
                    Thread.sleep(30);
                } catch (Exception e) {
                    Log.d("Exception", e.toString());
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Shows the live counter rather than the published value, so the bar reflects the
            // latest count when the update runs.
            mProgressDialog.setProgress(syncDB.i);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Guarded so that dismissing a dialog that is already closed is skipped.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

    }

    /**
     * Looks through every installed package for one whose lower-cased name contains "calcul", for
     * example com.android.calculator2. It launches the first match that has a launch intent. With
     * no match, or no launch intent, nothing happens; the labels collected alongside are not used
     * for the choice.
     */
    public static void ShowCalculator(Context context)
    {

        ArrayList < HashMap < String, Object > > items = new
                ArrayList < HashMap < String, Object > > ();

        final PackageManager pm = context.getPackageManager();
        List < PackageInfo > packs = pm.getInstalledPackages(0);

        for (PackageInfo p : packs) {
            String string = p.packageName;
            if(string.toLowerCase().contains("calcul"))
            {
                HashMap < String, Object > map = new HashMap < String, Object > ();
                map.put("appName", p.applicationInfo.loadLabel(pm));
                map.put("packageName", p.packageName);
                items.add(map);
            }

        }
        if(items.size()>=1)
        {
            String packageName = (String)items.get(0).get("packageName");
            Intent i = pm.getLaunchIntentForPackage(packageName);
            if (i != null) {

                context.startActivity(i);

            }

        }

    }

    /**
     * SoundPool loads sounds asynchronously, so the one-second sleep gives the sample time to load
     * before it plays. This blocks the calling thread for that second, and the pool allows up to
     * five streams.
     */
    public void playSound() {
        SoundPool sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        int soundIdShot = sp.load(this, R.raw.sound05952, 1);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sp.play(soundIdShot, 1, 1, 0, 0, 1);
    }

}
