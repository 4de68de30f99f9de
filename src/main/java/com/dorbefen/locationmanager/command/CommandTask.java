/*
 * Runs queued control commands one at a time on a background pool. Each command is a JSON array of
 * a name and an optional argument. `enqueue` parses these arrays into tasks and appends them to a
 * shared static list. `drainQueue` takes the oldest task and submits it to the
 * BackgroundGeolocation thread pool. There `run` picks a command method by name, and that method's
 * result callback calls `drainQueue` again, so a command starts only after the previous one has
 * reported. The `draining` flag keeps `enqueue` from starting a second chain while one is active.
 * The context is held weakly, and a command fails with a CommandException once it is gone.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandTask implements Runnable {
    public static final String LOG_TAG = Application.Bgb("");
    private static final String RESERVED_TEXT = Application.Bgb("");
    /**
     * Shared first-in-first-out list of parsed commands. Every access synchronizes on this list,
     * and `drainQueue` removes index 0, so commands run in arrival order.
     */
    private static final List<CommandTask> pending = new ArrayList<>();
    /**
     * True while a drain chain is running. `enqueue` sets it with compareAndSet, and only
     * `drainQueue` clears it, when it finds the list empty.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    /**
     * Held weakly so that queued work does not keep the Context alive. It is read through
     * `getContext`.
     */
    private WeakReference<Context> contextRef;
    private ResultCallback callback;

    private String command;
    /**
     * Second element of the action array, or null for a one-element array. Its runtime class (for
     * example Boolean, String, JSONObject or JSONArray) is what `checkArgumentType` compares.
     */
    private Object argument = null;

    /**
     * Keeps its own message field, which `toString` appends to a fixed prefix. Logging and failure
     * reporting use `toString`.
     */
    class CommandException extends Exception {
        private String message;

        CommandException(String msg) {
            this.message = msg;
        }

        @NonNull
        @Override
        public String toString() {
            return Application.Bgb("") + message;
        }
    }

    interface ResultCallback {
        public void onSuccess();
        public void onFailure(CommandException error);
    }

    /**
     * Takes index 0 as the name and index 1, if present, as the argument; for example ["x", true]
     * gives argument Boolean.TRUE. An empty array makes `getString` throw, and that is rethrown as
     * CommandException so `enqueueCommand` can log and skip it.
     */
    private CommandTask(JSONArray action) throws CommandException {
        try {
            this.command = action.getString(0);
            if (action.length() > 1) {
                this.argument = action.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.Bgb(""));
        }
    }

    /**
     * Context and callback are stored before submission because `run` and the command methods read
     * them on the pool thread.
     */
    private void execute(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;

        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Start the event queue
     * @param ctx Android Context
     * @param action a single command or an array of commands
     */
    public static void enqueue(Context ctx, JSONArray action) {
        synchronized (pending) {
            try {
                // If the first element is itself an array, each element is queued as its own
                // command; for example [["a"],["b",1]] queues two tasks. Otherwise the whole array
                // is one command. An empty action throws here and is only logged. In a batch, a
                // non-array element stops the loop, but earlier elements stay queued.
                if (action.get(0).getClass() == JSONArray.class) {
                    int actionCount = action.length();

                    for (int i = 0; i < actionCount; ++i) {
                        enqueueCommand(action.getJSONArray(i));
                    }
                } else {
                    enqueueCommand(action);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.Bgb("") + e.getMessage()));
            }
        }
        // Checked after the lock is released. Only the caller that flips the flag from false to
        // true starts draining. Other callers rely on the running chain to reach the tasks they
        // added.
        if (draining.compareAndSet(false, true)) {
            drainQueue(ctx);
        }
    }

    /**
     * Convenience method to throw Exception if argument is not of the expected type.
     * @param expected Class
     * @throws CommandException if the argument is missing or of another type
     */
    private void checkArgumentType(Class<?> expected) throws CommandException {
        // Compares exact classes, so a null argument fails and so does any other type, such as an
        // Integer where Boolean is expected.
        if (this.argument == null) {
            throw new CommandException(this.command + Application.Bgb("") + expected + Application.Bgb(""));
        } else if (this.argument.getClass() != expected) {
            throw new CommandException(this.command + Application.Bgb("") + expected + Application.Bgb("") + this.argument.getClass().toString());
        }
    }

    /**
     * Queues the command for processing in its own thread.
     * @param action JSONArray String command + JSON param
     */
    private static void enqueueCommand(JSONArray action) {
        try {
            // The caller already holds the `pending` lock. An action that fails to parse is logged
            // and dropped, so the rest of a batch is still queued.
            pending.add(new CommandTask(action));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Handle processing the next command in the queue.
     * @param context Android Context
     */
    private static void drainQueue(Context context) {
        // Each call starts at most one task and returns. The next call comes from that task's
        // callback. The flag is cleared under the same lock `enqueue` uses to add, so a task added
        // after the empty check finds the flag false and starts a new chain.
        synchronized (pending) {
            if (pending.isEmpty()) {
                draining.set(false);
                return;
            }

            CommandTask cmd = pending.remove(0);
            cmd.execute(context, new ResultCallback() {
                public void onSuccess() {
                    drainQueue(context);
                }

                // The failure is logged and the queue still advances, so one failing command does
                // not stall later ones.
                public void onFailure(CommandException exception) {
                    TSLog.logger.error(TSLog.error(exception.toString() + Application.Bgb("")), exception);
                    drainQueue(context);
                }
            });
        }
    }

    /**
     * Process the command in a dedicated thread.
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.Bgb("") + this.command + Application.Bgb("") + this.argument + Application.Bgb(""));

        try {
            // Names match without regard to case, and an unknown name fails through the callback.
            // CommandExceptions thrown by argument checks or a lost context are caught below and
            // reported the same way, so they also advance the queue.
            if (command.equalsIgnoreCase(Application.Bgb(""))) {
                stopTracking();
            } else if (command.equalsIgnoreCase(Application.Bgb(""))) {
                // The two start commands differ only in the tracking mode passed, 1 or 0.
                startTracking(1);
            } else if (command.equalsIgnoreCase(Application.Bgb(""))) {
                startTracking(0);
            }else if (command.equalsIgnoreCase(Application.Bgb(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.Bgb(""))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.Bgb(""))) {
                rejectObjectArgument();
            } else if (command.equalsIgnoreCase(Application.Bgb(""))) {
                rejectArrayArgument();
            } else if (command.equalsIgnoreCase(Application.Bgb(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.Bgb(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.Bgb(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.Bgb(""))) {
                destroyLog();
            } else {
                callback.onFailure(new CommandException(Application.Bgb("") + this.command));
            }
        } catch (CommandException e) {
            callback.onFailure(e);
        }
    }

    ////////////////////////////////////////////////////////
    // Commands
    ////////////////////////////////////////////////////////

    private void stopTracking() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            public void onSuccess() {
                callback.onSuccess();
            }
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * The enabled state and whether the mode differs are read before the new mode is written.
     * After `setTrackingMode` the comparison would always find them equal.
     */
    private void startTracking(int trackingMode) throws CommandException {
        Context context              = getContext();
        TSConfig config              = TSConfig.getInstance(context);
        boolean wasEnabled           = config.getEnabled();
        boolean modeChanged          = (config.getTrackingMode() != trackingMode);

        config.setTrackingMode(trackingMode);

        // This local shadows the `callback` field, hence `CommandTask.this.callback`. Success is
        // reported when a location reaches this callback. An error becomes a CommandException
        // whose message is the error code.
        TSLocationCallback callback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation tsLocation) {
                CommandTask.this.callback.onSuccess();
            }

            @Override
            public void onError(Integer errorCode) {
                CommandTask.this.callback.onFailure(new CommandException(errorCode.toString()));
            }
        };

        // Already enabled?
        // Change tracking-mode if it has changed
        if (modeChanged && wasEnabled) {
            TrackingService.changeTrackingMode(context, trackingMode, callback);
        } else {
            // Taken when tracking is disabled, or enabled with the same mode. For example, enabled
            // in mode 1 with mode 0 requested goes to `changeTrackingMode`, while disabled always
            // starts.
            TrackingService.start(context, callback);
        }
    }

    private void changePace() throws CommandException {
        checkArgumentType(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation adapter       = BackgroundGeolocation.getInstance(context);
        TSConfig config                     = TSConfig.getInstance(context);
        // The cast is sound because `checkArgumentType` has already confirmed a Boolean.
        boolean isMoving                    = (boolean) this.argument;

        // Only bother #changePace when a state-change occurs.
        if (config.getIsMoving() != isMoving) {
            adapter.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            // No state change: success is reported at once without calling the adapter.
            callback.onSuccess();
        }
    }

    private void updateConfig() throws CommandException {
        this.checkArgumentType(JSONObject.class);

        TSConfig config = TSConfig.getInstance(getContext());
        // The update is applied synchronously, and success is reported right after.
        config.updateWithJSONObject((JSONObject) this.argument);
        callback.onSuccess();
    }

    /**
     * With a JSONObject argument this always reports failure with a fixed message. With any other
     * argument the type error from `checkArgumentType` is reported instead.
     */
    private void rejectObjectArgument() throws CommandException {
        this.checkArgumentType(JSONObject.class);
        callback.onFailure(new CommandException(Application.Bgb("")));
    }

    private void rejectArrayArgument() throws CommandException {
        this.checkArgumentType(JSONArray.class);
        callback.onFailure(new CommandException(Application.Bgb("")));
    }

    private void removeGeofence() throws CommandException {
        checkArgumentType(String.class);

        Context context = getContext();
        // The argument is known to be a String here, so `valueOf` just returns it.
        String identifier = String.valueOf(this.argument);
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context);
        adapter.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        checkArgumentType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray ids = (JSONArray) this.argument;
            int length = ids.length();

            for (int n=0;n<length;n++) {
                // Each element is converted with `toString`, so numbers become text; for example
                // [1,"a"] gives "1" and "a".
                identifiers.add(ids.get(n).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(getContext());
        adapter.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(getContext());
        adapter.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    private void uploadLog() throws CommandException {
        checkArgumentType(String.class);
        // The URL argument is passed with a freshly created SQLQuery to `TSLog.uploadLog`, and its
        // result is forwarded to the task callback.
        String url = String.valueOf(this.argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Throws when the Context has been collected, so the command fails through the catch in `run`
     * instead of with a NullPointerException.
     */
    private Context getContext() throws CommandException {
        Context context = this.contextRef.get();
        if (context == null) {
            throw new CommandException(Application.Bgb(""));
        }
        return context;
    }
}
