/*
 * Shows a transparent, dialog-style screen that collects the kiosk PIN and a hide-shifts choice
 * and hands both back to the caller as a result. The caller passes the current hide-shifts value
 * as the string "true" or "false" and may ask for the checkbox to be hidden. Pressing OK returns
 * RESULT_OK with the password and the flag, while toggling the checkbox returns RESULT_CANCELED
 * with only the new flag. While kiosk mode is on, the screen turns on, shows over the lock screen
 * and keeps the checkbox disabled.
 */
package de.brabevia.android.kiosk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import de.brabevia.android.R;
import de.brabevia.zlog.ZLog;

/**
 * Activity for password entering for kiosk mode
 */
public class KioskPasswordActivity extends AppCompatActivity {

	public final static String PASSWORD = "de.brabevia.password";
	public final static String HIDESHIFTS = "de.brabevia.hideShifts";
	public final static String DONT_SHOW_HIDESHIFTS = "de.brabevia.dontShowHideShifts"; // Flag to hide the checkbox

	private EditText editText;
	private CheckBox checkBox;
	private Button okButton;
	private KioskManager kioskManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZLog.i("KioskPasswordActivity: onCreate");
		
		kioskManager = new KioskManager(getApplicationContext());
		ZLog.i("KioskPasswordActivity: kioskModeActive=" + kioskManager.isEnabled());
		if (getIntent().getStringExtra(HIDESHIFTS) != null) {
			ZLog.i("KioskPasswordActivity: HIDESHIFTS extra=" + getIntent().getStringExtra(HIDESHIFTS));
		}
		
		if (kioskManager.isEnabled()) {
			// These flags are set only in kiosk mode, so the PIN prompt can appear and stay
			// visible on a locked or dark screen.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setContentView(R.layout.activity_kiosk_password);
		editText = (EditText) findViewById(R.id.dialog_edit_text);
		checkBox = (CheckBox) findViewById(R.id.dialog_checkbox);
		if (getIntent().getStringExtra(HIDESHIFTS) != null) {
			// Only the exact string "true" checks the box and any other value unchecks it; without
			// the extra, the layout's default stays.
			if (getIntent().getStringExtra(HIDESHIFTS).equals("true")) {
				checkBox.setChecked(true);
			} else  {
				checkBox.setChecked(false);
			}
		}
		// Registered after the preset above, so setting the initial state does not fire it and
		// close the screen.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String flag = checkBox.isChecked() ? "true" : "false";
				Intent returnIntent = new Intent();
				returnIntent.putExtra(KioskPasswordActivity.HIDESHIFTS,flag);
				// Any toggle ends the screen at once with RESULT_CANCELED and the new flag, but no
				// password.
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
		});
		boolean kioskEnabled = kioskManager.isEnabled();
		checkBox.setEnabled(!kioskEnabled); // disable editing if kiosk-mode is active

		// Hide the checkbox if DONT_SHOW_HIDESHIFTS is true
		if (getIntent().getBooleanExtra(DONT_SHOW_HIDESHIFTS, false)) {
			checkBox.setVisibility(View.GONE);
		} else {
		checkBox.setVisibility(View.VISIBLE);
		}

		okButton = (Button) findViewById(R.id.dialog_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// The result is filled in before finish, because a result set after finishing is
				// not delivered.
				setResult();
				finish();
			}
		});
	}

	private void setResult() {
		String password = editText.getText().toString();
		String hideShifts = checkBox.isChecked() ? "true" : "false";
		ZLog.i("KioskPasswordActivity: setResult called. password=***, hideShifts=" + hideShifts);
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra(KioskPasswordActivity.PASSWORD,password);
		returnIntent.putExtra(KioskPasswordActivity.HIDESHIFTS,hideShifts);
		setResult(RESULT_OK, returnIntent);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Consumes both the down and the up events of the volume keys, so they never reach the
        // system; the key code is boxed to match the Integer list.
        if (KioskManager.blockedKeys.contains(keyEvent.getKeyCode())) {
			ZLog.w("KioskPasswordActivity: Blocked key event: " + keyEvent.getKeyCode());
            return true;
        }
        else {
			return super.dispatchKeyEvent(keyEvent);
		}
    }
    
}
