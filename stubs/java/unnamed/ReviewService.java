// Stand-in for Play Core review's connection to the Play Store's review service (not the real
// library): requests posted to its handler run on the main looper.
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class ReviewService {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public Handler getHandler() {
        return handler;
    }
}
