/*
 * Task.run calls onStart first, then onFinish, or onError with the caught exception.
 */
package unnamed;

interface TaskListener {
    void onStart();

    void onFinish();

    void onError(Exception e);
}
