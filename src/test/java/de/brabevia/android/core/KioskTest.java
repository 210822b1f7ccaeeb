package de.brabevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.MainActivity;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.kiosk.ForegroundDetectService;
import de.brabevia.android.kiosk.KioskManager;
import de.brabevia.android.kiosk.KioskPasswordActivity;
import de.brabevia.android.kiosk.OnScreenOffReceiver;
import de.brabevia.android.license.FEATURE;

/**
 * J6 kiosk mode: the PIN dialog the time terminal's menu opens, then the KioskManager the
 * terminal hands the PIN to.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    private final List<Boolean> modes = new ArrayList<>();

    @Subscribe
    public void onKioskMode(KioskManager.KioskModeEvent event) {
        modes.add(event.isEnabled());
    }

    @Test
    public void rightPinTurnsKioskModeOnAndOff() throws Exception {
        TestHost.startBackend();
        TestHost.loginAs("terminal", "terminal", "1234", FEATURE.TIME_SCHEDULE_JOB);
        BrabeviaApplication app = (BrabeviaApplication) RuntimeEnvironment.getApplication();
        BrabeviaApplication.getScheduleBus().register(this);
        KioskManager kiosk = app.getKioskManager();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        assertFalse(kiosk.triggerKioskMode(pinFromDialog("0000")));
        assertFalse(kiosk.isEnabled());
        assertTrue(kiosk.triggerKioskMode(pinFromDialog("4321")));
        assertTrue(kiosk.isEnabled());
        Intent started;
        do { // skips what the libraries start (Facebook's ad id service)
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null);
        assertEquals(ForegroundDetectService.class.getName(), started.getComponent().getClassName());

        // The service brings the main screen back once the app goes to the background.
        Robolectric.buildService(ForegroundDetectService.class, started).create().startCommand(0, 1);
        shadowOf(app).clearNextStartedActivities();
        main.pause().stop();
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        new OnScreenOffReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1, shadowOf(app.getWakeLock()).getTimesHeld());
        assertFalse(app.getWakeLock().isHeld());

        assertTrue(kiosk.triggerKioskMode(pinFromDialog("4321")));
        assertFalse(kiosk.isEnabled());
        assertEquals(List.of(true, false), modes);
        new OnScreenOffReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1, shadowOf(app.getWakeLock()).getTimesHeld());
    }

    @Test
    public void hideShiftsIsHandedBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KioskPasswordActivity.class)
                .putExtra(KioskPasswordActivity.HIDESHIFTS, "true");
        KioskPasswordActivity activity = Robolectric.buildActivity(KioskPasswordActivity.class, intent).setup().get();
        CheckBox hideShifts = activity.findViewById(R.id.dialog_checkbox);
        assertTrue(hideShifts.isChecked());

        hideShifts.performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertEquals("false", shadow.getResultIntent().getStringExtra(KioskPasswordActivity.HIDESHIFTS));
        assertNull(shadow.getResultIntent().getStringExtra(KioskPasswordActivity.PASSWORD));
        assertTrue(activity.isFinishing());
    }

    /**
     * What the PIN dialog hands back to the terminal for a typed PIN.
     */
    private static String pinFromDialog(String pin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KioskPasswordActivity.class)
                .putExtra(KioskPasswordActivity.HIDESHIFTS, "true");
        KioskPasswordActivity activity = Robolectric.buildActivity(KioskPasswordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.dialog_edit_text)).setText(pin);
        activity.findViewById(R.id.dialog_ok).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("true", shadow.getResultIntent().getStringExtra(KioskPasswordActivity.HIDESHIFTS));
        return shadow.getResultIntent().getStringExtra(KioskPasswordActivity.PASSWORD);
    }
}
