/*
 * Bridges wearable nodes to the shared AndroidController so a watch can run box actions, read box
 * values and get box updates. onMessageReceived dispatches on the message path: "onPause" detaches
 * this service's listener and pauses, and any other path first makes sure a listener is registered
 * and the controller resumed. "action" and "value" then decode a serialized String[] naming a box
 * and a word that maps to an index. Replies and controller events go through sendData, which
 * queues a Runnable on a single-thread executor that sends over mApiClient to every connected
 * node. The mApiClient and listener fields carry state between these callbacks.
 */
package com.beldaza.apps.airsend;

import android.widget.Toast;

import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.controller.AndroidController;
import com.beldaza.apps.airsend.tools.Serialization;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WearService extends WearableListenerService
{
    /**
     * Built and connected in onCreate; it stays null if building throws, which is why onDestroy
     * checks it before disconnecting.
     */
    protected GoogleApiClient mApiClient = null;
    /**
     * Non-null only while this service is registered with the controller. The "onPause" message
     * and onPeerDisconnected reset it to null so that the next message registers a fresh
     * AndroidListener.
     */
    private AndroidController.Listener listener;
    /**
     * A single thread runs the queued sends one at a time, in the order they were submitted, and
     * keeps their blocking await calls off the calling thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The controller has to be initialised before any use of AndroidController.ctrl in this
        // service.
        AndroidController.init(getBaseContext());

        try {
            mApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API).build();

            // Any Throwable from building or connecting the client is ignored here.
            mApiClient.connect();
        } catch (Throwable e) {}
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mApiClient != null)
            mApiClient.disconnect();
        // Un-register as a listener:
        AndroidController.ctrl.removeListener(listener);
        // Indicate that we don't want to perform any task:
        AndroidController.ctrl.pause(WearService.class.toString());
        // shutdown accepts no new sends but lets the sends already queued run.
        executor.shutdown();
    }

    @Override
    public void onPeerDisconnected(Node node) {
        // Un-register as a listener:
        AndroidController.ctrl.removeListener(listener);
        // Indicate that we don't want to perform any task:
        AndroidController.ctrl.pause(WearService.class.toString());
        // Clearing the field lets the next message from a node register a new listener and resume
        // the controller.
        listener = null;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        String path = messageEvent.getPath();

        if (path != null) {
            if (path.equals("onPause")) {
                // Un-register as a listener:
                AndroidController.ctrl.removeListener(listener);
                // Indicate that we don't want to perform any task:
                AndroidController.ctrl.pause(WearService.class.toString());
                listener = null;
            } else {
                // Every path other than "onPause" comes through here, so a watch that sends any
                // command after pausing starts receiving updates again. Resume and pause are keyed
                // by this class's string.
                if (listener == null) {
                    // Listen for changes:
                    listener = new AndroidListener();
                    AndroidController.ctrl.addListener(listener);
                    // Indicate that we want to perform task:
                    AndroidController.ctrl.resume(WearService.class.toString());
                }
                // Excecute command:
                if (path.equals("action")) {
                    String[] msg = null;
                    try {
                        // The payload must be a serialized String[] whose element 0 is the box
                        // name and element 1 the action word. If deserialisation fails, msg stays
                        // null and the message is dropped.
                        msg = (String[]) Serialization.fromBytes(messageEvent.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (msg != null && msg.length > 1) {
                        Box box = AndroidController.ctrl.getBox(msg[0]);
                        // The word is mapped to a position in a box's action list: "update" gives
                        // 1, "off" 2 and "on" 3, while a null or unknown word gives 0. Example:
                        // {"kitchen", "on"} calls action(3) on the box named "kitchen".
                        int index = 0;
                        if (msg[1] != null) {
                            if (msg[1].equals("update"))
                                index = 1;
                            else if (msg[1].equals("off"))
                                index = 2;
                            else if (msg[1].equals("on"))
                                index = 3;
                        }
                        box.action(index);
                    }
                } else if (path.equals("value")) {
                    String[] msg = null;
                    try {
                        msg = (String[]) Serialization.fromBytes(messageEvent.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (msg != null && msg.length > 1) {
                        // Value words map to the value index: "tmp" gives 1 and "ill" gives 2,
                        // which are the temperature and illuminance slots in ASSensors.value, and
                        // anything else gives 0.
                        int index = 0;
                        if (msg[1] != null) {
                            if (msg[1].equals("tmp"))
                                index = 1;
                            else if (msg[1].equals("ill"))
                                index = 2;
                        }
                        Box box = AndroidController.ctrl.getBox(msg[0]);
                        String response = box.value(index);
                        // Send result back to the connected nodes:
                        try {
                            // The reply echoes the requested name and word as {name, word,
                            // response} so the node can match it to its request. The response can
                            // be null when the box has no such value.
                            sendData("valueResponse", Serialization.toBytes(new String[] {msg[0], msg[1], response}));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (path.equals("onResume")) {
                    // Listen for changes:
                    AndroidController.ctrl.addListener(listener);
                    // Indicate that we want to perform task:
                    AndroidController.ctrl.resume(WearService.class.toString());
                }
            }
        }
    }

    protected synchronized void sendData(String path, byte[] data) {
        // The Runnable captures the mApiClient reference at submit time, and the send itself
        // happens later on the executor thread.
        executor.submit(sendData(mApiClient, path, data));
    }
    /**
     * Built in a static method, so the Runnable holds only the client, path and data and no
     * reference to the service.
     */
    private static synchronized Runnable sendData(final GoogleApiClient mApiClient, final String path, final byte[] data) {
        return new Runnable() {
            @Override
            public void run() {
                // Both the node lookup and each send block with await, so every node receives the
                // message in turn before the next queued send starts.
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mApiClient).await();
                for (Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(mApiClient, node.getId(), path, data).await();
                }
            }
        };
    }

    /**
     * Forwards each controller event to the connected nodes, using the callback's name as the
     * message path.
     */
    private class AndroidListener implements AndroidController.Listener {

        @Override
        public void onUpdateBoxList(String[][] boxList, long[] state)
        {
            // Send new Box list state to the connected nodes:
            try {
                // The box list and the state array travel together as one serialized
                // Object[]{boxList, state}.
                sendData("onUpdateBox", Serialization.toBytes(new Object[]{boxList, state}));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStateChange(String name, long state)
        {
            // Send new Box state to the connected nodes:
            try {
                // The state is sent as a decimal string so the payload stays a String[].
                // Serialization errors are ignored.
                sendData("onStateChange", Serialization.toBytes(new String[]{name, Long.toString(state)}));
            } catch (IOException e) {}
        }

        @Override
        public void onTaskClearAll()
        {
            // Send clearAll state to the connected nodes:
            sendData("onTaskClearAll", null);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
