/*
 * Presents a shutter remote with down, up and stop image buttons, a prog button and a collapsible
 * panel toggled by tapping the expand text. getView inflates the layout once and binds the buttons
 * to TouchAction code pairs 4/8, 5/9, 3/7 and 2/6. It then replays the state saved in initState.
 * setState splits the value into a state code (low four bits) and an action code (bits 4 to 15). A
 * main-looper task then highlights the matching button and enables or disables the buttons. It
 * also updates the prepare image, progress bar, last-update text and error message.
 */
package com.beldaza.apps.airsend.view.mobile.box;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.view.box.BoxView;

public class ShutterRemoteView extends BoxView {
	private View view;
	private long initState = 0;
    /**
     * Null until getView binds them.
     */
    private ImageButton up, down, stop;
    /**
     * A plain Button, so setEnabled switches it on and off but never tints it.
     */
    private Button prog;
    private TextView expand;
    private LinearLayout expandView;
	
	public ShutterRemoteView(Box asbox) {
		super(asbox);
	}

    /**
     * All four controls follow the same enabled flag. Only the image buttons receive the disabled
     * tint, which needs view for the colour lookup.
     */
    private void setEnabled(boolean state)
    {

        if(down != null) {
            down.setEnabled(state);
        }

        if(up != null) {
            up.setEnabled(state);
        }

        if(stop != null) {
            stop.setEnabled(state);
        }
        if(prog != null) {
            prog.setEnabled(state);
        }

        if(Build.VERSION.SDK_INT >= 8)
        {
            if(!state) {
                if (down != null) {
                    down.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorActionDisabled));
                }

                if (up != null) {
                    up.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorActionDisabled));
                }

                if (stop != null) {
                    stop.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorActionDisabled));
                }
            }
        }
    }

	@Override
	public synchronized void setState(long ostate) {
		// Example: 0x83 gives action 8 and state 3, so the buttons are enabled and only the down
		// image is selected.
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
                        // The tint is cleared first so setEnabled alone decides whether it
                        // returns. The images only change on SDK 16 and up.
                        down.setColorFilter(0);
                        up.setColorFilter(0);
                        stop.setColorFilter(0);
                        if (Build.VERSION.SDK_INT >= 16) {
                            // Each pair matches one button's TouchAction codes. Every branch sets
                            // all three images, so at most one appears selected. Prog's codes 2
                            // and 6 and unknown actions leave the images unchanged.
                            if (action == 4 || action == 8) {
                                down.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.home_minus_selected));
                                up.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.home_plus));
                                stop.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.stop));
                            } else if (action == 5 || action == 9) {
                                down.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.home_minus));
                                up.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.home_plus_selected));
                                stop.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.stop));
                            } else if (action == 3 || action == 7) {
                                down.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.home_minus));
                                up.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.home_plus));
                                stop.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.stop_selected));
                            }
                        }

                        // After the reset above, only a disabling state brings the tint back.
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
			// Built once; params must be a Context. If inflating fails, view stays null and null
			// is returned.
			if(view == null)
			{
				try {
					view = LayoutInflater.from((Context)params).inflate(
							R.layout.box_shutterremote, null);
					
					
					TextView nameText = (TextView)view.findViewById(R.id.name);
					nameText.setText(box.getName());
					
					// CONSTRUCT
					down = (ImageButton)view.findViewById(R.id.btnDown);
					down.setOnTouchListener(new TouchAction(box, 4, 8));

					up = (ImageButton)view.findViewById(R.id.btnUp);
					up.setOnTouchListener(new TouchAction(box, 5, 9));

					stop = (ImageButton) view.findViewById(R.id.btnStop);
					stop.setOnTouchListener(new TouchAction(box, 3, 7));

					// The panel's visibility is only changed by this click handler; setState never
					// touches it.
					expandView = (LinearLayout) view.findViewById(R.id.expandView);
					expand = (TextView)view.findViewById(R.id.expand);
					expand.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(expandView != null) {
								// Only GONE opens the panel; VISIBLE or INVISIBLE both switch it
								// to GONE.
								int v = expandView.getVisibility();
								if(v == View.GONE)
								{
									expandView.setVisibility(View.VISIBLE);
								}
								else
								{
									expandView.setVisibility(View.GONE);
								}
							}
						}
					});

					prog = (Button) view.findViewById(R.id.btnProg);
					prog.setOnTouchListener(new TouchAction(box, 2, 6));
					
					// Applies the state received before the view existed.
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
