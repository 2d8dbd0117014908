/*
 * Feeds the main box list from rows of strings whose first element is the box name. Each box's
 * view is built once by reflection, looking up the box's class in BoxView.BOXS and calling that
 * view class's constructor that takes a Box, then cached by name. setBoxList replaces the rows,
 * drops cached views for rows that are gone, and pushes states in. Edit mode shows or hides each
 * row's edit button and is passed on to the controller.
 */
package com.beldaza.apps.airsend.view.mobile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.controller.AndroidController;
import com.beldaza.apps.airsend.view.box.BoxView;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class BoxArrayAdapter extends ArrayAdapter {
	/**
	 * Cache of built views keyed by box name; entries persist until setBoxList finds their row
	 * gone.
	 */
	private final ConcurrentHashMap<String, BoxView> boxView = new ConcurrentHashMap<String, BoxView>();
	private String[][] boxList;
	private boolean editMode = false;
	
	public BoxArrayAdapter(Context context, int resource) {
        super(context, resource);
    }
	
	public boolean isEditMode() {
		return editMode;
	}
	
	public void toggleEditMode() {
    	editMode = !editMode;
    	AndroidController.ctrl.setEditMode(editMode);
    }
	
	public void setBoxList(String[][] boxList, long[] states) {
		// Views of the boxes that the new list no longer holds, under the same name and type, are
		// dropped.
		if(this.boxList != null && boxView.size() > 0) {
			for(String[] s : this.boxList) {
				// A row counts as gone unless an identical row, every element equal, is in the new
				// list, so a changed type or label also rebuilds the view.
				if(s != null && !isInList(boxList, s))
					boxView.remove(s[0]);
			}
		}
		for(int i=0; i<boxList.length; i++) {
			BoxView bV = getBoxView(boxList[i][0]);
			// states must be index-aligned with boxList, states[i] going to the box in row i.
			if(states != null && bV != null)
				bV.setState(states[i]);
		}
		this.boxList = boxList;
	}
	
	public void setState(String name, long state) {
		BoxView bV = getBoxView(name);
		if(bV != null)
			bV.setState(state);
	}
	
	private static boolean isInList(String[][] boxList, String[] row) {
		boolean ret = false;
		if(boxList != null) {
			for(String[] s : boxList) {
				if(s != null && Arrays.equals(s, row)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	private BoxView getBoxView(String name) {
		BoxView add = boxView.get(name);
		if(add == null) {
			try {
				Box box = AndroidController.ctrl.getBox(name);
				Class type = BoxView.BOXS.get(box.getClass());
				Constructor<?> cs = type.getConstructor(Box.class);
				add = (BoxView)cs.newInstance(box);
				boxView.put(name, add);
			} catch(Exception e) {}
		}
		return add;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		if(boxList != null && position < boxList.length) {
			String[] box = boxList[position];
			// Rows need at least two elements to be drawn.
			if(box != null && box.length > 1) {
				BoxView bV = getBoxView(box[0]);
				if(bV != null) {
			        convertView = bV.getView(View.class, getContext());
			        ImageButton editView = (ImageButton)convertView.findViewById(R.id.editBox);
			        if(editView != null) {
		        		// The tag carries the box name so the edit button can identify its box.
		        		editView.setTag(boxList[position][0]);
			        	if(editMode)
			        		editView.setVisibility(View.VISIBLE);
			        	else
			        		editView.setVisibility(View.GONE);
			        }
				}
			}
		}
		// A row whose box view cannot be built is shown empty: the list takes no null view.
		if(convertView == null)
			convertView = new View(getContext());
        return convertView;
    }
	
	@Override
	public int getCount() {
		// With no list set yet the adapter reports zero rows.
		int ret = 0;
		if(boxList != null)
			ret = boxList.length;
		return ret;
	}
}
