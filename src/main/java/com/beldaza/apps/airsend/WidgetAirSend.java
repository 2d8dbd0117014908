package com.beldaza.apps.airsend;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * The home-screen widget: a list of boxes fed by WidgetService, whose rows' clicks go back to it.
 */
public class WidgetAirSend extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds)
    {
        for (int id : appWidgetIds)
        {
            Intent adapter = new Intent(context, WidgetService.class);
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // A distinct data URI per widget, so that each gets its own factory.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_airsend);
            views.setRemoteAdapter(R.id.widgetList, adapter);
            views.setEmptyView(R.id.widgetList, R.id.widgetEmpty);
            PendingIntent template = PendingIntent.getService(context, id, new Intent(context, WidgetService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.widgetList, template);
            manager.updateAppWidget(id, views);
        }
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widgetList);
    }
}
