package company.irbis.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import java.net.ServerSocket;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sqlserver.SqlServer;

public class ServerTest extends AppTest {

    SqlServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and each start gets its own counter-named
        // in-memory database, so tests share no data and never clash on 1433.
        server = SqlServer.start(0);
        // port() is read after the listener is bound, so it is the real port and not 0.
        Main.setValpar("srv", "127.0.0.1:" + server.port(), main);
    }

    @After
    public void stopServer() {
        // stop closes the listener and any open client sockets, then shuts down H2, so the next
        // test's start builds a new database.
        server.stop();
    }

    @Test
    public void downloadReplacesLocalGoodsWithTheServers() throws Exception {
        putGoods();
        // A local group is put in first so the test can show that download replaces local rows
        // rather than merging them.
        sql("insert into grouptov (kod, grnm) values (1, 'Стара група')");
        // Item 3 is inactive ('F'), item 2 has a null article, and kod 1 has two kart rows. The
        // assertions expect item 3 and its extra code left out, groups 20 and 30 dropped, the null
        // article stored as "", and 4 + 6.5 summed to 10.5.
        onServer("insert into tovar (kod, tname, id_scan, fasov, article, grouptovar, co2, act) values"
                + " (1, 'Сир', '4820000000101', 'кг', 'S-1', 10, 180.5, 'T'),"
                + " (2, 'Кефір', '4820000000102', 'шт', null, 20, 32, 'T'),"
                + " (3, 'Старе', '4820000000103', 'шт', 'X', 30, 1, 'F')",
                "insert into dopscankod (kod, id_scan) values (1, '2000000000101'), (3, '2000000000103')",
                "insert into grouptov (kod, gname, gname2) values (10, 'Молочні', 'Сири'), (20, 'Молочні', 'Кисломолочні'),"
                        + " (30, 'Архів', 'Старе')",
                "insert into tov_man (kt, km) values (10, 0), (20, 7), (30, 0)",
                "insert into kart (kod, kol) values (1, 4), (1, 6.5), (2, 3)");

        Dialog progress = sync(R.id.btn_download);
        // Waiting on the stored timestamp and the count label, not only on the dialog, makes sure
        // the local tables are final before they are read.
        await(() -> !"0".equals(Main.getValpar("lastDownload", main)) && text(main, R.id.count).endsWith("= 2"));

        assertEquals("1,2", value("select group_concat(kod) from (select kod from tovar order by kod)"));
        assertEquals("Сир|4820000000101|кг|S-1|10|180.5",
                value("select tname||'|'||id_scan||'|'||fasov||'|'||article||'|'||grouptovar||'|'||co2 from tovar where kod = 1"));
        assertEquals("", value("select article from tovar where kod = 2"));
        assertEquals("1:2000000000101", value("select group_concat(kod||':'||id_scan) from dopscankod"));
        // grnm is built from gname and gname2 joined by " - ", so ('Молочні', 'Сири') becomes
        // "Молочні - Сири".
        assertEquals("10:Молочні - Сири", value("select group_concat(kod||':'||grnm) from grouptov"));
        assertEquals("1:10.5,2:3", value("select group_concat(kod||':'||kol) from (select * from kart order by kod)"));

        assertNotEquals("0", Main.getValpar("lastDownload", main));
        assertEquals("Товару у пам'яті терминалу = 2", text(main, R.id.count));
        assertEquals("Дата-время завантаження " + Main.getValpar("lastDownload", main), text(main, R.id.last_time));
        assertFalse(progress.isShowing());
        assertAllConnectionsClosed();
    }

    @Test
    public void downloadEndsWhenACopyFailsMidway() throws Exception {
        // Item 2 has a null tname; the expected toast shows the copy stops with a
        // NullPointerException, and the connection must still be closed.
        onServer("insert into tovar (kod, tname, id_scan, act) values (1, 'Сир', '1', 'T'), (2, null, '2', 'T')");

        sync(R.id.btn_download);
        assertTrue(toast().contains("NullPointerException"));
        assertAllConnectionsClosed();
    }

    @Test
    public void uploadSendsUnsentDocumentsUnderNewServerIds() throws Exception {
        // Two unsent documents ('F') and one already sent ('T'). The 'yyyy.MM.dd HH:mm:ss ' dates
        // with a trailing space are parsed by TdsSession.timestamp, which is why the server shows
        // "2024-03-01 10:20:30.0".
        sql("insert into TSDSag (num, data, klkod, typd, SO, flsync) values"
                + " ('15', '2024.03.01 10:20:30 ', 0, 2, 0, 'F'),"
                + " ('ВАГ 3', '2024.03.02 11:00:00 ', 0, 3, 0, 'F'),"
                + " ('9', '2024.02.01 09:00:00 ', 0, 2, 0, 'T')");
        // Lines hang off local kod 1 to 3; the lines of document 3, which is already sent, must
        // not reach the server.
        sql("insert into TSDSod (kod, id_scan, kodtov, kol, co) values"
                + " (1, '4820000000011', 5, 3, 0), (1, '4820000000028', 7, 1.5, 12.25),"
                + " (2, '2000000000055', 5, 2.75, 0), (3, '4820000000028', 7, 1, 0)");
        // With Current_ID at 41, the two documents are expected to get 42 and 43 in local kod
        // order, and the counter is expected to end at 43.
        onServer("update Record_IDs set Current_ID = 41 where Table_name = 'TSDSag'");

        sync(R.id.btn_upload);
        await(() -> "0".equals(value("select count(*) from TSDSag where flsync = 'F'")));

        // Both documents are expected with typd 2, although 'ВАГ 3' was stored locally with typd
        // 3.
        assertEquals("42|15|2024-03-01 10:20:30.0|2, 43|ВАГ 3|2024-03-02 11:00:00.0|2",
                serverRows("select kod, num, data, typd from TSDSag order by kod"));
        assertEquals("42|5|3.000|0.000000, 42|7|1.500|12.250000, 43|5|2.750|0.000000",
                serverRows("select kod, kodtov, kol, co from TSDSod order by kod, kodtov"));
        assertEquals("43", serverRows("select Current_ID from Record_IDs where Table_name = 'TSDSag'"));
        assertEquals("T,T,T", value("select group_concat(flsync) from TSDSag"));
        assertAllConnectionsClosed();
    }

    @Test
    public void uploadKeepsADocumentUnsentWhenTheServerRefusesIt() throws Exception {
        // The 61-character number is expected to be refused by the server, so document 1 fails
        // while document 2 is still sent.
        String tooLong = "1234567890123456789012345678901234567890123456789012345678901";
        sql("insert into TSDSag (num, data, klkod, typd, SO) values (?, '2024.03.01 10:20:30 ', 0, 2, 0),"
                + " ('16', '2024.03.01 11:00:00 ', 0, 2, 0)", tooLong);
        sql("insert into TSDSod (kod, id_scan, kodtov, kol, co) values (1, '4820000000011', 5, 3, 0), (2, '4820000000028', 7, 1, 0)");

        sync(R.id.btn_upload);
        assertEquals("1|F, 2|T", value("select group_concat(kod||'|'||flsync, ', ') from TSDSag"));
        assertEquals("2|16", serverRows("select kod, num from TSDSag"));
        assertEquals("2|7", serverRows("select kod, kodtov from TSDSod"));

        // no id on the server: nothing is sent under another document's id or none
        onServer("delete from Record_IDs");
        // With the number shortened, only the missing Record_IDs row can stop document 1, so a
        // remaining 'F' shows that alone keeps it unsent.
        sql("update TSDSag set num = '15' where kod = 1");
        sync(R.id.btn_upload);
        assertEquals("F", value("select flsync from TSDSag where kod = 1"));
        assertEquals("2|7", serverRows("select kod, kodtov from TSDSod"));
        assertAllConnectionsClosed();
    }

    /** Taps a sync button, confirms, and waits until the progress dialog has closed. */
    private Dialog sync(int button) throws InterruptedException {
        click(main, button);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // After confirming, the newest dialog must be the progress dialog; it is returned so
        // callers can check it has closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        await(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
        return progress;
    }

    @Test
    public void priceCheckShowsServerSalesAndTheRest() throws Exception {
        putGoods();
        // Sales are expected to be summed per kodtov: 1.5 + 2 = 3.5 for item 5, with item 7's 100
        // left out.
        onServer("insert into opergurn (kodtov, kolvo) values (5, 1.5), (5, 2), (7, 100)");
        price screen = fromWork(R.id.btn_price, price.class);

        enter(screen, R.id.editText, "4820000000011");
        assertShowsMilk(screen);
        TextView sales = screen.findViewById(R.id.oper);
        assertEquals(3.5, Double.parseDouble(sales.getText().toString()), 0);
        assertEquals(Color.BLUE, sales.getCurrentTextColor());
        // String.format uses the default locale, as the screen is expected to, so the decimal
        // separator matches.
        assertEquals(String.format("%.2f", 6.5), text(screen, R.id.co6).trim());

        screen.findViewById(R.id.checkBox).performClick();
        assertEquals("", text(screen, R.id.tname));
        assertEquals("", text(screen, R.id.tkod));
        assertEquals("", text(screen, R.id.co2));

        click(screen, R.id.btn_scan2);
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The fake scanner returns an extra scan code, which is expected to resolve to the same
        // item as the main barcode.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "2000000000055"));
        ShadowLooper.idleMainLooper();
        assertShowsMilk(screen);
        assertEquals(String.format("%.2f", 6.5), text(screen, R.id.co6).trim());

        // Dropping opergurn makes the sales query fail on the server, and the screen is expected
        // to show no_connect in red.
        onServer("drop table opergurn");
        enter(screen, R.id.editText, "4820000000028");
        assertEquals(string(R.string.no_connect), sales.getText().toString());
        assertEquals(Color.RED, sales.getCurrentTextColor());
        assertAllConnectionsClosed();
    }

    @Test
    public void unreachableServerKeepsLocalDataAndSaysSo() throws Exception {
        int closed;
        // Binding and closing a socket yields a port that has just been free and now has no
        // listener, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Main.setValpar("srv", "127.0.0.1:" + closed, main);
        putGoods();
        sql("insert into TSDSag (num, data, klkod, typd, SO) values ('1', '2024.03.01 10:20:30 ', 0, 2, 0)");
        sql("insert into TSDSod (kod, id_scan, kodtov, kol, co) values (1, '4820000000011', 5, 3, 0)");

        click(main, R.id.btn_download);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.error_conn), toast());
        // The unchanged counts and "0" timestamp show a failed download leaves local data
        // untouched.
        assertEquals("2", value("select count(*) from tovar"));
        assertEquals("1", value("select count(*) from dopscankod"));
        assertEquals("10", value("select kol from kart where kod = 5"));
        assertEquals("0", Main.getValpar("lastDownload", main));

        // Resetting the toasts makes the next check read the upload's message, not the download's.
        ShadowToast.reset();
        click(main, R.id.btn_upload);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.error_conn), toast());
        assertEquals("F", value("select flsync from TSDSag"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        price screen = fromWork(R.id.btn_price, price.class);
        enter(screen, R.id.editText, "4820000000011");
        assertEquals("Молоко", text(screen, R.id.tname));
        TextView sales = screen.findViewById(R.id.oper);
        assertEquals(string(R.string.no_connect), sales.getText().toString());
        assertEquals(Color.RED, sales.getCurrentTextColor());
    }

    private void assertAllConnectionsClosed() throws InterruptedException {
        // clients() drops only after a session thread's finally block has run, which happens after
        // the app closes its socket; this can lag the app's own finish, so the test waits.
        await(() -> server.clients() == 0);
        assertEquals(0, server.clients());
    }

    private static void assertShowsMilk(price screen) {
        assertEquals("Молоко", text(screen, R.id.tname));
        assertEquals("5", text(screen, R.id.tkod));
        assertEquals(String.format("%.2f", 25.5), text(screen, R.id.co2).trim());
    }

    /** Lets the main looper run until done holds, for at most 20 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Past the 20 s deadline the loop gives up, so a condition that never holds ends in the
        // caller's assertion failing rather than a hang.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more idle runs anything posted after the last check.
        ShadowLooper.idleMainLooper();
    }

    private void onServer(String... statements) throws Exception {
        // Statements go straight to the shared H2 connection, not over TDS, so they add no client.
        try (Statement st = server.db().createStatement()) {
            for (String s : statements) st.execute(s);
        }
    }

    /** Rows as "a|b, c|d". */
    private String serverRows(String query) throws Exception {
        StringBuilder out = new StringBuilder();
        // Each value is printed with its toString, so a null shows as "null"; rows (42, 5) and
        // (43, 5) give "42|5, 43|5".
        try (Statement st = server.db().createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                if (out.length() > 0) out.append(", ");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    if (i > 1) out.append('|');
                    out.append(rs.getObject(i));
                }
            }
        }
        return out.toString();
    }
}
