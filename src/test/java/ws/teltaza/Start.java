/*
 * Launches the app the way a launcher would and records what its first screen shows. launch picks
 * the enabled launcher alias and builds the activity it targets, keeping the alias as the intent's
 * component. start runs a local Drive server for the backup, saves a PNG of the window, and prints
 * every non-empty text through printTexts.
 */
package ws.teltaza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import driveserver.DriveServer;

/**
 * The start (README): the host's part of a launcher, under Robolectric. It resolves the manifest's
 * MAIN/LAUNCHER intent to the enabled alias, starts the alias's activity, saves the screen as
 * target/start.png and prints the texts on it. The cloud backup's Drive is the replacement server
 * (stubs/driveserver), on this machine for the run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * queryIntentActivities returns this package's MAIN/LAUNCHER entries, and the first one is
     * taken. targetActivity names the class to build, while the intent keeps the alias's name as
     * its component.
     */
    static Activity launch() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo alias = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo;
        System.out.println("launcher alias: " + alias.name + " -> " + alias.targetActivity);
        launcher.setClassName(alias.packageName, alias.name);
        return Robolectric.buildActivity(Class.forName(alias.targetActivity)
                .asSubclass(Activity.class), launcher).setup().get();
    }

    @Test
    public void start() throws Exception {
        DriveServer drive = new DriveServer(new File("target/drive"));
        // driveRootUrl is set before launch so that the app's Drive calls go to the local server.
        DataStore.setString("driveRootUrl", drive.rootUrl());
        View screen = launch().getWindow().getDecorView();
        // The qualifiers give a 360 by 640 dp screen at xhdpi, two pixels per dp, so the bitmap is
        // at most 720 by 1280 pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, and the quality argument is ignored for it.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(screen);
        drive.stop();
    }

    /**
     * Depth-first walk. A TextView with text is printed, and any other ViewGroup is searched child
     * by child. Empty TextViews and leaf views print nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
