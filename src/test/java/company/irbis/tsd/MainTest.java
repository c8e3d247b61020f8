package company.irbis.tsd;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startsOnFreshDatabaseWithDefaultSettings() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertEquals("Товару у пам'яті терминалу = 0", ((TextView) main.findViewById(R.id.count)).getText().toString());
        assertEquals("Дата-время завантаження 0", ((TextView) main.findViewById(R.id.last_time)).getText().toString());
        assertEquals("1", Main.getValpar("num_rev", main));
        assertEquals("F", Main.getValpar("add_new_tov", main));
        assertEquals(" ", main.getTitle().toString());
    }
}
