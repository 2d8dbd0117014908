/*
 * Widget row for a switch box: a RemoteViews with the box name, an off button, an on button, a
 * progress bar and an error line. Each button carries its own WidgetService fill-in intent naming
 * this box and either the off or the on action. States that arrive before getView has built the
 * RemoteViews are kept in initState and applied once the view exists. The applied state decides
 * which of the buttons, progress bar and error line are shown.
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
public class OffOnRemoteView extends BoxView {
    private RemoteViews view;
    private Context context;
    /**
     * Holds the latest state until getView can apply it.
     */
    private long initState = 0;

    public OffOnRemoteView(String boxId) {
        super(boxId);
    }

    private void btnState(boolean enable) {
        // The buttons become INVISIBLE and keep their layout space, while the progress bar below
        // is set GONE and gives its space up.
        final int op = (enable ? View.VISIBLE : View.INVISIBLE);
        if (view != null) {
            view.setViewVisibility(R.id.btnOff, op);
            view.setViewVisibility(R.id.btnOn, op);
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
     * Before the view exists, the state is only stored. Status bits 0 and 3 show the buttons. 2
     * hides them and shows progress. 1 hides both. Any other status, such as 5, shows the
     * buttons, while setError receives it.
     */
    public synchronized void setState(long state) {
        if (view == null) initState = state;
        else {
            // Low four bits carry the error code
            setError((int) (state & 0xfL));
            // From here only the status bits are compared; for example 0x21 becomes 1, which hides
            // both the buttons and the progress bar.
            state &= 0xfL;
            if (state == 0L || state == 3L) {
                btnState(true);
                progress(false);
            } else if (state == 2L) {
                btnState(false);
                progress(true);
            } else if (state == 1L) {
                btnState(false);
                progress(false);
            } else {
                btnState(true);
                progress(false);
            }
        }
    }

    /**
     * Value responses have no effect on this box's view.
     */
    @Override
    public void valueResponse(String valueName, String valueValue) {

    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getView(Class<T> classType, Object params) {
        T ret = null;
        if (classType != null) {
            try {
                if (classType == RemoteViews.class) {
                    if (view == null) {
                        final Intent offIntent = new Intent((Context) params, WidgetService.class);
                        offIntent.putExtra("name", name);
                        offIntent.putExtra("path", "action");
                        offIntent.putExtra("action", "off");

                        final Intent onIntent = new Intent((Context) params, WidgetService.class);
                        onIntent.putExtra("name", name);
                        onIntent.putExtra("path", "action");
                        onIntent.putExtra("action", "on");

                        view = new RemoteViews(((Context) params).getPackageName(), R.layout.box_offonremote);
                        view.setTextViewText(R.id.name, name);
                        view.setOnClickFillInIntent(R.id.btnOff, offIntent);
                        view.setOnClickFillInIntent(R.id.btnOn, onIntent);

                        // The context is set before the stored state is replayed, since setError
                        // shows no message while the context is null.
                        context = (Context) params;
                        setState(initState);
                    }
                    ret = (T) view;
                }
            } catch (Exception ex) {}
        }
        return ret;
    }
}
