/*
 * Shows an ad screen on the first start and when the parent's Exit command is chosen. The ad
 * screen gets this midlet as its app, and onPause and onResume give it the parent's exit and form
 * display.
 */
package demo;

import javax.microedition.lcdui.Display;

import unnamed.AdScreen;
import unnamed.Pausable;

public class Test extends FormMidlet implements Pausable {
  private boolean firstLaunch = true;

  public final void onPause() {
    super.destroyApp(true);
  }

  public final void onResume() {
    super.startApp();
  }

  protected void startApp() {
    // The first start shows the start ads instead of the form. Any later start goes straight to
    // the form.
    if (this.firstLaunch) {
      AdScreen ad = new AdScreen(this);
      ad.setApp(this);
      ad.showStartAds();

      Display.getDisplay(this).setCurrent(ad);

      this.firstLaunch = false;
    }
    else {
      super.startApp();
    }
  }

  protected void destroyApp(boolean exit) {
    // The parent's Exit command passes false, so it shows end ads instead of quitting. Passing
    // true ends the midlet at once.
    if (!exit) {
      AdScreen ad = new AdScreen(this);
      ad.setApp(this);
      ad.showEndAds();
      Display.getDisplay(this).setCurrent(ad);
    }
    else {
      notifyDestroyed();
    }
  }
}
