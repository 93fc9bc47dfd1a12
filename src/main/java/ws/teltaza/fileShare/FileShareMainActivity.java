/*
 * Shows one padded line of text saying file share is not available, built in code with no layout
 * file.
 */
package ws.teltaza.fileShare;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ws.teltaza.R;

/**
 * Settings' "File share" row opens this screen; nothing in the app says what it shares, so it
 * says that file share is not in this version.
 */
public class FileShareMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // The padding is in raw pixels, 48 on every side.
        text.setPadding(48, 48, 48, 48);
        text.setText(R.string.file_share_not_available);
        setContentView(text);
    }
}
