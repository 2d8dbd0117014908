/*
 * Shows the stored boxes in a list fed by BoxArrayAdapter and keeps it current through
 * AndroidController.ctrl. The controller's listener callbacks can arrive off the UI thread, so
 * each one is posted to the UI thread before it touches the adapter. onCreate initialises the
 * controller before building the list, and opens the device screen when no device is stored and
 * addedDeviceFirstUse is still 0. Between onResume and onPause the activity is registered as
 * listener and the controller is resumed. onResume also starts a thread that synchronises AirSend+
 * when it is active and then refreshes every box.
 */
package com.beldaza.apps.airsend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beldaza.apps.airsend.controller.AndroidController;
import com.beldaza.apps.airsend.view.mobile.BoxArrayAdapter;
import com.beldaza.services.EasyScan;

/**
 * The main screen: the stored boxes with their live states.
 */
public class MainActivity extends AppCompatActivity implements AndroidController.Listener
{
	/**
	 * Times the device screen was opened; a new user with no device is sent there once.
	 */
	public static int addedDeviceFirstUse = 0;

	private BoxArrayAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The controller must exist before AndroidController.ctrl is read below. It is given the
		// application context, not the activity.
		AndroidController.init(getApplicationContext());

		// The edit buttons are wired here: their layouts are also the widget's rows, where an
		// android:onClick attribute can't be inflated.
		adapter = new BoxArrayAdapter(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// A null view, or a row without an editBox button, is returned unchanged.
				View edit = view != null ? view.findViewById(R.id.editBox) : null;
				if (edit != null) {
					edit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							editBox(v);
						}
					});
				}
				return view;
			}
		};
		((ListView) findViewById(R.id.boxList)).setAdapter(adapter);

		String[] devices = AndroidController.ctrl.getDeviceListName();
		// The device screen opens only when the controller reports no device name, as a null or
		// empty array, and addedDeviceFirstUse is 0. This method only reads the counter.
		if ((devices == null || devices.length == 0) && addedDeviceFirstUse == 0)
		{
			startActivity(new Intent(this, DeviceAddActivity.class));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AndroidController.ctrl.addListener(this);
		// The same "MainActivity" tag is passed to pause in onPause.
		AndroidController.ctrl.resume("MainActivity");
		// Synchronisation and refresh run off the UI thread. refreshAll is called only after
		// synchronizeAirSendPlusWait returns, so the refresh follows the synchronisation.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (AndroidController.ctrl.isAirSendPlusActive())
				{
					AndroidController.ctrl.synchronizeAirSendPlus();
					AndroidController.ctrl.synchronizeAirSendPlusWait();
				}
				AndroidController.ctrl.refreshAll();
			}
		}).start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Once the listener is removed, controller updates no longer reach the adapter while the
		// screen is in the background.
		AndroidController.ctrl.removeListener(this);
		AndroidController.ctrl.pause("MainActivity");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_add_box)
		{
			startActivity(new Intent(this, BoxAddActivity.class));
		}
		else if (id == R.id.action_add_device)
		{
			startActivity(new Intent(this, DeviceAddActivity.class));
		}
		else if (id == R.id.action_edit)
		{
			adapter.toggleEditMode();
		}
		else if (id == R.id.action_export)
		{
			try
			{
				// The scan is asked of another app through this action. Request code 0 is matched
				// in onActivityResult.
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				startActivityForResult(intent, 0);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode 0 is the scan of the export URL.
		if (requestCode == 0 && resultCode == RESULT_OK && data != null)
		{
			// The scanned text and the controller's export(true) go to EasyScan, which is started
			// with execute().
			new EasyScan(this, data.getStringExtra("SCAN_RESULT"), AndroidController.ctrl.export(true)).execute();
		}
	}

	/**
	 * Opens the edit screen of the box whose editBox button was tapped; its tag is the box name.
	 */
	public void editBox(View v)
	{
		Intent intent = new Intent(this, BoxEditDetailsActivity.class);
		intent.putExtra("name", (String) v.getTag());
		startActivity(intent);
	}

	@Override
	public void onUpdateBoxList(final String[][] list, final long[] states)
	{
		// The callback may come from the refresh thread or a worker, so the adapter is changed and
		// notified on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.setBoxList(list, states);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onStateChange(final String boxName, final long state)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.setState(boxName, state);
			}
		});
	}

	@Override
	public void onTaskClearAll()
	{
		// After the task queue is cleared, the whole list and its states are read again and shown
		// through onUpdateBoxList.
		String[][] list = AndroidController.ctrl.getBoxList();
		onUpdateBoxList(list, AndroidController.ctrl.getBoxStates(list));
	}
}
