package src;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game is built only on the first startApp; pausing is left to GameCanvas, whose hideNotify
 * sets paused.
 */
public final class Midlet extends MIDlet {

    // The ad's images: AdScreen draws adImage, GameCanvas draws bannerImage in the top and bottom
    // bars. Both stay null until the ad banner serves an ad.
    public static Image adImage;
    public static Image bannerImage;

    public VservAdBanner vservAdBanner;
    public GameScreen gameScreen;
    private GameCanvas gameCanvas;

    protected final void startApp() {
        // startApp is called again after a pause, so the game is only made on the first call.
        if (this.gameCanvas == null) {
            this.vservAdBanner = new VservAdBanner();
            // GameScreen loads the art that GameCanvas.resetGame needs, so it comes first.
            this.gameScreen = new GameScreen(this);
            this.gameCanvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.gameCanvas);
            this.gameCanvas.startGame();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * This assumes startApp has already run, since gameCanvas is null until then.
     */
    public final void onBack() {
        // Back restarts the race.
        this.gameCanvas.startGame();
    }
}
