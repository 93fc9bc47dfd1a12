/*
 * Turns uninstall protection on and off by activating or removing this app's device-admin
 * component. Turning it on shows a disclosure dialog first. Agreeing opens the system's
 * add-device-admin screen, and onActivityResult sets protectionEnabled from its result code.
 * Turning it off removes the admin directly. updateUi redraws the image, text and button from that
 * flag after each change. Back and the toolbar's up arrow both go through an interstitial ad
 * before closing.
 */
package ws.teltaza;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.velraria.Administator;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.raltaDex.AdHelper;
import com.raltaDex.NativeAdListener;

public class UninstallProtAct extends BaseActivity {
	DevicePolicyManager policyManager;
	ComponentName adminComponent;
	/**
	 * Mirrors whether the admin component is active. It is read from the policy manager in
	 * onCreate and changed only by toggling or by the admin screen's result.
	 */
	private boolean protectionEnabled = false;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	TextView warningText;
	ImageView protectionImage;
	Button actionButton;
	private void updateUi() {
		protectionImage.setImageDrawable(getResources().getDrawable(protectionEnabled ? R.drawable.protection_enabled : R.drawable.protection_disabled));
		warningText.setText(protectionEnabled ? R.string.app_protection_enabled_text : R.string.app_protection_text);
		actionButton.setText(protectionEnabled ? R.string.turn_off_protection : R.string.start_protection);
		// Red offers turning protection off; blue offers turning it on.
		actionButton.setBackgroundColor(protectionEnabled ? Color.RED : Color.parseColor("#2B95EF"));
	}
	private void requestAdminPermission() {
		// skipLock is set before leaving for the system admin screen.
		MyApplication.skipLock = true;
		final String requiredPermission = "android.app.action.ADD_DEVICE_ADMIN";
		Intent intent = new Intent(requiredPermission);
		intent.putExtra("android.app.extra.DEVICE_ADMIN", adminComponent);
		intent.putExtra("android.app.extra.ADD_EXPLANATION", getResources().getString(R.string.admin_policy));
		// Request code 1 is the one onActivityResult checks for the admin result.
		startActivityForResult(intent, 1);
	}
	private void backPressedCallback(boolean isAdShow) {
		// Runs after the interstitial finishes, whether or not an ad was shown, and then performs
		// the normal back action.
		super.onBackPressed();
	}
	@Override
	public void onBackPressed() {
		AdHelper.showInterstitial(this, this::backPressedCallback );
	}
	private void onDisclosureAgreed(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		requestAdminPermission();
	}
	private void onProtectionToggle(View view) {
		if (!protectionEnabled) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
			builder.setTitle(R.string.disclosure);
			builder.setMessage(R.string.to_prevent_clock_being_unistalled);
			builder.setPositiveButton(R.string.i_agree, this::onDisclosureAgreed);
			builder.create().show();
		} else {
			// Protection is removed at once, with no confirmation dialog.
			policyManager.removeActiveAdmin(adminComponent);
			protectionEnabled = false;
			updateUi();
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != 1) {
			super.onActivityResult(requestCode, resultCode, intent);
		} else if (resultCode == RESULT_OK) {
			this.protectionEnabled = true;
			updateUi();
		} else {
			// On refusal the flag stays false, and updateUi redraws the off state.
			Toast.makeText(this, getString(R.string.without_permission_warning), Toast.LENGTH_LONG).show();
			updateUi();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_deviceadmin);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		editor = prefs.edit();
		policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(this, Administator.class);
		// A null policy manager leaves protection shown as off.
		if (policyManager != null && policyManager.isAdminActive(adminComponent) ) {
			this.protectionEnabled = true;
		}
		// "uninstall" is written only here, so it records the admin state at the time this screen
		// opened.
		editor.putBoolean("uninstall", this.protectionEnabled);
		editor.apply();
		protectionImage = ((ImageView) findViewById(R.id.image_protection));
		warningText = ((TextView) findViewById(R.id.text_waring));
		actionButton = findViewById(R.id.action_protection);
		actionButton.setOnClickListener(this::onProtectionToggle);
		updateUi();
		AdHelper.showNativeAd(this, this, findViewById(R.id.adLayout),true,new NativeAdListener() {
			@Override
			public void onAdClicked() {
				MyApplication.skipLock = true;
			}

			@Override
			public void onAdFailed() {
				NativeAdListener.super.onAdFailed();
			}

			@Override
			public void onAdLoaded(NativeAd ad, MediaView mediaView) {
				NativeAdListener.super.onAdLoaded(ad, mediaView);
			}

		}, com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("allNativeDark"), false);
	}
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			// Goes through onBackPressed so the up arrow also shows the interstitial.
			onBackPressed();
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
