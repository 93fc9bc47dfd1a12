/*
 * Build staging only: src/main/java/ws/teltaza/SettingsNewActivity.java (T1 (settings)) is not in the build yet. The app-lock
 * screens already in the build only start it by its class; this holds that class with no members.
 * Delete this file when SettingsNewActivity.java comes in.
 */
package ws.teltaza;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsNewActivity extends AppCompatActivity {}
