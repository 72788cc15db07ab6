/*
 * Runnable handed to WorkController.submit. run() calls work() unless the controller has aborted,
 * and reports back through doComplete in a finally block. Any Throwable is passed on, so the
 * controller records it and aborts the rest.
 */
package com.torrotix.ds.tools.utils.work;

public abstract class WorkUnit implements Runnable {
    private volatile WorkController controller;

    protected WorkUnit() { }

    protected void setController(WorkController controller) {
        controller.getClass();
        this.controller = controller;
    }

    @Override
    public void run() {
        WorkController ctrl = controller;

        Throwable cause = null;
        try {
            if (!isAborted()) {
                work();
            }
        } catch (Throwable t) {
            cause = t;
        } finally {
            ctrl.doComplete(cause);
        }
    }

    protected abstract void work() throws Exception;

    protected boolean isAborted() {
        return controller.isAborted();
    }
}
