/*
 * Asks whether to lock an app named by the "packName" extra. It shows the app's label and icon
 * under a transparent status bar. A cancel button just closes the screen, and a lock button stores
 * the package as locked. The pause, resume and destroy overrides all clear the transition
 * animation, so the prompt appears and leaves without motion.
 */
package ws.teltaza;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import data.AppLockStore;

import helper.ActionConstants;

public class LockNewAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d_new_app);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        String packName = getIntent().getStringExtra("packName");

        PackageManager mPm = getApplicationContext().getPackageManager();
        ApplicationInfo appInfo = null;

        try {
            // An unknown package throws NameNotFoundException, which is ignored here and leaves
            // appInfo null.
            appInfo = mPm.getApplicationInfo(packName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // With no application info, the label shown is "(unknown)".
        final String appTitleII = (String) (appInfo != null ? mPm.getApplicationLabel(appInfo) : "(unknown)");

        try {
            // With appInfo null the image is cleared to nothing. The view is hidden only when the
            // icon lookup itself throws.
            Drawable icon = appInfo != null ? mPm.getApplicationIcon(packName) : null;
            ((ImageView) findViewById(R.id.ivAppIcon)).setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            findViewById(R.id.ivAppIcon).setVisibility(View.GONE);
        }


        ((TextView) findViewById(R.id.tvAppName)).setText("" + appTitleII);
        findViewById(R.id.rlCancel).setOnClickListener(this::cancel);
        final String finalPackName = packName;
        // The package name is captured in a final local so the click lambda can use it.
        findViewById(R.id.rlLock).setOnClickListener(v -> lockApp(finalPackName, v));
    }

    private void cancel(View v) {
        finish();
    }

    /**
     * lock the selected application.
     */
    private void lockApp(String packName, View view) {
        // Stores the package with value 1, then broadcasts so receivers reload the locked-app
        // list, the notification lock's too.
        AppLockStore.getInstance(getApplicationContext()).setLockState(packName, 1);
        sendBroadcast(new Intent(ActionConstants.ACTION_RELOAD_APPS));
        // Also announces the change through the in-process local broadcast, separate from the
        // system-wide broadcast above.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("update_notification_list"));
        finish();
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        overridePendingTransition(0, 0);
        super.onDestroy();
    }
}
