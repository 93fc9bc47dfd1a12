package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClockActTest {

    private static String enter(ClockAct act, String code) {
        ((EditText) act.findViewById(R.id.clock_passcode)).setText(code);
        act.findViewById(R.id.clock_ok).performClick();
        return ((TextView) act.findViewById(R.id.clock_message)).getText().toString();
    }

    @After
    public void closeDatabases() throws Exception {
        VaultTest.closeAll();
    }

    @Test
    public void launcherIntentStartsClockAct() throws Exception {
        Activity act = Start.launch();
        assertEquals(ClockAct.class, act.getClass());
        assertEquals("ws.teltaza.ClockActivityMain", act.getIntent().getComponent().getClassName());
        assertEquals(act.getString(R.string.set_passcode),
                ((TextView) act.findViewById(R.id.clock_message)).getText().toString());
    }

    @Test
    public void firstPasscodeIsStoredAndThenOpensTheGate() throws Exception {
        ClockAct act = Robolectric.buildActivity(ClockAct.class).setup().get();
        assertEquals(act.getString(R.string.set_passcode), enter(act, "7"));
        assertNull(DataStore.getString("passcode", null));
        assertEquals(act.getString(R.string.your_app_lock_password_same_clock), enter(act, "4321"));
        assertEquals("4321", DataStore.getString("passcode", null));
        act = Robolectric.buildActivity(ClockAct.class).setup().get();
        enter(act, "4321");
        MainAct home = VaultTest.openedHome(act, false);
        VaultTest.waitFor(() -> VaultTest.shown(home, R.id.albums_list).size() == 3);
        assertEquals(List.of("Photos", "Videos", "Others"), VaultTest.shown(home, R.id.albums_list));
    }

    @Test
    public void wrongPasscodeIsRefusedAndCounted() {
        DataStore.setString("passcode", "4321");
        ClockAct act = Robolectric.buildActivity(ClockAct.class).setup().get();
        assertEquals(act.getString(R.string.wrong_passcode, 1), enter(act, "1234"));
        assertEquals(act.getString(R.string.wrong_passcode, 2), enter(act, "0000"));
        assertEquals("4321", DataStore.getString("passcode", null));
    }
}
