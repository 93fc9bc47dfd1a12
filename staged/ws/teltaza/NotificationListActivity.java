/*
 * Build staging only: src/main/java/ws/teltaza/NotificationListActivity.java (L14 (notification lock)) is not in the build yet. The app-lock
 * screens already in the build only start it by its class; this holds that class with no members.
 * Delete this file when NotificationListActivity.java comes in.
 */
package ws.teltaza;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationListActivity extends AppCompatActivity {}
