/*
 * Wraps the Renvetix MIDlet so an AdScreen shows before the app first starts. The first startApp
 * saves the current screen and shows start ads. The Pausable callbacks end the ad phase. onResume
 * clears the flag and reruns startApp, which restores the saved screen and starts the app. onPause
 * destroys the MIDlet.
 */
package unnamed;

import renvetix.Renvetix;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends Renvetix implements Pausable {
  private boolean started;

  /**
   * Static so the static launchWithAd can set it; while true, startApp and pauseApp leave the
   * wrapped app alone.
   */
  private static boolean adShowing;

  private Displayable previousScreen;

  public static void launchWithAd(MIDlet midlet) {
    if(midlet instanceof WRAPPER) {
      adShowing = true;
      
      AdScreen ad = new AdScreen(midlet);
      Display.getDisplay(midlet).setCurrent(ad);
      ad.setAppId("APP_ID_PLACEHOLDER");
      ad.setApp((WRAPPER)midlet);
      ad.showEndAds();
    }
    else {
      // A MIDlet that is not this wrapper gets no end ads and exits at once.
      midlet.notifyDestroyed();
    }
  }

  public final void onPause() {
    adShowing = false;

    notifyDestroyed();
  }

  public void startApp() {
    if (this.started) {
      if (!adShowing) {
        if (this.previousScreen != null) {
          Display.getDisplay(this).setCurrent(this.previousScreen);
        }

        try {
          super.startApp();
        }
        catch (Exception e) {
        }
      }
    }
    else {
      adShowing = true;
      this.started = true;

      // Saved before the ad screen replaces it, so the later startApp can restore it.
      this.previousScreen = Display.getDisplay(this).getCurrent();

      AdScreen ad = new AdScreen(this);
      Display.getDisplay(this).setCurrent(ad);
      ad.setAppId("APP_ID_PLACEHOLDER");
      ad.setApp(this);
      ad.showStartAds();
    }
  }

  public void pauseApp() {
    if (!adShowing) {
      super.pauseApp();
    }
  }

  public final void onResume() {
    adShowing = false;

    try {
      startApp();
    }
    catch (Exception e) {
      throw new Error(e.getMessage());
    }
  }
}
