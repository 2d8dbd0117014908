/*
 * Builds the form for adding a switch-type box: it inflates a layout, keeps three views of one
 * code in step, and hands the chosen device and id to the activity. The three views are ten toggle
 * switches, two single-character rotary fields and a numeric id. The toggle, rotary and id
 * listeners each turn their input into a 10-bit switch value and rewrite the other two views.
 * setWithDip, setWithRotaryText and setId do the turning, while updateDip, updateRotary and
 * getWithRotary render the value back. The id is saved under the params key address, and the
 * constructor reloads it through setId.
 */
package com.beldaza.apps.airsend.view.mobile.box.add;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.beldaza.apps.airsend.BoxAddDetailsActivity;
import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.box.OffOnRemote;
import com.beldaza.rf.Packet;

import java.util.HashMap;

public class SwitchAddView {


	/**
	 * Class names passed to onBoxAddClick as the box type and as the view type that built the
	 * form.
	 */
	private final static String type = OffOnRemote.class.getName();
	private final static String typeView = SwitchAddView.class.getName();

    /**
     * Get view advanced Switch
     */
    public static View get(String msg, String name, HashMap<String, String>params, BoxAddDetailsActivity controller){
        View view;
        try{
            LayoutInflater mInflater = LayoutInflater.from(controller.getBaseContext());
            view = mInflater.inflate(R.layout.box_add_hez, null);

            // The instance is not stored; it stays reachable through the listeners it registers on
            // the view. Any failure here makes get return null.
            new AddSwitchView(view, msg, name, params, controller);
        }
        catch(Exception e){
            view = null;
        }

        return view;
    }

    /**
     * All conversions use a 10-bit switch value with bit 0 = E, 1 = D, 2 = C, 3 = B, 4 = A, then
     * bits 5 to 9 = switches 5 down to 1.
     */
    static public class AddSwitchView{
        /**
         * Ordered A to E then 1 to 5, matching setWithDip's parameter order and updateDip's dip
         * indices.
         */
        final ToggleButton[] tglbtn = new ToggleButton[10];
        /**
         * rs[0] holds the rotary letter, rs[1] the rotary digit.
         */
        final TextView rs[] = new TextView[2];
        final TextView nameText;
        final TextView idText;
        final TextView msgText;
        final Spinner deviceSelect;
        final Button addBtn;

