package company.irbis.tsd;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * The fail sound, played when a barcode or article is not found. One pool for the app: the sound
 * is loaded once, played when the load completes and on every later call.
 */
public class PlaySound {

    static SoundPool sp;
    static int soundId;
    static boolean loaded;

    public static void playSound_fail(Context context) {
        if (sp == null) {
            sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    loaded = status == 0;
                    if (loaded) soundPool.play(sampleId, 1, 1, 0, 0, 1);
                }
            });
            soundId = sp.load(context.getApplicationContext(), R.raw.sound05952, 1);
        } else if (loaded) {
            sp.play(soundId, 1, 1, 0, 0, 1);
        }
    }
}
