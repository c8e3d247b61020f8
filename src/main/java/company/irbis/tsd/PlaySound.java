package company.irbis.tsd;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * The fail sound, played when a barcode or article is not found.
 */
public class PlaySound {

    public static void playSound_fail(Context context) {
        SoundPool sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status == 0) soundPool.play(sampleId, 1, 1, 0, 0, 1);
            }
        });
        sp.load(context, R.raw.sound05952, 1);
    }
}
