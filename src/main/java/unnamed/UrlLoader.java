/*
 * A Task whose work sends a request for the given URL and post data through AdScreen, with itself
 * as listener, then passes the response to the owner screen.
 */
package unnamed;

import java.io.InputStream;

final class UrlLoader extends Task implements ResponseListener {
  private final String url;
  private final String postData;

  public UrlLoader(AdScreen host, String url, String postData) {
    super(host);
    this.url = url;
    this.postData = postData;
  }

  protected final void doWork()
  {
    AdScreen.sendRequest(owner, this, url, postData);
  }

  /**
   * Called with the response because doWork registered this object as the listener.
   */
  public final void onResponse(int responseCode, String contentType, String contentEncoding, InputStream in) {
    owner.handleResponse(responseCode, contentType, contentEncoding, in);
  }
}
