/*
 * Checks the racing game end to end inside one emulated phone session, so every test shares the
 * same Midlet, canvas and art, and each test first calls restart or newRace to leave the race in a
 * known state. Input goes in through the canvas's own key and pointer handlers, while the game's
 * timer keeps changing state in the background. Assertions read and write the canvas's private
 * fields by reflection and poll with waitFor until a value appears. Drawing is checked by painting
 * into a recording Graphics, and ads are counted from the text printed to standard output.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: src.Midlet started once by MicroEmulator's headless runner, its
 * GameCanvas driven through the key and pointer handlers while the game timer ticks on its own.
 */
public class GameCanvasTest {

    /**
     * Collects everything printed during the run, so adsShown can count each "ad shown" line since
     * launch.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Midlet midlet;
    private static GameCanvas game;
    private static GameScreen art;
    /**
     * The first paint, taken before any test changes the shared game, so the start screen is still
     * showing whatever order the tests run in.
     */
    private static List<Object> launchView;

    @BeforeClass
    public static void launch() throws Exception {
        // Autoflush makes each println reach the buffer at once, so an ad count read right after a
        // key press already includes it.
        System.setOut(new PrintStream(OUT, true));
        // A 220 px wide phone: its quarter (55) is odd and its half (110) is no multiple of four,
        // yet the two- and four-frame sprite strips must still cut into whole frames.
        Headless.main(new String[] {"--resizableDevice", "220", "176", "--usesystemclassloader", "src.Midlet"});
        // The headless runner has started the MIDlet, but startApp may not have set the canvas
        // yet, hence the wait on the next line.
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        art = midlet.gameScreen;
        launchView = paint();
    }

    @Test
    public void launchShowsStartScreenAndSelectStartsCountdown() {
        // backFrameImage being drawn marks the start screen.
        assertTrue(launchView.contains(art.backFrameImage));
        restart();
        int ads = adsShown();
        // Select (-5) starts the countdown and shows one ad; the ad count is a running total, so
        // only its increase is checked.
        game.keyPressed(-5);
        assertEquals(ads + 1, adsShown());
        assertTrue((Boolean) get("introActive"));
        assertTrue(paint().contains(art.road1Tile));
        waitFor(() -> GameCanvas.scrolling);
    }

    @Test
    public void touchStartsCountdownOfFourFramesThenRoadScrollsAtTick40() {
        restart();
        int ads = adsShown();
        game.pointerPressed(game.getWidth() / 2, game.getHeight() / 2);
        game.pointerReleased(game.getWidth() / 2, game.getHeight() / 2);
        assertEquals(ads + 1, adsShown());
        List<Integer> frames = new ArrayList<Integer>();
        int[] lastTick = {0};
        waitFor(() -> {
            // introTick is read again after introFrame, so a sample is used only if the timer did
            // not tick between the two reads.
            int tick = (Integer) get("introTick");
            int frame = (Integer) get("introFrame");
            // At ticks 10, 20, 30 and 40 the frame is being changed: those are left out.
            if (tick % 10 != 0 && tick == (Integer) get("introTick") && !GameCanvas.scrolling) {
                // The frame is the tick divided by ten, for example tick 25 gives frame 2.
                assertEquals(tick / 10, frame);
                lastTick[0] = Math.max(lastTick[0], tick);
                if (frames.isEmpty() || frames.get(frames.size() - 1) != frame) {
                    frames.add(frame);
                }
            }
            return GameCanvas.scrolling;
        });
        assertEquals("[0, 1, 2, 3]", frames.toString());
        // The last countdown tick seen before scrolling starts is 39, so the countdown runs over
        // 40 ticks, 0 to 39.
        assertEquals(39, lastTick[0]);
        int y = (Integer) get("backgroundY");
        waitFor(() -> (Integer) get("backgroundY") != y);
    }

