/*
 * Holds the views of the audio-recording dialog, each found once by id when the binding is made: a
 * start panel with its button, and a recording panel with a timer, pause/resume, cancel and save.
 */
package ws.teltaza.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import ws.teltaza.R;

/** View binding of layout/dialog_record_audio.xml. */
public final class DialogRecordAudioBinding implements ViewBinding {
    /**
     * The layout's root view, returned by getRoot.
     */
    private final View rootView;
    public final View llStartRecord;
    public final View btnStartRecord;
    public final View llRecording;
    public final TextView tvTimer;
    public final ImageView btnPauseResume;
    public final View btnCancel;
    public final View btnSave;

    private DialogRecordAudioBinding(View rootView) {
        this.rootView = rootView;
        llStartRecord = rootView.findViewById(R.id.ll_start_record);
        btnStartRecord = rootView.findViewById(R.id.btn_start_record);
        llRecording = rootView.findViewById(R.id.ll_recording);
        tvTimer = rootView.findViewById(R.id.tv_timer);
        btnPauseResume = rootView.findViewById(R.id.btn_pause_resume);
        btnCancel = rootView.findViewById(R.id.btn_cancel);
        btnSave = rootView.findViewById(R.id.btn_save);
    }

    public static DialogRecordAudioBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the caller must place the root, for
        // example in a dialog; the root's own layout_ attributes are not applied until it gets a
        // parent.
        return new DialogRecordAudioBinding(inflater.inflate(R.layout.dialog_record_audio, null, false));
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
