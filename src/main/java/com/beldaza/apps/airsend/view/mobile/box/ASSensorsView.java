/*
 * Shows a box's two readings and mirrors the box's state through a progress bar, a prepare icon, a
 * last-update text and an error message. getView inflates the layout once and installs a touch
 * listener that calls box.action(1). It then replays the state that setState stored in initState
 * while no view existed. setState decodes the low four bits of the state and dispatches to update,
 * progress, prepare, edit and setError. Each of these posts its widget changes to the main looper,
 * so setState may be called from any thread, and exceptions inside the posted tasks are swallowed.
 */
package com.beldaza.apps.airsend.view.mobile.box;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.view.box.BoxView;

public class ASSensorsView extends BoxView {
	private View view;
	/**
	 * Last state received before the view exists; getView hands it to setState after inflating.
	 * The default 0 falls into the idle branch (0 or 3) of setState.
	 */
	private long initState = 0;
    /**
     * Created in getView; edit swaps between it and a no-op listener, so edit does nothing while
     * this is null.
     */
    private View.OnTouchListener listener;
	
	public ASSensorsView(Box asbox) {
		super(asbox);
	}
	
	/**
	 * The readings are read on the calling thread and captured as finals, so the posted task only
	 * touches widgets. Nothing happens before getView has set view.
	 */
	private void update()
	{
		if(view != null)
		{
			// Value 1: temperature, value 2: light
			final String temperatureText = box.value(1);
			final String illuminanceText = box.value(2);

            // Android views may only be changed on the UI thread, and setState can arrive from
            // another thread, so the work is posted to the main looper.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    try
                    {
                        TextView nameText = (TextView)view.findViewById(R.id.name);
                        nameText.setText(box.getName());

                        TextView temp = (TextView)view.findViewById(R.id.temp);
                        temp.setText(temperatureText);
                        TextView light = (TextView)view.findViewById(R.id.light);
                        light.setText(illuminanceText);
                    }
                    catch(Exception e){}
                }
            });
		}
	}
	
	/**
	 * getErrorMessage maps the state code to text; a null result hides errorMsg, anything else is
	 * shown.
	 */
	private void setError(final int state)
	{
		if(view != null)
		{
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    try
                    {
                        TextView msgTxt = (TextView)view.findViewById(R.id.errorMsg);
                        String msg = getErrorMessage(view.getContext(), state);
                        if(msg != null)
                        {
                            msgTxt.setText(msg);
                            msgTxt.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            msgTxt.setVisibility(View.GONE);
                        }
                    }
                    catch(Exception e){}
                }
            });
		}
	}
	
	/**
	 * The prepare image is hidden in every case, so a pending prepare indicator is always
	 * replaced. The progress bar follows enable.
	 */
	private void progress(boolean enable, final String updated)
	{
        final int s = enable?View.VISIBLE:View.GONE;

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (view != null) {
                        ImageView img = (ImageView) view.findViewById(R.id.prepare);
                        TextView updTxt = (TextView) view.findViewById(R.id.updated);
                        ProgressBar pB = (ProgressBar) view.findViewById(R.id.progressBar);

                        pB.setVisibility(s);
                        img.setVisibility(View.GONE);

                        // The last-update text only shows when progress is off and a text exists:
                        // progress(false, "x") shows "x", while progress(true, "x") and
                        // progress(false, null) hide it.
                        if (!enable && updated != null) {
                            updTxt.setText(updated);
                            updTxt.setVisibility(View.VISIBLE);
                        } else {
                            updTxt.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
	}
	
	/**
	 * Reverse of progress: only the prepare image stays visible, and the progress bar and update
	 * text are hidden.
	 */
	private void prepare()
	{
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try
                {
                    if(view != null)
                    {
                        ImageView img = (ImageView)view.findViewById(R.id.prepare);
                        TextView updTxt = (TextView)view.findViewById(R.id.updated);
                        ProgressBar pB = (ProgressBar)view.findViewById(R.id.progressBar);

                        updTxt.setVisibility(View.GONE);
                        pB.setVisibility(View.GONE);
                        img.setVisibility(View.VISIBLE);
                    }
                }
                catch(Exception e){}
            }
        });

	}
	
	/**
	 * In edit mode the box listener is replaced by one that returns false without calling
	 * box.action, so taps no longer trigger the box. Leaving edit mode restores the box listener.
	 */
	private void edit(final boolean editMode)
	{
		if(view != null && listener != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (editMode) {
                        view.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return false;
                            }
                        });
                    } else {
                        view.setOnTouchListener(listener);
                    }
                }
            });
		}
	}

	@Override
	public synchronized void setState(long state) {
        if(view == null)
        {
            initState = state;
        }
        else {
            // getLastUpdate receives the full state, not only the low bits.
            final String updated = getLastUpdate(view.getContext(), state);
            final long st = state & 0x000F;
            if (st == 4) {
                edit(true);
                progress(false, updated);
            } else {
                edit(false);

                if (st == 0 || st == 3) {
                    update();
                    progress(false, updated);
                } else if (st == 2) {
                    progress(true, updated);
                } else if (st == 1) {
                    prepare();
                } else {
                    progress(false, updated);
                }

                // This is skipped in edit mode, so an error message already on screen stays while
                // editing.
                setError((int) (state & 0x000F));
            }
        }
	}

	@SuppressWarnings("unchecked")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public synchronized <T> T getView(Class<T> type, Object params) {
		T ret = null;

		try {				
			if(type != null) {
				//### Main view ###
				if(type == View.class)
				{
					if(view == null) {
                        // The listener is created before setState runs below, because edit skips
                        // its work while listener is null.
                        listener = new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                box.action(1);
                                return false;
                            }
                        };
						view = LayoutInflater.from((Context) params).inflate(
								R.layout.box_assensors, null);
						
						view.setOnTouchListener(listener);
						update();

						// Replays the stored state now that view is set, so it is applied instead
						// of stored again. The lock is re-entrant, so calling the synchronized
						// setState from here is allowed.
						setState(initState);
					}
					ret = (T) view;
				}
			}
		}catch(Exception e) 
		{
			e.printStackTrace();
         };
         return ret;
	}
}
