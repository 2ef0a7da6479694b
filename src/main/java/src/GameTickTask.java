package src;

import java.util.TimerTask;

final class GameTickTask extends TimerTask {

    private GameCanvas game;

    public GameTickTask(GameCanvas aGAme) {
        this.game = aGAme;
    }

    public final void run() {
        // Game movement and music advance only while scrolling and not paused.
        if (GameCanvas.scrolling && !GameCanvas.paused) {
            this.game.playMusic(0);
            this.game.updateBackground();
            this.game.updateColumns();
            this.game.updateHazards();
            this.game.updateRocks();
        }
        // Effects update and the canvas refreshes on every tick, even while paused.
        this.game.updateEffects();
        this.game.refresh();
    }
}
