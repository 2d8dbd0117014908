/*
 * Shows and edits one saved box, chosen by the "name" intent extra. It fills a name field and a
 * device spinner, and shows read-only protocol details when the box has a positive protocol id.
 * From there the user can save, delete or send a programming command. On save, a rename and a
 * device change go together to the controller's editBox, and error codes become a message line
 * instead of closing the screen. A second panel asks the AirSendPlus service for units matching
 * the box's protocol id and address, then lists them for deletion or offers to add the box; its
 * callbacks hop back to the UI thread and, on success, rebuild the panel through loadAirSendPlus.
 * The fields name, proto, addr and device are set only in onCreate and are read by the later
 * actions.
 */
package com.beldaza.apps.airsend;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.controller.AndroidController;
import com.beldaza.apps.airsend.tasks.PacketStore;
import com.beldaza.apps.airsend.tasks.PacketWrite;
import com.beldaza.apps.airsend.tools.Task;
import com.beldaza.apps.airsend.tools.UIUtils;
import com.beldaza.rf.Packet;
import com.beldaza.services.AirSendPlus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoxEditDetailsActivity extends AppCompatActivity {

    /**
     * Holds the box's key as the controller stored it; delete, editBox and aspAdd pass this
     * original key, not the edited text, so a rename is applied from the old key.
     */
    String name = null;
    /**
     * -1 marks a box whose properties have no "pid"; loadAirSendPlus hides its panel while proto
     * is negative, but a pid of 0 still shows it.
     */
    int proto = -1;
    /**
     * Read only inside the positive-pid branch, so boxes without a positive pid keep 0 here and
     * the AirSendPlus search uses that value.
     */
    long addr = 0;

    /**
     * The device named in the box properties, not the spinner's current choice; save compares the
     * spinner against it to detect a change, and a null value blocks both saving and remote
     * programming.
     */
    String device;
    Box box;
    TextView nameText;
    Spinner deviceSelect;
    TextView msgText;
    CheckBox sharedCB;
    LinearLayout protocolInfos;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_edit_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The local variable shadows the field until it is checked; the field is assigned only
        // once a matching box exists, so an unknown or absent name closes the screen before any
        // state is set.
        String name = getIntent().getStringExtra("name");
        if(name == null){
            finish();
            return;
        }
        box = AndroidController.ctrl.getBox(name);
        if(box == null){
            finish();
            return;
        }
        this.name = name;

        setTitle(name);

        nameText = (TextView) findViewById(R.id.name);
        deviceSelect = (Spinner) findViewById(R.id.devicesList);
        msgText = (TextView) findViewById(R.id.msg);
        nameText.setText(name);
        sharedCB = (CheckBox) findViewById(R.id.shared);
        // The shared checkbox and the protocol block start hidden and are revealed only when the
        // box properties call for them.
        sharedCB.setVisibility(View.GONE);
        protocolInfos = (LinearLayout) findViewById(R.id.protocolInfos);
        protocolInfos.setVisibility(View.GONE);

        String devices[] = AndroidController.ctrl.getDeviceListName();
        ContentValues values = box.getProperties();
        device = values.getAsString("device");

        // The selection defaults to index 0 when the stored device is not in the list: stored "A"
        // with list ["B","C"] preselects "B", and a later save then reports a device change to
        // "B".
        if (devices != null) {
            int idx = 0;
            for (int i=0; i < devices.length;i++) {
                if(devices[i] != null && devices[i].equals(device)){
                    idx = i;
                    break;
                }
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, devices);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            deviceSelect.setAdapter(spinnerArrayAdapter);
            deviceSelect.setSelection(idx);
        }

        // Protocol details appear only for a positive pid; the counter row is hidden first and
        // shown only when a "counter" value exists, and that same condition reveals the shared
        // checkbox.
        if(values.containsKey("pid")) {
            proto = values.getAsInteger("pid");
            if(proto > 0) {
                TextView protocolName = (TextView) findViewById(R.id.protocolName);
                protocolName.setText(Packet.getProtocolName(proto));
                final LinearLayout counterLayout = (LinearLayout) findViewById(R.id.counterLayout);
                counterLayout.setVisibility(View.GONE);
                addr = values.getAsLong("addr");
                TextView protocolUid = (TextView) findViewById(R.id.protocolUid);
                protocolUid.setText(addr+"");
                if(values.containsKey("counter")) {
                    int rcode = values.getAsInteger("counter");
                    TextView protocolCounter = (TextView) findViewById(R.id.protocolCounter);
                    protocolCounter.setText(rcode+"");
                    counterLayout.setVisibility(View.VISIBLE);
                    sharedCB.setVisibility(View.VISIBLE);
                    if(values.containsKey("counterType")) {
                        int ctype = values.getAsInteger("counterType");
                        // These counter types fix the shared state; the user cannot change it
                        if (ctype == 2) {
                            sharedCB.setChecked(true);
                            sharedCB.setEnabled(false);
                        }
                        if (ctype == 3) {
                            sharedCB.setChecked(false);
                            sharedCB.setEnabled(false);
                        }
                    }
                }
                protocolInfos.setVisibility(View.VISIBLE);
            }
        }

        // Must run after proto and addr are read, because both the panel's visibility and its
        // search depend on them.
        loadAirSendPlus();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_details, menu);
        return true;
    }

    /**
     * The menu items reuse the methods bound to the layout buttons; save gets a null view, which
     * it never reads.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                save(null);
                break;
            case R.id.action_delete:
                delete();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * The box is removed only on the positive button, keyed by the original name, and the screen
     * closes right after; the negative button only dismisses the dialog.
     */
    public void delete(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        AndroidController.ctrl.removeBox(name);
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage(getString(R.string.deleteAlert)).setPositiveButton(getString(R.string.dialogYes), dialogClickListener)
                .setNegativeButton(getString(R.string.dialogNo), dialogClickListener).show();
    }

    /**
     * Layout click handler that leaves without saving anything.
     */
    public void back(final View v){
        finish();
    }

    /**
     * Builds a map holding only the differences: a changed device is written together with a fixed
     * deviceType, and the name is passed only if it was edited. editBox returns -1 for a duplicate
     * name, -2 for an invalid name, and other negatives for unknown errors; zero or more counts as
     * success. On any error the message is shown and the screen stays open; otherwise an optional
     * shared upload is queued and the screen closes.
     */
    public void save(final View v){
        String msg = null;
        if(device == null){
            msg = getString(R.string.errorNoASDevice);
        }else {
            HashMap<String, String> map = new HashMap<>();
            if (deviceSelect != null && deviceSelect.getSelectedItem() != null) {
                String dev = deviceSelect.getSelectedItem().toString();
                if (!dev.equals(device)) {
                    map.put("device", dev);
                    map.put("deviceType", "com.beldaza.devices.AirSend");
                }
            }

            String newName = null;
            // With original name "Gate", the text "Gate" leaves newName null so editBox keeps the
            // key, while "Gate 2" passes "Gate 2" as the new key.
            if (nameText != null && nameText.getText() != null && !name.equals(nameText.getText().toString())) {
                newName = nameText.getText().toString();
            }

            int ret = AndroidController.ctrl.editBox(name, newName, map);
            if (ret == -1) {
                msg = getString(R.string.errorNameExists);
            } else if (ret == -2) {
                msg = getString(R.string.errorNameInvalid);
            } else if (ret < 0) {
                msg = getString(R.string.errorUnknown);
            }
        }

        if(msg != null){
            msgText.setText(msg);
            msgText.setVisibility(View.VISIBLE);
        }else {
            // A disabled checkbox (counter types 2 and 3 above) never triggers the upload, even
            // when checked, so the task is queued only for a user-set choice.
            if (sharedCB.isEnabled() && sharedCB.isChecked()) {
                AndroidController.ctrl.resume("UsersShare");
                // The task is only queued, not awaited: "UsersShare" is paused again when it ends.
                Task task = new PacketStore(AndroidController.ctrl,
                        AndroidController.ctrl.getBox(nameText.getText().toString()).getProperties()) {
                    @Override
                    public void end() {
                        AndroidController.ctrl.pause("UsersShare");
                    }
                };
                AndroidController.ctrl.getTaskController().add(task);
            }
            finish();
        }
    }

    /**
     * Disables the button on the UI thread, resumes "RemoteProg" and queues a PacketWrite carrying
     * Command_PROG, built from the box's current properties; without a device it only shows the
     * error line.
     */
    public void remoteProg(final View v){
        if(device != null) {
            final Button remoteProg = (Button) findViewById(R.id.remoteProg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    remoteProg.setEnabled(false);
                }
            });
            AndroidController.ctrl.resume("RemoteProg");
            // As in save, "RemoteProg" is paused when the queued task ends.
            Task task = new PacketWrite(AndroidController.ctrl, box.getProperties(), 2, 0, Packet.Command_PROG) {
                @Override
                public void end() {
                    AndroidController.ctrl.pause("RemoteProg");
                }
            };
            AndroidController.ctrl.getTaskController().add(task);
        }else {
            msgText.setText(getString(R.string.errorNoASDevice));
            msgText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the AirSendPlus panel from scratch on each call, so re-entering after an add,
     * delete or activation starts from a known state. The panel is hidden when proto or addr is
     * negative, and shows the activation prompt when the service is inactive. Otherwise it shows
     * the loading view until the unitGet callback swaps it for the list, the add option or the
     * error message.
     */
    public void loadAirSendPlus(){
        LinearLayout aspLayout = (LinearLayout) findViewById(R.id.asp);
        if(proto >= 0 && addr >= 0) {
            final LinearLayout aspLoading = (LinearLayout) findViewById(R.id.aspLoading);
            final LinearLayout aspError = (LinearLayout) findViewById(R.id.aspError);
            final LinearLayout aspList = (LinearLayout) findViewById(R.id.aspList);
            final LinearLayout aspAdd = (LinearLayout) findViewById(R.id.aspAdd);
            LinearLayout aspActivate = (LinearLayout) findViewById(R.id.aspActivate);
            aspLayout.setVisibility(View.VISIBLE);
            aspLoading.setVisibility(View.GONE);
            aspList.setVisibility(View.GONE);
            aspAdd.setVisibility(View.GONE);
            aspError.setVisibility(View.GONE);
            if (AndroidController.ctrl.isAirSendPlusActive()) {
                aspLoading.setVisibility(View.VISIBLE);
                aspActivate.setVisibility(View.GONE);
                final TextView aspErrorMsg = (TextView) findViewById(R.id.aspErrorMsg);
                AirSendPlus asp = AndroidController.ctrl.getAirSendPlus(device);
                if (asp != null) {
                    // Units are matched by this box's protocol id and address.
                    HashMap<String, Object> search = new HashMap<>();
                    search.put("pid", proto);
                    search.put("addr", addr);
                    AirSendPlus.ResultListener<List<Map<String, Object>>> getL = new AirSendPlus.ResultListener<List<Map<String, Object>>>() {
                        @Override
                        public void onError(AirSendPlus client, String message) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    aspLoading.setVisibility(View.GONE);
                                    aspError.setVisibility(View.VISIBLE);
                                    aspErrorMsg.setText(message);
                                }
                            });
                        }

                        @Override
                        public void onResult(AirSendPlus client, List<Map<String, Object>> result) {
                            String[] namesArr = null;
                            if (result != null && result.size() > 0) {
                                try {
                                    namesArr = new String[result.size()];
                                    for (int i = 0; i < result.size(); i++) {
                                        namesArr[i] = result.get(i).get("name").toString();
                                    }
                                } catch (Exception e) {
                                    namesArr = null;
                                }
                            }
                            // Copied into a final variable so the UI runnable and the item click
                            // listener can capture it.
                            final String[] names = namesArr;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    aspLoading.setVisibility(View.GONE);
                                    if (names != null) {
                                        ListView aspListView = (ListView) findViewById(R.id.aspListView);
                                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), R.layout.asp_list_item, android.R.id.text1, names);
                                        aspListView.setAdapter(adapter);
                                        UIUtils.setListViewHeightBasedOnItems(aspListView);
                                        // Tapping a name asks for confirmation, then calls
                                        // aspDelete with that unit's name; the position indexes
                                        // the same names array the adapter shows.
                                        aspListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                                                           {
                                                                               @Override
                                                                               public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                                                                   AlertDialog.Builder confirm = new AlertDialog.Builder(BoxEditDetailsActivity.this);
                                                                                   confirm.setTitle(names[position]);
                                                                                   confirm.setMessage(getString(R.string.deleteAlert));
                                                                                   confirm.setPositiveButton(getString(R.string.dialogYes),
                                                                                           new DialogInterface.OnClickListener() {
                                                                                               @Override
                                                                                               public void onClick(DialogInterface dialog, int which) {
                                                                                                   aspDelete(names[position]);
                                                                                               }
                                                                                           });
                                                                                   confirm.setNegativeButton(getString(R.string.dialogNo),
                                                                                           new DialogInterface.OnClickListener() {
                                                                                               @Override
                                                                                               public void onClick(DialogInterface dialog, int which) {
                                                                                               }
                                                                                           });
                                                                                   confirm.show();
                                                                               }
                                                                           }
                                        );
                                        aspList.setVisibility(View.VISIBLE);
                                    } else {
                                        aspAdd.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    };
                    asp.unitGet(search, getL);
                }
            } else {
                aspActivate.setVisibility(View.VISIBLE);
            }
        }else{
            aspLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends an update that sets "group" to -1 for the named unit. A true result reloads the panel,
     * which queries the units again. A false result or an error hides the loading view and shows
     * the error line.
     */
    public void aspDelete(final String name){
        final LinearLayout aspList = (LinearLayout) findViewById(R.id.aspList);
        final LinearLayout aspLoading = (LinearLayout) findViewById(R.id.aspLoading);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aspList.setVisibility(View.GONE);
                aspLoading.setVisibility(View.VISIBLE);
            }
        });
        AirSendPlus asp = AndroidController.ctrl.getAirSendPlus(device);
        HashMap<String, Object> update = new HashMap<>();
        update.put("group", -1);
        AirSendPlus.ResultListener<Boolean> udtL = new AirSendPlus.ResultListener<Boolean>() {
            // These views are looked up once, when the listener is created on the calling thread,
            // and the callbacks then use them from the UI thread.
            final LinearLayout aspError = (LinearLayout) findViewById(R.id.aspError);
            final TextView aspErrorMsg = (TextView) findViewById(R.id.aspErrorMsg);

            @Override
            public void onError(AirSendPlus client, final String message) {
                BoxEditDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aspLoading.setVisibility(View.GONE);
                        aspError.setVisibility(View.VISIBLE);
                        aspErrorMsg.setText(message);
                    }
                });
            }

            @Override
            public void onResult(AirSendPlus client, final Boolean result) {
                BoxEditDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The Boolean result is unboxed here, so only an explicit true reloads the
                        // panel.
                        if (!result) {
                            aspLoading.setVisibility(View.GONE);
                            aspError.setVisibility(View.VISIBLE);
                            aspErrorMsg.setText(getString(R.string.error));
                        }else{
                            loadAirSendPlus();
                        }
                    }
                });
            }
        };
        asp.unitUpdate(name, update, udtL);
    }


    /**
     * Copies type, pid, addr, opt and counter from the box properties into an update for the unit
     * keyed by the original box name. The callback handling matches aspDelete: success reloads the
     * panel, and failure shows the error line.
     */
    public void aspAdd(final View v){
        final LinearLayout aspAdd = (LinearLayout) findViewById(R.id.aspAdd);
        final LinearLayout aspLoading = (LinearLayout) findViewById(R.id.aspLoading);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aspAdd.setVisibility(View.GONE);
                aspLoading.setVisibility(View.VISIBLE);
            }
        });
        AirSendPlus asp = AndroidController.ctrl.getAirSendPlus(device);
        HashMap<String, Object> update = new HashMap<>();
        ContentValues values = box.getProperties();
        if(values != null) {
            update.put("type", values.getAsInteger("type"));
            update.put("pid", values.getAsInteger("pid"));
            update.put("addr", values.getAsLong("addr"));
            update.put("opt", values.getAsInteger("opt"));
            update.put("counter", values.getAsInteger("counter"));
            AirSendPlus.ResultListener<Boolean> udtL = new AirSendPlus.ResultListener<Boolean>() {
                final LinearLayout aspError = (LinearLayout) findViewById(R.id.aspError);
                final TextView aspErrorMsg = (TextView) findViewById(R.id.aspErrorMsg);

                @Override
                public void onError(AirSendPlus client, final String message) {
                    BoxEditDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            aspLoading.setVisibility(View.GONE);
                            aspError.setVisibility(View.VISIBLE);
                            aspErrorMsg.setText(message);
                        }
                    });
                }

                @Override
                public void onResult(AirSendPlus client, final Boolean result) {
                    BoxEditDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!result) {
                                aspLoading.setVisibility(View.GONE);
                                aspError.setVisibility(View.VISIBLE);
                                aspErrorMsg.setText(getString(R.string.error));
                            } else {
                                loadAirSendPlus();
                            }
                        }
                    });
                }
            };
            asp.unitUpdate(name, update, udtL);
        }
    }

    /**
     * activateAirSendPlus runs before the reload, so loadAirSendPlus reads the new active state
     * and starts the unit query in the same call.
     */
    public void aspActivate(final View v){
        AndroidController.ctrl.activateAirSendPlus();
        loadAirSendPlus();
    }
}
