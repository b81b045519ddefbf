package fr.jalvolio.tables;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on this host, Robolectric standing in for the device: launches TableActivity with
 * the game of -Dgame and serves until Ctrl-C. Left out of the normal run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class TableStart {
    @Test
    public void serve() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TableActivity.class)
                .putExtra("game", System.getProperty("game"));
        TableActivity activity = Robolectric.buildActivity(TableActivity.class, intent).setup().get();
        if (activity.isFinishing()) throw new IllegalStateException("La table n’a pas démarré.");
        WebView view = (WebView) shadowOf(activity).getContentView();
        System.out.println("La WebView a ouvert " + shadowOf(view).getLastLoadedUrl() + " (Ctrl-C pour arrêter)");
        Thread.sleep(Long.MAX_VALUE);
    }
}
