/*
 * Picks one of three games, from the intent's "game" extra or from a chooser dialog. It then
 * starts a local TableServer on fixed port 8500 with a new RulesEngine and points a full-screen
 * WebView at that game's page on 127.0.0.1. If the server fails to start, a toast shows the reason
 * and the activity finishes. The server field is what onDestroy later stops.
 */
package fr.jalvolio.tables;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;

/** Héberge la table du jeu choisi et l’affiche dans une WebView. */
public final class TableActivity extends Activity {
    /**
     * The chooser's item index indexes this array directly, so its order is the order shown.
     */
    private static final String[] GAMES = {"polaris", "inspectres", "carnage"};
    private static final int PORT = 8500;

    private TableServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String game = getIntent().getStringExtra("game");
        // Anything TableServer.isGame rejects, including a missing extra, falls through to the
        // chooser; cancelling the chooser finishes the activity.
        if (TableServer.isGame(game)) {
            open(game);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.choose_game)
                    .setItems(GAMES, (dialog, which) -> open(GAMES[which]))
                    .setOnCancelListener(dialog -> finish())
                    .show();
        }
    }

    private void open(String game) {
        try {
            server = new TableServer(this, game, PORT, new RulesEngine());
            server.start();
        } catch (IOException failure) {
            // Cleared so that onDestroy does not shut down a server that never started.
            server = null;
            Toast.makeText(this, getString(R.string.start_failed, failure.getMessage()), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        setContentView(view);
        view.loadUrl("http://127.0.0.1:" + PORT + "/" + game + "/");
    }

    @Override
    protected void onDestroy() {
        // Stopping the server ends the open event streams and frees the port.
        if (server != null) server.shutdown();
        super.onDestroy();
    }
}
