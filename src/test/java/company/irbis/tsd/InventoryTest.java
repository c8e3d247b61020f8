package company.irbis.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;

/**
 * Covers inventory documents: counting goods in by barcode, article and camera, editing and
 * deleting lines on the detail screen, resending and deleting from the list, and the separate
 * by-weight type.
 */
public class InventoryTest extends AppTest {

    @Test
    public void countsGoodsIntoANewDocumentAndEditsItsLines() {
        putGoods();
        list_reviziya list = fromWork(R.id.btn_reviz, list_reviziya.class);
        click(list, R.id.btn_new_R);
        reviz entry = next(list, reviz.class);
        // Unlike income, a new inventory asks for no number; it takes "1" from num_rev, which then
        // reads 2.
        String kod = value("select kod from TSDSag where typd = 2 and num = '1'");
        assertEquals("2", Main.getValpar("num_rev", main));

        enter(entry, R.id.editReviz, "4820000000011");
        assertEquals("Молоко", text(entry, R.id.RName));
        assertEquals("A-5", text(entry, R.id.tvArt));
        // A lone "." is no number, so the save is refused.
        type(entry, R.id.Rkol, ".");
        click(entry, R.id.button);
        assertEquals(string(R.string.error_save), toast());
        type(entry, R.id.Rkol, "2,5");
        click(entry, R.id.button);
        // The extra barcode finds good 5 and shows its main barcode, while findkol gives the 2.5
        // already counted, with three decimals.
        enter(entry, R.id.editReviz, "2000000000055");
        assertEquals("5", text(entry, R.id.tvKod));
        assertEquals("4820000000011", text(entry, R.id.tvIdScan));
        assertEquals("2.500", text(entry, R.id.findkol));
        type(entry, R.id.editReviz, "B-7");
        click(entry, R.id.btn_enter);
        assertEquals("Хліб", text(entry, R.id.RName));
        click(entry, R.id.button);
        // Inventory lines are saved with a price of 0.
        assertEquals("2", value("select count(*) from TSDSod where kod = ? and co = 0", kod));

        // the camera's result goes through the same lookup
        click(entry, R.id.btn_scan);
        Intent scan = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scanner's answer comes back as the SCAN_RESULT extra and is looked up like a typed
        // code; findkol 1.000 is bread's count so far.
        shadowOf(entry).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4820000000028"));
        assertEquals("Хліб", text(entry, R.id.RName));
        assertEquals("1.000", text(entry, R.id.findkol));
        // a camera code that is not found leaves nothing to save
        shadowOf(entry).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "404"));
        assertEquals(string(R.string.not_found), text(entry, R.id.RName));
        click(entry, R.id.button);
        assertEquals(string(R.string.error_save), toast());
        // Bread still has a single line, so the failed save added nothing.
        assertEquals("1", value("select count(*) from TSDSod where kod = ? and kodtov = 7", kod));

        list = fromWork(R.id.btn_reviz, list_reviziya.class);
        assertEquals(string(R.string.not_sent), row(list, R.id.lst_reviz, 0, R.id.sync).getText().toString());
        tapRow(list, R.id.lst_reviz, 0);
        revizD detail = next(list, revizD.class);
        // Bread, saved last, is row 0 and milk is row 1.
        assertEquals("Хліб", row(detail, R.id.lst1, 0, R.id.tname).getText().toString());
        assertEquals("2.500", row(detail, R.id.lst1, 1, R.id.kol).getText().toString());
        // Context item 2 edits the chosen line's quantity and item 3 its price, each through a
        // dialog.
        contextMenu(detail, 2, 1);
        answer("4", DialogInterface.BUTTON_POSITIVE);
        contextMenu(detail, 3, 1);
        answer("12,5", DialogInterface.BUTTON_POSITIVE);
        assertEquals("4.000", row(detail, R.id.lst1, 1, R.id.kol).getText().toString());
        assertEquals("4", value("select kol from TSDSod where kod = ? and kodtov = 5", kod));
        assertEquals("12.5", value("select co from TSDSod where kod = ? and kodtov = 5", kod));
        // an empty field changes nothing; a quantity edit keeps the full price
        contextMenu(detail, 2, 1);
        answer("", DialogInterface.BUTTON_POSITIVE);
        contextMenu(detail, 3, 1);
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("12.5", value("select co from TSDSod where kod = ? and kodtov = 5", kod));
        contextMenu(detail, 3, 1);
        answer("1,234567", DialogInterface.BUTTON_POSITIVE);
        contextMenu(detail, 2, 1);
        answer("5", DialogInterface.BUTTON_POSITIVE);
        // The stored price keeps all six decimals, while the detail list formats quantities with
        // three, as "4.000" showed.
        assertEquals("5|1.234567", value("select kol||'|'||co from TSDSod where kod = ? and kodtov = 5", kod));
        // Item 4 deletes a line after a confirmation; row 0 here is bread.
        contextMenu(detail, 4, 0);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertNull(value("select kodtov from TSDSod where kod = ? and kodtov = 7", kod));
        assertEquals(1, rows(detail, R.id.lst1));

        click(detail, R.id.button2);
        // button2 opens the entry screen on this same document, so more goods can be counted into
        // it.
        assertEquals(kod, next(detail, reviz.class).koddok);
    }

    @Test
    public void listSendsADocumentAgainAndDeletesIt() {
        // The header, written straight into the table as already sent, is expected to get kod 1,
        // which the line and the checks below use.
        sql("insert into TSDSag (num, data, klkod, typd, SO, flsync) values ('9', '2026.12.01 10:00:00 ', 0, 2, 0, 'T')");
        sql("insert into TSDSod (kod, id_scan, kodtov, kol, co) values (1, '4820000000011', 5, 1, 0)");
        list_reviziya list = fromWork(R.id.btn_reviz, list_reviziya.class);
        // The row text joins the label, the stored date text with its trailing space, and "№" with
        // the number, hence the double space.
        assertEquals("Інв. вед. 2026.12.01 10:00:00  №9", row(list, R.id.lst_reviz, 0, R.id.str).getText().toString());
        assertEquals(string(R.string.sent), row(list, R.id.lst_reviz, 0, R.id.sync).getText().toString());

        // Item 4 marks the document unsent again by setting flsync to "F".
        contextMenu(list, 4, 0);
        assertEquals("F", value("select flsync from TSDSag where kod = 1"));
        assertEquals(string(R.string.not_sent), row(list, R.id.lst_reviz, 0, R.id.sync).getText().toString());

        contextMenu(list, 3, 0);
        // Item 3 asks first: No keeps the document, Yes removes its header and its lines.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", value("select count(*) from TSDSag"));
        contextMenu(list, 3, 0);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", value("select count(*) from TSDSag"));
        assertEquals("0", value("select count(*) from TSDSod"));
        assertEquals(0, rows(list, R.id.lst_reviz));
    }

    @Test
    public void inventoryByWeightIsItsOwnDocumentType() {
        putGoods();
        list_reviziya_ves list = fromWork(R.id.btn_reviz_ves, list_reviziya_ves.class);
        click(list, R.id.btn_new_R);
        reviz entry = next(list, reviz.class);
        enter(entry, R.id.editReviz, "4820000000028");
        type(entry, R.id.Rkol, "0,75");
        click(entry, R.id.button);
        // By-weight documents have their own typd 3 and a number with the "ВАГ " prefix; the comma
        // quantity is stored as 0.75.
        assertEquals("ВАГ 1", value("select num from TSDSag where typd = 3"));
        assertEquals("0.75", value("select kol from TSDSod where kod = ?", entry.koddok));

        list = fromWork(R.id.btn_reviz_ves, list_reviziya_ves.class);
        tapRow(list, R.id.lst_reviz, 0);
        revizD detail = next(list, revizD.class);
        assertEquals("Хліб", row(detail, R.id.lst1, 0, R.id.tname).getText().toString());
        // The ordinary inventory list stays empty, so the two types do not mix.
        assertEquals(0, rows(fromWork(R.id.btn_reviz, list_reviziya.class), R.id.lst_reviz));
    }
}
