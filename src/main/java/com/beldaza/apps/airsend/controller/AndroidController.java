/*
 * Adapts the shared controller logic to Android: it builds its preferences store from this app's
 * private SharedPreferences, hooks a task listener into the inherited task runner and publishes
 * itself through the static ctrl field. Each task event is packed into a long state per box name,
 * cached, and pushed to every registered Listener. Box edits, edit-mode changes and new listeners
 * push the whole box list with its cached states. The task runner keeps running while any service
 * has called resume or any listener is registered.
 */
package com.beldaza.apps.airsend.controller;

import android.content.Context;

import com.beldaza.apps.airsend.box.Box;
import com.beldaza.storage.android.UserPrefs;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class AndroidController extends BaseController {

	public static final String sharedPreferencesName = "com.beldaza.apps.airsend";

    /**
     * Set by the constructor as well as by init, so constructing directly replaces the shared
     * instance.
     */
    public static AndroidController ctrl = null;
    
    /**
     * Last packed task state per box name, read by getBoxStates and emptied when all tasks are
     * cleared.
     */
    private final ConcurrentHashMap<String, Long> boxViewLastState = new ConcurrentHashMap<String, Long>();
	
	private final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();
	
	private final TaskListener taskListener = new TaskListener();
	
	private boolean editMode = false;

	/**
	 * Names of services that have called resume; being a set, repeated resumes by one service are
	 * undone by a single pause.
	 */
	Set<String> running = new LinkedHashSet<String>();

	public AndroidController(Context context) {
		super(new UserPrefs(context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)));
		
		tasks.setListener(taskListener);
		
		ctrl = this;
	}
	
	/**
	 * Returns the existing instance if there is one; with no instance and a null context it
	 * returns null.
	 */
	public static synchronized AndroidController init(Context context) {
		if (ctrl == null && context != null) {
			ctrl = new AndroidController(context);
		}
		return ctrl;
	}

	public synchronized void resume(String service) {
		running.add(service);
		tasks.resume();
	}

	public synchronized void pause(String service) {
		running.remove(service);
		// Only the service count is checked here, so tasks pause even if listeners are still
		// registered.
		if (running.size() <= 0) {
			tasks.pause();
		}
	}

	public synchronized void setEditMode(boolean editMode) {
		this.editMode = editMode;

		String[][] list = getBoxList();
		long[] states = getBoxStates(list);
		for (Listener l : listeners) {
			l.onUpdateBoxList(list, states);
		}
	}

	/**
	 * Box actions run only outside edit mode; synchronization with shared data happens either way.
	 */
	public void refreshAll() {
        synchronizeShared();
		if (!editMode) {
			Box[] boxList = ctrl.getBoxs();
			for (Box box : boxList) {
				box.action(0);
			}
		}
	}

	public void addListener(Listener listener) {
		if (listener != null) {
			listeners.add(listener);

			// Every registered listener is notified, not just the new one, so existing listeners
			// get a repeat update.
			String[][] list = getBoxList();
			long[] states = getBoxStates(list);
			for (Listener l : listeners) {
				l.onUpdateBoxList(list, states);
			}
		}
	}
	
	public synchronized void removeListener(Listener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
		// Pauses tasks when the last listener goes, unless a service still runs them.
		if (listeners.size() <= 0 && running.size() <= 0) {
			tasks.pause();
		}
	}
	
	public interface Listener {
		void onUpdateBoxList(String[][] list, long[] states);
		void onStateChange(String boxName, long state);
        void onTaskClearAll();
	}

    @Override
    public int process() {
        return 0;
    }

    @Override
	public synchronized int editBox(String name, String newName, HashMap<String, String> params) {
        int ret = super.editBox(name, newName, params);
        if (ret == 0) {
            String[][] list = getBoxList();
            long[] states = getBoxStates(list);
            for (Listener l : listeners) {
                l.onUpdateBoxList(list, states);
            }
        }
        return ret;
    }

    @Override
    public synchronized int addBox(String name, String type, HashMap<String, String> params) {
        int ret = super.addBox(name, type, params);
        if (ret == 0) {
            String[][] list = getBoxList();
            long[] states = getBoxStates(list);
            for (Listener l : listeners) {
                l.onUpdateBoxList(list, states);
            }
        }
        return ret;
    }

    @Override
    public synchronized boolean removeBox(String name) {
        boolean ret = super.removeBox(name);
        if (ret) {
            String[][] list = getBoxList();
            long[] states = getBoxStates(list);
            for (Listener l : listeners) {
                l.onUpdateBoxList(list, states);
            }
        }
        return ret;
    }

    /**
     * Returns null for a null list; otherwise one state per row keyed by the row's first column,
     * with 0 for boxes that have no recorded task event.
     */
    public long[] getBoxStates(String[][] boxs) {
		long[] states = null;
       	if (boxs != null) {
       		states = new long[boxs.length];
    		for (int i = 0 ; i < states.length ; i++) {
    			Long r = boxViewLastState.get(boxs[i][0]);
    			if (r != null) states[i] = r;
    		}
    	}
    	// In edit mode every entry becomes status 4 with zero timestamp and action, regardless of
    	// cached states.
    	if (editMode && states != null) {
    		for (int i = 0 ; i < states.length ; i++) {
    			states[i] = 0x0004L;
    		}
    	}
    	return states;
    }
	
	// State layout: seconds timestamp << 16 | action (12 bits) << 4 | status (4 bits)
	private class TaskListener implements TaskController.Listener {

		@Override
		public void onAdd(String name, int action) {
			long state = (System.currentTimeMillis() / 1000);
			state &= 0xffffffff;
			state <<= 12;
			state |= (action & 0xfff);
			state <<= 4;
			// Status 1 marks a task added to the queue; onRun uses 2, onRunFinished 3 and
			// getBoxStates' edit mode 4.
			state |= 0x0001;
            // The state is computed before the null check, but is stored and broadcast only for a
            // named box.
            if (name != null) {
                boxViewLastState.put(name, state);

                for (Listener l : listeners) {
                    l.onStateChange(name, state);
                }
            }
		}

		@Override
		public void onRun(String name, int action) {
			long state = (System.currentTimeMillis() / 1000);
			state &= 0xffffffff;
			state <<= 12;
			state |= (action & 0xfff);
			state <<= 4;
			state |= 0x0002;
            if (name != null) {
                boxViewLastState.put(name, state);

                for (Listener l : listeners) {
                    l.onStateChange(name, state);
                }
            }
		}

		@Override
		public void onRunFinished(String name, int action) {
			long state = (System.currentTimeMillis() / 1000);
			state &= 0xffffffff;
			state <<= 12;
			state |= (action & 0xfff);
			state <<= 4;
			state |= 0x0003;
            if (name != null) {
                boxViewLastState.put(name, state);

                for (Listener l : listeners) {
                    l.onStateChange(name, state);
                }
            }
		}

		@Override
		public void onRunException(String name, int action, int code) {
			long state = (System.currentTimeMillis() / 1000);
			state &= 0xffffffff;
			state <<= 12;
			state |= (action & 0xfff);
			state <<= 4;
			// The status nibble is the low four bits of the error code, e.g. code 0x13 yields 3.
			state |= (code & 0xf);
            if (name != null) {
                boxViewLastState.put(name, state);

                for (Listener l : listeners) {
                    l.onStateChange(name, state);
                }
            }
		}

        @Override
        public void onClearAll() {
            // Cached states are dropped first so a listener reacting to onTaskClearAll and calling
            // getBoxStates sees zeros.
            boxViewLastState.clear();
            for (Listener l : listeners) {
                l.onTaskClearAll();
            }
        }
	}

}
