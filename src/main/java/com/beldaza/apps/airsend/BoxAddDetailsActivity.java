package com.beldaza.apps.airsend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.beldaza.apps.airsend.controller.AndroidController;

import java.lang.reflect.Method;
import java.util.HashMap;

public class BoxAddDetailsActivity extends AppCompatActivity
{
	private RelativeLayout contentDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_box_add_details);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		contentDetails = (RelativeLayout)findViewById(R.id.contentDetails);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		Intent intent = getIntent();
		// The starting intent must carry extras. Its boxType value is the class name of the add
		// view.
		String boxType = intent.getExtras().getString("boxType");
		if(boxType != null)
		{
			// Runs on every resume with checked false, so the initial add view is rebuilt and no
			// box is added.
			onBoxAddClick(null, null, boxType, null, false);
		}
	}
	
	public String[] getDeviceListName()
	{
		return AndroidController.ctrl.getDeviceListName();
	}
	
	/**
	 * Called when clicking to add a box.
	 * @param name Box name.
	 * @param type Box type.
	 * @param params Box parameters.
	 * @return The error message, or null on success.
	 */
	public String onBoxAddClick(String name, String type, HashMap<String, String> params)
	{
		String error = null;
		int ret;
		
		// addBox returns -1 for a duplicate name and -2 for an invalid name. Any other negative
		// value is an unknown error, and zero or more is success.
		ret = AndroidController.ctrl.addBox(name, type, params);
		if(ret == -1)
		{
			error = getString(R.string.errorNameExists);
		}
		else if(ret == -2)
		{
			error = getString(R.string.errorNameInvalid);
		}
    	else if(ret < 0)
    	{
    		error = getString(R.string.errorUnknown);
    	}
    	
    	return error;
	}
	
	/**
	 * Called when clicking to add a box.
	 * @param name Box name.
	 * @param type Box type.
	 * @param view Class name of the add box view.
	 * @param params Box parameters.
	 * @param checked If checked set and confirm the params, else show the add box initialization view.
	 */
	public void onBoxAddClick(String name, String type, String view, HashMap<String, String> params, boolean checked)
	{
		int ret = 0;
		String error = null;
		boolean add = false;
		
		// Unchecked calls skip addBox, so ret stays 0 and no error is set.
		if(checked)
		{
			ret = AndroidController.ctrl.addBox(name, type, params);
		}
		if(ret == -1)
		{
			error = getString(R.string.errorNameExists);
		}
		else if(ret == -2)
		{
			error = getString(R.string.errorNameInvalid);
		}
    	else if(ret < 0)
    	{
    		error = getString(R.string.errorUnknown);
    	}
		
		if(checked && error == null)
		{
			add = true;
		}
		// A failed add shows the view again with the error message, so the user can correct the
		// input.
		if(!add)
		{
			try
			{
				Class<?> cl = Class.forName(view);
				@SuppressWarnings("rawtypes")
				Class[] argsClass = new Class[] { String.class, String.class, HashMap.class, BoxAddDetailsActivity.class };
				// The view class must declare a public static get(String, String, HashMap,
				// BoxAddDetailsActivity) that returns a View. It is invoked with a null receiver.
				Method method = cl.getMethod("get", argsClass);

				Object o = method.invoke(null, error, name, params, this);
				if(o != null && o instanceof View)
				{
					setContent((View)o);
				}		
				else
				{
					setContent(null);
				}
			}
			catch(Exception e)
			{
				// On any reflection failure the current content stays and only a layout pass is
				// requested.
				setContent(null);
			}
		}
		else
		{
	        // RESULT_OK makes BoxAddActivity finish as well.
	        setResult(RESULT_OK, null);
	        finish();
		}
	}
	
	private void setContent(View content)
	{
		if(content != null)
		{
			// The new view takes the container's layout params before it replaces the container's
			// children.
			ViewGroup.LayoutParams rp = contentDetails.getLayoutParams();
			contentDetails.removeAllViews();
			content.setLayoutParams(rp);
			contentDetails.addView(content);
		}
		else
		{
			contentDetails.requestLayout();
		}
	}
}
