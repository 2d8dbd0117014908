/*
 * Supplies list rows for the box types a user can add, one row per BoxInfo entry. Each row shows
 * the entry's description, shows its image only when a resource id is set, and is tagged with the
 * entry's class.
 */
package com.beldaza.apps.airsend.view.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldaza.apps.airsend.R;

public class BoxAddArrayAdapter extends ArrayAdapter {
	private BoxInfo[] boxList;
	
	public BoxAddArrayAdapter(Context context, int resource, BoxInfo[] objects) {
        super(context, resource, objects);
        boxList = objects;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		if(boxList != null && position < boxList.length) {
			BoxInfo bInfo = boxList[position];
			if(bInfo != null) {
		        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // A fresh row is inflated on every call; the recycled view passed in is not
		        // reused.
		        convertView = inflater.inflate(R.layout.box_list_add, parent, false);
		        TextView nameView = (TextView)convertView.findViewById(R.id.nameView);
		        nameView.setText(bInfo.desc);
		        // A resource id of 0 leaves the layout's own image in place.
		        if(bInfo.resId != 0) {
		            ImageView imgView = (ImageView)convertView.findViewById(R.id.imgView);
		            imgView.setImageResource(bInfo.resId);
		        }
		        // The tag lets whoever handles the row read back which box class it stands for.
		        convertView.setTag(bInfo.type);
			}
		}
        // For a position past the list or a null entry, the passed view is returned as is,
        // possibly null.
        return convertView;
    }
	
	public static class BoxInfo {
		private Class<?> type;
		private int resId;
		private String desc;
		
		public BoxInfo(Class<?> type, int resId, String desc) {
			this.type = type;
			this.resId = resId;
			this.desc = desc;
		}
	}
}
