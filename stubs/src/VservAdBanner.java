/*
 * Stand-in for the ad network's banner (an ad service, not rebuilt here). It serves one blank
 * placeholder ad as soon as it is made and prints a line where the real banner would show it.
 */
package src;

import javax.microedition.lcdui.Image;

public final class VservAdBanner {

    public boolean adReady = false;

    public VservAdBanner() {
        Midlet.adImage = Image.createImage(120, 80);
        Midlet.bannerImage = Image.createImage(120, 20);
        this.adReady = true;
    }

    public final void showBanner() {
        System.out.println("VservAdBanner: placeholder ad shown");
    }
}
