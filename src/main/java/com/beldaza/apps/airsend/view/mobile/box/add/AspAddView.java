/*
 * Builds the form that imports units stored on an AirSend device as remote boxes. The constructor
 * inflates the layout, fills a device spinner and loads units for the first device, and picking
 * another device reloads them. Loading runs on the main thread through a shared Handler: if
 * AirSendPlus is inactive an activate button is shown, otherwise unitGet is queried. Its result
 * splits into new names, shown as a checkable list, and names that already have a box, shown
 * read-only. The add button turns each checked unit into a box through the controller and closes
 * the activity with RESULT_OK.
 */
package com.beldaza.apps.airsend.view.mobile.box.add;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldaza.apps.airsend.BoxAddDetailsActivity;
import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.box.MultiButtonRemote;
import com.beldaza.apps.airsend.box.OffOnRemote;
import com.beldaza.apps.airsend.box.ShutterRemote;
import com.beldaza.apps.airsend.controller.AndroidController;
import com.beldaza.apps.airsend.tools.UIUtils;
import com.beldaza.services.AirSendPlus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AspAddView {
	private final static String typeView = AspAddView.class.getName();
	
	protected final BoxAddDetailsActivity controller;
	private final View view;
	private final Context context;
	/**
	 * Device names from the activity, possibly null; the first entry picks the initial load.
	 */
	private final String devices[];
	
	public AspAddView(final String msg, final String name, final HashMap<String, String> params, final BoxAddDetailsActivity controller) {
		this.controller = controller;
	    LayoutInflater layoutInflater = LayoutInflater.from(controller.getBaseContext());
        this.view = layoutInflater.inflate(R.layout.box_add_asp, null);
        this.context = controller.getBaseContext();
		this.devices = controller.getDeviceListName();
		if (devices != null) {
			final Spinner deviceSelect = (Spinner)this.view.findViewById(R.id.devicesList);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(controller.getBaseContext(), android.R.layout.simple_spinner_item, this.devices);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			deviceSelect.setAdapter(spinnerArrayAdapter);
			// Each selection reloads the unit list for the chosen device. The selected row is a
			// TextView from simple_spinner_item, and its text is the device name.
			deviceSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
	            	TextView check = (TextView)view;
	            	if (check != null && check.getText() != null) {
	            		loadAirSendPlus(check.getText().toString());
	            	}
	            }

	            public void onNothingSelected(AdapterView<?> adapterView) 
	            {
	                return;
	            } 
	        });
		}
		// With no devices, null is passed and the load ends in the no-device error.
		this.loadAirSendPlus(this.devices != null && this.devices.length > 0 ? this.devices[0] : null);
	}
	
	/**
	 * Bound to the main looper so that every view change, including those triggered by unitGet
	 * callbacks, runs on the UI thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Each call first hides the loading, error and list panels. It then shows either the activate
	 * panel or the loading panel while units are fetched.
	 */
	public void loadAirSendPlus(final String device) {
		handler.post(new Runnable() {
			public void run () {
				final LinearLayout aspLoading = (LinearLayout)AspAddView.this.view.findViewById(R.id.aspLoading);
				final LinearLayout aspError = (LinearLayout)AspAddView.this.view.findViewById(R.id.aspError);
				final LinearLayout aspList = (LinearLayout)AspAddView.this.view.findViewById(R.id.aspList);
				final LinearLayout aspActivate = (LinearLayout)AspAddView.this.view.findViewById(R.id.aspActivate);
				
				aspLoading.setVisibility(View.GONE);
				aspList.setVisibility(View.GONE);
				aspError.setVisibility(View.GONE);
				if (AndroidController.ctrl.isAirSendPlusActive()) {
					aspLoading.setVisibility(View.VISIBLE);
					aspActivate.setVisibility(View.GONE);
					final TextView aspErrorMsg = (TextView)AspAddView.this.view.findViewById(R.id.aspErrorMsg);
					if (device != null) {
						AirSendPlus asp = AndroidController.ctrl.getAirSendPlus(device);
				
						HashMap<String, Object> search = new HashMap<String, Object>();
						// Both callbacks post back to the handler before touching views.
						AirSendPlus.ResultListener<List<Map<String, Object>>> getL = new AirSendPlus.ResultListener<List<Map<String, Object>>>() {
							public void onError(AirSendPlus client, final String message) {
								handler.post(new Runnable() {
									public void run () {
										aspLoading.setVisibility(View.GONE);
										aspError.setVisibility(View.VISIBLE);
										aspErrorMsg.setText(message);
									}
								});
							}
			
							// Names are checked against existing boxes: a result "A" with a box
							// already named "A" goes to existNames, otherwise to baseNames. An
							// entry whose name is missing throws on toString and is skipped by the
							// inner catch.
							public void onResult(AirSendPlus client, final List<Map<String, Object>> result) {
								final List<String> baseNames = new LinkedList<String>();
								final List<String> existNames = new LinkedList<String>();
								if (result != null && result.size() > 0) {
									try {
										for (int i = 0; i < result.size(); i++) {
											Map<String, Object> r = result.get(i);
											try {
												String name = r.get("name").toString();
												if (AndroidController.ctrl.getBox(name) != null) {
													existNames.add(r.get("name").toString());
												} else {
													baseNames.add(r.get("name").toString());
												}
											} catch (Exception e) {
												
											}
										}
									} catch (Exception e) {
										
									}
								} 
								handler.post(new Runnable() {
									public void run () {
										aspLoading.setVisibility(View.GONE);
										// Only new names decide what is shown. If every unit
										// already has a box, the empty-list error appears and the
										// existing-names list is not filled.
										if (baseNames.size() > 0) {
											ListView aspListView = (ListView)AspAddView.this.view.findViewById(R.id.aspListView);
											ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_checked, baseNames);
								            aspListView.setAdapter(adapter);		
											UIUtils.setListViewHeightBasedOnItems(aspListView);
								            aspListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
								            // Created fresh on each load, so checks from a
								            // previous device do not carry over.
								            final HashSet<String> selectedNames = new HashSet<String>();
								            aspListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								                	CheckedTextView check = (CheckedTextView)view;
								                	// With CHOICE_MODE_MULTIPLE the row's checked state
								                	// has already toggled when the click arrives, so it
								                	// mirrors the new selection.
								                	if (check.isChecked()) {
									                	selectedNames.add(check.getText().toString());
								                	} else {
									                	selectedNames.remove(check.getText().toString());
								                	}
								                }
								              });
								            ListView aspExistListView = (ListView)AspAddView.this.view.findViewById(R.id.aspExistListView);
								            ArrayAdapter<String> adapterExist = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, existNames);
								            aspExistListView.setAdapter(adapterExist);		
								            UIUtils.setListViewHeightBasedOnItems(aspExistListView);
											aspList.setVisibility(View.VISIBLE);
									        final ImageButton aspAddBtn = (ImageButton)AspAddView.this.view.findViewById(R.id.aspAddBtn);
									        aspAddBtn.setOnClickListener(new View.OnClickListener() {
									        	public void onClick(View view) {
									        		try {
												        // The add loop walks the raw result rather than
												        // baseNames and matches by name, because it needs
												        // the original maps for pid, addr and the other
												        // fields.
												        for (int i = 0; i < result.size(); i++) {
												            Map<String, Object> r = result.get(i);
												            // Units without a name are not listed, so none was checked.
												            if (r.get("name") == null) {
												                continue;
												            }
												            String name = r.get("name").toString();
												            if (selectedNames.contains(name)) {
												                HashMap<String, String> params = new HashMap<String, String>();
												                // Starting at -1 means a missing or unparsable type
												                // fails the range check below, and the unit is
												                // skipped.
												                int type = -1;
												                try {
												                	type = Integer.parseInt(r.get("type").toString());
												                } catch (Exception e) {
												                	
												                }
												                // Only types 0x1000 to 0x1002 that have both pid and
												                // addr are imported; for example, type 0x1003 or a
												                // missing addr skips the unit silently.
												                if (r.get("pid") == null || r.get("addr") == null || (type < 0x1000 || type > 0x1002)) {
												                    continue;
												                }
												                params.put("protoId", ""+r.get("pid"));
												                params.put("address", ""+r.get("addr"));
												                int opt = -1;
												                try {
													                opt = Integer.parseInt(r.get("opt").toString());
												                } catch (Exception e) {
												                	
												                }
												                // opt and counter default to -1 and are added only
												                // when they parse as zero or more. The counter is
												                // stored under both rcode and aspRolling.
												                int rcode = -1;
												                try {
													                rcode = Integer.parseInt(r.get("counter").toString());
												                } catch (Exception e) {
													                
												                }
												                if (opt >= 0) {
												                	params.put("command", ""+opt);
												                }
												                if (rcode >= 0) {
												                	params.put("rcode", ""+rcode);
												                	params.put("aspRolling", ""+rcode);
												                }
												                // A mac of 0, whether parsed or defaulted, leaves
												                // the key out.
												                int mac = 0;
												                try {
													                mac = Integer.parseInt(r.get("mac").toString());
												                } catch (Exception e) {
													                
												                }
												                if (mac != 0) {
												                	params.put("mac", ""+mac);
												                }
												                // 0x1000 keeps the multi-button default, 0x1001 maps
												                // to OffOnRemote and 0x1002 to ShutterRemote.
												                String typeName = MultiButtonRemote.class.getName();
												                if (type == 0x1001) {
												                	typeName = OffOnRemote.class.getName();
												                } else if (type == 0x1002) { 
												                	typeName = ShutterRemote.class.getName();
												                }
												                // The device captured for this load is saved with
												                // each box, tying every imported remote to the
												                // device that was queried.
												                params.put("device", device);
												          	  	params.put("deviceType", "com.beldaza.devices.AirSend");
												                AndroidController.ctrl.addBox(name, typeName, params);
												            }
												        }
									        		} catch (Throwable e) {
									        			
									        		}
									        		// Reached even if an add threw partway; boxes added
									        		// before the error remain, and the activity still
									        		// closes with RESULT_OK.
									        		controller.setResult(Activity.RESULT_OK,null);
										        	controller.finish();
									        	}
									        });
										} else {
											aspLoading.setVisibility(View.GONE);
											aspError.setVisibility(View.VISIBLE);
										    aspErrorMsg.setText(controller.getString(R.string.errorListEmpty));
										}
									}
								});	
							}
						};
						asp.unitGet(search, getL);
					} else {
						// Posted like the other branches, so it runs after the current runnable on
						// the same thread.
						handler.post(new Runnable() {
							public void run () {
								aspLoading.setVisibility(View.GONE);
								aspError.setVisibility(View.VISIBLE);
							    aspErrorMsg.setText(controller.getString(R.string.errorNoASDevice));
							}
						});
					}
				} else {
					// After activation the same device is loaded again, which takes the active
					// branch once isAirSendPlusActive reports true.
					final Button aspActivateBtn = (Button)AspAddView.this.view.findViewById(R.id.aspActivateBtn);
					aspActivateBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AndroidController.ctrl.activateAirSendPlus();
							loadAirSendPlus(device);
						}
					});
					aspActivate.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	public View getView() {
        return this.view;
	}
	
	/**
	 * Returns null when construction throws, after printing the stack trace.
	 */
	public static View get(final String msg, final String name, final HashMap<String, String> params, final BoxAddDetailsActivity controller) {
		try {
			AspAddView aspAddView = new AspAddView(msg, name, params, controller);
			return aspAddView.getView();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
