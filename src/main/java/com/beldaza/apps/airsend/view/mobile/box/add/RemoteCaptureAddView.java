/*
 * Builds the screen for adding a remote by capturing one of its radio frames, then lets the user
 * name it, pick its remote type and save it. The constructor inflates the layout and calls
 * endCapture to draw the first state. startCapture queues a PacketRead task whose listener
 * callbacks, setProgress and setResult, report back here. setResult copies the first captured
 * packet into the shared params map and calls endCapture, which reads params back to show either
 * the capture button or the naming form. addClick hands params to the activity and, on success,
 * optionally registers the box with AirSendPlus before closing.
 */
package com.beldaza.apps.airsend.view.mobile.box.add;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldaza.apps.airsend.BoxAddDetailsActivity;
import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.controller.AndroidController;
import com.beldaza.apps.airsend.tasks.PacketRead;
import com.beldaza.apps.airsend.view.box.BoxView;
import com.beldaza.rf.Packet;
import com.beldaza.services.AirSendPlus;

import java.util.HashMap;

public class RemoteCaptureAddView implements PacketRead.Listener {
	private static final String typeView = RemoteCaptureAddView.class.getName();
	/**
	 * Owning activity; supplies strings, the device list and the box-saving call.
	 */
	protected final BoxAddDetailsActivity controller;

	/**
	 * Every UI change is posted here, so listener callbacks from the capture task can arrive on
	 * any thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Shared state between capture and save: setResult writes protocol, address and command keys,
	 * endCapture reads them to render, addClick adds device keys and submits them.
	 */
	final HashMap<String, String> params;
	private final View view;
	private final ProgressBar progress;
	private final TextView captureInfos;
	private final Button captureBtn;
	private final TextView nameLabel;
	private final EditText nameText;
	private final TextView msgText;
	private final Spinner deviceSelect;
	private final TextView remoteTypeLabel;
	private final Spinner remoteTypeList;
	private final Button addBtn;
	/**
	 * Remote type name chosen after a successful capture; null means nothing usable has been
	 * captured yet, which keeps the naming form hidden.
	 */
	private String typeBox = null;

	public RemoteCaptureAddView(String msg, String name,
			HashMap<String, String> p, BoxAddDetailsActivity ctrl) {
		controller = ctrl;
		// A null map is replaced by an empty one so later get and put calls need no null checks.
		if (p != null)
			params = p;
		else
			params = new HashMap<String, String>();

		view = LayoutInflater
				.from(controller.getBaseContext()).inflate(
						R.layout.box_add_remotecapture, null);
		progress = (ProgressBar) view.findViewById(R.id.progressBar);
		captureInfos = (TextView) view.findViewById(R.id.captureInfos);
		captureBtn = (Button) view.findViewById(R.id.capture);
		nameLabel = (TextView) view.findViewById(R.id.nameLabel);
		nameText = (EditText) view.findViewById(R.id.name);
		msgText = (TextView) view.findViewById(R.id.msg);
		deviceSelect = (Spinner) view.findViewById(R.id.devicesList);
		remoteTypeLabel = (TextView) view.findViewById(R.id.remoteTypeLabel);
		remoteTypeList = (Spinner) view.findViewById(R.id.remoteTypeList);
		addBtn = (Button) view.findViewById(R.id.add);

		// Without a device list the spinner stays empty, and capture and add then report the
		// no-device error.
		String[] devices = controller.getDeviceListName();
		if (devices != null) {
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
					controller.getBaseContext(),
					android.R.layout.simple_spinner_item, devices);
			spinnerArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			deviceSelect.setAdapter(spinnerArrayAdapter);
		}

		captureBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startCapture();
			}
		});

		if (name != null)
			nameText.setText(name);

		addBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addClick();
			}
		});

		// Renders the initial state from params, so a map that already holds a capture opens
		// straight on the naming form.
		endCapture(msg);
	}

	/**
	 * Saves the box; a null return from onBoxAddClick means success, anything else is an error
	 * text to show.
	 */
	public void addClick() {
		Object device = deviceSelect.getSelectedItem();
		if (device == null) {
			msgText.setText(controller.getString(R.string.errorNoASDevice));
			msgText.setVisibility(View.VISIBLE);
		} else if (controller != null) {
			params.put("device", device.toString());
			params.put("deviceType", "com.beldaza.devices.AirSend");
			int type = remoteTypeList.getSelectedItemPosition();
			// The spinner position maps directly to a remote type name, the same index endCapture
			// preselects.
			typeBox = BoxView.getRemoteTypeName(type);
			final String msg = controller.onBoxAddClick(
					nameText.getText().toString(), typeBox, params);
			if (msg == null) {
				// Ajout ok
				aspAdd(nameText.getText().toString(), device.toString());
				controller.setResult(Activity.RESULT_OK, null);
				controller.finish();
			} else {
				// Erreur
				handler.post(new Runnable() {
					@Override
					public void run() {
						msgText.setText(msg);
						msgText.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	/**
	 * Lancement de la capture
	 */
	public void startCapture() {
		// Cleared first so that a failed capture ends with typeBox still null and the capture
		// button showing again.
		typeBox = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				msgText.setVisibility(View.GONE);
				progress.setIndeterminate(true);
				progress.setProgress(1);
				captureBtn.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				captureInfos.setText(controller
						.getString(R.string.capture_press_button));
			}
		});
		Object device = deviceSelect.getSelectedItem();
		if (device != null) {
			// Resumes the controller under the "Capture" tag for as long as the read task runs.
			AndroidController.ctrl.resume("Capture");
			// pause("Capture") runs when the task ends. The captured frame is delivered through
			// setResult.
			AndroidController.ctrl.getTaskController().add(
					new PacketRead(null, -1, device.toString(), this) {
						@Override
						public void end() {
							AndroidController.ctrl.pause("Capture");
						}
					});
		} else
			endCapture(controller.getString(R.string.errorNoASDevice));
	}

	/**
	 * Fin de capture
	 */
	public void endCapture(final String err) {
		// Hides the AirSendPlus section first; because posts run in order, it is shown again below
		// only when a remote type is set.
		loadAirSendPlus(null);
		// protoId stays -1 when the key is absent or not a number, which hides the capture details
		// below.
		int v = -1;
		String pId = params.get("protoId");
		if (pId != null) {
			try {
				v = Integer.parseInt(pId);
			} catch (Exception e) {
			}
		}
		final int protoId = v;
		handler.post(new Runnable() {
			@Override
			public void run() {
				selectSpinnerValue(deviceSelect, params.get("device"));
				if (err != null) {
					msgText.setText(err);
					msgText.setVisibility(View.VISIBLE);
				} else
					msgText.setVisibility(View.GONE);

				// Type de telecommande deduit de la commande capturee
				int type = 2;
				String strCmd = params.get("command");
				try {
					int cmd = Integer.parseInt(strCmd);
					if (cmd == Packet.Command_OFF || cmd == Packet.Command_ON)
						type = 0;
					else if (cmd == Packet.Command_STOP || cmd == Packet.Command_DOWN || cmd == Packet.Command_UP)
						type = 1;
					else if (cmd < 0)
						type = Box.getDefaultRemoteType(protoId);
				} catch (Exception e) {
				}
				// Only a positive protocol id produces a type name. For example, protoId 0 or -1
				// leaves typeBox null and keeps the user on the capture step.
				if (protoId > 0) {
					typeBox = BoxView.getRemoteTypeName(type);
					String addr = " : " + params.get("address");
					// For protocols that cannot be copied, a notice replaces the address, since
					// setResult stored a generated one.
					if (!Box.isCopiable(protoId))
						addr = " : "
								+ controller
										.getString(R.string.capture_no_control_copy);
					captureInfos.setText(Packet.getProtocolName(protoId)
							+ addr);
					captureInfos.setVisibility(View.VISIBLE);
				} else
					captureInfos.setVisibility(View.GONE);

				captureBtn.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				if (typeBox == null) {
					captureBtn.setVisibility(View.VISIBLE);
					nameLabel.setVisibility(View.GONE);
					remoteTypeLabel.setVisibility(View.GONE);
					remoteTypeList.setVisibility(View.GONE);
					nameText.setVisibility(View.GONE);
					addBtn.setVisibility(View.GONE);
				} else {
					captureBtn.setVisibility(View.GONE);
					nameLabel.setVisibility(View.VISIBLE);
					remoteTypeLabel.setVisibility(View.VISIBLE);
					remoteTypeList.setSelection(type);
					remoteTypeList.setVisibility(View.VISIBLE);
					nameText.setVisibility(View.VISIBLE);
					addBtn.setVisibility(View.VISIBLE);
					Object device = deviceSelect.getSelectedItem();
					if (device != null) {
						loadAirSendPlus(device.toString());
					}
				}
			}
		});
	}

	public View getView() {
		return view;
	}

	public HashMap<String, String> getParams() {
		return params;
	}

	/**
	 * True only while the inflated view is on screen.
	 */
	@Override
	public boolean isActive() {
		return view.isShown();
	}

	@Override
	public void setProgress(final int value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				captureInfos.setVisibility(View.VISIBLE);
				progress.setIndeterminate(false);
				progress.setProgress(value);
			}
		});
	}

	/**
	 * The built-in texts for codes 1, 2 and 3 apply only when BoxView has no message for the code.
	 */
	@Override
	public void setResult(Packet[] t, int errorCode) {
		String error = BoxView.getErrorMessage(controller.getBaseContext(), errorCode);
		if (error == null) {
			if (errorCode == 1)
				error = controller.getString(R.string.capture_no_data);
			else if (errorCode == 2)
				error = controller.getString(R.string.capture_no_control_found);
			else if (errorCode == 3)
				error = controller.getString(R.string.capture_link_error);
		}
		if (error == null) {
			if (t != null && t.length > 0) {
				// Seul le premier controle recu est pris
				Packet r = t[0];
				int protoId = r.getProtocolId();
				// For protocols that cannot be copied, the captured address and rolling counter
				// are kept under the "Captured" keys. The packet is then rebuilt with a newly
				// generated address, the same command and the same counter.
				if (!Box.isCopiable(protoId)) {
					// On rentre l addr capturee et on lui attribue une autre
					// addr
					params.put("addressCaptured", ""
							+ (r.getSourceAddress() & 0xfffffffffffffffL));

					if (Box.needRollingCode(protoId))
						params.put("rcodeCaptured", ""
								+ r.getRollingCounter());

					r = new Packet(protoId, Packet.generateAddress(protoId),
							r.getCommand(), r.getRollingCounter());
				}

				params.put("protoId", "" + r.getProtocolId());
				params.put("address", ""
						+ (r.getSourceAddress() & 0xfffffffffffffffL));
				params.put("command", "" + r.getCommand());
				// Protocols needing a rolling code are given the starting value "2". For protocol
				// id 25456, the packet's rolling counter is stored as "mac" instead.
				if (Box.needRollingCode(protoId)) {
					params.put("rcode", "2");
				} else if (protoId == 25456) {
					params.put("mac", "" + r.getRollingCounter());
				}
			} else
				error = controller
						.getString(R.string.capture_no_control_found);
		}
		// Always ends through endCapture, with or without an error, so the progress bar is hidden
		// again.
		endCapture(error);
	}

	/**
	 * Returns null if construction throws.
	 */
	public static View get(String msg, String name,
			HashMap<String, String> params, BoxAddDetailsActivity controller) {
		View view = null;
		try {
			RemoteCaptureAddView rcav = new RemoteCaptureAddView(msg, name,
					params, controller);
			view = rcav.getView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Selects the first item equal to value; with no match the selection is left unchanged.
	 */
	private static void selectSpinnerValue(Spinner spinner, Object value) {
		if (spinner != null) {
			for (int i = 0; i < spinner.getCount(); i++) {
				if (spinner.getItemAtPosition(i).equals(value)) {
					spinner.setSelection(i);
					break;
				}
			}
		}
	}
	
	/**
	 * A null device hides the AirSendPlus section. Otherwise it shows the activate button while
	 * the feature is inactive, and the add checkbox once it is active.
	 */
	public void loadAirSendPlus(final String device) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				LinearLayout aspLayout = (LinearLayout) view.findViewById(R.id.asp);
				if (device != null) {
					aspLayout.setVisibility(View.VISIBLE);
					final LinearLayout aspAdd = (LinearLayout) view.findViewById(R.id.aspAdd);
					LinearLayout aspActivate = (LinearLayout) view.findViewById(R.id.aspActivate);
					aspAdd.setVisibility(View.GONE);
					if (AndroidController.ctrl.isAirSendPlusActive()) {
						aspActivate.setVisibility(View.GONE);
						// Showing the add row is posted again, so it runs after this runnable
						// completes.
						handler.post(new Runnable() {
							@Override
							public void run() {
								aspAdd.setVisibility(View.VISIBLE);
							}
						});
					} else {
						Button aspActivateBtn = (Button) view.findViewById(R.id.aspActivateBtn);
						aspActivateBtn.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								AndroidController.ctrl.activateAirSendPlus();
								// Redraws the section so it switches from the activate button to
								// the add row.
								loadAirSendPlus(device);
							}
						});
						aspActivate.setVisibility(View.VISIBLE);
					}
				} else 
					aspLayout.setVisibility(View.GONE);
			}
		});
	}
	
	public boolean isAirSendPlusChecked() {
		boolean check = false;
		CheckBox aspAddCheck = (CheckBox) view.findViewById(R.id.aspAddCheck);
		if (aspAddCheck != null)
			check = aspAddCheck.isChecked();
		return check;
	}
	
	/**
	 * Runs only when the checkbox is ticked and the new box can be found by name. It copies the
	 * box's type, pid, addr, opt, counter and mac properties into an update sent to the device's
	 * AirSendPlus unit.
	 */
	public void aspAdd(String boxName, String device) {
		if (isAirSendPlusChecked()) {
			AirSendPlus asp = AndroidController.ctrl.getAirSendPlus(device);
			HashMap<String, Object> update = new HashMap<String, Object>();
			Box box = AndroidController.ctrl.getBox(boxName);
			if (box != null) {
				ContentValues values = box.getProperties();
				if (values != null) {
					update.put("type", values.getAsInteger("type"));
					update.put("pid", values.getAsInteger("pid"));
					update.put("addr", values.getAsLong("addr"));
					update.put("opt", values.getAsInteger("opt"));
					update.put("counter", values.getAsInteger("counter"));
					update.put("mac", values.getAsInteger("mac"));
					asp.unitUpdate(boxName, update, null);
				}
			}
		}
	}
}
