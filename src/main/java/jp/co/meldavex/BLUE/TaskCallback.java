/*
 * Handles the current-player lookup: on success it creates per-player files and cache directories
 * and passes their paths to native code, and in every case it sends the display name, which is
 * empty when the lookup fails.
 */
package jp.co.meldavex.BLUE;

import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * onComplete() ignores kind.
 */
public final class TaskCallback implements OnCompleteListener<Player> {

    public final int kind;
    public final SignInController controller;
    public final MainActivity activity;

    public TaskCallback(int kind, SignInController controller, MainActivity activity) {
        this.kind = kind;
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<Player> task) {
        final String playerName, filePathName, cachePathName, playerID;
        if (task.isSuccessful()) {
            Player player = task.getResult();
            playerName = player.getDisplayName();
            playerID = player.getPlayerId();
            // For player ID P1 the paths become the files directory plus /P1 and the cache
            // directory plus /P1; both are ensured before native code learns of them.
            filePathName = this.activity.getFilesDir().getPath() + "/" + playerID;
            cachePathName = this.activity.getCacheDir().getPath() + "/" + playerID;
            MainActivity.ensureDirectory(filePathName);
            MainActivity.ensureDirectory(cachePathName);
            JniLib.nativeSetUserFilesDirectory(MainActivity.encodeToBytes(filePathName), MainActivity.encodeToBytes(cachePathName));
        } else {
            playerName = "";
        }
        JniLib.nativeSetUserName(playerName);
        // Marks player info as done; completion is signalled here only if the auth code callback
        // has already finished, otherwise AuthCompleteListener signals it later.
        controller.playerInfoReady = true;
        if (controller.authCodeReady) {
            JniLib.nativeSetIsCompletedGetPlayerAuthInformation();
        }
    }
}
