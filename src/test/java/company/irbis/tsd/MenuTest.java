package company.irbis.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Checks the options menu: the password check in front of the settings screen and what that screen
 * saves, the update download, and the calculator launch.
 */
public class MenuTest extends AppTest {

    @Test
    public void settingsNeedTheAdminPasswordAndSaveEveryField() {
        shadowOf(main).clickMenuItem(R.id.mSetting);
        // A wrong password shows wrong_pass and No shows canceled; neither opens the settings
        // screen.
        answer("wrong", DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.wrong_pass), toast());
        shadowOf(main).clickMenuItem(R.id.mSetting);
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(string(R.string.canceled), toast());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(main).clickMenuItem(R.id.mSetting);
        // The admin password opens the screen, whose fields come filled from the current settings,
        // such as db and login.
        answer("<admin-password>", DialogInterface.BUTTON_POSITIVE);
        setting screen = next(main, setting.class);
        assertEquals("dbkvint7", text(screen, R.id.etDb));
        assertEquals("sa", text(screen, R.id.etLogin));
        type(screen, R.id.etSrv, "127.0.0.1:1433");
        type(screen, R.id.setUser, "3");
        type(screen, R.id.passAdm, "1234");
        type(screen, R.id.etName, "Склад 1");
        ((Switch) screen.findViewById(R.id.sw_new_tov)).setChecked(true);
        ((Switch) screen.findViewById(R.id.sw_ignor_cu)).setChecked(true);
        // Saving shows saved, closes the screen and writes every field to its setting; the switch
        // left untouched, hide_kb, is saved as "F".
        click(screen, R.id.btnSave);

        assertEquals(string(R.string.saved), toast());
        assertTrue(screen.isFinishing());
        assertEquals("127.0.0.1:1433", Main.getValpar("srv", main));
        assertEquals("3", Main.getValpar("user", main));
        assertEquals("1234", Main.getValpar("passAdmin", main));
        assertEquals("Склад 1", Main.getValpar("appname", main));
        // db was not typed, so the default it showed is saved back unchanged.
        assertEquals("dbkvint7", Main.getValpar("db", main));
        assertEquals("T", Main.getValpar("add_new_tov", main));
        assertEquals("F", Main.getValpar("hide_kb", main));
        assertEquals("T", Main.getValpar("ignor_cu", main));

        // the income screens have the same menu
        list_prihod list = fromWork(R.id.btn_prihod, list_prihod.class);
        shadowOf(list).clickMenuItem(R.id.mSetting);
        // The new passAdm of "1234" now opens settings from another screen, so the check reads the
        // saved value.
        answer("1234", DialogInterface.BUTTON_POSITIVE);
        next(list, setting.class);
    }

    @Test
    public void updateEnqueuesTheApkDownload() {
        Main.setValpar("addr_update", "http://localhost/tsd_store.apk", main);
        // The menu takes the address from addr_update and queues exactly one DownloadManager
        // request for it.
        shadowOf(main).clickMenuItem(R.id.mUpdate);

        ShadowDownloadManager dm = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request request = dm.getRequest(0);
        assertEquals("http://localhost/tsd_store.apk", shadowOf(request).getUri().toString());
        // The file goes to the Download directory under the name TSD_store.apk.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/TSD_store.apk"));
    }

    @Test
    public void calculatorStartsTheFirstCalculatorPackage() {
        shadowOf(main).clickMenuItem(R.id.mCalc);
        // With no calculator installed the menu starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        PackageInfo calc = new PackageInfo();
        calc.packageName = "com.android.calculator2";
        pm.installPackage(calc);
        ComponentName activity = new ComponentName(calc.packageName, "com.android.calculator2.Calculator");
        pm.addActivityIfNotPresent(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity is registered for the package, which lets the menu find and start
        // it.
        pm.addIntentFilterForActivity(activity, launcher);

        shadowOf(main).clickMenuItem(R.id.mCalc);
        // The started intent names the calculator's package.
        assertEquals(calc.packageName, shadowOf(main).getNextStartedActivity().getPackage());
    }
}
