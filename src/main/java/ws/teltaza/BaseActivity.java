package ws.teltaza;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screens' common superclass.
 */
public class BaseActivity extends AppCompatActivity {
}
