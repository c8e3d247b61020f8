package company.irbis.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/**
 * Checks Main itself: what a fresh database shows, the exit confirmation, and that the work menu
 * opens each of its screens and then closes.
 */
public class MainTest extends AppTest {

    @Test
    public void startsOnFreshDatabaseWithDefaultSettings() {
        assertEquals("Товару у пам'яті терминалу = 0", text(main, R.id.count));
        assertEquals("Дата-время завантаження 0", text(main, R.id.last_time));
        assertEquals("1", Main.getValpar("num_rev", main));
        assertEquals("F", Main.getValpar("add_new_tov", main));
        // On a fresh database the title is a single space.
        assertEquals(" ", main.getTitle().toString());
    }

    @Test
    public void exitAsksThenEndsTheProcess() {
        click(main, R.id.btn_exit);
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        // No keeps the process alive; the back button asks the same question, and Yes kills the
        // process.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        main.onBackPressed();
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void workMenuOpensEachScreenAndGoesBack() {
        click(main, R.id.btn_work);
        work menu = next(main, work.class);
        int[] buttons = {R.id.btn_price, R.id.btn_reviz, R.id.btn_reviz_ves, R.id.btn_prihod, R.id.btn_tovar};
        Class<?>[] screens = {price.class, list_reviziya.class, list_reviziya_ves.class, list_prihod.class, tovar.class};
        for (int i = 0; i < buttons.length; i++) {
            click(menu, buttons[i]);
            // Each button must start exactly its own screen, since next() fails otherwise, and
            // building that screen checks that it starts.
            next(menu, screens[i].asSubclass(android.app.Activity.class));
        }
        click(menu, R.id.btn_back);
        assertTrue(menu.isFinishing());
        // Back only finishes the menu and starts no other screen.
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
    }
}
