/*
 * Holds one job's id, descriptor and handler, fixed at construction, plus a message and a
 * completed flag that start as null and false and change only through their setters.
 */
package diplomat.server.job;

import diplomat.model.Descriptor;
import diplomat.server.handlers.Handler;

class JobContext {
    String id;
    Descriptor descriptor;
    /**
     * The null initializer is always overwritten by the constructor, so this is null only when a
     * null handler is passed in.
     */
    Handler handler = null;
    String message = null;
    boolean completed = false;

    public JobContext(String id, Descriptor descriptor, Handler handler) {
        this.id = id;
        this.descriptor = descriptor;
        this.handler = handler;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getId() {
        return id;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public Handler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCompleted() {
        return completed;
    }
}
