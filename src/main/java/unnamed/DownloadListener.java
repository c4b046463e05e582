/*
 * Callbacks for a response's headers, type, length and body stream, then completion or
 * cancellation.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

interface DownloadListener {
    void onData(Hashtable headers, String contentType, long length, InputStream stream);

    void onComplete();

    void onCancel();
}
