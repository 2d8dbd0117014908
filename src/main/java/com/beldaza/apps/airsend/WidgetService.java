/*
 * Serves home-screen widgets by keeping one BoxArrayProvider per widget id and keeping them in
 * step with AndroidController. onCreate registers an AndroidListener for the whole service
 * lifetime. That listener copies box-list and state changes into every provider and then
 * broadcasts an update to all WidgetAirSend instances. onStartCommand reads the extras "path",
 * "name" and "action" or "valueName" to run a box action or to read a box value for the providers.
 * The controller is resumed when an action arrives, and it is paused in onDestroy or once a box
 * reports state 3 or a negative state.
 */
package com.beldaza.apps.airsend;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;
import android.widget.Toast;

import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.controller.AndroidController;
import com.beldaza.apps.airsend.view.widget.BoxArrayProvider;

import java.util.HashSet;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetService extends RemoteViewsService
{
    /**
     * Registered in onCreate and removed in onDestroy, so it exists for as long as the service
     * does.
     */
    private AndroidController.Listener listener;
    /**
     * buildProvider keeps at most one entry per widget id. The set is read by the listener
     * callbacks and by onStartCommand.
     */
    private final HashSet<BoxArrayProvider> providers = new HashSet<BoxArrayProvider>();

    @Override
    public void onCreate()
    {
        super.onCreate();

        AndroidController.init(getBaseContext());

        // Listen for changes:
        listener = new AndroidListener();
        AndroidController.ctrl.addListener(listener);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Un-register as a listener:
        AndroidController.ctrl.removeListener(listener);
        // Indicate that we don't want to perform any task:
        AndroidController.ctrl.pause(WidgetService.class.toString());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String name = intent.getStringExtra("name");
            String path = intent.getStringExtra("path");
            if (path != null) {
                // Excecute command:
                if (path.equals("action")) {
                    // Indicate that we want to perform task:
                    AndroidController.ctrl.resume(WidgetService.class.toString());
                    String action = intent.getStringExtra("action");
                    if (name != null) {
                        Box box = AndroidController.ctrl.getBox(name);
                        // Uses the same word-to-index mapping as WearService: "update" gives 1,
                        // "off" 2 and "on" 3, and a null or unknown action gives 0.
                        int index = 0;
                        if (action != null) {
                            if (action.equals("update"))
                                index = 1;
                            else if (action.equals("off"))
                                index = 2;
                            else if (action.equals("on"))
                                index = 3;
                        }
                        if (box != null)
                            box.action(index);
                    }
                } else if (path.equals("value")) {
                    String vName = intent.getStringExtra("valueName");
                    if (name != null) {
                        Box box = AndroidController.ctrl.getBox(name);
                        if (box != null) {
                            // "tmp" gives 1 and "ill" gives 2, and anything else gives 0. The raw
                            // vName, which may be null, is passed on so each provider can tell
                            // which value the response belongs to.
                            int index = 0;
                            if (vName != null) {
                                if (vName.equals("tmp"))
                                    index = 1;
                                else if (vName.equals("ill"))
                                    index = 2;
                            }
                            String response = box.value(index);
                            for (final BoxArrayProvider p : providers) {
                                p.valueResponse(name, vName, response);
                            }
                            // The broadcast makes the widgets redraw so they show the value just
                            // handed to the providers.
                            updateAllWidgets();
                        }
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void updateAllWidgets() {
        updateAllWidgets(getApplicationContext());
    }

    /**
     * Static so that code holding only a Context can refresh the widgets. It broadcasts
     * ACTION_APPWIDGET_UPDATE with every WidgetAirSend id placed on the home screen.
     */
    public static void updateAllWidgets(final Context context) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = manager.getAppWidgetIds(new ComponentName(context, WidgetAirSend.class));
        Intent intent = new Intent(context, WidgetAirSend.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        context.sendBroadcast(intent);
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        // A request without the widget id extra is treated as widget 0.
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        return buildProvider(id);
    }

    /**
     * Each call builds a new provider from the current box list and states and replaces the one
     * already held for that id. When no earlier provider exists, provider stays null and the
     * remove call finds nothing to drop.
     */
    private BoxArrayProvider buildProvider(int id) {
        // Check if this widget already have a provider:
        BoxArrayProvider provider = null;
        for (final BoxArrayProvider p : providers) {
            if (id == p.getWidgetId()) {
                provider = p;
                break;
            }
        }
        final String[][] list = AndroidController.ctrl.getBoxList();
        BoxArrayProvider ret = new BoxArrayProvider(getApplicationContext(), id, list, AndroidController.ctrl.getBoxStates(list));
        providers.add(ret);
        // Remove the previous provider:
        providers.remove(provider);
        return ret;
    }

    private class AndroidListener implements AndroidController.Listener {

        @Override
        public void onUpdateBoxList(String[][] boxList, long[] state)
        {
            for (final BoxArrayProvider p : providers) {
                p.setBoxList(boxList, state);
            }
            updateAllWidgets();
        }

        @Override
        public void onStateChange(String name, long state)
        {
            for (final BoxArrayProvider p : providers) {
                p.setState(name, state);
            }
            updateAllWidgets();

            // Indicate that we don't want to perform any task:
            if (state == 3 || state < 0)
                AndroidController.ctrl.pause(WidgetService.class.toString());
        }

        @Override
        public void onTaskClearAll()
        {
            // No use for the widget...
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
