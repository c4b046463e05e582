/*
 * Callback that receives an HTTP response's code, type, encoding and stream.
 */
package unnamed;

import java.io.InputStream;

interface ResponseListener {
    void onResponse(int responseCode, String contentType, String contentEncoding, InputStream in);
}
