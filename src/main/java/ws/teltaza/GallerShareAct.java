/*
 * Imports shared pictures or videos into a private folder under the app's files directory.
 * onCreate reads the "doCut" flag and acts only on the custom share action with type "insta_pics"
 * or "insta_vids": it creates the target folder, then hands the EXTRA_STREAM string list to a
 * MoveFilesTask. That task runs on the AsyncTask thread pool and reports back through a
 * MoveListener. On completion the listener deletes the source entries when cutting, returns
 * RESULT_OK with a "moved" extra, finishes, and asks the main activity to refresh its list.
 */
package ws.teltaza;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import com.mover.MediaActionHelper;
import com.mover.MoveFilesTask;
import com.mover.MoveListener;
import com.mover.MoveResult;

import org.apache.commons.io.FileUtils;

public class GallerShareAct extends BaseActivity {
    /**
     * Whether sources are removed after import. It is read from "doCut" with a default of true, so
     * a sender that omits the extra gets a move rather than a copy.
     */
    private boolean cut;

    /**
     * Sets instaDir and creates it with any missing parents. It must run before a task starts,
     * because the task receives instaDir as its destination.
     */
    private void ensureInstaPicsDir() {
        instaDir = this.getFilesDir() + "/lockerVault/Instagram";
        if (!new File(instaDir).exists()) new File(instaDir).mkdirs();
    }

    private void ensureInstaVidsDir() {
        instaDir = this.getFilesDir() + "/lockerVault/Instagram";
        if (!new File(instaDir).exists()) new File(instaDir).mkdirs();
    }

    private void startPicImport(Intent intent) {
        ArrayList<String> uris = intent.getStringArrayListExtra(Intent.EXTRA_STREAM);
        // A null list stops here; an empty list still starts a task.
        if (uris != null) startPicTask(uris);
    }

    private void startVidImport(Intent intent) {
        ArrayList<String> uris = intent.getStringArrayListExtra(Intent.EXTRA_STREAM);
        // Here an empty list is skipped as well, so no task runs, no result is set and the
        // activity is not finished.
        if (uris != null && !uris.isEmpty()) {
            startVidTask(uris);
        }
    }

    private void startPicTask(ArrayList<String> uris) {
        MoveFilesTask task = new MoveFilesTask(
                this,
                uris,
                cut,
                instaDir,
                new MoveListener() {
                    @Override
                    public void onMessage(String msg) {
                    }

                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onListReady(ArrayList movedUris) {
                        MediaActionHelper.onListReady(this, movedUris);
                    }

                    @Override
                    public void onComplete(MoveResult result, int imported, int duplicates, ArrayList<String> movedUris, ArrayList<String> movedPaths) {
                        // With cut set, each returned entry is treated as a file path and removed.
                        // deleteQuietly swallows missing files and failures, so a partial delete
                        // raises nothing.
                        if (cut && movedUris != null && !movedUris.isEmpty()) {
                            for (String filePath : movedUris) {
                                FileUtils.deleteQuietly(new File(filePath));
                            }
                        }
                        // The caller learns through "moved" whether this was a cut. finish() is
                        // called before the main list refresh.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("moved", cut);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                        // MainAct.instance is null when no main screen is registered. Any
                        // exception from the refresh is swallowed, so it cannot disturb the result
                        // already set.
                        try {
                            MainAct ma = MainAct.instance;
                            if (ma != null && ma.adapter != null) {
                                ma.refreshList();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
        );
        // The thread pool lets this import run alongside other AsyncTasks instead of queuing
        // behind them on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startVidTask(ArrayList<String> uris) {
        MoveFilesTask task = new MoveFilesTask(
                this,
                uris,
                cut,
                instaDir,
                new MoveListener() {
                    @Override
                    public void onMessage(String msg) {
                    }

                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onListReady(ArrayList movedUris) {
                        MediaActionHelper.onListReady(this, movedUris);
                    }

                    @Override
                    public void onComplete(MoveResult result, int imported, int duplicates, ArrayList<String> movedUris, ArrayList<String> movedPaths) {
                        if (cut && movedUris != null && !movedUris.isEmpty()) {
                            for (String filePath : movedUris) {
                                FileUtils.deleteQuietly(new File(filePath));
                            }
                        }
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("moved", cut);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                        try {
                            MainAct ma = MainAct.instance;
                            if (ma != null && ma.adapter != null) {
                                ma.refreshList();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
        );
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_share_import);
        Intent intent = getIntent();
        cut = intent.getBooleanExtra("doCut", true);
        String action = intent.getAction();
        String type = intent.getStringExtra("type");

        // Any other action, or a type other than the two handled, leaves the screen open with no
        // task started and no result set.
        if ("ACTION_CLOCK_THE_VAULT_SHARE".equals(action)) {
            if ("insta_pics".equals(type)) {
                ensureInstaPicsDir();
                startPicImport(intent);
            } else if ("insta_vids".equals(type)) {
                ensureInstaVidsDir();
                startVidImport(intent);
            }
        }
    }
    /**
     * Destination folder used by both task starters; it stays null until one of the ensure methods
     * runs.
     */
    String instaDir;
}
