/*
 * Collects a name, a local IP address and a password for a new device, optionally filling them
 * from a QR scan, and registers the device with the controller. When registration returns 0, it
 * also creates a sensor box bound to that device under the same name. When no error is reported,
 * it returns the name to the caller as the activity result and closes; known failure codes become
 * a toast. The scan result arrives in onActivityResult under request code 0, where a
 * SimpleIPLocator parses it into the address and password fields.
 */
package com.beldaza.apps.airsend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.beldaza.apps.airsend.controller.AndroidController;
import com.beldaza.content.SimpleIPLocator;
import com.beldaza.tools.Hexadecimal;
import com.beldaza.tools.IPAddress;

import java.util.HashMap;

public class DeviceAddActivity extends AppCompatActivity {

    /**
     * Also compared in onActivityResult: the scanned address suffix is added only while the name
     * field still holds exactly this value.
     */
    private final String defaultName = "AirSend_";
    /**
     * Pre-filled address prefix; if the field is submitted unchanged (ignoring case and spaces),
     * it counts as no address.
     */
    private static final String defaultIP = "fe80::dcf6:e5ff:fe";

    private EditText name;
    private EditText lbLocalIP;
    private EditText lbPassword;
    private Button scan;
    private Button validate;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deviceadd);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scan = (Button)findViewById(R.id.scan);
        name = (EditText)findViewById(R.id.name);
        lbLocalIP = (EditText)findViewById(R.id.lbLocalIP);
        lbPassword = (EditText)findViewById(R.id.lbPassword);
        validate = (Button)findViewById(R.id.validate);

        name.setText(defaultName);
        lbLocalIP.setText(defaultIP);

        // Falls back in order: launch the scanner intent, else open the scanner's market page,
        // else hide the scan button.
        scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                    // No scanner app installed: offer it from the market
                    try {
                        Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        startActivity(marketIntent);
                    } catch (Exception e1) {
                        scan.setVisibility(View.GONE);
                    }
                }
            }
        });

        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lname = name.getText().toString();
                // Spaces are stripped before the address checks, so a pasted address with gaps
                // still validates.
                String localIP = lbLocalIP.getText().toString().replaceAll(" ", "");
                String password = lbPassword.getText().toString();

                String ipStr = null;
                if (localIP != null && !defaultIP.equalsIgnoreCase(localIP)) {
                    // IPv6 addresses are bracketed in the URL
                    if(IPAddress.isV6(localIP)){
                        ipStr = "[" + localIP + "]";
                    }else if(IPAddress.isV4(localIP)){
                        ipStr = localIP;
                    }
                }
                String url = "sp://" + password + "@" + ipStr + "?timeout=9000&gw=y";

                // The box is created only on a return of 0, reusing the device name as both box
                // name and device link.
                int ret = AndroidController.ctrl.addDevice(lname, url);
                if(ret == 0){
                    HashMap<String, String> map = new HashMap<>();
                    map.put("device", lname);
                    map.put("deviceType", "com.beldaza.devices.AirSend");
                    AndroidController.ctrl.addBox(lname, "com.beldaza.apps.airsend.box.ASSensors", map);
                }

                // Maps -1 to a duplicate name, -2 to an invalid name, -3 to an invalid address and
                // any other negative to an unknown error; a non-negative return closes with
                // RESULT_OK.
                String msg = null;
                if (ret == -1) {
                    msg = getString(R.string.errorNameExists);
                } else if (ret == -2) {
                    msg = getString(R.string.errorNameInvalid);
                } else if (ret == -3) {
                    msg = getString(R.string.errorIPInvalid);
                } else if (ret < 0) {
                    msg = getString(R.string.errorUnknown);
                }
                if(msg == null){
                    Intent resultIntent = new Intent();
                    if (name != null){
                        resultIntent.putExtra("name", name.getText().toString());
                    }
                    setResult(RESULT_OK, resultIntent);
                    DeviceAddActivity.this.finish();
                }else{
                    Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
        // Incremented on every onCreate, including when the activity is recreated.
        MainActivity.addedDeviceFirstUse++;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 matches the scanner launch; a cancelled scan does nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            boolean scanOk = false;
            try {
                SimpleIPLocator config = new SimpleIPLocator(data.getStringExtra("SCAN_RESULT"));
                // Suffix the default name with the last bytes of the scanned address
                if (name.getText() != null && defaultName.equals(name.getText().toString())) {
                    String ip = Hexadecimal.fromBytes(IPAddress.toBytes(config.getIp()));
                    if (ip != null && ip.length() > 6) {
                        name.setText(defaultName + ip.substring(ip.length() - 6));
                    }
                }
                lbLocalIP.setText(config.getIp());
                lbPassword.setText(config.getPassword());
                scanOk = true;
            } catch (Exception e) {
            }

            // Any parse or lookup exception above leaves scanOk false and shows the error toast,
            // even if some fields were already filled.
            if(scanOk) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.okScan), Toast.LENGTH_LONG);
                toast.show();
            }else{
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.errorScan), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Returns true without inflating a menu, so the toolbar shows no extra items.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
