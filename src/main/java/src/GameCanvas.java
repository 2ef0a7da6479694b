/*
 * A full-screen MIDP canvas that runs a top-down driving game. startGame schedules a GameTickTask
 * on a Timer and resets all state. run performs one frame: while scrolling and not paused it moves
 * the road, the enemy columns, the nos pickup and the fuel pickup, then advances the tick-counted
 * effect banners and repaints synchronously. paint draws the scene and also applies game rules:
 * collisions, fuel checks and level-ups. Key and pointer handlers set static steering and pause
 * flags that the update methods read, and the screen field routes painting and input either to the
 * game view or to AdScreen.
 */
package src;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Created once in startGame and kept afterwards, so later restarts do not schedule a second
     * task.
     */
    private Timer timer;
    /**
     * Halved when scheduling, so the first delay and the period are both 2 / 2 = 1 ms; run's own
     * sleep sets the real frame pace.
     */
    private int tickPeriod = 2;

    private Midlet midlet;

    private AdScreen adScreen;

    private static int stateIdle = 1;

    private static int stateStart = 2;

    /**
     * Static, and starts at stateStart, where paint shows only the back frame until a select key
     * press or a touch moves it to stateIdle.
     */
    private static int state = stateStart;

    private int pendingCount = 0;

    private int maxSelectedIndex = 2;

    /**
     * Cycled over 0..maxSelectedIndex by key codes -1 and -2 and read when the select key is
     * pressed: 0 and 2 pause and show the ad, anything else resumes. It starts at 1, so the first
     * select press runs the resume path.
     */
    private int selectedIndex = 1;

    public int stateGame = 1;

    private int stateAd = 2;

    /**
     * Picks which view paint draws and which handler gets input: the game itself or adScreen.
     */
    public int screen = stateGame;

    /**
     * Vertical offset of the two road layers; it grows by the current speed each scrolling tick
     * and wraps to 0 once past the screen height.
     */
    private int backgroundY = 0;

    /**
     * Number of enemy columns; each index is also the frame used for that column's enemy sprite.
     */
    private int columnCount = 4;

    /**
     * Pixels per tick for the road, the nos and the fuel pickup, while columns move at half this
     * value. Level-ups raise it from 10 up to 30.
     */
    private int scrollSpeed = 10;

    /**
     * Left x of the player car; its y is fixed at three quarters of the screen height in paint.
     */
    private int carX = 0;

    private int steerStep = 1;

    private int fuelPickupX = 0;

    private int fuelPickupY = 0;

    /**
     * Extra pixels per tick added to every moving object: 5 while boosting, otherwise 0.
     */
    private int boost = 0;

    /**
     * Set by key presses or touches and cleared on release; updateBackground moves carX by
     * steerStep on each tick while one is set.
     */
    private static boolean steerLeft = false;

    private static boolean steerRight = false;

    /**
     * Current x and y of each enemy column, laid out by resetGame and moved and recycled by
     * updateColumns.
     */
    private int[] columnX = new int[columnCount];

    private int[] columnY = new int[columnCount];

    /**
     * Next column whose x the waiting nos copies; it runs from 0 to columnCount and then wraps.
     */
    private int columnIndex = 0;

    /**
     * Turned on by updateColumns when an odd column is recycled, and off by updateNos once the nos
     * passes the bottom.
     */
    private boolean nosFalling = false;

    /**
     * Turned on in paint when fuel drops below half, and off by updateFuel once the pickup leaves
     * the bottom of the screen.
     */
    private boolean fuelPickupFalling = false;

    private boolean boosting = false;

    private int nosX = 0;

    private int nosY = 0;

    private int boostTicks = 0;

    public int carFrame = 0;

    /**
     * Fuel is measured in pixels of bar width, full at a fifth of the screen width. resetGame sets
     * it again after full-screen mode is in place.
     */
    private int fuel = getWidth() / 5;

    private int fuelTick = 0;

    private int level = 1;

    private int idleCounter = 0;

    /**
     * Starts at 1, so the score % 100 == 0 level check in paint does not fire before any points
     * are scored.
     */
    private int score = 1;

    /**
     * Score rises once every 12 scrolling ticks: the counter climbs 0..11 and the check scoreTick
     * > 10 fires on the twelfth tick.
     */
    private int scoreTick = 0;

    private int introFrame = 0;

    private int introTick = 0;

    private int pickupTick = 0;

    private int speedUpTick = 0;

    private int fuelOutTick = 0;

    private int explodeTick = 0;

    private int levelUpTick = 0;

    /**
     * Frame of the resume sprite: paint sets 0 while playing and 1 while paused.
     */
    private int indicatorFrame = 0;

    /**
     * Target frame length in ms; run sleeps whatever is left of it after updating and painting.
     */
    private int frameMillis = 50;

    /**
     * Pause toggle driven only by the left soft key and the bottom-left touch area. Other code
     * that sets paused leaves it alone, so it can disagree with paused.
     */
    private int menuToggle = 0;

    public static boolean scrolling = false;

    private static boolean gameOver = false;

    private static boolean introActive = false;

    private static boolean levelUpActive = false;

    private static boolean pickupActive = false;

    private static boolean fuelOutActive = false;

    private static boolean speedUpActive = false;

    private static boolean explodeActive = false;

    public static boolean paused = false;

    /**
     * Toggled by the # key or the sound icon. Only playMusic and the explosion effect read it.
     */
    private boolean soundOn = true;

    /**
     * Index 0 holds the MIDI music and index 1 the explosion sound; either entry stays null if
     * creating it failed.
     */
    private Player[] players;

    /**
     * Does nothing on show, so a game paused by hideNotify stays paused until the player resumes
     * it.
     */
    protected final void showNotify()
    {

    }

    /*
     * Implementation of the Timer Function
     */
    public final void run()
    {
        long sleepTime;
        // Taken before any work so the sleep below can subtract both update time and paint time.
        long startTime = System.currentTimeMillis();

        // The world only moves while scrolling is on and the game is not paused. scrolling stays
        // false until the intro countdown in updateEffects finishes, and running out of fuel or an
        // explosion turns it off again.
        if (scrolling && !paused)
        {
            updateBackground();
            updateColumns();
            updateNos();
            updateFuel();
        }

        // Effect timers and the repaint still run while paused or stopped, so overlays such as the
        // countdown and the fuel-out banner keep advancing and the pause image is still drawn.
        updateEffects();
        refresh();
        // Pads the frame to frameMillis: if updating and painting took 30 ms it sleeps 20 ms, and
        // if they took 70 ms the result is -20, which the next line clamps to 0.
        sleepTime = frameMillis - (System.currentTimeMillis() - startTime);
        sleepTime = Math.max(sleepTime, 0L);
        try
        {
            Thread.sleep(sleepTime);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    GameCanvas(Midlet midlet)
    {
        // Stores midlet before creating AdScreen and loading sounds, because both use it.
        super();

        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        /*
         * Try to set this midlet as fullscreen canvas
         */
        try
        {
            // Full-screen mode is requested before anything reads the canvas size.
            setFullScreenMode(true);
            this.midlet = midlet;
            adScreen = new AdScreen(midlet, this);
            loadSounds();
        }
        catch (IOException e)
        {
            // An IOException from loading the sounds is only printed; the canvas is still usable
            // and the sound methods skip null players.
            e.printStackTrace();
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }

    /*
     * Load the music and sound from the resource folder
     */
    private void loadSounds() throws IOException, MediaException
    {
        try
        {
            // The array is allocated before any player is created, so stopSounds can loop over it
            // even when a creation fails.
            players = new Player[2];
            players[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/sound.mid"), "audio/midi");
            players[1] = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/blast.mp3"), "audio/mpeg");

            for (int i = 0; i < players.length; i++)
            {
                // Prefetching brings each player to the prefetched state ahead of time, so start
                // does not have to load the media first.
                players[i].prefetch();
                players[i].realize();
            }
        }
        catch (MediaException me)
        {

        }
    }

    /*
     * Methods used to control audio within the game
     * 
     */

    public final void playMusic(int s)
    {
        // The parameter s is not read. Music only starts when sound is on; otherwise every player
        // is stopped.
        if (soundOn == true)
        {
            Runtime.getRuntime().gc();
            try
            {
                // A stopped MMAPI player resumes from its current media time on start, so
                // unpausing continues the music instead of restarting it.
                if (players[0] != null && players[0].getState() != Player.STARTED)
                {
                    players[0].start();
                }
            }
            catch (MediaException e)
            {

            }
        }
        else
        {
            stopSounds();
        }
    }

    /**
     * Stops every created player and skips null entries; exceptions are swallowed, so callers
     * never see a failure.
     */
    private void stopSounds()
    {
        try
        {
            for (int i = 0; i < players.length; i++)
            {
                if (players[i] != null)
                {
                    players[i].stop();
                }
            }
        }
        catch (MediaException e)
        {

        }
    }

    /*
     * Start the game
     */

    public final void startGame()
    {
        // Going back to stateStart makes paint show the back frame again, and the next select
        // press or touch starts the intro countdown.
        state = stateStart;
        screen = stateGame;
        paused = false;

        if (this.timer == null)
        {
            this.timer = new Timer();
            // Scheduled only when no timer exists yet, so the tick task keeps running across
            // restarts and is never doubled.
            this.timer.schedule(new GameTickTask(this), this.tickPeriod / 2, this.tickPeriod / 2);
        }
        // Everything, scrolling included, is reset here, so the road stays still until the intro
        // countdown in updateEffects completes.
        resetGame();
    }

    // Set the initial parameters for the game
    private void resetGame()
    {

        boostTicks = 0;
        nosFalling = false;
        boosting = false;

        // The car starts four car widths from the left edge.
        carX = 4 * midlet.gameScreen.actorCarSprite.getWidth();
        nosX = getWidth() / 4;
        // The nos waits one full screen above the top until updateColumns releases it.
        nosY = -getHeight();

        steerLeft = false;
        steerRight = false;

        int x = 0;
        int y = 0;

        // Columns are spaced two enemy widths apart from width/8, and stacked one screen apart
        // going up. With height 320, the y values are -320, -640, -960 and -1280.
        for (int i = 0; i < columnCount; i++)
        {
            columnX[i] = getWidth() / 8 + x;
            columnY[i] = -getHeight() + y;
            x = x + 2 * midlet.gameScreen.enemyCarSprite.getWidth();
            y = y - getHeight();
        }
        fuelPickupX = 0;
        // The pickup starts one screen plus its own height above the top, so it is fully hidden
        // until fuelPickupFalling lets it fall.
        fuelPickupY = -(getHeight() + midlet.gameScreen.fuelSprite.getHeight());
        // A full tank equals the outline width of the fuel bar. For example, a 240 px wide screen
        // gives 48.
        fuel = getWidth() / 5;
        fuelTick = 0;
        fuelPickupFalling = false;
        columnIndex = 0;
        level = 1;
        scrollSpeed = 10;
        boost = 0;
        idleCounter = 0;
        score = 1;
        scoreTick = 0;
        scrolling = false;
        gameOver = false;
        introActive = false;
        levelUpActive = false;
        pickupActive = false;
        fuelOutActive = false;
        speedUpActive = false;
        explodeActive = false;
        introFrame = 0;
        introTick = 0;
        pickupTick = 0;
        speedUpTick = 0;
        fuelOutTick = 0;
        explodeTick = 0;
        levelUpTick = 0;
        indicatorFrame = 0;
    }

    /**
     * Each effect is a countdown measured in ticks, not in milliseconds. The countdown sprite
     * steps frames 0 to 3 every 10 ticks and lets the road scroll at tick 40. The pickup banner
     * lasts 10 ticks, the boost banner 15, fuel-out and explosion 15 before game over, and level-up
     * 10.
     */
    final void updateEffects()
    {
        // The countdown shows frames 1, 2 and 3 at ticks 10, 20 and 30. introFrame is not cleared
        // here, and resetGame puts it back to 0.
        if (introActive)
        {
            introTick++;
            if (introTick == 10)
            {
                introFrame = 1;
            }
            else
            if (introTick == 20)
            {
                introFrame = 2;
            }
            else
            if (introTick == 30)
            {
                introFrame = 3;
            }
            else
            if (introTick == 40)
            {
                introActive = false;
                scrolling = true;
                introTick = 0;
            }
        }
        if (pickupActive)
        {
            pickupTick++;
            if (pickupTick == 10)
            {
                pickupActive = false;
                pickupTick = 0;
            }
        }
        if (speedUpActive)
        {
            speedUpTick++;
            if (speedUpTick == 15)
            {
                speedUpActive = false;
                speedUpTick = 0;
            }
        }
        // Scrolling is forced off on each tick, so the world stays frozen for the 15 ticks of the
        // banner before gameOver is set.
        if (fuelOutActive)
        {
            scrolling = false;
            fuelOutTick++;
            if (fuelOutTick == 15)
            {
                fuelOutTick = 0;
                fuelOutActive = false;
                // The ad screen is switched to only when a banner image exists. Otherwise the
                // game-over view drawn by paint stays on screen.
                if (Midlet.bannerImage != null)
                {
                    screen = stateAd;
                }
                gameOver = true;
                stopSounds();
            }
        }
        // Each tick stops all players and starts the blast player again. Since stop keeps the
        // media position, the blast carries on rather than rewinding. The final stopSounds call
        // ends it.
        if (explodeActive)
        {
            stopSounds();
            if (soundOn == true)
            {
                Runtime.getRuntime().gc();
                try
                {
                    if (this.players[1] != null)
                    {
                        this.players[1].start();
                    }
                }
                catch (MediaException e)
                {

                }
            }

            else
            {
                stopSounds();
            }
            scrolling = false;
            explodeTick++;
            if (explodeTick == 15)
            {
                explodeTick = 0;
                explodeActive = false;
                if (Midlet.bannerImage != null)
                {
                    screen = stateAd;
                }
                gameOver = true;
                stopSounds();
            }
        }
        // A level-up only shows a banner and possibly switches to the ad screen; it does not end
        // the game.
        if (levelUpActive)
        {
            levelUpTick++;
            if (levelUpTick == 10)
            {
                if (Midlet.bannerImage != null)
                {
                    screen = stateAd;
                }
                levelUpActive = false;
                levelUpTick = 0;
            }
        }
    }

    /*
     * Movement of the background to simulate road moving
     */
    public final void updateBackground()
    {
        // Wraps only once the offset exceeds the height. With height 320 and speed 10, the offset
        // reaches 330 and drops to 0 on the next tick.
        if (backgroundY > getHeight())
        {
            backgroundY = 0;
        }
        else
        {
            backgroundY = backgroundY + scrollSpeed + boost;
        }

        if (steerRight == true)
        {
            // Right limit is three quarters of the road width minus three quarters of the car
            // width. With a 240 px road and a 24 px car, carX stops at 162 going right and at 18
            // going left.
            if (carX < (((midlet.gameScreen.road1Tile.getWidth() * 3) / 4) - ((midlet.gameScreen.actorCarSprite.getWidth() * 3) / 4)))
            {
                carX = carX + steerStep;
            }
        }

        if (steerLeft == true)
        {
            if (carX > (midlet.gameScreen.actorCarSprite.getWidth() * 3) / 4)
            {
                carX = carX - steerStep;
            }
        }

        // Score depends only on scrolling ticks, since updateBackground runs only while scrolling
        // and not paused.
        if (scoreTick > 10)
        {
            score++;
            scoreTick = 0;
        }
        else
        {
            scoreTick++;
        }

    }

    protected final void paint(Graphics g)
    {

        if (screen == stateGame)
        {

            // Load the intro screen
            if (state == stateStart)
            {

                // Only the back frame is drawn while in stateStart; the idle branch below is
                // skipped.
                g.drawImage(midlet.gameScreen.backFrameImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                // Transition to Idle
            }

            else
            {
                // Any state other than stateStart falls back to stateIdle.
                state = stateIdle;
            }

            // Idle State
            if (state == stateIdle)
            {
                if (!paused)
                {

                    indicatorFrame = 0;

                    // The road is drawn as two images one screen height apart, so together they
                    // cover the screen at any offset between 0 and the height.
                    g.drawImage(this.midlet.gameScreen.road1Tile, 0, backgroundY, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(this.midlet.gameScreen.road1Base, 0, backgroundY - getHeight(), Graphics.LEFT | Graphics.TOP);

                    if (!gameOver)
                    {
                        if (introActive)
                        {
                            this.midlet.gameScreen.readySprite.setFrame(introFrame);
                            this.midlet.gameScreen.readySprite.setPosition(
                                getWidth() / 2 - this.midlet.gameScreen.readySprite.getWidth() / 2,
                                getHeight() / 2 - this.midlet.gameScreen.readySprite.getHeight() / 2);
                            this.midlet.gameScreen.readySprite.paint(g);
                        }

                        if (pickupActive)
                        {
                            g.drawImage(this.midlet.gameScreen.fuelFullImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        if (fuelOutActive)
                        {
                            g.drawImage(this.midlet.gameScreen.fuelFinishImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        if (speedUpActive)
                        {
                            g.drawImage(this.midlet.gameScreen.speedUpImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        if (explodeActive)
                        {
                            g.drawImage(this.midlet.gameScreen.collideImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        if (levelUpActive)
                        {
                            g.drawImage(this.midlet.gameScreen.levelUpImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        // Only x changes for the player; it is always drawn at three quarters of
                        // the screen height.
                        this.midlet.gameScreen.actorCarSprite.setFrame(carFrame);
                        this.midlet.gameScreen.actorCarSprite.setPosition(carX, getHeight() * 3 / 4);
                        this.midlet.gameScreen.actorCarSprite.paint(g);
                        this.midlet.gameScreen.nosSprite.setFrame(0);
                        this.midlet.gameScreen.nosSprite.setPosition(nosX, nosY - 2 * this.midlet.gameScreen.nosSprite.getHeight());
                        this.midlet.gameScreen.nosSprite.paint(g);

                        // One enemy sprite is moved to each column in turn, so the collision test
                        // must come right after positioning it. Any pixel-level hit starts the
                        // explosion.
                        for (int i = 0; i < this.columnCount; i++)
                        {
                            this.midlet.gameScreen.enemyCarSprite.setFrame(i);
                            this.midlet.gameScreen.enemyCarSprite.setPosition(this.columnX[i], this.columnY[i]);
                            this.midlet.gameScreen.enemyCarSprite.paint(g);
                            if (this.midlet.gameScreen.actorCarSprite.collidesWith(this.midlet.gameScreen.enemyCarSprite, true))
                            {
                                explodeActive = true;
                            }
                        }

                        this.midlet.gameScreen.fuelSprite.setFrame(0);
                        // The pickup is drawn one sprite width right of fuelPickupX and two sprite
                        // heights above fuelPickupY.
                        this.midlet.gameScreen.fuelSprite.setPosition(this.midlet.gameScreen.fuelSprite.getWidth() + this.fuelPickupX, this.fuelPickupY
                                - 2 * this.midlet.gameScreen.fuelSprite.getHeight());
                        this.midlet.gameScreen.fuelSprite.paint(g);
                        // Touching the pickup refills the tank to width/5. The pickup is not moved
                        // away, so the refill repeats on each frame while they overlap.
                        if (this.midlet.gameScreen.actorCarSprite.collidesWith(this.midlet.gameScreen.fuelSprite, true))
                        {
                            pickupActive = true;
                            this.fuel = this.getWidth() / 5;
                        }

                        if (explodeActive)
                        {
                            g.drawImage(this.midlet.gameScreen.blastImage, carX, getHeight() * 3 / 4 - this.midlet.gameScreen.blastImage.getWidth() / 2,
                                Graphics.LEFT | Graphics.TOP);
                        }

                        // Hitting the nos sprite sets boosting, which gives a boost of 5 pixels per
                        // tick for 100 ticks in updateNos.
                        if (this.midlet.gameScreen.actorCarSprite.collidesWith(this.midlet.gameScreen.nosSprite, true))
                        {
                            this.boosting = true;
                            speedUpActive = true;
                        }

                        // The pickup is released once fuel falls below half a tank but is still
                        // positive. For a 240 px width, that is below 24 of 48.
                        if (this.fuel < this.getWidth() / 10)
                        {
                            if (this.fuel > 0)
                            {
                                this.fuelPickupFalling = true;
                            }
                        }

                        // Fuel runs out only below zero, so an empty bar still allows one more
                        // burn interval.
                        if (this.fuel < 0)
                        {
                            fuelOutActive = true;
                        }

                        // Each check only raises a lower level, so the level steps up at 100, 200,
                        // 400 and so on, and never falls: at score 300 (level 3) or 600 (level 4)
                        // nothing changes. Because score starts at 1, no level-up fires at the
                        // start.
                        if (this.score % 100 == 0 && this.level < 2)
                        {
                            levelUpActive = true;
                            this.level = 2;
                            this.scrollSpeed = 12;
                        }

                        // A score of 200 also passes the % 100 test, but the level guard there is
                        // already false, so only this check raises the level.
                        if (this.score % 200 == 0 && this.level < 3)
                        {
                            levelUpActive = true;
                            this.level = 3;
                            this.scrollSpeed = 15;
                        }

                        if (this.score % 400 == 0 && this.level < 4)
                        {
                            levelUpActive = true;
                            this.level = 4;
                            this.scrollSpeed = 18;
                        }

                        if (this.score % 800 == 0 && this.level < 5)
                        {
                            levelUpActive = true;
                            this.level = 5;
                            this.scrollSpeed = 20;
                        }

                        if (this.score % 1600 == 0 && this.level < 6)
                        {
                            levelUpActive = true;
                            this.level = 6;
                            this.scrollSpeed = 22;
                        }

                        if (this.score % 3200 == 0 && this.level < 7)
                        {
                            levelUpActive = true;
                            this.level = 7;
                            this.scrollSpeed = 24;
                        }

                        if (this.score % 6400 == 0 && this.level < 8)
                        {
                            levelUpActive = true;
                            this.level = 8;
                            this.scrollSpeed = 26;
                        }

                        if (this.score % 12800 == 0 && this.level < 9)
                        {
                            levelUpActive = true;
                            this.level = 9;
                            this.scrollSpeed = 28;
                        }

                        if (this.score % 25600 == 0 && this.level < 10)
                        {
                            levelUpActive = true;
                            this.level = 10;
                            this.scrollSpeed = 30;
                        }

                        // The second road pair is drawn after the cars and pickups, so it is
                        // painted over them.
                        g.drawImage(this.midlet.gameScreen.road2Base, 0, backgroundY, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(this.midlet.gameScreen.road2Tile, 0, backgroundY - getHeight(), Graphics.LEFT | Graphics.TOP);

                        g.setColor(255, 255, 255);
                        g.drawString("FUEL", getWidth(), getHeight() / 2 - getHeight() / 4 - Font.getDefaultFont().getHeight() / 2, Graphics.RIGHT
                                | Graphics.BOTTOM);
                        g.setColor(255, 0, 0);
                        // The filled width is the fuel value itself, inside a fixed outline of
                        // width/5, so the red bar shrinks as fuel burns.
                        g.fillRect(this.getWidth() * 3 / 4 + this.getWidth() / 24, this.getHeight() / 2 - this.getHeight() / 4, this.fuel, this.getHeight() / 32);
                        g.drawRect(this.getWidth() * 3 / 4 + this.getWidth() / 24, this.getHeight() / 2 - this.getHeight() / 4, this.getWidth() / 5, this
                            .getHeight() / 32);

                        g.setColor(255, 255, 255);
                        g.drawString("SCORE", getWidth(), getHeight() / 2 - getHeight() / 8, Graphics.RIGHT | Graphics.BOTTOM);
                        // HUD rows sit at steps of half the font height below getHeight() / 2 -
                        // getHeight() / 8, all right-aligned at the screen edge.
                        g.drawString("" + this.score, getWidth(), getHeight() / 2 + 2 * Font.getDefaultFont().getHeight() / 2 - getHeight() / 8,
                            Graphics.RIGHT | Graphics.BOTTOM);
                        g.drawString("LEVEL", getWidth(), getHeight() / 2 + 6 * Font.getDefaultFont().getHeight() / 2 - getHeight() / 8,
                            Graphics.RIGHT | Graphics.BOTTOM);
                        g.drawString("" + this.level, getWidth(), getHeight() / 2 + 8 * Font.getDefaultFont().getHeight() / 2 - getHeight() / 8,
                            Graphics.RIGHT | Graphics.BOTTOM);
                        g.drawString("SPEED", getWidth(), getHeight() / 2 + 12 * Font.getDefaultFont().getHeight() / 2 - getHeight() / 8,
                            Graphics.RIGHT | Graphics.BOTTOM);
                        g.drawString("" + this.scrollSpeed, getWidth(), getHeight() / 2 + 14 * Font.getDefaultFont().getHeight() / 2 - getHeight() / 8,
                            Graphics.RIGHT | Graphics.BOTTOM);
                    }

                    else
                    {

                        g.drawImage(this.midlet.gameScreen.gameOverImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        g.setColor(255, 255, 255);
                        g.drawString("Press Back To Restart", getWidth() / 2, getHeight() / 2 + this.midlet.gameScreen.gameOverImage.getHeight(),
                            Graphics.HCENTER | Graphics.TOP);
                    }

                    if (!paused)
                    {
                        if (!gameOver)
                        {
                            // The key hint is drawn only on devices without a touch screen.
                            if (!GameScreen.touchScreen)
                            {
                                g.drawString("Press # to Enable/Disable", this.midlet.gameScreen.soundSprite.getWidth(), GameScreen.barHeight,
                                    Graphics.LEFT | Graphics.TOP);
                            }
                            // Sound icon frame 0 means on and 1 means off.
                            if (soundOn)
                            {
                                this.midlet.gameScreen.soundSprite.setFrame(0);
                            }
                            else
                            {
                                this.midlet.gameScreen.soundSprite.setFrame(1);
                            }
                            this.midlet.gameScreen.soundSprite.setPosition(0, GameScreen.barHeight);
                            this.midlet.gameScreen.soundSprite.paint(g);
                        }
                    }
                }

                else if (paused && !gameOver)
                {
                    // While paused, only the pause image is drawn in place of the road, and no
                    // update runs.
                    indicatorFrame = 1;

                    g.drawImage(midlet.gameScreen.pauseImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

                }

                // The banner is drawn twice: bottom-anchored at barHeight to fill the top bar, and
                // top-anchored at height - barHeight to fill the bottom bar.
                if (Midlet.bannerImage != null)
                {
                    g.drawImage(Midlet.bannerImage, 0, GameScreen.barHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (Midlet.bannerImage != null)
                {
                    g.drawImage(Midlet.bannerImage, 0, this.getHeight() - GameScreen.barHeight, Graphics.TOP | Graphics.LEFT);
                }

                // The resume indicator and back button are drawn in every stateIdle frame,
                // including game over.
                midlet.gameScreen.resumeSprite.setFrame(this.indicatorFrame);
                this.midlet.gameScreen.resumeSprite.setPosition(0, this.getHeight() - this.midlet.gameScreen.resumeSprite.getHeight());
                this.midlet.gameScreen.resumeSprite.paint(g);

                g.drawImage(this.midlet.gameScreen.backButtonImage, this.getWidth(),
                    this.getHeight() - this.midlet.gameScreen.backButtonImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
            }
        }
        // Ad screen state
        else if (screen == stateAd)
        {
            adScreen.paint(g);
        }
    }

    // Move the falling fuel pickup and burn fuel over time
    final void updateFuel()
    {
        // Once past the bottom, the pickup is parked one screen plus its height above the top
        // again.
        if (fuelPickupY > getHeight())
        {
            fuelPickupFalling = false;
            fuelPickupY = -(getHeight() + midlet.gameScreen.fuelSprite.getHeight());
        }

        if (!fuelPickupFalling)
        {
            Random rand = new Random();
            // While parked, the pickup x is rerolled every tick. With width 240 and a 24 px car,
            // the range is nextInt(132), which gives 0..131. The bound must be positive or nextInt
            // throws.
            fuelPickupX = rand.nextInt(getWidth() * 3 / 4 - 2 * midlet.gameScreen.actorCarSprite.getWidth());
        }
        else if (fuelPickupFalling)
        {
            fuelPickupY = fuelPickupY + scrollSpeed + boost;
        }

        // One unit of fuel burns every width/6 + 2 ticks. With width 240, the counter climbs to 41
        // and the 42nd tick burns, so a 48 unit tank drops below zero after 49 × 42 = 2058 ticks.
        if (fuelTick > getWidth() / 6)
        {
            fuel--;
            fuelTick = 0;
        }
        else
        {
            fuelTick++;
        }
    }

    public final void updateNos()
    {

        // Nos Movement
        if (nosFalling)
        {
            // The nos falls at road speed until it passes the bottom, then goes back to waiting.
            nosY = nosY + scrollSpeed + boost;
            if (nosY > getHeight())
            {
                nosFalling = false;
            }
        }

        else
        {
            // While it is off screen, the nos waits one screen above and takes the x of the next
            // column in turn, the last one included, before wrapping back to 0.
            nosY = -getHeight();

            if (columnIndex < columnCount)
            {
                // Because this runs on every waiting tick, nosX keeps changing, and the nos falls
                // at whichever column was picked on the last tick before nosFalling turned on. The
                // sequence is 0, 1, 2, 3, 0 and then 0 again, as the wrap sets index 0 without
                // advancing.
                nosX = columnX[columnIndex++];
            }

            /*
             * Note that the x-position for the nos can be from the first to the last column
             */
            else
            {
                nosX = columnX[0];
                columnIndex = 0;
            }
        }

        // The boost lasts 100 ticks from when paint first sets boosting. Touching the nos again
        // before then does not reset boostTicks.
        if (boosting)
        {
            boostTicks++;
            boost = 5;

            if (boostTicks == 100)
            {
                boostTicks = 0;
                boosting = false;
            }
        }
        else
        {
            boost = 0;
        }
    }

    // Move the columns
    public final void updateColumns()
    {
        // flag makes the columns that pass the bottom in one tick alternate between two handling
        // paths. Only the first path can release the nos.
        boolean flag = false;
        for (int i = 0; i < columnCount; i++)
        {
            // Columns move at half the road speed plus the full boost. At speed 10 with no boost
            // that is 5 px per tick.
            columnY[i] = columnY[i] + scrollSpeed / 2 + boost;

            if (columnY[i] > getHeight())
            {
                if (flag == false)
                {
                    // Even columns return one screen above the top and odd ones two screens above.
                    // An odd column recycled on the first path also drops the nos.
                    if ((i % 2) == 0)
                    {
                        columnY[i] = -getHeight();
                    }

                    else
                    {
                        nosFalling = true;
                        columnY[i] = -2 * getHeight();
                    }

                    flag = true;
                }

                else
                {
                    if (flag == true)
                    {
                        // Even index
                        if ((i % 2) == 0)
                        {
                            columnY[i] = -getHeight();
                        }

                        else
                        {
                            columnY[i] = -2 * getHeight();
                        }

                        flag = false;
                    }
                }
            }
        }
    }

    /*
     * Redraw the buffer
     */
    public final void refresh()
    {
        // serviceRepaints blocks until paint has run, so the collisions and level changes made in
        // paint take effect within this tick.
        repaint();

        serviceRepaints();
    }

    /*
     * Key pressed
     */
    protected final void keyPressed(int keyCode)
    {
        if (screen == stateGame)
        {
            // Each key code on the game screen is printed to standard output.
            System.out.println("KeyCode" + keyCode);

            switch (keyCode)
            {
            default:
                break;

            // Event when the right soft key has been pressed
            case -7:
                this.midlet.onBack();
                break;

            // Event when the left soft key has been pressed
            case -6:
                // Toggles pause with menuToggle. Music is stopped on pause and restarted through
                // playMusic on resume.
                if (menuToggle == 0)
                {
                    menuToggle = 1;
                    paused = true;
                    stopSounds();
                }
                else if (menuToggle == 1)
                {
                    menuToggle = 0;
                    paused = false;
                    playMusic(0);
                }
                break;

            // Event when the select key has been pressed
            case -5:
                // The first select press starts the countdown, shows the ad and leaves stateStart,
                // and the selectedIndex check below runs in the same press.
                if (state == stateStart)
                {
                    introActive = true;
                    this.midlet.gameScreen.showAd();
                    state = stateIdle;
                }

                if (this.selectedIndex == 0)
                {
                    paused = true;
                    this.stopSounds();
                    this.midlet.gameScreen.showAd();
                }

                else if (this.selectedIndex == 2)
                {
                    paused = true;
                    this.stopSounds();
                    this.midlet.gameScreen.showAd();
                }

                else
                {
                    paused = false;
                    this.playMusic(0);
                }
                break;

            // Event when the right arrow key has been pressed
            case -4:
                steerRight = true;
                break;

            // Event when the left arrow key has been pressed
            case -3:
                steerLeft = true;
                break;

            case -2:
                // Wraps at the ends: from 2 the next press gives 0, and from 0 the key code -1
                // press gives 2.
                this.selectedIndex++;
                if (this.selectedIndex > this.maxSelectedIndex)
                {
                    this.selectedIndex = 0;
                }
                break;

            case -1:
                this.selectedIndex--;
                if (this.selectedIndex < 0)
                {
                    this.selectedIndex = this.maxSelectedIndex;
                }
                break;

            // Event when the # key has been pressed
            case Canvas.KEY_POUND:

                // Only the flag changes here; music that is already playing continues until
                // something calls stopSounds or playMusic.
                if (soundOn)
                {
                    soundOn = false;
                }
                else
                {
                    soundOn = true;
                }

                break;
            }
        }
        else if (screen == stateAd)
        {
            // Every key press on the ad screen is passed to AdScreen.
            adScreen.handleKey(keyCode);
        }
    }

    /*
     * Key has been released
     */
    protected final void keyReleased(int keyCode)
    {
        if (screen == stateGame)
        {
            // Only the released direction is cleared, so holding both keys and releasing one keeps
            // the other steering.
            switch (keyCode)
            {
            default:
                break;

            // Event when right arrow key has been released
            case -4:
                steerRight = false;
                break;

            // Event when left arrow key has been released
            case -3:
                steerLeft = false;
                break;
            }
        }

    }

    /*
     * Start pointer event to drag/control the game
     */
    public final void pointerPressed(int x, int y)
    {

        if (screen == stateGame)
        {

            // The first touch starts the countdown like the select key. The checks below still run
            // for the same touch.
            if (state == stateStart)
            {
                introActive = true;
                midlet.gameScreen.showAd();
                state = stateIdle;
            }

            if (state == stateIdle)
            {
                // The back button area is the bottom-right corner, the size of backButtonImage.
                if (x > getWidth() - midlet.gameScreen.backButtonImage.getWidth())
                {
                    if (y > getHeight() - midlet.gameScreen.backButtonImage.getHeight())
                    {
                        midlet.onBack();
                    }

                }
            }

            // Left and right halves between the two bars steer, and a 3 px strip at the centre
            // does neither. With width 240, x < 119 steers left and x > 121 steers right.
            if (x > 0)
            {
                if (x < getWidth() / 2 - 1)
                {
                    if (y > GameScreen.barHeight)
                    {
                        if (y < getHeight() - GameScreen.barHeight)
                        {
                            steerLeft = true;
                        }
                    }
                }
            }

            if (x > getWidth() / 2 + 1)
            {
                if (x < getWidth())
                {
                    if (y > GameScreen.barHeight)
                    {
                        if (y < getHeight() - GameScreen.barHeight)
                        {
                            steerRight = true;
                        }
                    }
                }
            }

            // Touching the bottom bar between the resume area and the back button pauses and shows
            // the ad.
            if (x > midlet.gameScreen.resumeImage.getWidth() / 2)
            {
                if (x < getWidth() - midlet.gameScreen.backButtonImage.getWidth())
                {
                    if (y > getHeight() - GameScreen.barHeight)
                    {
                        midlet.gameScreen.showAd();
                        paused = true;
                        stopSounds();
                    }
                }
            }

            // Any touch inside the top bar pauses and shows the ad.
            if (x > 0)
            {
                if (y < GameScreen.barHeight)
                {
                    midlet.gameScreen.showAd();
                    paused = true;
                    stopSounds();
                }
            }

            // The bottom-left area, half as wide as resumeImage, toggles pause through menuToggle,
            // but only before game over.
            if (x > 0)
            {
                if (x < midlet.gameScreen.resumeImage.getWidth() / 2)
                {
                    if (y > getHeight() - GameScreen.barHeight)
                    {
                        if (!gameOver)
                        {
                            if (menuToggle == 0)
                            {
                                menuToggle = 1;
                                paused = true;
                                stopSounds();
                            }
                            else if (menuToggle == 1)
                            {
                                menuToggle = 0;
                                paused = false;
                                playMusic(0);
                            }
                        }

                        if (paused)
                        {
                            if (x > 0)
                            {
                                if (y > GameScreen.barHeight)
                                {
                                    if (y < getHeight() - GameScreen.barHeight)
                                    {
                                        paused = false;
                                        playMusic(0);
                                        state = stateIdle;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The sound icon area spans two sprite widths and two heights below the top bar. It
            // lies in the left half, so the same touch also sets steerLeft.
            if (!paused && !gameOver)
            {
                if (x > 0)
                {
                    if (x < 2 * midlet.gameScreen.soundSprite.getWidth())
                    {
                        if (y > GameScreen.barHeight)
                        {
                            if (y < GameScreen.barHeight + 2 * midlet.gameScreen.soundSprite.getHeight())
                            {
                                if (soundOn)
                                {
                                    soundOn = false;
                                }
                                else
                                {
                                    soundOn = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Stop the pointer event
     */
    public final void pointerReleased(int x, int y)
    {
        // Releasing anywhere clears both steering flags, even when the touch that steered was on
        // the ad screen.
        steerLeft = false;
        // Steering is held from press to release, since pointerDragged does not change it.
        steerRight = false;

        if (screen == stateGame)
        {

        }

        else if (screen == stateAd)
        {
            // Releases on the ad screen are passed to AdScreen.
            adScreen.pointerReleased(x, y);
        }
    }

    protected final void pointerDragged(int x, int y)
    {

    }

    protected final void hideNotify()
    {
        super.hideNotify();
        // Hiding the canvas pauses it but leaves menuToggle unchanged. If menuToggle is 0, the
        // next soft-key press pauses again rather than resuming, and a second press is needed.
        paused = true;

        stopSounds();

    }

}
