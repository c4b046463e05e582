/*
 * Runs doWork once per run call, reporting to an optional listener before and after; subclasses
 * override the empty doWork and can reach the owning AdScreen.
 */
package unnamed;

class Task implements Runnable {
    protected final AdScreen owner;
    private TaskListener listener;

    public Task(AdScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            if(this.listener != null) {
                this.listener.onStart();
            }

            this.doWork();
            if(this.listener != null) {
                this.listener.onFinish();
            }
        } catch (Exception e) {
            if(this.listener != null) {
                this.listener.onError(e);
            }

        }

    }

    protected void doWork() {}

    public final void setListener(TaskListener listener) {
        this.listener = listener;
    }
}