        public AddSwitchView(View view, String msg, String name, HashMap<String, String>params, final BoxAddDetailsActivity controller){
            // Get views
            nameText = (TextView)view.findViewById(R.id.name);
            idText = (TextView)view.findViewById(R.id.uniqueId);
            msgText = (TextView)view.findViewById(R.id.msg);
            deviceSelect = (Spinner)view.findViewById(R.id.devicesList);
            addBtn = (Button)view.findViewById(R.id.add);

            // Device select
            String[] devices = controller.getDeviceListName();
            if(devices != null) {
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(controller.getBaseContext(), android.R.layout.simple_spinner_item, devices);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        deviceSelect.setAdapter(spinnerArrayAdapter);

            // When editing, preselects the device saved under key device.
            if (params != null){
           		selectSpinnerValue(deviceSelect, params.get("device"));
            }
            }

            if(name != null){
            	nameText.setText(name);
            }

	        if(msg != null){
	        	msgText.setText(msg);
	            msgText.setVisibility(View.VISIBLE);
        	}
            else {
                msgText.setVisibility(View.GONE);
            }

	        // Add button
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object device = deviceSelect.getSelectedItem();
                    if(device == null){
                        msgText.setText(controller.getString(R.string.errorNoASDevice));
                        msgText.setVisibility(View.VISIBLE);
                    }
                    else if(controller != null){
                        // An empty or non-numeric id is sent as address 0.
                        int uid = 0;
                        try {
                            uid = Integer.parseInt(idText.getText().toString());
                        }
                        catch(Exception e){
                            uid = 0;
                        }

                        HashMap<String,String>params = new HashMap<String, String>();
                        params.put("device", device.toString());
                        params.put("deviceType", "com.beldaza.devices.AirSend");
                        params.put("protoId", "" + Packet.Protocol_PT2262);
                        // address stores the id as typed, which the constructor later feeds back
                        // through setId.
                        params.put("address", "" + uid);

                        controller.onBoxAddClick(nameText.getText().toString(), type, typeView, params, true);
                    }
                }
            });

            // Switches
            tglbtn[0] = (ToggleButton)view.findViewById(R.id.tglbtnA);
            tglbtn[1] = (ToggleButton)view.findViewById(R.id.tglbtnB);
            tglbtn[2] = (ToggleButton)view.findViewById(R.id.tglbtnC);
            tglbtn[3] = (ToggleButton)view.findViewById(R.id.tglbtnD);
            tglbtn[4] = (ToggleButton)view.findViewById(R.id.tglbtnE);
            tglbtn[5] = (ToggleButton)view.findViewById(R.id.tglbtn1);
            tglbtn[6] = (ToggleButton)view.findViewById(R.id.tglbtn2);
            tglbtn[7] = (ToggleButton)view.findViewById(R.id.tglbtn3);
            tglbtn[8] = (ToggleButton)view.findViewById(R.id.tglbtn4);
            tglbtn[9] = (ToggleButton)view.findViewById(R.id.tglbtn5);

            CompoundButton.OnCheckedChangeListener tglListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        // Recomputes from all ten current states, not just the changed one, so one
                        // listener serves every button.
                        setWithDip(tglbtn[0].isChecked(), tglbtn[1].isChecked(), tglbtn[2].isChecked(), tglbtn[3].isChecked(), tglbtn[4].isChecked(), tglbtn[5].isChecked(), tglbtn[6].isChecked(), tglbtn[7].isChecked(), tglbtn[8].isChecked(), tglbtn[9].isChecked());
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            };

            for(int i=0;i<tglbtn.length;i++){
                tglbtn[i].setOnCheckedChangeListener(tglListener);
            }

            // Rotarys
            rs[0] = (TextView)view.findViewById(R.id.fieldRS1);
            rs[1] = (TextView)view.findViewById(R.id.fieldRS2);
            TextWatcher rsListener = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Clearing a field leaves the id and switches untouched.
                    if(s.length() != 0){
                        try{
                            char[] rs1 = rs[0].getText().toString().toCharArray();
                            char[] rs2 = rs[1].getText().toString().toCharArray();

                            // Both rotary fields need exactly one character above '0'
                            if(rs1.length == 1 && rs1.length == rs2.length && (rs1[0] > 0x30 && rs2[0] > 0x30)){
                                // The characters are passed as typed; setWithRotaryText uses only
                                // their low four bits.
                                setWithRotaryText(rs1[0], rs2[0]);
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                }
            };

            rs[0].addTextChangedListener(rsListener);
            rs[1].addTextChangedListener(rsListener);

            // idText
            View.OnFocusChangeListener idListener = new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Runs both when the field gains focus and when it loses it.
                    CharSequence s = idText.getText();
                    if (s != null && s.length() > 0){
                        try{
                            int switchId = Integer.parseInt(s.toString());
                            setId(switchId);
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                }
            };
            idText.setOnFocusChangeListener(idListener);
            idText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Masking keeps only the action part of actionId. Returning false lets the
                    // default editor handling run as well.
                    switch (actionId & EditorInfo.IME_MASK_ACTION) {
                        case EditorInfo.IME_ACTION_DONE:
                        {
                            CharSequence s = idText.getText();
                            if (s != null && s.length() > 0){
                                try{
                                    int switchId = Integer.parseInt(s.toString());
                                    setId(switchId);
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    return false;
                }
            });

            // With params ?
            try {
                // If params is null or address is missing or not numeric, the exception is
                // swallowed and the widgets keep their layout defaults.
                int uid = Integer.parseInt(params.get("address"));
                setId(uid);   // Unique id
            } catch (Exception e) {
            }
        }

        public void setId(int switchId){
            // The id holds the switch value shifted left by two and inverted, and this undoes
            // both. Example: 1916 >> 2 = 479 (0x1DF); inverted in ten bits it gives 0x220 = 544,
            // i.e. switches 1 and 5 on.
            int id = (~(switchId>>2))&0x3FF;
            updateRotary(id);
            updateDip(id);
        }

        public void setWithDip(boolean sA, boolean sB, boolean sC, boolean sD, boolean sE, boolean s1, boolean s2, boolean s3, boolean s4, boolean s5){
            // Example: only switches 1 and 5 on gives 512 | 32 = 544.
            int switchId = (( sE ? 1 : 0 )<<0)|(( sD ? 1 : 0 )<<1)|(( sC ? 1 : 0 )<<2)|(( sB ? 1 : 0 )<<3)|(( sA ? 1 : 0 )<<4)|(( s5 ? 1 : 0 )<<5)|(( s4 ? 1 : 0 )<<6)|(( s3 ? 1 : 0 )<<7)|(( s2 ? 1 : 0 )<<8)|(( s1 ? 1 : 0 )<<9);

            // The mask keeps the two low id bits at 0. All switches off gives id 4092; 544 gives
            // id 1916.
            int id = (~(switchId<<2))&0xFFC;
            idText.setText("" + id);
            updateRotary(switchId);
        }
        public void setWithRotaryText(char r0, char r1){
            // Only the low four bits of each character count, so 'A' and '1' both give 1.
            short addr = (short)(r0&0xF);
            short channel = (short)(r1&0xF);

            // Each rotary value sets one bit. addr's bit is reversed into the top half of the low
            // byte, and channel's bit is reversed and shifted into the low nibble. Example
            // 'A','1': reverse(1) = 0x80, and reverse(1) >> 4 = 0x08, giving 0x88. Shifting by two
            // then gives 544.
            int switchId = reverse(1<<(addr-1)) | (reverse(1<<(channel-1))>>4);
            switchId <<= 2;
            // Same encoding as setWithDip, so 544 gives 1916.
            int id = (~(switchId<<2))&0xFFC;

            idText.setText("" + id);
            updateDip(switchId);
        }

        private void updateDip(int switchId){
            boolean[] dip = new boolean[10];

            // Inverse of setWithDip's packing, so dip[i] lines up with tglbtn[i].
            dip[0] = ((switchId >> 4) & 1) == 1;
            dip[1] = ((switchId >> 3) & 1) == 1;
            dip[2] = ((switchId >> 2) & 1) == 1;
            dip[3] = ((switchId >> 1) & 1) == 1;
            dip[4] = ((switchId >> 0) & 1) == 1;
            dip[5] = ((switchId >> 9) & 1) == 1;
            dip[6] = ((switchId >> 8) & 1) == 1;
            dip[7] = ((switchId >> 7) & 1) == 1;
            dip[8] = ((switchId >> 6) & 1) == 1;
            dip[9] = ((switchId >> 5) & 1) == 1;

            for(int i=0;i<tglbtn.length;i++){
                // setChecked fires tglListener for each button whose state actually changes.
                tglbtn[i].setChecked(dip[i]);
            }
        }

        private void updateRotary(int switchId){
            char[] rotary = new char[2];
            short[] rot = getWithRotary(switchId);
            // Both positions must decode to exactly one set bit; otherwise both fields are
            // cleared.
            if(rot[0] > 0 && rot[1] > 0) {

                // Position 1 becomes 'A' in the letter field and '1' in the digit field.
                rotary[0] = (char) (rot[0] + 0x40);
                rotary[1] = (char) (rot[1] + 0x30);

                rs[0].setText("" + rotary[0]);
                rs[1].setText("" + rotary[1]);
            }
            else{
                rs[0].setText("");
                rs[1].setText("");
            }

        }

        private static short[] getWithRotary(int switchId){
            short[] ret = new short[2];

            // Only values with E and D off decode to a rotary setting. After dropping those two
            // bits, bits 4 to 7 hold switches 4 down to 1, and bits 0 to 3 hold C, B, A and 5.
            if((switchId&0x3) == 0){
                switchId >>= 2;
                // reverse keeps only the low byte, so switches 1 to 4 land in bits 0 to 3, with
                // switch 1 lowest.
                short ret0 = (short)(reverse(switchId&0xFF0));
                int shift = -1;
                // Records the single set bit. No bit, or a second bit, leaves shift at -1, and the
                // position stays 0.
                for(int ii=0;ii<8;ii++){
                    if((ret0&0x1) == 1){
                        if(shift <0){
                            shift = ii;
                        }
                        else{
                            shift = -1;
                            break;
                        }
                    }
                    ret0 >>= 1;
                }
                if(shift >= 0){
                    ret[0] = (short)(shift + 1);
                }


                // Reversing the low nibble and shifting by four orders it 5, A, B, C from bit 0.
                // Example 544: 0x88 & 0xF = 8, reverse gives 0x10, and >> 4 gives 1, so position
                // 1.
                short ret1 = (short)(reverse(switchId&0xF)>>4);
                shift = -1;
                for(int ii=0;ii<8;ii++){
                    if((ret1&0x1) == 1){
                        if(shift <0){
                            shift = ii;
                        }
                        else{
                            shift = -1;
                            break;
                        }
                    }
                    ret1 >>= 1;
                }
                if(shift >= 0){
                    ret[1] = (short)(shift + 1);
                }
            }

            return ret;
        }

        /**
         * Reverses the low eight bits by swapping single bits, then pairs, then nibbles. Bits
         * above 7 are dropped, e.g. 0x01 gives 0x80 and 0x100 gives 0.
         */
        private static int reverse(int i){

            i = (i & 0x55) << 1 | (i >> 1) & 0x55;
            i = (i & 0x33) << 2 | (i >> 2) & 0x33;
            i = (i & 0x0F) << 4 | (i >> 4) & 0x0F;

            return i;
        }

        private static void selectSpinnerValue(Spinner spinner, Object value) {
            if (spinner != null) {
                for (int position = 0; position < spinner.getCount(); position++) {
                    // Selects the first item equal to value; a null value or no match changes
                    // nothing.
                    if (spinner.getItemAtPosition(position).equals(value)) {
                        spinner.setSelection(position);
                        return;
                    }
                }
            }
        }

    }

}
