/*
 * Shows an off and an on button for a box, and mirrors the box's state on them and on status
 * widgets. getView inflates the layout once, binds the buttons to TouchAction codes 2/4 and 3/5,
 * then replays the state saved in initState. setState splits the value into a state code (low four
 * bits) and an action code (bits 4 to 15). A main-looper task then clears tint and highlights the
 * button of the last action. It also enables or disables both buttons and updates the prepare
 * image, progress bar, last-update text and error message.
 */
package com.beldaza.apps.airsend.view.mobile.box;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.view.box.BoxView;

public class OffOnRemoteView extends BoxView {
	private View view;
	private long initState = 0;
    /**
     * Null until getView finds them in the layout.
     */
    private ImageButton off, on;
	
	public OffOnRemoteView(Box asbox) {
		super(asbox);
	}

    /**
     * Both buttons are switched together. Disabling also applies the disabled tint, which needs
     * view for the colour lookup.
     */
    private void setEnabled(boolean state)
    {

        if(off != null) {
            off.setEnabled(state);
        }

        if(on != null) {
            on.setEnabled(state);
        }

        if(Build.VERSION.SDK_INT >= 8)
        {
            if(!state) {
                if (off != null) {
                    off.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorActionDisabled));
                }

                if (on != null) {
                    on.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorActionDisabled));
                }
            }
        }
    }

	@Override
	public synchronized void setState(long ostate) {
		// Example: 0x42 gives action 4 and state 2, so progress is shown, the buttons are disabled
		// and the off image is selected on SDK 16 and up.
		final int action = (int)((ostate>>4)&0x0FFF);
        final int state = (int)(ostate&0x000F);
        if(view == null)
        {
            initState = ostate;
        }
        else {
            final long oS = ostate;
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    boolean btnEnable;
                    int progress = View.GONE;
                    // 0 equals View.VISIBLE, so the update text shows unless branch 1 or 2 sets
                    // GONE or no text exists.
                    int updated = 0;
                    int prepare = View.GONE;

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

                    try {
                        // The tint is reset on every SDK; the selected images only change on SDK
                        // 16 and up.
                        off.setColorFilter(0);
                        on.setColorFilter(0);
                        if (Build.VERSION.SDK_INT >= 16) {
                            // The codes checked here are the ones the off and on buttons pass to
                            // TouchAction. Any other action leaves both images as they were.
                            if (action == 2 || action == 4) {
                                off.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.lightbulb_off_selected));
                                on.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.lightbulb_on));
                            } else if (action == 3 || action == 5) {
                                off.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.lightbulb_off));
                                on.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.lightbulb_on_selected));
                            }
                        }

                        // Runs after the tint reset, so only a disabling state tints the buttons
                        // again.
                        setEnabled(btnEnable);

                        if (view != null) {
                            ImageView img = (ImageView) view.findViewById(R.id.prepare);
                            img.setVisibility(prepare);
                            TextView updTxt = (TextView) view.findViewById(R.id.updated);
                            ProgressBar pB = (ProgressBar) view.findViewById(R.id.progressBar);
                            pB.setVisibility(progress);

                            {
                                TextView msgTxt = (TextView) view.findViewById(R.id.errorMsg);

                                // getLastUpdate receives the whole value, action bits included.
                                String updatedTxt = getLastUpdate(view.getContext(), oS);
                                if (updatedTxt == null) {
                                    updated = View.GONE;
                                } else {
                                    updTxt.setText(updatedTxt);
                                }
                                updTxt.setVisibility(updated);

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
			// Built once; params must be a Context. A failure leaves view null and returns null.
			if(view == null)
			{
				try {
					view = LayoutInflater.from((Context)params).inflate(
							R.layout.box_offonremote, null);
					
					
					TextView nameText = (TextView)view.findViewById(R.id.name);
					nameText.setText(box.getName());
					
					off = (ImageButton)view.findViewById(R.id.btnOff);
					// These codes must stay in step with the action checks in setState, which pick
					// the selected image from them.
					off.setOnTouchListener(new TouchAction(box, 2, 4));

					on = (ImageButton)view.findViewById(R.id.btnOn);
					on.setOnTouchListener(new TouchAction(box, 3, 5));
                    // Replays the state received before the view existed.
                    setState(initState);
				}catch(Exception e)
				{

				}
			}
			ret = (T) view;
		}
		return ret;
	}

}
