/*
 * Builds the screen for adding a remote by typing or generating its unique id instead of capturing
 * it. get inflates the form and preselects the protocol and device from params. It then wires a
 * protocol listener that proposes a new id and a default remote type, and an add button that
 * validates the input and submits a new parameter map. Any exception while building the form makes
 * get return null.
 */
package com.beldaza.apps.airsend.view.mobile.box.add;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldaza.apps.airsend.BoxAddDetailsActivity;
import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.view.box.BoxView;
import com.beldaza.rf.Packet;

import java.util.HashMap;

public class RemoteIdAddView {
	private static final String typeView = RemoteIdAddView.class.getName();

	public static View get(String msg, String name,
			final HashMap<String, String> params, final BoxAddDetailsActivity controller) {
		View view = null;
		try {
			view = LayoutInflater.from(controller.getBaseContext())
					.inflate(R.layout.box_add_remoteid, null);
			final Spinner protoSelect = (Spinner) view
					.findViewById(R.id.protosList);
			final TextView idText = (TextView) view.findViewById(R.id.uniqueId);
			final TextView nameText = (TextView) view.findViewById(R.id.name);
			final TextView msgText = (TextView) view.findViewById(R.id.msg);
			final Spinner deviceSelect = (Spinner) view
					.findViewById(R.id.devicesList);
			final Spinner remoteSelect = (Spinner) view
					.findViewById(R.id.remoteList);
			Button addBtn = (Button) view.findViewById(R.id.add);

			// Preselecting the previous protocol lets the listener below keep the shown id when
			// the protocol is unchanged.
			if (params != null)
				selectSpinnerValue(protoSelect, params.get("proto"));

			String[] devices = controller.getDeviceListName();
			if (devices != null) {
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
						controller.getBaseContext(),
						android.R.layout.simple_spinner_item, devices);
				spinnerArrayAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				deviceSelect.setAdapter(spinnerArrayAdapter);
				if (params != null)
					selectSpinnerValue(deviceSelect,
							params.get("device"));
			}

			if (name != null)
				nameText.setText(name);
			if (msg != null) {
				msgText.setText(msg);
				msgText.setVisibility(View.VISIBLE);
			} else
				msgText.setVisibility(View.GONE);

			// Fills the id from params' address, masked to the low 60 bits; with null params or a
			// bad address the field stays blank.
			try {
				long uid = 0;
				uid = Long.parseLong(params.get("address"))
						& 0xfffffffffffffffL;
				idText.setText("" + uid);
			} catch (Exception e) {
			}
			protoSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView adapter, View v,
						int i, long lng) {
					// protoId stays -1 when the protocol equals params' "proto" and an id is
					// already shown, so the user's id is kept. With null params, every selection
					// counts as a change and a fresh id is generated.
					int protoId = -1;
					String oproto = null;
					try {
						if (params != null)
							oproto = params.get("proto");
						Object proto = protoSelect.getSelectedItem();
						// Nouvelle adresse si le protocole change ou si aucun identifiant
						if (!proto.equals(oproto) || idText == null
								|| idText.getText().toString().length() < 1)
							protoId = Box.toProtocolId(proto.toString())
									& 0xffff;
						if (protoId > 0) {
							long addr = Packet.generateAddress(protoId)
									& 0xfffffffffffffffL;
							// A generated address that is 0 or less is not shown, leaving the
							// previous id in place.
							if (addr > 0)
								idText.setText("" + addr);
							int type = Box.getDefaultRemoteType(protoId);
							if (remoteSelect != null)
								remoteSelect.setSelection(type);
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onNothingSelected(AdapterView arg0) {
				}
			});

			// Checks device, then protocol, then id, showing the first failing message. The
			// submitted map is built fresh and does not include params.
			addBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Object device = deviceSelect.getSelectedItem();
					Object proto = protoSelect.getSelectedItem();
					if (device == null || device.toString().length() < 1) {
						msgText.setText(controller
								.getString(R.string.errorNoASDevice));
						msgText.setVisibility(View.VISIBLE);
					} else if (proto == null || proto.toString().length() < 1) {
						msgText.setText(controller
								.getString(R.string.errorNoProtocol));
						msgText.setVisibility(View.VISIBLE);
					} else if (controller != null) {
						int protoId = Box.toProtocolId(proto.toString())
								& 0xffff;
						int type = remoteSelect.getSelectedItemPosition();
						String typeName = BoxView.getRemoteTypeName(type);
						long uid = 0;
						try {
							// An empty or non-numeric id is refused with a message.
							uid = Long.parseLong(idText.getText().toString())
									& 0xfffffffffffffffL;
						} catch (Exception e) {
							msgText.setText(controller
									.getString(R.string.errorIdInvalid));
							msgText.setVisibility(View.VISIBLE);
							return;
						}
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("device", device.toString());
						map.put("deviceType", "com.beldaza.devices.AirSend");
						map.put("proto", proto.toString());
						map.put("protoId", "" + protoId);
						map.put("address", "" + uid);
						// Protocols needing a rolling code start with "2", as in capture mode.
						if (Box.needRollingCode(protoId))
							map.put("rcode", "2");
						controller.onBoxAddClick(nameText.getText().toString(),
								typeName, typeView, map, true);
					}
				}
			});

		} catch (Exception e) {
			view = null;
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
}
