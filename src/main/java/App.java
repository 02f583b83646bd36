/**
 * The field, the scene of state 1. Building it starts the stage-1 loading (Game.startState),
 * whose steps fill in the level, the area and ready. Left soft key opens the party menu, right
 * soft key the leave-for-title screen, keys 1 and 3 the shops. Sub-screens hang on firstChild.
 */
public final class App extends ScreenBase {
    /** The field now shown. */
    public static App stage;
    public static Navigator map;
    public static Sprite camera;
    public static Sprite player;
    /** The field theme: one background animation per map id. */
    public static ImageBuffer theme;
    /** The level table /LVL: a map id and a spawn index per level 100-107. */
    private static byte[] levels = Util.loadResource("/LVL");

    public int mapId;
    public int spawnIndex;
    public int facing;
    /** False when the field starts from the map, spawn and facing of Game's snapshot. */
    public boolean initialized;
    public boolean ready;
    /** 0 before the field is entered, 1 in the field, 9 while a shop is open. */
    int scene;
    private boolean hidden;

    App(boolean initialized) {
        stage = this;
        this.initialized = initialized;
        map = new Navigator();
        this.manager = map;
        if (theme == null) {
            theme = new ImageBuffer();
            theme.load(Util.extractEntry(Util.loadResource("/MM"), 3), 0);
        }
        camera = new Sprite(theme, 0, 0);
        ImageBuffer hero = new ImageBuffer();
        hero.loadFlagged(Util.loadResource("/SvcChara000.bsprite"), 0, true);
        player = new Sprite(hero, 0, 0);
        player.setAnimation(0);
        Game.session.addSprite(player);
        Game.startState(1, 1);
    }

    /** Takes the map and spawn of a level's row in the level table; n is added to the spawn. */
    public final void loadLevel(int level, int n) {
        this.mapId = levels[2 * (level - 100)];
        this.spawnIndex = levels[2 * (level - 100) + 1] + n;
        this.facing = 0;
    }

    /** Starts the field again from Game's snapshot, through the stage-1 loading. */
    final void restart() {
        this.initialized = false;
        this.ready = false;
        this.scene = 0;
        Game.startState(1, 1);
    }

    /** Field soft keys; the whole map repaints. */
    final void enterField() {
        this.scene = 1;
        Game.setSoftKeys(72, 296);
        Game.markLevelsChanged(true);
        map.markDirty(Navigator.fullScreenRect);
    }

    /** Plays the field's music again, which the settings screen stops. */
    public final void resume() {
        Game.session.playSound(10 + Game.session.getNextLevel() - 100, true);
    }

    /** -1 until loaded, 1 in the field, 2 while a sub-screen is open. */
    public final int getState() {
        if (!this.ready) {
            return -1;
        }
        return this.firstChild == null ? 1 : 2;
    }

    public final int getMapId() {
        return this.mapId;
    }

    public final int getSpawnIndex() {
        return this.spawnIndex;
    }

    public final int getFacing() {
        return this.facing;
    }

    public final int getScene() {
        return this.scene;
    }

    /** The party's standing, by its score. */
    public final int getStanding() {
        return Game.session.getScore();
    }

    public final void update() {
        if (!this.ready) {
            return;
        }
        map.applyChange();
        if (!this.ready) {
            return;
        }
        if (this.scene == 0) {
            if (!this.initialized) {
                int[] place = Game.session.getSnapshotArrayA();
                player.setPosition(place[0], place[1]);
            }
            this.enterField();
            this.resume();
        }
        if (this.hidden) {
            this.hidden = false;
            if (this.firstChild == null) {
                map.show(new GameScreen(2));
            } else {
                this.firstChild.onHide();
                this.firstChild.onCommand(0, 0);
            }
            return;
        }
        Dialog.update();
        if (this.firstChild != null || Dialog.isBusy()) {
            return;
        }
        if ((Game.keysPressed & 0x10000) != 0) {
            map.show(new GameScreen(0));
        } else if ((Game.keysPressed & 0x8000) != 0) {
            map.show(new GameScreen(1));
        } else if ((Game.keysPressed & 2) != 0) {
            map.changeScreen(9, 0);
        } else if ((Game.keysPressed & 8) != 0) {
            map.changeScreen(9, 1);
        }
    }

    /** The map, unless a party menu covers it. */
    public final void paint() {
        if (this.ready && (this.firstChild == null || this.scene == 9)) {
            map.paint();
        }
    }

    /** The canvas was hidden: the next update opens the pause screen. */
    public final void onHide() {
        this.hidden = true;
    }

    public final void dispose() {
        if (this.firstChild != null) {
            this.firstChild.dispose();
            this.firstChild = null;
        }
        Navigator.current = null;
        Game.session.removeSprite(player);
        Game.session.resetParticles();
        Game.setSoftKeys(70, 70);
        stage = null;
        map = null;
    }
}
