/**
 * The title, the scene of state 0. On the first start it shows the press-a-key splash (mode 0)
 * and the sound question (mode 1), then runs the stage-0 loading (mode 4), which ends in the
 * title menu (mode 2): new game, continue (only with a valid save; its summary is mode 6), help
 * (mode 3) and quit.
 */
public final class MenuScreen extends ScreenBase {
    public static MenuScreen current;
    /** Last entry of each help page, as in the settings help. */
    private static final int[] LAST_ENTRY = {8, 0, 1, 0};

    public int mode;
    /** The HUD sheet, set by the loading. */
    public ImageBuffer frame;
    /** The menu cursor. */
    public Sprite frameSprite;
    public Sprite cursorSprite;
    /** The page arrows of the help. */
    public Sprite[] sprites;
    /** The entry arrows of the help. */
    public Sprite[] iconSprites;
    /** The title art from /MM. */
    public ImageBuffer buffer;
    public byte[] path;
    /** The chosen row of the sound question or the title menu. */
    public int step;
    /** The blinking sprite of the splash, dropped when loading starts. */
    public Sprite image;
    private int page;
    private int entry;
    private byte[] record;

    /** Progress 0 is the first start; anything else comes back from the game to the loading. */
    MenuScreen(int progress) {
        current = this;
        this.mode = 4;
        if (progress == 0) {
            this.path = Util.loadResource("/MM");
            Game.session.setImageBuffers(Util.extractEntry(this.path, 0), Util.extractEntry(this.path, 2));
            this.path = null;
            this.image = new Sprite(Game.session.getHudImage(), -132, -14);
            this.image.setAnimation(9);
            this.mode = 0;
        }
        Game.setHeader(-1, 0);
        Game.setSoftKeys(70, 70);
    }

    /** Shows a mode; the title menu reads the save record and plays the title music after loading. */
    public final void setMenu(int newMode) {
        boolean loaded = this.mode == 4;
        this.mode = newMode;
        if (newMode == 2) {
            this.record = Util.loadRecord("SaveData", 0);
            if (this.step == 1 && !Game.isValidSave(this.record)) {
                this.step = 0;
            }
            this.frameSprite.setPosition(64, 102 + 10 * this.step);
            if (loaded) {
                if (Options.resumeOption) {
                    Options.resumeOption = false;
                    Game.session.setSoundEnabled(true);
                }
                Game.session.playSound(9, true);
            }
        }
    }

    public final void update() {
        int keys = Game.keysPressed;
        if (this.mode == 0) {
            if (keys != 0) {
                this.mode = 1;
            }
        } else if (this.mode == 1) {
            if ((keys & 0x14020) != 0) {
                Game.session.setSoundEnabled(this.step == 0);
                this.mode = 4;
                Game.startState(0, 0);
            } else if ((keys & 0xD04) != 0) {
                this.step = 1 - this.step;
            }
        } else if (this.mode == 2) {
            this.updateMenu(keys);
        } else if (this.mode == 3) {
            this.updateHelp(keys);
        } else if (this.mode == 6) {
            if ((keys & 0x14020) != 0) {
                this.mode = 4;
                Game.session.loadFromBytes(this.record);
                Dialog.restore(Game.session.getNextLevel());
                Game.changeState(1, false);
            } else if ((keys & 0x8000) != 0) {
                this.setMenu(2);
            }
        }
        if (this.frameSprite != null) {
            this.frameSprite.update();
            for (int i = 0; i < 2; ++i) {
                this.sprites[i].update();
                this.iconSprites[i].update();
            }
        }
        if (this.image != null) {
            this.image.update();
        }
    }

    /** Up and down move over the four rows, passing continue without a valid save. */
    private void updateMenu(int keys) {
        boolean canContinue = Game.isValidSave(this.record);
        if ((keys & 0x14020) != 0) {
            Game.session.playSound(4, false);
            if (this.step == 0) {
                Game.session.resetUnits(false);
                Game.changeState(1, true);
            } else if (this.step == 1) {
                this.setMenu(6);
            } else if (this.step == 2) {
                this.page = 0;
                this.entry = 0;
                this.setMenu(3);
            } else {
                Game.running = false;
            }
        } else if ((keys & 0xD04) != 0) {
            Game.session.playSound(8, false);
            int move = (keys & 0x900) != 0 ? 1 : 3;
            this.step = (this.step + move) % 4;
            if (this.step == 1 && !canContinue) {
                this.step = (this.step + move) % 4;
            }
            this.frameSprite.setPosition(64, 102 + 10 * this.step);
        }
    }

    /** Left and right turn the page, up and down pick an entry within it, back leaves. */
    private void updateHelp(int keys) {
        if ((keys & 0x8000) != 0) {
            Game.session.playSound(3, false);
            this.setMenu(2);
        } else if ((keys & 0x3050) != 0) {
            Game.session.playSound(8, false);
            this.page = (this.page + ((keys & 0x2040) != 0 ? 1 : 3)) % 4;
            this.entry = 0;
        } else if ((keys & 0x900) != 0) {
            this.entry = Math.min(this.entry + 1, LAST_ENTRY[this.page]);
        } else if ((keys & 0x404) != 0) {
            this.entry = Math.max(this.entry - 1, 0);
        }
    }

    public final void paint() {
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, 0, 176, 208);
        if (this.mode == 0) {
            GameScreen.drawOverlaySprite(this.image);
        } else if (this.mode == 1) {
            GameScreen.drawTitleMenu(this.step);
        } else if (this.mode == 2) {
            this.buffer.drawFrame(0, 0, 0, 0);
            this.frame.drawFrame(57, 88 - this.frame.frameWidth(57) / 2, 98 + 10 * this.step, 0);
            for (int i = 0; i < 4; ++i) {
                int style = (i == 1 && !Game.isValidSave(this.record)) ? 4 : 0;
                Game.font.drawText(292 + i, 88, 98 + 10 * i, style, 1);
            }
            this.frameSprite.draw(Game.graphics);
        } else if (this.mode == 3) {
            GameScreen.drawTabs(this.page, this.entry, this.sprites, this.iconSprites);
        } else if (this.mode == 6) {
            GameScreen.drawTimePanel(this.record);
        }
    }
}
