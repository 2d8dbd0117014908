/*
 * Widget row for a sensor box, showing its name, temperature and light readings, a progress bar
 * and an error line inside a RemoteViews. States given before getView has built the RemoteViews
 * are stored and then replayed once it exists. A ready status of 0 or 3 sends two WidgetService
 * requests, one for the tmp value and one for ill, and the answers come back through valueResponse
 * into the matching text fields. Tapping the frame sends an update action for this box.
 */
package com.beldaza.apps.airsend.view.widget.box;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.WidgetService;
import com.beldaza.apps.airsend.view.box.BoxView;

@TargetApi(11)
public class ASSensorsView extends BoxView {
    private RemoteViews view;
    private Context context;
    /**
     * Holds the last state seen while no RemoteViews exists; getView applies it right after
     * building the views.
     */
    private long initState = 0;

    public ASSensorsView(String boxId) {
        super(boxId);
    }

    /**
     * Hides the progress bar, then starts WidgetService twice, because each request carries a
     * single valueName; without a context nothing is sent.
     */
    private void update() {
        progress(false);
        if (context != null) {
            Intent updIntent = new Intent(context, WidgetService.class);
            updIntent.putExtra("name", name);
            updIntent.putExtra("path", "value");
            updIntent.putExtra("valueName", "tmp");
            context.startService(updIntent);

            updIntent = new Intent(context, WidgetService.class);
            updIntent.putExtra("name", name);
            updIntent.putExtra("path", "value");
            updIntent.putExtra("valueName", "ill");
            context.startService(updIntent);
        }
    }

    private void progress(boolean enable) {
        if (view != null) {
            final int op = (enable ? View.VISIBLE : View.GONE);
            view.setViewVisibility(R.id.progressBar, op);
        }
    }

    private void setError(int state) {
        if (view != null) {
            final String err = BoxView.getErrorMessage(context, state);
            if (err != null && context != null) {
                view.setTextViewText(R.id.errorMsg, err);
                view.setViewVisibility(R.id.errorMsg, View.VISIBLE);
            }
            else view.setViewVisibility(R.id.errorMsg, View.GONE);
        }
    }

    /**
     * Synchronized with getView, so a state cannot arrive between the views being built and
     * initState being replayed. Example: state 0x13 has status 3, so the error line is set from 3
     * and both readings are requested; 0x12 has status 2 and only shows the progress bar.
     */
    public synchronized void setState(long state) {
        if (view == null) initState = state;
        else {
            // Low four bits carry the error code
            setError((int ) (state & 0xfL));
            // Compares the status bits only, as the phone's views do.
            if ((state & 0xfL) == 0L || (state & 0xfL) == 3L) update();
            else if ((state & 0xfL) == 2L) progress(true);
            else progress(false);
        }
    }

    @Override
    public void valueResponse(String valueName, String valueValue) {
        // Only tmp and ill are shown; any other name, or a response that arrives before the views
        // exist, is dropped.
        if (valueName != null && view != null) {
            if (valueName.equals("tmp")) view.setTextViewText(R.id.temp, valueValue);
            else if (valueName.equals("ill")) view.setTextViewText(R.id.light, valueValue);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getView(Class<T> classType, Object context) {
        T ret = null;
        if (classType != null) {
            // Only a request for RemoteViews returns the view. Any other class, or any exception,
            // such as a second argument that is not a Context, yields null.
            try {
                if (classType == RemoteViews.class) {
                    if (view == null) {
                        final Intent updIntent = new Intent((Context) context, WidgetService.class);
                        updIntent.putExtra("name", name);
                        updIntent.putExtra("path", "action");
                        updIntent.putExtra("action", "update");

                        view = new RemoteViews(((Context) context).getPackageName(), R.layout.box_assensors);
                        view.setTextViewText(R.id.name, name);
                        view.setOnClickFillInIntent(R.id.layoutFrame, updIntent);

                        // The context is stored before the replay so that setError and update can
                        // use it.
                        this.context = (Context) context;
                        setState(initState);
                    }
                    ret = (T) view;
                }
            } catch (Exception ex) {}
        }
        return ret;
    }
}