    @Test
    public void steeringMovesCarWhileHeldAndStopsAtRoadLimits() {
        newRace();
        int[] columnY = (int[]) get("columnY");
        for (int i = 0; i < columnY.length; i++) {
            // Moves every enemy column far above the road so no crash ends the race while the car
            // steers.
            columnY[i] = -100000;
        }
        int carWidth = art.actorCarSprite.getWidth();
        // The right-hand stop: three quarters of the road tile's width less three quarters of the
        // car's width.
        int right = art.road1Tile.getWidth() * 3 / 4 - carWidth * 3 / 4;
        game.keyPressed(-4);
        waitFor(() -> art.actorCarSprite.getX() == right);
        // Two more score steps with the key still held, to show the car stays at the stop rather
        // than passing it.
        waitScore(2);
        assertEquals(right, art.actorCarSprite.getX());
        game.keyReleased(-4);

        // A touch near the left edge steers left for as long as it is held.
        game.pointerPressed(5, game.getHeight() / 2);
        waitFor(() -> art.actorCarSprite.getX() < right - 2);
        game.pointerReleased(5, game.getHeight() / 2);
        // After release, x is read and read again a score step later: steering must stop with the
        // touch.
        waitScore(1);
        int x = art.actorCarSprite.getX();
        waitScore(1);
        assertEquals(x, art.actorCarSprite.getX());

        set("carX", carWidth);
        game.keyPressed(-3);
        // From carX equal to the car's width, holding left (-3) stops at three quarters of that
        // width.
        waitFor(() -> art.actorCarSprite.getX() == carWidth * 3 / 4);
        waitScore(2);
        assertEquals(carWidth * 3 / 4, art.actorCarSprite.getX());
        game.keyReleased(-3);
    }

    @Test
    public void raceMovesColumnsScoresEvery12TicksAndShowsHud() {
        newRace();
        int y = ((int[]) get("columnY"))[0];
        // Enemy columns move down the screen as the race runs.
        waitFor(() -> ((int[]) get("columnY"))[0] > y);
        int[] maxTick = {0};
        int score = (Integer) get("score");
        waitFor(() -> {
            maxTick[0] = Math.max(maxTick[0], (Integer) get("scoreTick"));
            return (Integer) get("score") >= score + 2;
        });
        // The score counter climbs to 11 at most before a point is added, so a point comes every
        // 12 ticks.
        assertEquals(11, maxTick[0]);
        List<Object> hud = paint();
        // The fuel bar is filled as wide as the fuel value.
        assertTrue(hud.contains("fillRect " + get("fuel")));
        // Each HUD value is drawn as the string right after its label.
        assertEquals("" + get("score"), hud.get(hud.indexOf("SCORE") + 1));
        assertEquals("1", hud.get(hud.indexOf("LEVEL") + 1));
        assertTrue(hud.contains("FUEL"));
    }

    @Test
    public void levelAndHudSpeedStepUpAtScores100_200_400() {
        newRace();
        // Each row is a score set just below a threshold, the level it leads to and the speed
        // shown, for example 99 gives level 2 at speed 12.
        int[][] steps = {{99, 2, 12}, {199, 3, 15}, {399, 4, 18}};
        for (int[] step : steps) {
            set("score", step[0]);
            waitFor(() -> (Integer) get("level") == step[1]);
            assertEquals(step[2], get("scrollSpeed"));
            List<Object> hud = paint();
            assertTrue(hud.contains(art.levelUpImage));
            assertEquals("" + step[2], hud.get(hud.indexOf("SPEED") + 1));
            // A level-up leaves the game for the ad screen, and back (-7) returns to it.
            waitFor(() -> game.screen != game.stateGame);
            game.keyPressed(-7);
        }
        // At 600 only the checks for 100 and 200 match: level 4 stays.
        set("score", 599);
        waitScore(2);
        assertEquals(4, get("level"));
        assertEquals(18, get("scrollSpeed"));
    }

    @Test
    public void restartedRaceStartsAtLevelOneSpeed() {
        newRace();
        set("score", 99);
        waitFor(() -> (Integer) get("scrollSpeed") == 12);
        set("boosting", true);
        // Once boosting is set, boost reads 5; restart must clear it with the level and speed.
        waitFor(() -> (Integer) get("boost") == 5);
        restart();
        assertEquals(1, get("level"));
        assertEquals(10, get("scrollSpeed"));
        assertEquals(0, get("boost"));
    }

