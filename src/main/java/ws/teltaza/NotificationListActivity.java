/*
 * Shows the notifications held back by NLService in a swipeable list, and lets the user unlock
 * notifications or clear the list. onCreate copies NLService.pendingNotifications into a local
 * list in reversed order, and NotificationAdapter reads that local list by position. Swiping
 * removes an entry from the local copy only. Confirming "clear all" also removes the shown entries
 * from the service's shared pending list. Tapping a row fires the notification's content intent,
 * or launches its app if that fails. Opening the screen also asks any running NLService instance
 * to clear its lock notification.
 */
package ws.teltaza;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import bellatro.lockapps.NLService;

import org.joda.time.DateTime;

import store.LockedAppsStore;

public class NotificationListActivity extends AppCompatActivity {

    Toolbar toolbar;
    RecyclerView recyclerView;
    TextView emptyView;
    NotificationAdapter adapter;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Local copy of NLService.pendingNotifications in reversed order; adapter positions index
     * straight into this list, so every change must be followed by the matching notify call.
     */
    ArrayList<StatusBarNotification> notifications;

    /**
     * No drag directions (0) and left/right swipe, so rows can be swiped away but never reordered.
     */
    ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            //Remove swiped item from list and notify the RecyclerView

            try {
                // The swipe changes only this local list; NLService.pendingNotifications is not
                // touched here. A position of -1 (RecyclerView.NO_POSITION) makes remove throw,
                // and the catch below swallows it.
                int id = viewHolder.getAdapterPosition();
                notifications.remove(id);
                adapter.notifyItemRemoved(id);
                // Runs after the removal so that the last swiped row brings back the empty-state
                // text.
                updateEmptyView();
            }
            catch (Exception ignored) {
            }

        }
    };

    /**
     * Draws the package's launcher icon into an ARGB_8888 bitmap at the drawable's intrinsic size.
     * Any exception gives null, for example an unknown package or a drawable with no intrinsic
     * size (width -1 makes createBitmap throw).
     */
    public Bitmap getAppIcon(String name){
        try {
            Drawable icon = getPackageManager().getApplicationIcon(name);
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds are set to the whole canvas so the drawable fills the bitmap instead of
            // drawing at zero size.
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            return bitmap;
        }
        catch (Exception ignored){

        }
        // A null result reaches setImageBitmap, which leaves the row's image view empty.
        return null;
    }

    /**
     * which is the index into the options built in showUnlockDialog: 0 unlocks everything, 1 pauses
     * locking for an hour. Any other index returns without a toast.
     */
    private void onUnlockOptionSelected(DialogInterface dialogInterface, int which) {

        int msg;

        switch (which){
            case 0:
                LockedAppsStore.getInstance(getApplicationContext()).unlockAll();
                // The store and the service's static lockedPackages are both cleared. The null
                // check covers the case where the service has not filled that collection.
                if(NLService.lockedPackages != null) NLService.lockedPackages.clear();
                msg = R.string.all_notification_are_unlocked;
                break;

            case 1:
                // Epoch millis one hour from now; for example, now = 1,000,000 ms stores 4,600,000
                // ms.
                NLService.tempDisabledUntil = DateTime.now().plusHours(1).getMillis();
                msg = R.string.all_notifications_unlocked_for_1_hour;
                break;

            default:
                return;
        }

        // msg is a string resource id, so the makeText overload that takes an int resource is
        // used.
        Toast.makeText(this.getApplicationContext(),msg,Toast.LENGTH_LONG).show();

    }

    private void showUnlockDialog(){
        final String opt1 = getString(R.string.unlock_all_notifications);
        final String opt2 = getString(R.string.unlock_for_1_hour);
        // The order here sets the which values handled in onUnlockOptionSelected: opt1 is 0 and
        // opt2 is 1.
        final CharSequence options[] = new CharSequence[]{opt1, opt2};

        new AlertDialog.Builder(this, R.style.Theme_MaterialComponents_Light_Dialog_Alert)
                .setTitle(R.string.disable_notification_lock)
                .setItems(options,this::onUnlockOptionSelected)
                .show();
    }

    /**
     * Removes the shown entries from the shared pending list by equals, then empties the local
     * list. Entries swiped away earlier are no longer in the local list, so they stay in pending.
     */
    private void onClearAllConfirmed(DialogInterface dialogInterface, int which) {

        try {
            NLService.pendingNotifications.removeAll(notifications);
            notifications.clear();
            adapter.notifyDataSetChanged();
            updateEmptyView();
        }
        catch (Exception ignored){}
    }
    /**
     * Empty on purpose; the dialog closes itself when a button is pressed.
     */
    private static void onClearAllCancelled(DialogInterface dialogInterface, int which) {

    }
    public void showClearAllDialog(){
        new AlertDialog.Builder(this,R.style.Theme_MaterialComponents_Light_Dialog_Alert)
                .setTitle(R.string.confirm)
                .setMessage(R.string.are_you_want_to_clean_all_notifications)
                .setPositiveButton(R.string.ok, this::onClearAllConfirmed)
                .setNegativeButton(R.string.cancel, NotificationListActivity::onClearAllCancelled)
                .show();
    }

    public void updateEmptyView(){
        // Empty-state text is shown only when the list has no entries.
        int visibility = notifications.size() > 0 ? View.GONE : View.VISIBLE;
        emptyView.setVisibility(visibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        prefs = PreferenceManager.getDefaultSharedPreferences(NotificationListActivity.this);
        prefsEditor = prefs.edit();

        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.tvNoItems);

        // Custom Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.notifications));

        // Recycler settings
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Copies the list so that swipes here do not change the service's list. The reverse puts
        // the service list's last element at the top.
        notifications = new ArrayList<>(NLService.pendingNotifications);
        Collections.reverse(notifications);
        adapter = new NotificationAdapter();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        updateEmptyView();


        /// Hide Notification
        try{
            // NLService.instance is null while the service is not running; any error from clearing
            // is ignored so the screen still opens.
            NLService service = NLService.instance;
            if (service != null) {
                service.clearLockNotification();
            }
        }
        catch (Exception ignored){}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notifications, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // home closes the screen; the two menu ids open their dialogs. Other ids fall through to
        // the super call.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;

            case R.id.action_setting: // Unlock
                showUnlockDialog();
                break;

            case R.id.action_clean: // Clear all
                showClearAllDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Adapters
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against parent for layout params but not attached; RecyclerView attaches
            // the view itself.
            View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.raw_item_notification, parent, false);
            return new NotificationViewHolder(v);
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {
            StatusBarNotification statusBarNotification = notifications.get(position);
            try {
                Notification notification = statusBarNotification.getNotification();
                Bundle extras = notification.extras;
                CharSequence title = null;
                CharSequence text = null;
                // extras, title or text can each be missing; each falls back to "" so no null
                // reaches setText.
                if(extras != null){
                    title = extras.getCharSequence(Notification.EXTRA_TITLE);
                    text = extras.getCharSequence(Notification.EXTRA_TEXT);
                }
                if(title == null) title = "";
                if(text == null) text = "";
                holder.titleView.setText(title);
                holder.messageView.setText(text);
                holder.icon.setImageBitmap(getAppIcon(statusBarNotification.getPackageName()));
            }
            catch (Exception e){
                // On any error the row still shows placeholder text and the app icon.
                holder.titleView.setText("Title not found");
                holder.messageView.setText("Message not found");
                holder.icon.setImageBitmap(getAppIcon(statusBarNotification.getPackageName()));
            }
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }
        class NotificationViewHolder  extends RecyclerView.ViewHolder{
            ImageView icon;
            TextView titleView;
            TextView messageView;
            NotificationViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.ivImage);
                titleView = itemView.findViewById(R.id.tvTitle);
                messageView = itemView.findViewById(R.id.tvMessage);
                itemView.setOnClickListener(this::onItemClick);
            }
            private void onItemClick(View view) {
                StatusBarNotification notification = notifications.get(getAdapterPosition());

                try {
                    // contentIntent can be null or cancelled; either case throws and falls back to
                    // the app's launch intent.
                    notification.getNotification().contentIntent.send();
                }
                catch (Exception e1){
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(notification.getPackageName());
                        startActivity(launchIntent);
                    }
                    catch (Exception e2){
                        // Reached only when both the content intent and the launch intent fail.
                        String msg = getString(R.string.error_opening_notification);
                        Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }
}
