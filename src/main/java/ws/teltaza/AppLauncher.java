package ws.teltaza;

import android.content.Context;

public final class AppLauncher {

    private AppLauncher() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