    @Test
    public void nosWaitsInEveryColumnInTurn() {
        newRace();
        int[] columnX = (int[]) get("columnX");
        Set<Integer> seen = new HashSet<Integer>();
        waitFor(() -> {
            if (!(Boolean) get("nosFalling")) {
                seen.add((Integer) get("nosX"));
            }
            // The loop ends only once the last column is seen, and the check below then needs
            // every other column to have been seen too.
            return seen.contains(columnX[columnX.length - 1]);
        });
        for (int x : columnX) {
            assertTrue(seen.contains(x));
        }
    }

    @Test
    public void fuelBurnsOneUnitPerCycleAndLowFuelReleasesPickup() {
        newRace();
        int[] maxTick = {0};
        int fuel = (Integer) get("fuel");
        waitFor(() -> {
            maxTick[0] = Math.max(maxTick[0], (Integer) get("fuelTick"));
            return (Integer) get("fuel") <= fuel - 2;
        });
        // The burn counter peaks at a sixth of the width plus one, 37 on this 220 px phone, before
        // a unit of fuel goes.
        assertEquals(game.getWidth() / 6 + 1, maxTick[0]);
        assertFalse((Boolean) get("fuelPickupFalling"));
        set("fuel", game.getWidth() / 10 - 1);
        waitFor(() -> (Boolean) get("fuelPickupFalling"));
        int y = art.fuelSprite.getY();
        waitFor(() -> art.fuelSprite.getY() > y);
    }

    @Test
    public void hittingEnemyCarExplodesAndEndsRace() {
        newRace();
        // As on a phone that can't play the MP3: loadSounds leaves its player out.
        Player[] players = (Player[]) get("players");
        // Kept so it can be put back: the array belongs to the one game every test shares.
        Player blast = players[1];
        players[1] = null;
        ((int[]) get("columnX"))[0] = (Integer) get("carX");
        ((int[]) get("columnY"))[0] = art.actorCarSprite.getY();
        // The enemy's column is moved onto the car's position, so the next tick finds the crash.
        waitFor(() -> (Boolean) get("explodeActive"));
        assertTrue(paint().contains(art.blastImage));
        assertRaceEnded();
        players[1] = blast;
    }

    @Test
    public void emptyTankEndsRace() {
        newRace();
        set("fuel", 0);
        // An empty tank ends the race with its own image.
        waitFor(() -> (Boolean) get("fuelOutActive"));
        assertTrue(paint().contains(art.fuelFinishImage));
        assertRaceEnded();
    }

    @Test
    public void nosBoostsFor100TicksAndFuelPickupRefills() {
        newRace();
        // The NOS is put in the car's column two sprite heights below the car's top, and the game
        // picks it up there.
        int carY = art.actorCarSprite.getY();
        set("nosX", get("carX"));
        set("nosY", carY + 2 * art.nosSprite.getHeight());
        set("nosFalling", true);
        waitFor(() -> (Integer) get("boost") == 5);
        assertTrue(paint().contains(art.speedUpImage));
        waitFor(() -> !(Boolean) get("speedUpActive"));
        set("boostTicks", 90);
        int[] maxBoostTicks = {0};
        // The boost ends once its counter, started here at 90, passes 99.
        waitFor(() -> {
            maxBoostTicks[0] = Math.max(maxBoostTicks[0], (Integer) get("boostTicks"));
            return (Integer) get("boost") == 0;
        });
        // 100 can be read in the moment before the count is reset.
        assertTrue(maxBoostTicks[0] >= 99 && maxBoostTicks[0] <= 100);

        set("fuel", 3);
        // Fuel 3 is below the threshold, so a pickup is released; it is then moved to touch the
        // car.
        waitFor(() -> (Boolean) get("fuelPickupFalling"));
        set("fuelPickupX", (Integer) get("carX") - art.fuelSprite.getWidth());
        set("fuelPickupY", carY + 2 * art.fuelSprite.getHeight());
        // A pickup refills the tank to a fifth of the width, 44 here.
        waitFor(() -> (Integer) get("fuel") == game.getWidth() / 5);
        assertTrue(paint().contains(art.fuelFullImage));
    }

