/*
 * JsonData holds a JSONObject and hands change handling to a ValidateAction: invalidate() marks
 * the data dirty and apply() or cancel() settles it through that action. When the action runs the
 * validate callback, the subclass hook doValidate() runs first and onChange is then dispatched
 * with a null payload. Every public mutator except dispose() checks that it is running on the
 * SystemContext worker thread.
 */
package rs.lib.json;

import org.json.JSONObject;

import rs.lib.SystemContext;
import rs.lib.action.ValidateAction;
import rs.lib.event.EventDispatcher;

public class JsonData {
    /**
     * Callback owned by myValidateAction; it runs doValidate() before notifying listeners, so
     * onChange listeners see the data after the subclass has processed it.
     */
    private Runnable validate = new Runnable() {
        @Override
        public void run() {
            doValidate();
            onChange.dispatch(null);
        }
    };

    private ValidateAction myValidateAction;

    public EventDispatcher onChange = new EventDispatcher();

    protected JSONObject myJson;

    public JsonData() {
        myJson = new JSONObject();
        myValidateAction = new ValidateAction(validate, "XmlData.validate()");
    }

    /**
     * Disposes the action and drops it, so apply(), cancel() and invalidate() must not be called
     * after this.
     */
    public void dispose() {
        myValidateAction.dispose();
        myValidateAction = null;
    }

    public void setJson(JSONObject value) {
        // These methods may be called only from the thread matching worker.getThread(). Any other
        // thread throws.
        if (Thread.currentThread() != SystemContext.getInstance().worker.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        myJson = value;
    }

    public JSONObject getJson() {
        return myJson;
    }

    /**
     * Empty hook that subclasses override to rebuild their state from myJson before onChange
     * fires.
     */
    protected void doValidate() {
    }

    public void apply() {
        if (Thread.currentThread() != SystemContext.getInstance().worker.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        myValidateAction.apply();
    }

    public void cancel() {
        if (Thread.currentThread() != SystemContext.getInstance().worker.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        myValidateAction.cancel();
    }

    public void invalidate() {
        if (Thread.currentThread() != SystemContext.getInstance().worker.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        myValidateAction.invalidate();
    }

    @Override
    public String toString() {
        // A null myJson gives null rather than the text "null".
        return myJson == null ? null : JsonUtil.toText(myJson);
    }
}
