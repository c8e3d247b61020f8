/*
 * Base for the app's Robolectric tests: each test starts from a fresh Main, then moves between
 * screens by reading the intent the last screen started and building that activity from it. Every
 * helper that clicks, presses a key or answers a dialog idles the main looper afterwards, so
 * posted work and dialogs are done before the next assertion. The database helpers open the same
 * "tsd.db" file that Main uses, so rows they insert are seen by the screens and rows the screens
 * write can be checked.
 */
package company.irbis.tsd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Starts the app at Main, as Android does, and drives its screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Main main;

    @Before
    public void startMain() {
        // setup() runs create, start and resume, so Main is resumed with its views in place before
        // any test body runs.
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Goods in the local tables, as a download leaves them. */
    void putGoods() {
        // Good 5 gets an extra barcode in dopscankod and a stock of 10 in kart; good 7 has
        // neither.
        sql("insert into tovar (kod, tname, id_scan, fasov, article, grouptovar, co2) values (5, 'Молоко', '4820000000011', 'шт', 'A-5', 1, 25.5)");
        sql("insert into tovar (kod, tname, id_scan, fasov, article, grouptovar, co2) values (7, 'Хліб', '4820000000028', 'кг', 'B-7', 2, 12)");
        sql("insert into dopscankod (kod, id_scan) values (5, '2000000000055')");
        sql("insert into kart (kod, kol) values (5, 10)");
    }

    /** Opens a screen of the work menu from Main. */
    <T extends Activity> T fromWork(int button, Class<T> type) {
        click(main, R.id.btn_work);
        work menu = next(main, work.class);
        click(menu, button);
        return next(menu, type);
    }

    /** Creates the screen that the given one last started. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails the test unless exactly the expected activity was started, then builds it with
        // that intent so its extras reach the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types into a field and presses Enter on it. */
    static void enter(Activity a, int id, String text) {
        type(a, id, text);
        // Only ACTION_DOWN is sent, so the screens have to act on the key-down of Enter.
        a.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tapRow(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        // The row view is built fresh from the adapter, and the item id passed along is the
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    static TextView row(Activity a, int listId, int position, int viewId) {
        ListView list = a.findViewById(listId);
        return list.getAdapter().getView(position, null, list).findViewById(viewId);
    }

    static int rows(Activity a, int listId) {
        return ((ListView) a.findViewById(listId)).getAdapter().getCount();
    }

    /** Chooses a context menu item on a list row. */
    static void contextMenu(Activity a, int itemId, final int position) {
        // A context menu on a row carries AdapterContextMenuInfo; this fake gives only the
        // position and id, with a null view, which is enough for screens that find the row by
        // position.
        a.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the last dialog's text field, if given, and presses one of its buttons. */
    static void answer(String input, int button) {
        AlertDialog d = dialog();
        // A null input presses the button without touching any field, as for yes/no dialogs.
        if (input != null) field(d.getWindow().getDecorView()).setText(input);
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static EditText field(View v) {
        // Depth-first search returning the first EditText in the dialog's view tree, or null if
        // there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    String string(int id) {
        return main.getString(id);
    }

    void sql(String sql, Object... args) {
        new DbHelper(main).getWritableDatabase().execSQL(sql, args);
    }

    /** The first column of the first row, or null. */
    String value(String sql, String... args) {
        Cursor c = new DbHelper(main).getWritableDatabase().rawQuery(sql, args);
        // getString returns the column as text, so counts and sums are compared as strings such as
        // "21".
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }
}