    @Test
    public void leftSoftKeyBottomLeftTouchAndHidingPause() throws InterruptedException {
        newRace();
        // The left soft key (-6) toggles pause, and a pause image is drawn.
        game.keyPressed(-6);
        assertTrue(GameCanvas.paused);
        assertTrue(paint().contains(art.pauseImage));
        // The first sleep lets any tick that had already started finish, so the next 150 ms must
        // show no scrolling.
        Thread.sleep(100);
        int y = (Integer) get("backgroundY");
        Thread.sleep(150);
        assertEquals(y, get("backgroundY"));
        game.keyPressed(-6);
        assertFalse(GameCanvas.paused);
        waitFor(() -> (Integer) get("backgroundY") != y);

        // A touch in the bottom-left corner toggles pause the same way.
        int bottom = game.getHeight() - 1;
        game.pointerPressed(1, bottom);
        assertTrue(GameCanvas.paused);
        game.pointerPressed(1, bottom);
        assertFalse(GameCanvas.paused);

        // Hiding the canvas pauses the race.
        game.hideNotify();
        assertTrue(GameCanvas.paused);
    }

    @Test
    public void poundKeyAndSoundIconToggleMusic() {
        newRace();
        // The first player is the music, started with the race.
        Player music = ((Player[]) get("players"))[0];
        waitFor(() -> music.getState() == Player.STARTED);
        game.keyPressed(javax.microedition.lcdui.Canvas.KEY_POUND);
        waitFor(() -> music.getState() != Player.STARTED);
        // The sound icon's frame is read after a paint: frame 1 is shown when the music is off and
        // frame 0 when it is on.
        paint();
        assertEquals(1, art.soundSprite.getFrame());

        // A tap just below the top bar, at the left edge, hits the sound icon.
        int y = GameScreen.barHeight + 1;
        game.pointerPressed(1, y);
        game.pointerReleased(1, y);
        waitFor(() -> music.getState() == Player.STARTED);
        paint();
        assertEquals(0, art.soundSprite.getFrame());
    }

    @Test
    public void backKeyAndBackButtonRestartRace() {
        newRace();
        waitScore(1);
        game.keyPressed(-7);
        assertStartScreen();

        newRace();
        waitScore(1);
        // A touch in the bottom-right corner restarts the race, as back (-7) does.
        game.pointerPressed(game.getWidth() - 1, game.getHeight() - 1);
        assertStartScreen();
    }

    @Test
    public void upDownWrapSelectionAndSelectAppliesIt() {
        newRace();
        int ads = adsShown();
        // The menu has three entries and wraps: down (-2) goes 2 to 0, and up (-1) goes 0 to 2.
        game.keyPressed(-2);
        assertEquals(2, get("selectedIndex"));
        game.keyPressed(-2);
        assertEquals(0, get("selectedIndex"));
        // Selecting entry 0 pauses; after two ups, entry 1 is selected and the race resumes, and
        // one of these two selects shows an ad.
        game.keyPressed(-5);
        assertTrue(GameCanvas.paused);
        game.keyPressed(-1);
        assertEquals(2, get("selectedIndex"));
        game.keyPressed(-1);
        game.keyPressed(-5);
        assertFalse(GameCanvas.paused);
        assertEquals(ads + 1, adsShown());

        // A tap at the top middle pauses, and so does one at the bottom middle after select; two
        // more ads are shown along the way.
        game.pointerPressed(game.getWidth() / 2, 1);
        assertTrue(GameCanvas.paused);
        game.keyPressed(-5);
        game.pointerPressed(game.getWidth() / 2, game.getHeight() - 1);
        assertTrue(GameCanvas.paused);
        assertEquals(ads + 3, adsShown());
    }

