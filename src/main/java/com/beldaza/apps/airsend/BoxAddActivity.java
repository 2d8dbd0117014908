/*
 * Shows a list of five kinds of box that can be added, each given to BoxAddArrayAdapter as its
 * add-view class, an icon and a description string. When a view tagged with a Class is clicked,
 * BoxAddDetailsActivity is started for a result, with the class's fully qualified name as the
 * "boxType" extra. When that activity reports RESULT_OK, this picker finishes too, so the user
 * returns past it.
 */
package com.beldaza.apps.airsend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.beldaza.apps.airsend.view.mobile.BoxAddArrayAdapter;
import com.beldaza.apps.airsend.view.mobile.box.add.ASSensorsAddView;
import com.beldaza.apps.airsend.view.mobile.box.add.AspAddView;
import com.beldaza.apps.airsend.view.mobile.box.add.RemoteCaptureAddView;
import com.beldaza.apps.airsend.view.mobile.box.add.RemoteIdAddView;
import com.beldaza.apps.airsend.view.mobile.box.add.SwitchAddView;

public class BoxAddActivity extends AppCompatActivity
{
	private ListView listBoxAvailable;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_box_add);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		listBoxAvailable = (ListView)findViewById(R.id.listBoxAvailable);
		listBoxAvailable.setClickable(false);

		// Each entry pairs an add-view class with its icon and description text.
		BoxAddArrayAdapter.BoxInfo[] bInfos = new BoxAddArrayAdapter.BoxInfo[]
		{
			new BoxAddArrayAdapter.BoxInfo(RemoteCaptureAddView.class, R.drawable.ic_capture, getString(R.string.capture_desc)),
			new BoxAddArrayAdapter.BoxInfo(SwitchAddView.class, R.drawable.ic_dipswitch, getString(R.string.hez_desc)),
			new BoxAddArrayAdapter.BoxInfo(RemoteIdAddView.class, R.drawable.ic_remoteid, getString(R.string.remoteid_desc)),
			new BoxAddArrayAdapter.BoxInfo(AspAddView.class, R.drawable.ic_asp, getString(R.string.asp_desc)),
			new BoxAddArrayAdapter.BoxInfo(ASSensorsAddView.class, R.drawable.ic_assensors, getString(R.string.assensors_desc)),
		};
		
		BoxAddArrayAdapter adapter = new BoxAddArrayAdapter(BoxAddActivity.this, R.layout.box_list_add, bInfos);
		listBoxAvailable.setAdapter(adapter);	
	}
	
	public void boxClickHandler(View v)
	{
		Object tag = v.getTag();
		// Views whose tag is not a Class are ignored. The details activity reads "boxType" back
		// and resolves it with Class.forName.
		if(tag != null && tag instanceof Class)
		{
			Intent myIntent = new Intent(BoxAddActivity.this, BoxAddDetailsActivity.class);
			myIntent.putExtra("boxType", ((Class<?>)tag).getName());
			// Request code 0 is the value that onActivityResult checks for.
			BoxAddActivity.this.startActivityForResult(myIntent, 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Any other result, such as a cancelled add, leaves the user on this list to pick again.
	    if(requestCode == 0 && resultCode == RESULT_OK)
	    {
	        finish();
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returns true without inflating a menu, so the options menu has no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return super.onOptionsItemSelected(item);
	}
}
