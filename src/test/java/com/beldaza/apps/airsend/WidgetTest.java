/*
 * Drives the home-screen widget without a launcher. The rows come from the RemoteViewsFactory that
 * WidgetService returns. Taps are replayed by pulling a row's fill-in intent out of its
 * RemoteViews and handing it to onStartCommand, and intents the rows start are delivered to the
 * service the same way. The tests cover sending and value reading, how the packed state bits
 * choose the button, progress and error views, stable row ids, and that the widget's layout points
 * its list and tap template at WidgetService.
 */
package com.beldaza.apps.airsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.beldaza.apps.airsend.testsupport.AppTest;
import com.beldaza.apps.airsend.view.widget.BoxArrayProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import device.DeviceStandIn;

public class WidgetTest extends AppTest {
    /**
     * Set by startWidget, which each test using them calls first.
     */
    private WidgetService service;
    private RemoteViewsService.RemoteViewsFactory rows;

    /** The device "Home" with its sensors box, an on/off box "Lamp", and the widget's rows for them. */
    private void startWidget() {
        addDevice("Home", PASSWORD);
        addBox("Home", "ASSensors", "device", "Home");
        addBox("Lamp", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660");
        service = Robolectric.buildService(WidgetService.class).create().get();
        // Two rows are expected, one for the sensors box Home and one for Lamp.
        rows = service.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertEquals(2, rows.getCount());
    }

    /** The row of a box as the home screen shows it. */
    private View row(String name) {
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is inflated anew from its RemoteViews, so the view reflects the provider's
            // state at the time of the call, and it is matched by the text in R.id.name.
            View v = rows.getViewAt(i).apply(context, new FrameLayout(context));
            if (name.equals(text(v, R.id.name)))
                return v;
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** What RemoteViews holds for view id (an action of that class; hidden fields of SDK 35). */
    private static <T> T action(RemoteViews rv, String type, int id, String field) {
        // Reads the private action list of RemoteViews by reflection; the first action of the
        // named class for that view id wins, and null means none was set.
        for (Object a : (List<?>) ReflectionHelpers.getField(rv, "mActions"))
            if (a.getClass().getSimpleName().equals(type) && (int) ReflectionHelpers.getField(a, "mViewId") == id)
                return ReflectionHelpers.getField(a, field);
        return null;
    }

    /** A tap on view id of a box's row: its fill-in intent reaches the service through the list's template. */
    private void tap(String name, int id) {
        for (int i = 0; i < rows.getCount(); i++) {
            // A row with no click response on this view id gives null and is skipped, as is a row
            // whose fill intent names another box.
            Object response = action(rows.getViewAt(i), "SetOnClickResponse", id, "mResponse");
            Intent fill = response == null ? null : ReflectionHelpers.getField(response, "mFillIntent");
            if (fill != null && name.equals(fill.getStringExtra("name"))) {
                service.onStartCommand(fill, 0, 1);
                return;
            }
        }
        throw new AssertionError("no tap " + id + " on " + name);
    }

    /** Delivers the intents that the rows started to the service, as Android would. */
    private void deliverStarted() {
        Intent i;
        // Drains the shadow's queue of started services; each intent is taken once, so a later
        // call delivers only newer ones.
        while ((i = shadowOf((Application) context).getNextStartedService()) != null)
            service.onStartCommand(i, 0, 1);
    }

    @Test
    public void rowsTapOnAndUpdate() {
        startWidget();
        assertEquals(View.VISIBLE, row("Lamp").findViewById(R.id.btnOn).getVisibility());
        // Before any read, the sensors row shows no temperature.
        assertEquals("", text(row("Home"), R.id.temp));

        // two quick taps: the first one's end does not drop the second
        addBox("Fan", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4661");
        // The taps follow each other with no wait, so the second is queued while the first may
        // still be running.
        tap("Lamp", R.id.btnOn);
        tap("Fan", R.id.btnOn);
        waitFor("transmissions", 5000, () -> device.transmitted().size() == 2);
        DeviceStandIn.Rf rf = device.transmitted().get(0);
        assertEquals(0x0320, rf.pid());
        assertEquals(4660, rf.addr());
        assertEquals(1, rf.command());
        assertEquals(4661, device.transmitted().get(1).addr());

        // once read, the row asks its values from the service (startService "value" intents)
        tap("Home", R.id.layoutFrame);
        waitFor("values", 5000, () -> {
            deliverStarted();
            View home = row("Home");
            return text(home, R.id.temp).equals("21.0\u00b0C") && text(home, R.id.light).trim().equals("321 lux");
        });
    }

    @Test
    public void rowsFollowTheStatusBits() {
        startWidget();
        BoxArrayProvider provider = (BoxArrayProvider) rows;
        // packed as AndroidController does: seconds << 16 | action << 4 | status
        long seconds = System.currentTimeMillis() / 1000 << 16, on = seconds | 3 << 4;
        // With status 2 the row shows the progress bar in place of the button; the sensors row
        // gets action 1 with status 2.
        provider.setState("Lamp", on | 2);
        provider.setState("Home", seconds | 1 << 4 | 2);
        View lamp = row("Lamp");
        assertEquals(View.INVISIBLE, lamp.findViewById(R.id.btnOn).getVisibility());
        assertEquals(View.VISIBLE, lamp.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, row("Home").findViewById(R.id.progressBar).getVisibility());

        // Status 12 removes the progress bar, brings the button back and shows the password error
        // text.
        provider.setState("Lamp", on | 12);
        lamp = row("Lamp");
        assertEquals(View.VISIBLE, lamp.findViewById(R.id.btnOn).getVisibility());
        assertEquals(View.GONE, lamp.findViewById(R.id.progressBar).getVisibility());
        assertEquals(context.getString(R.string.errorPassword), text(lamp, R.id.errorMsg));

        // the ids are stable: a row keeps its id when the list comes in another order
        String[][] list = ctrl.getBoxList();
        // Row positions follow the order of getBoxList, so Lamp's position is found from the first
        // entry before the list is swapped.
        long lampId = rows.getItemId(list[0][0].equals("Lamp") ? 0 : 1);
        provider.setBoxList(new String[][]{list[1], list[0]}, null);
        assertEquals(lampId, rows.getItemId(list[0][0].equals("Lamp") ? 1 : 0));
    }

    @Test
    public void widgetListIsFedAndTappedThroughTheService() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The shadow manager keeps the RemoteViews last set for each widget id in its private
        // widgetInfos map, read here.
        int id = widgets.createWidget(WidgetAirSend.class, R.layout.widget_airsend);
        RemoteViews views = ReflectionHelpers.getField(
                ((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).get(id), "lastRemoteViews");
        Intent adapter = action(views, "SetRemoteViewsAdapterIntent", R.id.widgetList, "mIntent");
        assertEquals(WidgetService.class.getName(), adapter.getComponent().getClassName());
        assertEquals(id, adapter.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        PendingIntent template = action(views, "SetPendingIntentTemplate", R.id.widgetList, "mPendingIntentTemplate");
        // The tap template must start the service, so that the fill-ins replayed by tap() match
        // what Android would deliver to onStartCommand.
        assertTrue(shadowOf(template).isServiceIntent());
        assertEquals(WidgetService.class.getName(), shadowOf(template).getSavedIntent().getComponent().getClassName());
    }
}
