/*
 * Draws an ad page: a black outline, the banner image centred once the banner reports ready, and
 * GameScreen's click and skip images in the bottom corners. Keys and taps either open the ad
 * through GameScreen.showAd or return control by pointing the parent GameCanvas at its game state.
 */
package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AdScreen extends Canvas {

    private Midlet midlet;
    private GameCanvas parent;

    public AdScreen(Midlet aMidlet, GameCanvas aCanvas) {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.midlet = aMidlet;
        this.parent = aCanvas;
    }

    public final void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.drawRect(0, 0, getWidth(), getHeight());

        // Draws only once the banner is ready and its image is there.
        if (this.midlet.vservAdBanner.adReady && Midlet.adImage != null) {
            g.drawImage(Midlet.adImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        g.drawImage(midlet.gameScreen.clickImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(midlet.gameScreen.skipImage, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Any key other than the two soft keys falls to default and does nothing.
     */
    public final void handleKey(int aKey) {
        switch (aKey) {
            // right soft key
            case -7:
                returnToGame();
                return;

            // left soft key
            case -6:
                midlet.gameScreen.showAd();
                break;

            default:
                break;
        }
    }

    public final void pointerReleased(int x, int y) {
        // Only a release strictly inside the skip image's bottom-right box returns to the game.
        // For example, a width of 240 and a skip width of 60 need x > 180, so a release at x = 180
        // opens the ad instead.
        if ((x > (this.getWidth() - midlet.gameScreen.skipImage.getWidth())) && (y > (this.getHeight() - midlet.gameScreen.skipImage.getHeight()))) {
            this.returnToGame();
        } else {
            midlet.gameScreen.showAd();
        }
    }

    private void returnToGame() {
        this.parent.screen = this.parent.stateGame;
    }
}
