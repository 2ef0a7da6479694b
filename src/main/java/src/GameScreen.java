/*
 * Loads the game's images once, at construction, and scales each to a fraction of the full-screen
 * size so layouts follow the device resolution. It exposes them, and the sprites cut from them, as
 * public fields for other screens such as AdScreen. The constructor loads the screen-sized
 * backgrounds, bars and selection strip. loadImages then loads the game pieces and builds sprites
 * whose frame widths divide the scaled strips. showAd forwards to the banner only when an ad is
 * ready.
 */
package src;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends Canvas {

    private Midlet midlet;

    public Image backButtonImage;
    public Image backFrameImage;
    public Image bgImage;
    public Image frameImage;
    public Image menuBgImage;
    public Image gameOverImage;
    public Image splashImage;
    public Sprite carMenuSprite;
    public Sprite selectionSprite;
    public Sprite actorCarSprite;
    public Sprite enemyCarSprite;
    public Sprite soundSprite;
    public Sprite fuelSprite;
    public Image blastImage;
    public Sprite readySprite;
    public Image collideImage;
    public Image levelUpImage;
    public Image speedUpImage;
    public Image fuelFullImage;
    public Image fuelFinishImage;
    public Image helpImage;
    public Image aboutImage;
    private Image actorCarImage;
    private Image enemyCarsImage;
    public Image road1Tile;
    public Image road1Base;
    public Image road2Tile;
    public Image road2Base;
    private Image petrolCarImage;
    private Image startingImage;
    private Image nosImage;
    public Sprite nosSprite;
    public Image pauseImage;
    public Sprite resumeSprite;
    public Image resumeImage;
    private int screenHeight;
    private int screenWidth;
    public Image clickImage;
    public Image skipImage;
    /**
     * Set from hasPointerEvents in the constructor; because it is static, the GameScreen built
     * last decides its value.
     */
    public static boolean touchScreen;
    // Height of the top and bottom bars, the same as the back button's height.
    public static int barHeight;

    public GameScreen(Midlet aMidlet) {
        // Full-screen mode is set first so that the getWidth and getHeight calls that follow
        // report the whole display, which every scaled size below depends on.
        setFullScreenMode(true);
        this.screenHeight = this.getHeight();
        this.screenWidth = this.getWidth();
        this.midlet = aMidlet;
        touchScreen = hasPointerEvents();
        // This is one eighth of the height: 320 pixels gives 40.
        barHeight = (int) (this.getHeight() * (1.00 - 0.875));
        // Each background sits in its own try, so a missing file leaves just that field null and
        // loading goes on.
        try {
            System.out.println("1");
            this.splashImage = scaleImage(Image.createImage("/images/splash.png"), screenWidth, this.getHeight());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            System.out.println("2");
            this.menuBgImage = scaleImage(Image.createImage("/images/menu_bg.png"), screenWidth, this.getHeight());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            this.backFrameImage = scaleImage(Image.createImage("/images/backFrame.png"), screenWidth, this.getHeight());
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            System.out.println("6");
            this.bgImage = scaleImage(Image.createImage("/images/bg.png"), screenWidth, this.getHeight());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            System.out.println("7");
            this.aboutImage = scaleImage(Image.createImage("/images/About.png"), screenWidth, this.getHeight());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            System.out.println("8");
            this.helpImage = scaleImage(Image.createImage("/images/help.png"), screenWidth, this.getHeight());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            System.out.println("9");
            // Sized to barHeight so the button exactly fills a bar's height.
            this.backButtonImage = scaleImage(Image.createImage("/images/back.png"), (int) (this.screenWidth * 0.20833333333333334), barHeight);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            System.out.println("10");
            this.frameImage = scaleImage(Image.createImage("/images/frame.png"), screenWidth, (int) (this.getHeight() * (1.00 - 0.8125)));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        System.out.println("11");

        System.out.println("12");
        try {
            // loadImages reloads pause.png later at another size, and that image replaces this
            // one.
            this.pauseImage = scaleImage(Image.createImage("/images/pause.png"), (int) (screenWidth * 0.50), (int) (this.getHeight() * (1.00 - 0.84375)));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Multiplying the truncated frame width by 3 keeps the strip width divisible by three, as
        // the three-frame Sprite built from it needs.
        int selectionWidth = (int) (this.getWidth() * (1.00 - 0.8333333333333334)) * 3;
        int selectionHeight = (int) (this.getHeight() * (1.00 - 0.90625));
        try {
            System.out.println("22");
            Image im = Image.createImage("/images/selection.png");
            im = scaleImage(im, selectionWidth, selectionHeight);
            System.out.println("23");
            this.selectionSprite = new Sprite(im, im.getWidth() / 3, im.getHeight());
            System.out.println("24");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        loadImages();
    }

    /**
     * Paints nothing; this canvas holds the assets that AdScreen reads from its public fields.
     */
    protected final void paint(Graphics graphics) {
    }

    // Nearest-neighbour scaling using 16.16 fixed-point steps
    private static Image scaleImage(Image src, int w, int h) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] inRGB = new int[width * height];
        int[] outRGB = new int[w * h];
        // Reads the whole source as packed ARGB, one int per pixel, row after row with a stride of
        // width.
        src.getRGB(inRGB, 0, width, 0, 0, width, height);
        // dx and dy are source pixels per output pixel in 16.16 form. Scaling a 100-wide image to
        // 50 gives 131072 (2.0), so output x = 10 reads source column 1310720 >> 16 = 20. w and h
        // must be above zero or the division throws, and source sides must stay under 32768 so the
        // shift fits in an int.
        int dx = (width << 16) / w;
        int dy = (height << 16) / h;
        int i = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                outRGB[i++] = inRGB[(dy * y >> 16) * width + (dx * x >> 16)];
            }
        }
        // The true flag keeps the alpha channel, so transparent pixels in the PNG stay
        // transparent.
        return Image.createRGBImage(outRGB, w, h, true);
    }

    private void loadImages() {
        // One try covers the loads that are not nested: an IOException from any of them skips
        // every later step, so fields set after the failing file stay null.
        try {
            System.out.println("imgIntro");

            // Base and tile refer to the same scaled full-screen image.
            this.road1Base = this.road1Tile = scaleImage(Image.createImage("/images/road_1.png"), this.getWidth(), this.getHeight());
            this.road2Base = this.road2Tile = scaleImage(Image.createImage("/images/road_2.png"), this.getWidth(), this.getHeight());
            System.out.println("imgActorCar");

            // actorCar, nos, petrolCar and blast share this cell size: about a twelfth of the
            // width by 0.09375 of the height, so a height of 320 gives 30.
            actorCarImage = scaleImage(Image.createImage("/images/actorCar.png"), (int) (screenWidth * (1.00 - 0.9166666666666667)), (int) (screenHeight * (1.00 - 0.90625)));
            System.out.println("imgEnemyCar");
            System.out.println("imgFuel");
            this.nosImage = scaleImage(Image.createImage("/images/nos.png"), (int) (screenWidth * (1.00 - 0.9166666666666667)), (int) (screenHeight * (1.00 - 0.90625)));
            this.petrolCarImage = scaleImage(Image.createImage("/images/petrolCar.png"), (int) (screenWidth * (1.00 - 0.9166666666666667)), (int) (screenHeight * (1.00 - 0.90625)));
            System.out.println("imgBlast");
            this.blastImage = scaleImage(Image.createImage("/images/blast.png"), (int) (screenWidth * (1.00 - 0.9166666666666667)), (int) (screenHeight * (1.00 - 0.90625)));
            System.out.println("imgReady");
            // Four car frames wide: a width of 240 gives 30 << 2 = 120, which readySprite later
            // cuts into four frames of 30.
            this.startingImage = scaleImage(Image.createImage("/images/starting.png"), (int) (screenWidth * (1.00 - 0.875)) << 2, (int) (screenHeight * (1.00 - 0.90625)));
            System.out.println("imfFuelFull");
            // The images from here through pause.png share one size, 0.375 by 0.09375 of the
            // screen, so a 240 by 320 screen gives 90 by 30.
            this.fuelFullImage = scaleImage(Image.createImage("/images/fuelFull.png"), (int) (screenWidth * (1.00 - 0.625)), (int) (screenHeight * (1.00 - 0.90625)));
            System.out.println("imfFuelFinish");
            this.fuelFinishImage = scaleImage(Image.createImage("/images/fuelFinish.png"), (int) (screenWidth * (1.00 - 0.625)), (int) (screenHeight * (1.00 - 0.90625)));
            System.out.println("imgBoostUp");
            this.speedUpImage = scaleImage(Image.createImage("/images/speedUp.png"), (int) (screenWidth * (1.00 - 0.625)), (int) (screenHeight * (1.00 - 0.90625)));
            System.out.println("imgCollide");
            this.collideImage = scaleImage(Image.createImage("/images/collide.png"), (int) (screenWidth * (1.00 - 0.625)), (int) (screenHeight * (1.00 - 0.90625)));
            System.out.println("imgGameOver");
            this.gameOverImage = scaleImage(Image.createImage("/images/gameOver.png"), (int) (screenWidth * (1.00 - 0.625)), (int) (screenHeight * (1.00 - 0.90625)));
            System.out.println("imgLevelUp");
            this.levelUpImage = scaleImage(Image.createImage("/images/levelUp.png"), (int) (screenWidth * (1.00 - 0.625)), (int) (screenHeight * (1.00 - 0.90625)));
            System.out.println("imgPause");
            // Replaces the pause image made in the constructor with this shared size.
            this.pauseImage = scaleImage(Image.createImage("/images/pause.png"), (int) (screenWidth * (1.00 - 0.625)), (int) (screenHeight * (1.00 - 0.90625)));
            System.out.println("imgResumeState");
            this.resumeImage = scaleImage(Image.createImage("/images/resume.png"), (int) (screenWidth * (1.00 - 0.875)) << 1, (int) (screenHeight * (1.00 - 0.90625)));
            System.out.println("resumeState");
            // The resume image holds two frames side by side; readySprite below uses four. Both
            // were scaled to a whole number of car-width frames, as a Sprite needs.
            this.resumeSprite = new Sprite(resumeImage, resumeImage.getWidth() / 2, resumeImage.getHeight());
            System.out.println("readySprite");
            // Frame widths here use integer division, so each must divide its image width exactly
            // or the Sprite constructor throws IllegalArgumentException.
            this.readySprite = new Sprite(startingImage, startingImage.getWidth() / 4, startingImage.getHeight());
            System.out.println("fuelSprite");
            // Single-frame sprites span their whole image.
            this.fuelSprite = new Sprite(petrolCarImage, petrolCarImage.getWidth(), petrolCarImage.getHeight());
            System.out.println("nosSprite");
            this.nosSprite = new Sprite(nosImage, nosImage.getWidth(), nosImage.getHeight());
            System.out.println("actorCar");
            this.actorCarSprite = new Sprite(actorCarImage, actorCarImage.getWidth(), actorCarImage.getHeight());
            System.out.println("enemyCar");
            // These inner blocks catch any Exception, so a failure here leaves just these sprites
            // unset without stopping the loads that follow.
            try {
                this.enemyCarsImage = scaleImage(Image.createImage("/images/enemyCars.png"), (int) (screenWidth * (1.00 - 0.875)) << 2, (int) (screenHeight * (1.00 - 0.84375)));
                this.enemyCarSprite = new Sprite(enemyCarsImage, enemyCarsImage.getWidth() / 4, enemyCarsImage.getHeight());
                // actorCarSprite is rebuilt from the four-frame enemy strip, replacing the
                // single-frame sprite above; if an earlier step in this block fails, the earlier
                // sprite remains.
                this.actorCarSprite = new Sprite(enemyCarsImage, enemyCarsImage.getWidth() / 4, enemyCarsImage.getHeight());
            } catch (Exception e) {
            }

            try {
                Image im = Image.createImage("/images/carmenu.png");
                // Four car-menu frames, each a quarter of the width: a 240 by 320 screen gives a
                // 240 by 60 strip of 60-wide frames.
                im = scaleImage(im, (int) (screenWidth * (1.00 - 0.75)) << 2, (int) (screenHeight * (1.00 - 0.8125)));
                this.carMenuSprite = new Sprite(im, im.getWidth() / 4, im.getHeight());
            } catch (Exception e) {
            }
            try {
                Image im = Image.createImage("/images/sound.png");
                // Two frames, each about 0.208 of the width, matching the back button's width.
                im = scaleImage(im, (int) (screenWidth * 0.20833333333333334) << 1, (int) (screenHeight * (1.00 - 0.84375)));
                this.soundSprite = new Sprite(im, im.getWidth() / 2, im.getHeight());
            } catch (Exception e) {
            }



            System.out.println("enemyCar11");
            // These are the click and skip corner images that AdScreen draws and hit-tests; a 240
            // by 320 screen gives 60 by 40.
            this.clickImage = scaleImage(Image.createImage("/images/click.png"), (int) (screenWidth * (1.00 - 0.75)), (int) (screenHeight * (1.00 - 0.875)));
            this.skipImage = scaleImage(Image.createImage("/images/skip.png"), (int) (screenWidth * (1.00 - 0.75)), (int) (screenHeight * (1.00 - 0.875)));

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With no ad ready this does nothing, so taps and left soft key presses on AdScreen are
     * ignored until the banner loads.
     */
    public final void showAd() {
        if (midlet.vservAdBanner.adReady) {
            this.midlet.vservAdBanner.showBanner();
        }
    }
}
