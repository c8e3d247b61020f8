package company.irbis.tsd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;

/**
 * Walks an income document from creation through entry, the list total, renaming and the detail
 * screens, checking the header sum after each saved line.
 */
public class IncomeTest extends AppTest {

    @Test
    public void incomeLinesAddUpToTheDocumentSum() {
        putGoods();
        list_prihod list = fromWork(R.id.btn_prihod, list_prihod.class);
        click(list, R.id.btn_new_R);
        // A new income asks for its number first, and num_prihod reads 2 afterwards.
        answer("П-15", DialogInterface.BUTTON_POSITIVE);
        prihod entry = next(list, prihod.class);
        assertEquals("2", Main.getValpar("num_prihod", main));
        String kod = entry.koddok;
        assertEquals("П-15", value("select num from TSDSag where kod = ? and typd = 1", kod));

        enter(entry, R.id.editReviz, "4820000000011");
        assertEquals("Молоко", text(entry, R.id.RName));
        type(entry, R.id.Rkol, "2");
        // A comma decimal is accepted: 2 × 10.5 gives the sum 21.
        type(entry, R.id.Rcena, "10,5");
        click(entry, R.id.button);
        assertEquals("21", value("select SO from TSDSag where kod = ?", kod));

        // ignor_cu: a missing price is taken as 1
        Main.setValpar("ignor_cu", "T", main);
        type(entry, R.id.editReviz, "B-7");
        click(entry, R.id.btn_enter);
        click(entry, R.id.button);
        assertEquals("1", value("select co from TSDSod where kod = ? and kodtov = 7", kod));

        // add_new_tov: any barcode is saved with goods code 0
        Main.setValpar("add_new_tov", "T", main);
        enter(entry, R.id.editReviz, "999");
        type(entry, R.id.Rkol, "3");
        type(entry, R.id.Rcena, "2");
        click(entry, R.id.button);
        assertEquals("0", value("select kodtov from TSDSod where kod = ? and id_scan = '999'", kod));
        // The sum adds every line: 21 from the first, 1 from the bread line whose price became 1,
        // and 3 × 2 = 6 here, making 28.
        assertEquals("28", value("select SO from TSDSag where kod = ?", kod));
        enter(entry, R.id.editReviz, "998");
        click(entry, R.id.button);
        assertEquals(string(R.string.error_save), toast());
        assertEquals("0", value("select count(*) from TSDSod where id_scan = '998'"));

        entry.onBackPressed();
        // The back press ends the entry screen with a result, handed here to the list as Android
        // would; the list then shows the total with two decimals.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        assertEquals("28.00", row(list, R.id.lst_reviz, 0, R.id.sumdok).getText().toString());

        // Context item 5 renames the document; item 2 and a tap on the row both open its lines.
        contextMenu(list, 5, 0);
        answer("П-16", DialogInterface.BUTTON_POSITIVE);
        assertEquals("П-16", value("select num from TSDSag where kod = ?", kod));
        contextMenu(list, 2, 0);
        assertEquals(kod, next(list, prihodD.class).kod);
        tapRow(list, R.id.lst_reviz, 0);
        prihodD detail = next(list, prihodD.class);
        assertEquals(3, rows(detail, R.id.lst1));
        click(detail, R.id.button2);
        assertEquals(kod, next(detail, prihod.class).koddok);
    }
}
