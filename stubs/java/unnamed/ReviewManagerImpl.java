// Stand-in for Play Core review's service client (not the real library): knows the app's package
// name and has a review service only when the Play Store (package "com.android.vending") is
// installed, as PackageManager answers.
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ReviewManagerImpl {

    public static final PurchaseRequest logger = new PurchaseRequest("ReviewService", 3);

    public final String packageName;
    public final ReviewService service;

    public ReviewManagerImpl(Context context) {
        packageName = context.getPackageName();
        ReviewService store = null;
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            store = new ReviewService();
        } catch (PackageManager.NameNotFoundException e) {
            // No Play Store: no review service.
        }
        service = store;
    }
}
