/*
 * Callbacks for an object to be told of pause and resume.
 */
package unnamed;

public interface Pausable {
    void onPause();

    void onResume();
}
