package src;

import java.util.TimerTask;

final class GameTickTask extends TimerTask {

    private GameCanvas game;

    public GameTickTask(GameCanvas aGame) {
        this.game = aGame;
    }

    public final void run() {
        // Music advances only while scrolling and not paused.
        if (GameCanvas.scrolling && !GameCanvas.paused) {
            this.game.playMusic(0);
        }
        // GameCanvas.run moves the game, updates the effects, refreshes the canvas and sleeps out
        // the rest of the frame.
        this.game.run();
    }
}
