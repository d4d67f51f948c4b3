/*
 * Drives the Wi-Fi, Bluetooth and airplane-mode toggles. onResume sets each toggle from the
 * current system state and registers broadcast receivers on the service for Wi-Fi and Bluetooth
 * changes; onPause and service destruction unregister them. A click flips Wi-Fi or Bluetooth
 * through the system managers. The airplane toggle instead opens the wireless settings screen and
 * closes the panel.
 */
package com.belvonex.controlcenter.service.controls;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.inoty.control.center.R;
import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.util.IntentFactory;
import com.belvonex.controlcenter.views.ToolbarStateView;

public class ConnectivityController extends Controller.BaseController implements
        View.OnClickListener, SlideOutService.DestroyListener {
	private final ToolbarStateView wifiToggle, bluetoothToggle, airplaneToggle;
	/**
	 * A receiver field is non-null only while it is registered; unregisterReceivers relies on this
	 * to avoid unregistering twice.
	 */
	private BroadcastReceiver bluetoothReceiver, wifiReceiver;
	private WifiManager wifiManager;

	public ConnectivityController(SlideOutContent host) {
		super(host);
		wifiToggle = findView(R.id.control_round_wifi);
		bluetoothToggle = findView(R.id.control_round_bluetooth);
		airplaneToggle = findView(R.id.control_round_airplane);

		wifiToggle.setOnClickListener(this);
		bluetoothToggle.setOnClickListener(this);
		airplaneToggle.setOnClickListener(this);

		getService().addListener(this);
		wifiManager = (WifiManager) getContext().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public void onResume() {
		registerWifiReceiver();
		registerBluetoothReceiver();
		airplaneToggle.setState(isAirplaneModeOn());
	}

	@Override
	public void onPause() {
		unregisterReceivers();
	}

	@Override
	public void onServiceDestroyed() {
		unregisterReceivers();
	}

	/**
	 * The receiver ignores the intent's extras and re-reads isWifiEnabled, so each of the three
	 * actions simply triggers a refresh of the toggle.
	 */
	private void registerWifiReceiver() {
		wifiToggle.setState(wifiManager.isWifiEnabled());
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction("wifi_state");
		wifiReceiver = new WifiStateReceiver();
		getService().registerReceiver(wifiReceiver, filter);
	}

	private void toggleWifi() {
		boolean wasWifiEnabled = wifiManager.isWifiEnabled();

		wifiManager.setWifiEnabled(!wasWifiEnabled);
		Log.e("ConnectionListener", "setWiFi state: " + wasWifiEnabled);

		// Shows the new state at once; the receiver corrects it from the state-change broadcast.
		wifiToggle.setState(!wasWifiEnabled);
	}

	/**
	 * On a device with no Bluetooth adapter, the toggle is left as it is and no receiver is
	 * registered, so bluetoothReceiver stays null.
	 */
	private void registerBluetoothReceiver() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			updateBluetoothState(adapter.getState());
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			bluetoothReceiver = new BluetoothStateReceiver();
			getService().registerReceiver(bluetoothReceiver, filter);
		}
	}

	/**
	 * TURNING_ON counts as on, so the toggle lights up as soon as enabling starts. TURNING_OFF and
	 * any other state show off.
	 */
	private void updateBluetoothState(int state) {
		bluetoothToggle.setState(state == BluetoothAdapter.STATE_ON
				|| state == BluetoothAdapter.STATE_TURNING_ON);
	}

	private void toggleBluetooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// A device without Bluetooth gets a toast, and the toggle is not changed.
		if (bluetoothAdapter == null) {
			Toast.makeText(getContext(), "Error retrieving bluetooth adapter",
					Toast.LENGTH_LONG).show();

			return;
		}

		// The toggle is set from isEnabled read right after the call; the receiver later corrects
		// it from the state broadcast.
		if (bluetoothAdapter.isEnabled()) {
			// Disable bluetooth
			bluetoothAdapter.disable();
		} else {
			bluetoothAdapter.enable();
		}

		// Update UI
		bluetoothToggle.setState(bluetoothAdapter.isEnabled());
	}

	/**
	 * Reads Settings.Global, which needs API level 17 or later. A missing key defaults to 0 (off),
	 * and any nonzero value means on.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean isAirplaneModeOn() {
		return Settings.Global.getInt(getContext().getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	@Override
	public void onClick(View view) {
		// Views are matched by identity against the three toggles; any other view is ignored.
		if (view == wifiToggle)
			toggleWifi();
		else if (view == airplaneToggle) {
			getContext().startActivity(
					IntentFactory.wirelessSettingsIntent().addFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK));
			host.close();
		} else if (view == bluetoothToggle)
			toggleBluetooth();
	}

	/**
	 * Each receiver is unregistered only if it is set and is then nulled, so pause followed by
	 * service destruction unregisters it once.
	 */
	private void unregisterReceivers() {
		if (wifiReceiver != null) {
			getService().unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}

		if (bluetoothReceiver != null) {
			getService().unregisterReceiver(bluetoothReceiver);
			bluetoothReceiver = null;
		}
	}

	private class WifiStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			wifiToggle.setState(wifiManager.isWifiEnabled());
		}
	}

	private class BluetoothStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A broadcast without the state extra is treated as STATE_OFF, so the toggle turns
				// off.
				int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				updateBluetoothState(state);

			}
		}
	};
}
