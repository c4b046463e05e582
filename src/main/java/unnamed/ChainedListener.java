/*
 * Wraps an optional next listener, bracketing each callback with the form's beginTask or endTask
 * before forwarding it.
 */
package unnamed;

final class ChainedListener
        implements TaskListener {

    private final AdScreen form;
    private final TaskListener next;

    public ChainedListener(AdScreen form, TaskListener next) {

        this.form = form;
        this.next = next;
    }

    public final void onFinish() {

        form.endTask();

        if (next != null) {
            next.onFinish();
        }
    }

    public final void onError(Exception ex) {

        // The task is ended before the error is forwarded or handled.
        form.endTask();
        if (next != null) {
            next.onError(ex);
        }
        else {
            form.handleError(ex);
        }
    }

    public final void onStart() {

        form.beginTask();

        if (next != null) {
            next.onStart();
        }

    }
}
