/*
 * Opens a near-empty helper screen whose recents entry shows the finger_feedback image with an
 * empty label. Unless the forContext extra is true, it starts LockService and forwards the
 * fromAccess and fromNotification flags. The static instance lets closeHelper finish the screen
 * from elsewhere, with no transition, and clear the reference.
 */
package ws.teltaza;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.services.LockService;

public class FPHelperAct extends AppCompatActivity {
    public static FPHelperAct instance;

    public FPHelperAct() {
    }

    public static void closeHelper() {
        try {
            if (FPHelperAct.instance != null) {
                FPHelperAct.instance.finish();
                FPHelperAct.instance.overridePendingTransition(0, 0);
                FPHelperAct.instance = null;
            }
        } catch (Exception ignored) {

        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Setting the task description is optional; any failure is ignored and the screen
            // still opens.
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription
                    ("", BitmapFactory.decodeResource(getResources(), R.drawable.finger_feedback));
            this.setTaskDescription(taskDesc);
        } catch (Exception ignored) {

        }

        setContentView(R.layout.layout_finger_helper);
        instance = this;

        if (!getIntent().getBooleanExtra("forContext", false)) {
            Intent locker = new Intent(FPHelperAct.this, LockService.class);
            locker.putExtra("fromAccess", getIntent().getBooleanExtra("fromAccess", false));
            locker.putExtra("fromNotification", getIntent().getBooleanExtra("fromNotification", false));
            startService(locker);
        }
    }

    @Override
    protected void onDestroy() {
        // A helper finished by back or by the system is not kept reachable either.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
