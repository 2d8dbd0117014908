/*
 * Supplies the rows of a home-screen collection widget from a table of boxes, where each row holds
 * a box id and a type name. The host calls getCount, getViewAt and getItemId, and getViewAt asks
 * getBoxView for the box's view object. That object is built on the first request for one of two
 * known types and cached by id. State and value updates from setState, valueResponse and
 * setBoxList go to the same cached objects, so they change the RemoteViews that getViewAt later
 * hands out.
 */
package com.beldaza.apps.airsend.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.beldaza.apps.airsend.view.box.BoxView;
import com.beldaza.apps.airsend.view.widget.box.ASSensorsView;
import com.beldaza.apps.airsend.view.widget.box.OffOnRemoteView;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(11)
public class BoxArrayProvider implements RemoteViewsService.RemoteViewsFactory {
    private final int appWidgetId;
    private final Context context;
    /**
     * Each row holds the box id at index 0 and the box type name at index 1; a null list counts as
     * zero rows.
     */
    private String[][] boxList;

    /**
     * Holds one view object per box id, filled lazily by getBoxView and emptied whenever a new
     * list is set, so views of removed boxes are dropped.
     */
    private final ConcurrentHashMap<String, BoxView> boxView = new ConcurrentHashMap<String, BoxView>();

    /**
     * Constructor – saves the appWidgetId and the box list with its states
     */
    public BoxArrayProvider(Context context, int appWidgetId, String[][] boxList, long[] states) {
        this.context = context;
        this.appWidgetId = appWidgetId;
        setBoxList(boxList, states);
    }

    public int getWidgetId() {
        return appWidgetId;
    }

    public void onCreate() {
    }

    public void onDataSetChanged() {
    }

    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return boxList != null ? boxList.length : 0;
    }

    public void setBoxList(String[][] boxList, long[] states) {
        // Clearing first gives every box a fresh view, even when its id was in the old list. A
        // state passed here is held by the new view until that view builds its RemoteViews.
        boxView.clear();
        this.boxList = boxList;
        if (boxList != null && states != null) {
            // states[i] belongs to boxList[i], so states must not be longer than boxList. A box
            // whose type is not recognised gets no view, and its state is skipped.
            for (int i=0;i<states.length;++i) {
                BoxView bV = getBoxView(boxList[i][0]);
                if (bV != null) bV.setState(states[i]);
            }
        }
    }

    public void valueResponse(String boxId, String valueName, String value) {
        BoxView bV = getBoxView(boxId);
        if (bV != null) bV.valueResponse(valueName, value);
    }

    public void setState(String boxId, long state) {
        BoxView bV = getBoxView(boxId);
        if (bV != null) bV.setState(state);
    }

    /**
     * Returns the cached view, or scans the list for the first row with this id and builds a view
     * from its type name. Only the two type names below produce a view. An unknown id, an unknown
     * type or a null list returns null and caches nothing, so the scan repeats on every call.
     */
    private BoxView getBoxView(String boxId) {
        BoxView bV = boxView.get(boxId);
        if (bV == null && boxList != null) {
            String type = null;
            for (String[] l : boxList) {
                if (l != null && l[0].equals(boxId)) {
                    type = l[1];
                    break;
                }
            }
            if (type != null) {
                if (type.equals("com.beldaza.apps.airsend.box.ASSensors")) {
                    bV = new ASSensorsView(boxId);
                    boxView.put(boxId, bV);
                }
                else if (type.equals("com.beldaza.apps.airsend.box.OffOnRemote")) {
                    bV = new OffOnRemoteView(boxId);
                    boxView.put(boxId, bV);
                }
            }
        }
        return bV;
    }

    /*
     * Similar to getView of Adapter where instead of View
     * we return RemoteViews 
     * 
     */
    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = null;
        // A position past the end, a null row or a row without a type gives a null view rather
        // than an exception.
        if (boxList != null && position<boxList.length) {
            String[] box = boxList[position];
            if (box != null && box.length>1) {
                BoxView bV = getBoxView(box[0]);
                if (bV != null) rv = bV.getView(RemoteViews.class, context);
            }
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // No default loading view
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per distinct box type
        Set<String> types = new LinkedHashSet<String>();
        if (boxList != null) {
            for (String[] l : boxList) {
                types.add(l[1]);
            }
        }
        return types.size();
    }

    /**
     * The box's id (its name) hashed, as the controller numbers boxes, so an id stays with its box
     * when the list is replaced or reordered.
     */
    @Override
    public long getItemId(int position) {
        return boxList[position][0].hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
