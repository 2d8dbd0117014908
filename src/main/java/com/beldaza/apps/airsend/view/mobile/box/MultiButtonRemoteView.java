/*
 * Builds a remote whose number of buttons comes from box value 3, and mirrors the box's state on
 * those buttons and on status widgets. getView inflates the layout once, creates one button per
 * count with TouchAction codes i+2 and i+18, and spreads them at most four per panel. It then
 * replays the state saved in initState. setState keeps the low four bits as the state code and
 * posts a main-looper task. That task clears button tint, enables or disables the buttons, and
 * updates the prepare image, progress bar, last-update text and error message.
 */
package com.beldaza.apps.airsend.view.mobile.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.view.box.BoxView;

public class MultiButtonRemoteView extends BoxView {
	private View view;
	/**
	 * Holds the last state received while view is null; getView replays it once the layout exists.
	 */
	private long initState = 0;
    /**
     * Null until getView runs; its length is the parsed button count.
     */
    private ImageButton buttons[];

	
	public MultiButtonRemoteView(Box box) {
		super(box);
	}

    /**
     * Null slots and a null array are skipped. The disabled colour is read from view's context, so
     * this needs the view to be built.
     */
    private void setEnabled(boolean state)
    {
        if(buttons != null) {
            for (int i=0;i<buttons.length;i++) {
                if(buttons[i] != null) {
                    buttons[i].setEnabled(state);
                }
            }
        }

        // Disabling also tints every button. setState clears the tint before calling this, so
        // enabling leaves the buttons untinted.
        if(Build.VERSION.SDK_INT >= 8)
        {
            if(!state) {
                if (buttons != null) {
                    for (int i = 0; i < buttons.length; i++) {
                        if(buttons[i] != null) {
                            buttons[i].setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorActionDisabled));
                        }
                    }
                }
            }
        }
    }

	@Override
	public synchronized void setState(long ostate) {
		// Only the low four bits select the branch; the full value is kept for getLastUpdate. For
		// example, 0x12 gives state 2.
		final int state = (int)(ostate&0x000F);
        if(view == null)
        {
            initState = ostate;
        }
        else {
            final long oS = ostate;
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @SuppressLint("NewApi")
                public void run() {
                    boolean btnEnable;
                    int progress = View.GONE;
                    // 0 is View.VISIBLE, so the update text shows unless branch 1 or 2 sets GONE
                    // or no text exists.
                    int updated = 0;
                    int prepare = View.GONE;

                    // Edit (4) only disables the buttons, showing neither progress nor prepare.
                    // Unknown codes, treated as errors, keep the buttons usable.
                    if (state == 0 || state == 3)//None || Synchro OK
                    {
                        btnEnable = true;
                    } else if (state == 4)//Edit
                    {
                        btnEnable = false;
                    } else if (state == 2)//Synchro
                    {
                        btnEnable = false;
                        progress = View.VISIBLE;
                        updated = View.GONE;
                    } else if (state == 1)//Prepare
                    {
                        btnEnable = false;
                        prepare = View.VISIBLE;
                        updated = View.GONE;
                    } else//Error
                    {
                        btnEnable = true;
                    }

                    // Any exception ends the task silently, leaving later widgets with their
                    // previous state.
                    try {
                        if(buttons != null) {
                            for (int i=0;i<buttons.length;i++) {
                                buttons[i].setColorFilter(0);
                            }
                        }

                        setEnabled(btnEnable);

                        if (view != null) {
                            ImageView img = (ImageView) view.findViewById(R.id.prepare);
                            img.setVisibility(prepare);
                            TextView updTxt = (TextView) view.findViewById(R.id.updated);
                            ProgressBar pB = (ProgressBar) view.findViewById(R.id.progressBar);
                            pB.setVisibility(progress);

                            {
                                TextView msgTxt = (TextView) view.findViewById(R.id.errorMsg);

                                String updatedTxt = getLastUpdate(view.getContext(), oS);
                                if (updatedTxt == null) {
                                    updated = View.GONE;
                                } else {
                                    updTxt.setText(updatedTxt);
                                }
                                updTxt.setVisibility(updated);

                                // The state code picks the error text; null hides the message row.
                                String msg = getErrorMessage(view.getContext(), state & 0x0F);
                                if (msg != null) {
                                    msgTxt.setText(msg);
                                    msgTxt.setVisibility(View.VISIBLE);
                                } else {
                                    msgTxt.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T> T getView(Class<T> type, Object params) {
		T ret = null;
		//### Main view ###
		if(type != null && type == View.class) {
			// Needs a non-null Context in params. When view already exists, the existing view is
			// returned without rebuilding.
			if(view == null && params != null)
			{
				Context context = (Context)params;
				try {
					view = LayoutInflater.from(context).inflate(
							R.layout.box_multibuttonremote, null);
					
					
					TextView nameText = (TextView)view.findViewById(R.id.name);
					nameText.setText(box.getName());

                    LinearLayout[] layout = {
                            (LinearLayout) view.findViewById(R.id.btnpanel0),
                            (LinearLayout) view.findViewById(R.id.btnpanel1),
                            (LinearLayout) view.findViewById(R.id.btnpanel2),
                            (LinearLayout) view.findViewById(R.id.btnpanel3)};

                    // Stays 1 when value 3 is missing or not an integer.
                    int count = 1;
                    try
                    {
                        // Value 3: number of buttons
                        count = Integer.parseInt(box.value(3));
                    }
                    catch (Exception e)
                    {
                    }

                    buttons = new ImageButton[count];
                    int i;

                    for(i=0;i<count;i++) {
                        buttons[i] = (ImageButton)LayoutInflater.from((Context)params).inflate(R.layout.box_button, null);
                        // Codes shift with the index: button 0 gets 2 and 18, and button 3 gets 5
                        // and 21.
                        buttons[i].setOnTouchListener(new TouchAction(box, i+2, i+18));
                    }

                    // Up to 4 buttons per panel
                    int layers = (int)Math.ceil(count / 4.0);
                    // layers = ceil(count / 4). With count 6 this gives 2 layers: the first panel
                    // takes buttons 0 to 3 and the second takes 4 and 5. z runs through buttons
                    // across both loops.
                    int j, z = 0;
                    for(j=0;j<layers;j++) {
                        // Takes a full panel of 4 or whatever is left over.
                        int nb = (count - z) > 4?4:(count - z);
                        for(i=0;i<nb;i++) {
                            layout[j].addView(buttons[z++]);
                        }
                    }
                    // Applies the state stored before the view existed.
                    setState(initState);
				}catch(Exception e)
				{

				}
			}
			// If inflating failed, view is still null and null is returned.
			ret = (T) view;
		}
		return ret;
	}

}
