package company.irbis.tsd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import org.junit.Test;

/**
 * Checks that bad entries leave the documents empty: unknown codes play the fail sound, and
 * invalid quantities or a missing price refuse the save.
 */
public class MistakesTest extends AppTest {

    @Test
    public void badInputSavesNothing() {
        putGoods();
        // The sound pool is static, so it is cleared to give this test its own pool whose
        // playbacks can be counted.
        PlaySound.sp = null;
        list_reviziya list = fromWork(R.id.btn_reviz, list_reviziya.class);
        click(list, R.id.btn_new_R);
        reviz entry = next(list, reviz.class);

        enter(entry, R.id.editReviz, "123");
        assertEquals(string(R.string.not_found), text(entry, R.id.RName));
        // The first unknown code only creates and loads the pool; reporting the load plays once,
        // and the second unknown code plays again, giving two playbacks.
        shadowOf(PlaySound.sp).notifyResourceLoaded(R.raw.sound05952, true);
        type(entry, R.id.editReviz, "no-such-article");
        click(entry, R.id.btn_enter);
        assertEquals(2, shadowOf(PlaySound.sp).getResourcePlaybacks(R.raw.sound05952).size());

        click(entry, R.id.button);
        assertEquals(string(R.string.error_save), toast());
        enter(entry, R.id.editReviz, "4820000000011");
        type(entry, R.id.Rkol, "");
        click(entry, R.id.button);
        assertEquals(string(R.string.error_save), toast());
        type(entry, R.id.Rkol, "123456");
        click(entry, R.id.button);
        assertEquals(string(R.string.error_save), toast());

        // income: a missing price, unless ignor_cu
        list_prihod incomes = fromWork(R.id.btn_prihod, list_prihod.class);
        click(incomes, R.id.btn_new_R);
        // No number is typed, yet the income still opens.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        prihod income = next(incomes, prihod.class);
        enter(income, R.id.editReviz, "4820000000011");
        click(income, R.id.button);
        assertEquals(string(R.string.error_save), toast());
        // Neither document got a single line.
        assertEquals("0", value("select count(*) from TSDSod"));
    }
}
