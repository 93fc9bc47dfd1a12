package p1;

import java.util.ArrayList;

/** Progress and result of a task that moves files into or out of the vault. */
public interface MoveListener {
    void onMessage(String msg);

    void onStarted();

    void onListReady(ArrayList list);

    void onComplete(MoveResult result, int total, int failCount, ArrayList<String> successList, ArrayList<String> failList);
}