    @Test
    public void adScreenAfterLevelUpAsksForAdOrSkipsBack() {
        newRace();
        set("score", 99);
        waitFor(() -> game.screen != game.stateGame);
        List<Object> view = paint();
        assertTrue(view.contains(Midlet.adImage));
        assertTrue(view.contains(art.skipImage));
        // The banner is ready but its image not yet there.
        Image served = Midlet.adImage;
        Midlet.adImage = null;
        // With no ad image, only the skip image is drawn: the recording Graphics throws on a null
        // image.
        assertTrue(paint().contains(art.skipImage));
        Midlet.adImage = served;
        int ads = adsShown();
        // The left soft key (-6) asks for the ad, which prints one "ad shown".
        game.keyPressed(-6);
        // The ad screen measures the skip area on its own canvas.
        AdScreen ad = (AdScreen) get("adScreen");
        int skipX = ad.getWidth() - art.skipImage.getWidth();
        int skipY = ad.getHeight() - art.skipImage.getHeight();
        // These taps land on the skip area's left and top edges; they count as ad taps, not skips,
        // and bring the total to three.
        game.pointerReleased(skipX, ad.getHeight() - 1);
        game.pointerReleased(ad.getWidth() - 1, skipY);
        assertEquals(ads + 3, adsShown());
        assertNotEquals(game.stateGame, game.screen);
        // One pixel inside both edges, the tap skips back to the game.
        game.pointerReleased(skipX + 1, skipY + 1);
        assertEquals(game.stateGame, game.screen);
        game.screen = 2; // the ad screen again
        game.keyPressed(-7);
        assertEquals(game.stateGame, game.screen);
    }

    /** The race is over, and back from the ad screen the game-over view shows. */
    private static void assertRaceEnded() {
        // A crash or an empty tank sets gameOver, stops scrolling and then opens the ad screen.
        waitFor(() -> (Boolean) get("gameOver"));
        assertFalse(GameCanvas.scrolling);
        waitFor(() -> game.screen != game.stateGame);
        game.keyPressed(-7);
        assertEquals(game.stateGame, game.screen);
        assertTrue(paint().contains("Press Back To Restart"));
    }

    private static void assertStartScreen() {
        // A new race starts at score 1, not 0.
        assertEquals(1, get("score"));
        assertFalse(GameCanvas.scrolling);
        assertTrue(paint().contains(art.backFrameImage));
    }

    /** Back to the start screen, from the ad screen too. */
    private static void restart() {
        // Forcing the game screen first means back (-7) restarts the race instead of just leaving
        // the ad screen.
        game.screen = game.stateGame;
        game.keyPressed(-7);
    }

    /** A new race, past its countdown: the countdown itself is timed in its own test. */
    private static void newRace() {
        restart();
        // Setting the countdown to its last tick, 39, skips the countdown.
        game.keyPressed(-5);
        set("introTick", 39);
        waitFor(() -> GameCanvas.scrolling);
    }

    private static void waitScore(int points) {
        int score = (Integer) get("score");
        waitFor(() -> (Integer) get("score") >= score + points);
    }

    private static int adsShown() {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end of the output
        // still counts; pieces minus one is the count.
        return OUT.toString().split("ad shown", -1).length - 1;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Each wait fails after 10 seconds; until then it spins, yielding to the game's timer
        // thread.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    private static Object get(String name) {
        try {
            // Reads from GameCanvas's own declared fields, including private ones; a renamed field
            // fails the test through AssertionError.
            return field(name).get(game);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(String name, Object value) {
        try {
            field(name).set(game, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** What one paint of the game draws: images, strings, and fillRect widths. */
    private static List<Object> paint() {
        final List<Object> drawn = new ArrayList<Object>();
        // Only drawImage, drawString and fillRect record anything; color, outline and region calls
        // leave no trace in the list.
        game.paint(new Graphics() {
            public void drawImage(Image img, int x, int y, int anchor) {
                // As MIDP's drawImage does.
                if (img == null) {
                    throw new NullPointerException();
                }
                drawn.add(img);
            }

            public void drawString(String s, int x, int y, int anchor) {
                drawn.add(s);
            }

            public void fillRect(int x, int y, int w, int h) {
                // Only the width is kept: the fuel bar is checked by its width alone.
                drawn.add("fillRect " + w);
            }

            public void setColor(int rgb) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            }
        });
        return drawn;
    }
}
