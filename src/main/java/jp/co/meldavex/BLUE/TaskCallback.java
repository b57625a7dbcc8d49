package jp.co.meldavex.BLUE;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Behaviour depends on kind: a() handles kind 1 and every other value, apply() handles kind 3 and
 * every other value, and onComplete() ignores kind. What first and second hold depends on the path
 * taken.
 */
public final class TaskCallback implements OnCompleteListener<Player>, t0.a_2, s0.f {

    public final int kind;
    public final Object first;
    public final Object second;

    public TaskCallback(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object a() {
        switch (this.kind) {
            case 1:
                s0.h_2 store = (s0.h_2) ((r0.i_2) this.first).c;
                @SuppressWarnings("unchecked")
                Iterable events = (Iterable) this.second;

                // No DELETE is issued for an empty id list.
                if (events.iterator().hasNext()) {
                    String query =
                            "DELETE FROM events WHERE _id in " + s0.h_2.g(events);

                    store.a().compileStatement(query).execute();
                }
                return null;
            default:
                r0.i_2 target = (r0.i_2) first;
                @SuppressWarnings("unchecked")
                HashMap<String, Integer> events0 = (HashMap<String, Integer>) second;

                // Each entry passes its count and backend name to e with reason INVALID_PAYLOD.
                for (Map.Entry<String, Integer> entry : events0.entrySet()) {
                    final long eventCount = (long) entry.getValue();
                    final o0.c_2 reason = o0.c_2.INVALID_PAYLOD;
                    final String backendName = entry.getKey();

                    ((s0.h_2) target.i).e(eventCount, reason, backendName);
                }
                return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object apply(Object input) {
        Object output;
        final SQLiteDatabase database;

        switch (this.kind) {
            case 3:
                database = (SQLiteDatabase) input;
                s0.h_2 store = (s0.h_2) this.first;
                // The statement held in second runs before the retry cleanup.
                database.compileStatement((String) second).execute();

                // Counts are taken before the delete below so they describe exactly the rows
                // removed; both queries must keep the same threshold of 16 attempts.
                Cursor cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name", null);
                try {
                    while (cursor.moveToNext()) {
                        final int integer = cursor.getInt(0);
                        final String string = cursor.getString(1);
                        final o0.c_2 reason = o0.c_2.MAX_RETRIES_REACHED;
                        store.e(integer, reason, string);
                    }
                } finally {
                    cursor.close();
                }
                database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();

                output = null;
                break;
            default:
                database = (SQLiteDatabase) input;
                s0.h_2 store0 = (s0.h_2) this.first;
                s0.a_2 config = store0.d;
                final int maxBlobByteSizePerRow = config.b;
                final l0.k_2 engine = (l0.k_2) this.second;
                // Loads up to config.b rows for the engine's own priority first.
                ArrayList<s0.b_2> loaded = store0.d(database, engine, maxBlobByteSizePerRow);

                // Remaining room is filled from the other priorities in values() order. Example:
                // config.b of 10 with 7 loaded lets the next priority add at most 3; the loop
                // stops once nothing is left.
                for (i0.d_2 highPri : i0.d_2.values()) {
                    if (highPri == engine.c) {
                        continue;
                    }
                    int toload = (config.b - loaded.size());
                    if (toload <= 0) {
                        break;
                    }
                    ArrayList<s0.b_2> higherPriorityEvents =
                            store0.d(database, engine.b(highPri), toload);
                    loaded.addAll(higherPriorityEvents);
                }

                HashMap<Long, Set<s0.g_2>> hashMap = new HashMap<>();

                // Builds a clause such as "event_id IN (4,7,9)" from the loaded ids in list order.
                StringBuilder sb = new StringBuilder("event_id IN (");
                for (int i = 0; i < loaded.size(); i++) {
                    sb.append(loaded.get(i).a);
                    if (i < loaded.size() - 1) {
                        sb.append(',');
                    }
                }
                sb.append(')');

                Cursor cursor0 = database.query("event_metadata", new String[] { "event_id", "name", "value" },
                        sb.toString(), null, null, null, null);
                try {
                    while (cursor0.moveToNext()) {
                        long j = cursor0.getLong(0);
                        Set<s0.g_2> hashSet = hashMap.get(j);
                        if (hashSet == null) {
                            hashSet = new HashSet<>();
                            hashMap.put(j, hashSet);
                        }
                        s0.g_2 metaData =
                                new s0.g_2(cursor0.getString(1), cursor0.getString(2));
                        hashSet.add(metaData);
                    }
                } finally {
                    cursor0.close();
                }

                // Events without metadata stay as they are; the others are replaced in place with
                // the same a and b and a rebuilt c carrying every name and value pair, so list
                // order is kept.
                ListIterator<s0.b_2> listIterator = loaded.listIterator();
                while (listIterator.hasNext()) {
                    s0.b_2 next = listIterator.next();
                    if (!hashMap.containsKey(next.a)) {
                        continue;
                    }

                    l0.i_2 builder = next.c.c();
                    final long unbox = next.a;

                    for (s0.g_2 item : hashMap.get(unbox)) {
                        builder.a(item.a, item.b);
                    }

                    final l0.j_2 t = builder.b();
                    listIterator.set(new s0.b_2(unbox, next.b, t));
                }
                output = loaded;
                break;
        }

        return output;
    }

    @Override
    public void onComplete(Task<Player> task) {
        // A failed lookup sends an empty name and sets no user directories.
        final String playerName, filePathName, cachePathName, playerID;
        SignInController controller = ((SignInController) this.first);
        if (task.isSuccessful()) {
            Player player = task.getResult();
            playerName = player.getDisplayName();
            playerID = player.getPlayerId();
            // Directories are filesDir/<playerId> and cacheDir/<playerId>, prepared before their
            // paths go to native.
            filePathName = ((MainActivity) this.second).getFilesDir().getPath() + "/" + playerID;
            cachePathName = ((MainActivity) this.second).getCacheDir().getPath() + "/" + playerID;
            MainActivity.prepareDirectory(filePathName);
            MainActivity.prepareDirectory(cachePathName);
            JniLib.nativeSetUserFilesDirectory(MainActivity.pathToBytes(filePathName), MainActivity.pathToBytes(cachePathName));
        } else {
            playerName = "";
        }
        JniLib.nativeSetUserName(playerName);
        controller.playerInfoReady = true;
        // The completion signal fires here only if the auth code already arrived; otherwise
        // AuthCompleteListener sends it.
        if (controller.authCodeReady) {
            JniLib.nativeSetIsCompletedGetPlayerAuthInformation();
        }
    }
}
