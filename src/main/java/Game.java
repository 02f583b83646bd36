/*
 * Runs a full-screen MIDP game in which one Game object is at once the Canvas, the frame loop and
 * the keeper of the party's progress, while much of the shared state sits in static fields that
 * other screens reach through session. run asks for a paint and services it at once, then waits
 * until at least 50 ms have passed since that frame began. paint first does any pending loading
 * step; otherwise it turns latched key events into per-frame masks, swaps scenes requested through
 * changeState, updates the scenes and dialog boxes, and draws scenes, depth-sorted sprites,
 * dialogs, the top header strip and the bottom soft-key strip. Sound tracks 0 to 21 come from one
 * archive and play through javax.microedition.media players, and pause and resume save and restore
 * a looping music track. Units, gold, items, flags and a map snapshot are plain fields that
 * serialize and loadFromBytes write and read in one fixed order.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Game extends Canvas for input and drawing and implements Runnable so that run can serve as the
 * frame loop of a Thread; the static session field points at the instance built last.
 */
public final class Game extends Canvas implements PointTable, Runnable {
    /**
     * paint points this at the frame's Graphics before drawing and sets it back to null at the
     * end, so helpers that draw through it work only during a frame.
     */
    public static Graphics graphics;

    /**
     * Clearing it ends the while loop in run, which then unlinks the current scene and destroys
     * the MIDlet.
     */
    public static boolean running;

    /**
     * If a paint operation is currently ongoing
     */
    private static boolean painting = false;
    /**
     * If the game is paused
     */
    private static boolean paused = false;
    /**
     * The amount of repaints that have been requested
     */
    public static int repaintDepth;
    /**
     * Draws texts by id for the header, speaker names and soft-key labels that paint renders.
     */
    public static TextRenderer font;
    /**
     * Owns the linked list of scenes; paint appends each new scene to it and walks it every frame
     * for the update, paint and overlay passes.
     */
    public static SceneManager sceneManager;
    /**
     * Holds the dialog state (dialogType, boxStates, pages, cursor) that paint advances on key
     * presses and draws after the scenes and sprites.
     */
    public static TextRenderer menuHelper;

    public static boolean menuActive;
    /**
     * Image set for the header strip and the soft-key frames; loadFonts takes it once from the
     * second image buffer.
     */
    private static ImageBuffer hudFont;
    /**
     * Text ids of the left and right soft-key labels; 70, the starting value, also keeps that
     * side's frame 125 from being drawn.
     */
    private static int leftLevel;
    private static int rightLevel;
    /**
     * Ids last drawn in the bottom strip; paint redraws the strip when they differ from leftLevel
     * and rightLevel, and loadFonts sets them to -1 to force the first draw.
     */
    private static int lastLeftLevel;
    private static int lastRightLevel;
    /**
     * Header text style chosen by setHeader: mode 0 draws with style 0, mode 1 with style 4.
     */
    private static int iconMode;
    /**
     * Text id for the header strip, or negative for none, in which case some field states show an
     * area or level name instead.
     */
    private static int iconIndex;
    /**
     * Set by setHeader and requestRedraw; while true paint redraws the 18-pixel header strip, then
     * clears it.
     */
    private static boolean needsRedraw;
    /**
     * Once set by markLevelsChanged, the bottom soft-key strip is drawn whenever the header is
     * redrawn or a label id changed.
     */
    private static boolean levelsChanged;
    /**
     * Measures frame 54 and its module position for header placement, and its null check gates all
     * header and soft-key drawing in paint.
     */
    private static ImageBuffer smallFont;

    public static boolean fpsEnabled;

    public static int pendingSound;

    public static long startTime;

    /**
     * Argument passed to the App constructor when pendingState 1 takes effect; changeState sets it
     * together with pendingState.
     */
    private static boolean stateFlag;
    /**
     * State requested by changeState: 0 builds a MenuScreen and 1 an App; paint compares it with
     * activeState and swaps scenes when they differ.
     */
    private static int pendingState;
    /**
     * State whose scene is live; it starts at 3, which matches neither request value, so the first
     * paint builds the menu scene.
     */
    private static int activeState;
    /**
     * Scene built for activeState; it is also the last element appended to the sceneManager list.
     */
    private static ScreenBase currentScene;
    /**
     * Start time of the current frame; run waits until 50 ms have passed since it.
     */
    private static long lastFrameTime;
    /**
     * Bits of the eight keys that auto-repeat through keysHeld; by keyToMask these are codes 1 to
     * 4 and the digit keys 2, 8, 4 and 6, in the same order as keyHoldCounts.
     */
    private static final int[] keyMasks;
    /**
     * Frames each keyMasks key has been down, parallel to keyMasks; a new press or an up frame
     * puts it back to 0.
     */
    private static int[] keyHoldCounts;
    /**
     * keysDown of the previous frame, used to find keys that have just gone down.
     */
    private static int keysDownPrev;
    /**
     * Bits set by keyPressed between frames; paint copies them into keysDown and then drops the
     * ones released.
     */
    private static int keysLatched;
    /**
     * Bits set by keyReleased since the last frame; paint clears them once they have been removed
     * from keysLatched.
     */
    private static int keysReleased;
    /**
     * Keys counted as down for the whole current frame.
     */
    public static int keysDown;
    /**
     * Keys down this frame that were not down the frame before.
     */
    public static int keysPressed;
    /**
     * keysPressed plus the auto-repeat pulses of keyMasks keys held long enough; code that wants
     * repetition reads this instead of keysPressed.
     */
    public static int keysHeld;

    public static Formatter quests;
    public static ItemTable stockTable;
    public static ItemTable itemTable;
    public static Icons skills;

    /**
     * When true, item and equipment counts read as 90 and a debug line is drawn for the first 100
     * frames.
     */
    public static boolean showDebug = false;

    /** Screen touches counted for the open screen; keypad phones have none. */
    public static int touches;
    /** An extra switch of the settings list, toggled by its row 6. */
    public static boolean altSetting;

    public static boolean pausedRequest = false;

    public static int[] levelScores = new int[10];

    public static int[] levelTimes = new int[10];

    /**
     * The Game built last; static helpers reach instance data such as image buffers, units and
     * sound through it.
     */
    public static Game session;

    /**
     * When set, pause calls Settings.setActive(true) and resume calls Settings.setActive(false).
     */
    public static boolean needsAudioRefresh = false;

    /**
     * Frames the debug overlay has been drawn; it stops showing after 100.
     */
    private static int debugFrames = 0;

    /**
     * Shown by the debug overlay as Collide or NoCollide; battleFlag does the same for Battle.
     */
    public static boolean collisionFlag = false;
    public static boolean battleFlag = false;

    /**
     * Two image sets loaded once by setImageBuffers: index 0 feeds the particle sprite, index 1
     * the header, soft keys and menu sprites.
     */
    private ImageBuffer[] imageBuffers;
    /**
     * 198 by 216 image made at loading stage 1 step 0 and handed to Navigator as its back image
     * and graphics.
     */
    private Image canvasImage;
    private Graphics canvasGraphics;
    /**
     * Another 198 by 216 image made by the constructor, the same size drawSprites clips to when
     * fullBuffer is true.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Byte blocks stored as given by setDataBlocks and returned unchanged by the three getters.
     */
    private byte[] dataA;
    private byte[] dataB;
    private byte[] dataC;
    /**
     * Path template for unit sprite files; refreshSlotImages overwrites index 11 with the unit
     * digit, so unit 2 reads /SvcChara002.bsprite. The array is static and shared, so the path is
     * built and loaded in one step.
     */
    public static char[] spritePathChars = {'/', 'S', 'v', 'c', 'C', 'h', 'a', 'r', 'a', '0', '0', '0', '.', 'b', 's', 'p', 'r', 'i', 't', 'e' };

    // Sprite and position related
    private int[] imageSlots = new int[3];
    /**
     * Pairs with imageSlots, which holds the unit index per slot or -1 when free; three slots
     * means at most three unit sprite sets are loaded at once, and getSlotImage finds a unit by
     * scanning imageSlots.
     */
    private ImageBuffer[] slotImages = new ImageBuffer[3];
    /**
     * Number of live entries at the front of sprites; addSprite and removeSprite keep the list
     * packed below it.
     */
    private int spriteCount;
    /**
     * Fixed capacity of 158; addSprite drops sprites once it is full.
     */
    private Sprite[] sprites = new Sprite[158];
    /**
     * Camera offset taken from App.map each frame, or 0,0 when there is no map, and passed to
     * drawSprites.
     */
    private int[] cameraPos = new int[2];
    /**
     * Scratch rectangles for drawSprites: the drawn sprite's rectangle and its overlap with a
     * later sprite.
     */
    private int[] clipRect = new int[4];
    private int[] clipRectOut = new int[4];

    // Particle system
    private int gameMode;
    /**
     * Together with gameMode picks the particle animation; while set, the particle sprite is still
     * drawn after gameMode goes back to 0.
     */
    private boolean modeFlag;
    /**
     * Single sprite on image buffer 0 made by initParticles; startParticles and the particle
     * update in paint need it to exist.
     */
    private Sprite particleSystem;

    // Audio
    private Player[] players = new Player[22];
    /**
     * Index of the track started last, or -1; stopSound clears it only when that player is still
     * started.
     */
    private int currentTrack = -1;
    /**
     * Sound archive read from /SND by loadSound and set back to null in that same call once the
     * entry is extracted.
     */
    private byte[] sndArchive;
    /**
     * Raw bytes of each track, kept only until the player for that track has been created.
     */
    private byte[][] soundData = new byte[22][];
    private String[] soundMimeTypes = new String[22];
    private boolean soundEnabled = true;
    /**
     * Table read by getStateIndex; entries of 22 fall outside the 0 to 21 track range, so
     * loadSound and playSound ignore them.
     */
    private final int[] unitSlotMap = {22, 22, 0, 1, 2, 3, 4, 5, 6, 7, 22, 22, 22, 22, 22, 8, 22, 22,
            22, 22, 22, 22, 22, 22, 22, 22};
    /**
     * Set by pause when a track was playing, telling resume to consider restarting it.
     */
    private boolean resumeTrack = false;
    /**
     * Whether the current track was started with an endless loop count.
     */
    private boolean trackLoops = false;

    // Save data blob
    private byte[] saveBlob;
    /**
     * Payload size read from the blob's first two bytes; readSaveByte returns 0 for offsets at or
     * past it.
     */
    private int saveBlobLength;
    /**
     * Scratch output of isLevelUnlocked: the array index into bitFlags and the bit index within
     * it.
     */
    private int[] unitPos = new int[2];
    /**
     * Written first by serialize, so isValidSave looks at its byte.
     */
    private boolean statsValid;
    /**
     * Counts paint frames, capped at 7199980 and reported by getPlayTicks; it is saved and reset
     * with the other progress fields.
     */
    private int version;
    /**
     * Level number within 100 to 107 while levels remain; advanceLevel sets it to -1 after the
     * last.
     */
    private int currentLevel;
    /**
     * Level that loading stage 1 loads and that the header label shows; advanceLevel moves it with
     * currentLevel only when the two were equal.
     */
    private int nextLevel;
    private int previousLevel;
    /**
     * Three bit arrays of 40, 75 and 100 bytes; isLevelUnlocked addresses only the first, whose
     * 320 bits are filled exactly by 8 levels of 40 bits.
     */
    private byte[][] bitFlags;
    private byte[][] talentBits;
    /**
     * Per-level counter, reset when advanceLevel moves on and read back as 0 to 255.
     */
    private byte stepCounter;
    private short scoreValue;
    private int goldAmount;
    /**
     * Five party units; a position below 0 keeps a unit out of the party, positions 0 to 5 get
     * sprite images, and activateUnit and the level setup use 6 and 7.
     */
    private HeroSlot[] units = new HeroSlot[5];
    private byte flagBits;
    private byte[][] slotItems = new byte[5][3];
    /**
     * Item counts for 32 ids; the low 7 bits are used and capped at 99.
     */
    private byte[] healthValues = new byte[32];
    /**
     * Equipment counts for 245 ids, kept under the same rules as healthValues.
     */
    private byte[] energyValues = new byte[245];
    /**
     * Eight flag bits in one byte, set by setTalentByte and cleared by clearSlotFlags.
     */
    private byte[] slotFlagBytes = new byte[1];
    /**
     * Eight rows of eight item ids; -1 marks a free entry.
     */
    private byte[][] slotContents = new byte[8][8];
    /**
     * 256 flag bits, cleared when loading stage 1 loads a level.
     */
    private byte[] talentFlags = new byte[32];

    // Snapshot state
    private int goldSnapshot;
    /**
     * Together with goldSnapshot (which holds the map id) and the two arrays below, the spawn
     * index, facing, player position and map state captured by snapshotStats; loading stage 1
     * restores the first three when the stage is not initialized.
     */
    private int snapshotC;
    private int snapshotD;
    private int[] snapshotArrayB = new int[4];
    private int[] snapshotArrayA = new int[2];
    private int[] extraSnapshot = new int[8];
    public boolean pendingFlag = true;
    public boolean flagB = true;

    // Constants
    final static int[] levelExpTable;

    /**
     * While true, paint spends each frame on one drawStateTransition step instead of the game;
     * startState sets it, as does a switch from the App state back to the menu.
     */
    static boolean forceRestart;

    /**
     * Step within the current loading stage, advanced once per drawStateTransition call.
     */
    private static int currentState;
    /**
     * Loading stage: 0 prepares menu assets, 1 loads a level and its area, 2 is a short stage with
     * no work.
     */
    private static int stateStage;
    /**
     * Divisor for the progress bar width: 6 for stages 0 and 1, 2 for stage 2.
     */
    private static int stateLimit;
    /**
     * Holds a resource entry only while loading step 6 of stage 0 hands it to the menu buffer.
     */
    private static byte[] loadedBytes;

    static {
        running = true;

        font = new TextRenderer();
        sceneManager = new SceneManager();
        menuHelper = new TextRenderer();
        menuActive = false;
        leftLevel = 70;
        rightLevel = 70;
        fpsEnabled = false;
        keyMasks = new int[]{1024, 2048, 4096, 8192, 4, 256, 16, 64};
        keyHoldCounts = new int[8];
        quests = new Formatter();
        stockTable = new ItemTable(0);
        itemTable = new ItemTable(1);
        skills = new Icons();

        // Experience table read at class load; entry level-1 is the exp needed to leave that
        // level, as getExpForLevel and getExpNeeded read it.
        levelExpTable = (int[]) ImageBuffer.loadArray("/_LVLUPEXPTBL.ARRAY");
        forceRestart = false;

        // Loading starts at stage 0, step 0, with a divisor of six.
        currentState = 0;
        stateStage = 0;
        stateLimit = 6;
        loadedBytes = null;
    }

    /**
     * Runs at loading step 3 of stage 0; the first call also sets the last-drawn soft-key ids to
     * -1 so the bottom strip is drawn on the next frame.
     */
    public static void loadFonts() {
        if (hudFont == null) {
            hudFont = session.imageBuffers[1];
            lastLeftLevel = -1;
            lastRightLevel = -1;
            iconIndex = -1;
        }
        smallFont = session.imageBuffers[1];
    }

    /**
     * Only stores the ids; paint notices the change by comparing them with lastLeftLevel and
     * lastRightLevel.
     */
    public static void setSoftKeys(int lv1, int lv2) {
        leftLevel = lv1;
        rightLevel = lv2;
    }

    /**
     * Sets the text id that the top strip shows (-1 none); in the field, mode 1 draws it greyed.
     */
    public static void setHeader(int idx, int mode) {
        // needsRedraw makes the next frame repaint the 18-pixel strip with the new id.
        iconIndex = idx;
        iconMode = mode;
        needsRedraw = true;
    }

    public static void requestRedraw() {
        // Menu modes 6 and 3 leave the header as it is; paint calls this every frame, so in other
        // modes the header is redrawn each frame.
        if (MenuScreen.current.mode != 6 && MenuScreen.current.mode != 3) {
            needsRedraw = true;
        }
    }

    /**
     * Turns on drawing of the bottom soft-key strip in paint.
     */
    public static void markLevelsChanged(boolean flag) {
        levelsChanged = true;
    }

    public Game() {
        // session is set before anything else so code reached from the constructor can use
        // Game.session.
        session = this;

        // Initialize state
        super.setFullScreenMode(true);
        Util.init();
        // activeState 3 differs from pendingState 0, so the first paint builds the menu scene.
        activeState = 3;
        pendingState = 0;
        Util.postInit();

        // Reset unit/flag data to defaults
        resetUnits(false);

        // Create back buffer for off-screen rendering
        backBuffer = Image.createImage(198, 216);
        backGraphics = backBuffer.getGraphics();

        // Reset asset slot tracking
        Util.fill(imageSlots, 0, imageSlots.length, -1);
    }

    // Called when the canvas is shown again; resumes a looping music track
    public final void resume() {
        // Guarded by paused, so a second showNotify does not restart music twice.
        if (paused) {
            paused = false;

            // Buys one full-map and header redraw frame after coming back.
            Game.repaintDepth++;

            if (Game.needsAudioRefresh) {
                Settings.setActive(false);
            }

            // Only a looping music track (9 to 21) is restarted, and not while GameScreen is in
            // mode 6; any other remembered track is forgotten so it cannot play later.
            if (this.resumeTrack && this.soundEnabled && this.currentTrack != -1) {
                if (this.isMusicTrack(this.currentTrack) && this.trackLoops && GameScreen.getMode() != 6) {
                	this.playSound(this.currentTrack, this.trackLoops);
                } else {
                    this.currentTrack = -1;
                    this.trackLoops = false;
                }
                this.resumeTrack = false;
            }

        }
    }

    // Called when the canvas is hidden; stops the current track and remembers it
    public final void pause() {
        // Keys are cleared so nothing stays pressed while the canvas is hidden.
        if (!paused) {
            resetKeyState();
            paused = true;

            if (Game.needsAudioRefresh) {
                Settings.setActive(true);
            }

            // stopSound clears currentTrack and trackLoops, so both are saved before the call and
            // put back after it, letting resume replay the same track.
            if (this.soundEnabled && this.currentTrack != -1) {
                boolean looping = this.trackLoops;
                int savedTrack = this.currentTrack;
                this.stopSound();
                this.currentTrack = savedTrack;
                this.trackLoops = looping;
                this.resumeTrack = true;
            }
        }
    }

    /**
     * Entering the settings list shows its header (text 69) and stops the music; App.resume plays
     * it again.
     */
    public final void openSettings() {
        Game.setHeader(69, 0);
        this.stopMusic();
    }

    /** Leaving the help gives the header back to the settings list (text 69). */
    public final void closeHelp() {
        Game.setHeader(69, 0);
    }

    /**
     * Stops the playing track, then deallocates and closes every player.
     */
    public final void shutdownAudio() {
        this.stopSound();
        this.releaseSounds();
    }

    // Called when the canvas becomes visible
    protected final void showNotify() {
        // When coming back from pause, resume adds one repaint request and this adds another, so
        // two full redraw frames follow.
        this.resume();
        Game.repaintDepth++;
    }

    // Called when the canvas is hidden
    protected final void hideNotify() {
        // Sound is stopped and keys cleared before the scene hears that it is hidden.
        this.pause();
        if (currentScene != null) {
            currentScene.onHide();
        }
    }

    /**
     * Clears every key mask and hold count, so no key reads as down or held until it is pressed
     * again.
     */
    public static void resetKeyState() {
        Util.fill(keyHoldCounts, 0, keyHoldCounts.length, 0);
        Game.keysDownPrev = 0;
        Game.keysLatched = 0;
        Game.keysReleased = 0;
        Game.keysDown = 0;
        Game.keysPressed = 0;
        Game.keysHeld = 0;
    }

    /**
     * Only latches the bit; paint turns latched bits into keysDown at the start of the next frame,
     * so input is sampled once per frame.
     */
    protected final void keyPressed(int keyCode) {
        Game.keysLatched |= Game.keyToMask(keyCode);
    }

    /**
     * Releases are recorded apart from the latch so a key pressed and released between two frames
     * still reads as down for one frame.
     */
    protected final void keyReleased(int keyCode) {
        Game.keysReleased |= Game.keyToMask(keyCode);
    }

    /**
     * Maps a key code to one bit: the MIDP digit keys 48 to 57 give bits 0 to 9, codes 1 to 7 give
     * bits 10 to 16 with 6 mapped to 65536 and 7 to 32768, 35 (KEY_POUND) gives 524288 and 42
     * (KEY_STAR) 262144. Negative codes are folded first, so -5 and 5 both give 16384. Other codes
     * give 0 and are ignored.
     */
    private static int keyToMask(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 1: {
                return 1024;
            }
            case 6: {
                return 65536;
            }
            case 2: {
                return 2048;
            }
            case 7: {
                return 32768;
            }
            case 5: {
                return 16384;
            }
            case 3: {
                return 4096;
            }
            case 4: {
                return 8192;
            }
            case 35: {
                return 524288;
            }
            case 42: {
                return 262144;
            }
        }
        return 0;
    }

    protected final void paint(Graphics graphics) {
        // While loading is pending the whole frame is one drawStateTransition step; once it
        // returns false, forceRestart is cleared and the normal frame goes on in this same call.
        if (forceRestart && (forceRestart = drawStateTransition(graphics))) {
            return;
        }
        // A paint that starts while another is still running returns at once, so frame state is
        // not advanced twice.
        if (painting) {
            return;
        }
        painting = true;

        try {
            // keysDown takes everything latched since the last frame and only then are released
            // keys removed from the latch, so a key pressed and released within one frame is down
            // for exactly this frame.
            keysDownPrev = keysDown;
            keysDown = keysLatched;
            keysLatched &= (~keysReleased);
            keysReleased = 0;

            // Newly pressed keys; held keys are added as auto-repeat below
            keysHeld = keysPressed = keysDown & (~keysDownPrev);
            // A new press restarts that key's hold count, so repeat timing runs from the press.
            for (int i = 0; i < keyMasks.length; i++) {
                if ((keysPressed & keyMasks[i]) != 0) {
                    keyHoldCounts[i] = 0;
                }
            }
            // Hold counts rise at the end of each frame a key is down, so a key pressed on frame 0
            // first repeats when its count reaches 6 and again at 9, 12 and so on.
            for (int i = 0; i < keyMasks.length; i++) {
                if (keyHoldCounts[i] > 5 && keyHoldCounts[i] % 3 == 0) {
                    keysHeld |= keyMasks[i];
                }
            }

            // A requested state change tears down the old scene first: it is unlinked, disposed,
            // all sound players are released and a collection is run before the new scene is
            // built.
            if (pendingState != activeState) {
                if (currentScene != null) {
                    sceneManager.remove(currentScene);
                    currentScene.dispose();
                    currentScene = null;
                    session.releaseSounds();
                    System.gc();
                }
                // Returning to the menu from state 1 passes progress 1 and sets forceRestart; with
                // the stage and step reset to 0, the stage 0 loading steps run on the following
                // frames.
                if (pendingState == 0) {
                    int progress = 0;
                    if (activeState == 1) {
                        progress = 1;
                        forceRestart = true;
                    }
                    currentScene = new MenuScreen(progress);

        			stateStage = 0;
    	    		currentState = 0;

                } else if (pendingState == 1) {
                    // pendingState 1 builds the App scene with the flag given to changeState.
                    currentScene = new App(stateFlag);
                }
                // Append the new scene to the end of the scene list
                if (sceneManager.head == null) {
                    // The list is walked to its tail so the new scene updates and draws after the
                    // ones already there.
                    sceneManager.head = currentScene;
                } else {
                    ScreenBase last;
                    for (last = sceneManager.head; last.next != null; last = last.next) {}
                    last.next = currentScene;
                    currentScene.previous = last;
                }
                activeState = pendingState;
            }
            // Update order is the head, then the chain under its firstChild, then the chain after
            // it; the paint and overlay passes below follow the same order.
            if (sceneManager.head != null) {
                sceneManager.head.update();
                sceneManager.updateAll(sceneManager.head.firstChild);
                sceneManager.updateAll(((ScreenBase) sceneManager.head).next);
            }
            // With dialogType 0 each of the two boxes steps by its boxStates value: 1 becomes 3
            // when its animation ends, 2 becomes 0 and opens any queued text, and 3 reads keys.
            if (menuHelper.dialogType == 0) {
                for (int box = 0; box < 2; ++box) {
                    if (menuHelper.boxStates[box] == 1) {
                        if (menuHelper.boxes[box].isAnimFinished()) {
                            menuHelper.boxStates[box] = 3;
                        }
                        // Marking the bounds before and after update repaints both the area the
                        // box left and the area it moved into.
                        Navigator.screen.markDirty(menuHelper.boxes[box].bounds);
                        menuHelper.boxes[box].update();
                        Navigator.screen.markDirty(menuHelper.boxes[box].bounds);
                    } else if (menuHelper.boxStates[box] == 2) {
                        // Queued text opens only once the closing animation is done, so the box is
                        // not reused while still closing.
                        if (menuHelper.boxes[box].isAnimFinished()) {
                            menuHelper.boxStates[box] = 0;
                            if (menuHelper.queued[box]) {
                                menuHelper.open(menuHelper.queuedText[box], menuHelper.queuedSpeaker[box], menuHelper.queuedPortrait[box], menuHelper.queuedMode[box]);
                                menuHelper.queued[box] = false;
                            }
                        }
                        Navigator.screen.markDirty(menuHelper.boxes[box].bounds);
                        menuHelper.boxes[box].update();
                        Navigator.screen.markDirty(menuHelper.boxes[box].bounds);
                    }
                    if (menuHelper.boxStates[box] == 3) {
                        if (box == 0) {
                            menuHelper.cursor.setPosition(168, 172);
                        } else {
                            menuHelper.cursor.setPosition(196, 64);
                        }
                        // 16416 is 16384 plus 32, the masks keyToMask gives for code 5 and digit
                        // key 5; either turns the page. A negative next page ends the text: the
                        // cursor hides and the box closes when autoClose is set.
                        if ((keysPressed & 16416) != 0) {
                            menuHelper.nextPage[box] = menuHelper.pages[box].advance(menuHelper.currentPage[box]);
                            if (menuHelper.nextPage[box] < 0) {
                                menuHelper.showCursor[box] = false;
                                if (menuHelper.autoClose[box]) {
                                    menuHelper.close(box);
                                }
                                continue;
                            }
                            menuHelper.currentPage[box] = menuHelper.nextPage[box];
                            continue;
                        }
                        if (!menuHelper.showCursor[box]) continue;
                        menuHelper.cursor.update();
                        continue;
                    }
                }
            } else {
                // Other dialog types use only box 0: type 1 closes on those keys, type 4 ignores
                // keys, type 3 turns pages with advance and the rest with advanceIn and the dialog
                // font; running past the last page sets dialogType to 0 and marks the area for
                // redraw.
                if ((keysPressed & 16416) != 0) {
                    if (menuHelper.dialogType == 1) {
                        menuHelper.dialogType = 0;
                        Navigator.screen.markDirty(menuHelper.area);
                    } else if (menuHelper.dialogType != 4) {
                        if (menuHelper.dialogType == 3) {
                            menuHelper.nextPage[0] = menuHelper.pages[0].advance(menuHelper.currentPage[0]);
                        } else {
                            menuHelper.nextPage[0] = menuHelper.pages[0].advanceIn(menuHelper.font, menuHelper.currentPage[0]);
                        }
                        if (menuHelper.nextPage[0] < 0) {
                            menuHelper.dialogType = 0;
                            Navigator.screen.markDirty(menuHelper.area);
                        } else {
                            menuHelper.currentPage[0] = menuHelper.nextPage[0];
                        }
                    }
                }
                // tick counts frames for type 4, which turns a page on its own every 60 frames.
                ++menuHelper.tick;
                if (menuHelper.dialogType == 4 && menuHelper.tick % 60 == 0) {
                    menuHelper.nextPage[0] = menuHelper.pages[0].advanceIn(menuHelper.font, menuHelper.currentPage[0]);
                    if (menuHelper.nextPage[0] < 0) {
                        menuHelper.dialogType = 0;
                        Navigator.screen.markDirty(menuHelper.area);
                    } else {
                        menuHelper.currentPage[0] = menuHelper.nextPage[0];
                        Navigator.screen.markDirty(menuHelper.area);
                    }
                }
                menuHelper.cursor.update();
            }
            // Particles run until their animation ends, redrawing the whole map each frame
            // meanwhile.
            if (gameMode != 0) {
                if (particleSystem.isAnimFinished()) {
                    gameMode = 0;
                } else {
                    particleSystem.update();
                }
                App.map.markDirty(Navigator.fullScreenRect);
            }
            // Hold counts grow each frame a repeat key is down and drop to 0 when it is up; the
            // repeat check above reads them on the next frame.
            for (int k = 0; k < keyMasks.length; ++k) {
                if ((keysDown & keyMasks[k]) != 0) {
                    ++keyHoldCounts[k];
                    continue;
                }
                keyHoldCounts[k] = 0;
            }
            // Play counter grows by one per frame up to 7199980 and stays there.
            if (version < 7199980) {
                ++version;
            }
            // While repaint requests remain, the full map and the header are redrawn; one request
            // is used up at the end of each frame.
            if (repaintDepth > 0) {
                if (App.map != null) {
                    App.map.markDirty(Navigator.fullScreenRect);
                }
                Game.requestRedraw();
            }
            Game.graphics = graphics;
            // Everything below draws inside the 176 by 208 screen area.
            graphics.setClip(0, 0, 176, 208);
            ImageBuffer.setTarget(Game.graphics);
            // Sprite areas are refreshed before the scenes paint, and the sprites themselves are
            // drawn between the scenes' base paint and their overlays.
            refreshSprites();
            if (sceneManager.head != null) {
                sceneManager.head.paint();
                sceneManager.paintAll(sceneManager.head.firstChild);
                sceneManager.paintAll(((ScreenBase) sceneManager.head).next);
            }
            if (App.map == null) {
                this.cameraPos[1] = 0;
                this.cameraPos[0] = 0;
            } else {
                App.map.getCameraPosition(this.cameraPos);
            }
            // Sprites are offset by the camera so they line up with the map the scenes drew.
            this.drawSprites(Game.graphics, this.cameraPos[0], this.cameraPos[1], false);
            if (sceneManager.head != null) {
                sceneManager.head.paintOverlay();
                sceneManager.paintOverlayAll(sceneManager.head.firstChild);
                sceneManager.paintOverlayAll(((ScreenBase) sceneManager.head).next);
            }
            TextRenderer dialog = menuHelper;
            Game.graphics.setClip(0, 0, 176, 208);
            // backgroundType 2 and 3 draw a frame and centre box 0's text on it; any other nonzero
            // type centres the text at 90,99.
            if (dialog.backgroundType != 0) {
                if (dialog.backgroundType == 2) {
                    dialog.images.drawFrame(83, 0, 0, 0);
                    dialog.pages[0].draw(Game.graphics, dialog.font, dialog.currentPage[0], 90, dialog.images.getModuleY(83, 0) + dialog.images.getFrameHeight(83) / 2, 3);
                } else if (dialog.backgroundType == 3) {
                    dialog.images.drawFrame(68, 176 - dialog.images.frameWidth(68) >> 1, 0, 0);
                    dialog.pages[0].draw(Game.graphics, dialog.font, dialog.currentPage[0], 90, dialog.images.getModuleY(68, 0) + dialog.images.getFrameHeight(68) / 2, 3);
                } else {
                    dialog.pages[0].draw(Game.graphics, dialog.font, dialog.currentPage[0], 90, 99, 3);
                }
            }
            if (dialog.dialogType == 0) {
                for (int box = 0; box < 2; ++box) {
                    if (dialog.boxStates[box] == 0) continue;
                    // Box height is whole rows of frame 141: 36 pixels' worth plus one row, at
                    // least 4 rows. With 10-pixel rows that is 4 rows, 40 pixels, and box 0's top
                    // at 190-40-30 = 120.
                    int rowHeight = dialog.images.getFrameHeight(141);
                    int rows = 36 / rowHeight + 1;
                    if (rows < 4) {
                        rows = 4;
                    }
                    int boxHeight = rowHeight * rows;
                    int[] rect = new int[4];
                    if (box == 0) {
                        rect[0] = 0;
                        rect[1] = 190 - boxHeight - 30;
                        rect[2] = 176;
                        rect[3] = rect[1] + 190;
                    } else {
                        rect = dialog.boxes[box].getBounds();
                    }
                    // Box 1 uses the rectangle reported by its own animation; the normalized
                    // result becomes the bounds that update marks dirty.
                    Util.normalizeRect(rect);
                    dialog.boxes[box].bounds = rect;
                    // Rows of frame 141 are stacked from 30 pixels below the top, then frame 144
                    // caps the top and frame 143 the bottom.
                    int rowY = rect[1] + 30;
                    int topY = rect[1] + 30;
                    for (int row = 0; row < rows; row++) {
                        dialog.images.drawFrame(141, 0, rowY, 0);
                        rowY += rowHeight;
                    }
                    dialog.images.drawFrame(144, 0, topY, 0);
                    dialog.images.drawFrame(143, 0, rowY, 0);
                    int textY = rect[1] + 30;
                    if (dialog.speakerIds[box] < 40) {
                        // Speaker name tag sized to the name's width
                        font.getStringRange(0 + dialog.speakerIds[box], font.range);
                        // Speaker ids below 40 get a name tag: frame 145 is placed from the name's
                        // measured width and the name is drawn inside it.
                        int nameWidth = TextFlow.measureWidth(font.font, font.range[0], font.range[1]);
                        dialog.images.drawFrame(145, nameWidth + 4 + 5, topY - 9, 0);
                        font.drawText(0 + dialog.speakerIds[box], 4, topY - 14, 0, 4);
                    }
                    int textX = rect[0] + 8;
                    textY++;
                    // Text wraps at 160 pixels, starting 8 pixels in and one pixel below the first
                    // row.
                    dialog.pages[box].drawWrapped(Game.graphics, dialog.font, dialog.currentPage[box], textX, textY, 160);
                    // The page cursor shows only while the box is in state 3 and showCursor is
                    // still set.
                    if (dialog.boxStates[box] != 3 || !dialog.showCursor[box]) continue;
                    dialog.cursor.draw(Game.graphics);
                }
            } else if (dialog.dialogType == 1) {
                // Type 1 draws one message centred on frame 1 instead of paged text.
                dialog.images.drawFrame(1, 0, 125, 0);
                dialog.pages[0].setPage(0);
                TextFlow.drawParagraph(dialog.message, 0, dialog.messageLength, 0 + (dialog.images.frameWidth(1) >> 1), 139, 3, 160);
                dialog.cursor.draw(Game.graphics);
            } else if (dialog.dialogType == 2) {
                dialog.images.drawFrame(67, 0, 0, 0);
                dialog.pages[0].drawLeft(Game.graphics, dialog.font, dialog.currentPage[0], 8, 65, 0);
                dialog.cursor.setPosition(166, 89);
                dialog.cursor.draw(Game.graphics);
            } else if (dialog.dialogType == 3) {
                dialog.images.drawFrame(67, 0, 0, 0);
                dialog.pages[0].drawLeft(Game.graphics, dialog.font, dialog.currentPage[0], 8, 65, 0);
                // Type 3 puts the cursor 10 pixels above the bottom of frame 67 rather than at the
                // fixed spot type 2 uses.
                int cursorY = dialog.images.getFrameTop(67) + dialog.images.getFrameHeight(67) - 10;
                dialog.cursor.setPosition(166, cursorY);
                dialog.cursor.draw(Game.graphics);
            } else if (dialog.dialogType != 5 && dialog.dialogType == 4) {
                dialog.pages[0].draw(Game.graphics, dialog.font, dialog.currentPage[0], 90, 99, 1);
            }
            // The particle sprite stays visible after its animation ends when startParticles was
            // given true.
            if (gameMode != 0 || this.modeFlag) {
                particleSystem.draw(Game.graphics);
            }
            // Asks for a header redraw every frame; requestRedraw refuses it in menu modes 6 and
            // 3.
            Game.requestRedraw();
            // Header and soft keys are drawn only after loadFonts has run.
            if (Game.smallFont != null) {
                // Header text y is frame 54's module 4 y plus 18.
                int textY = Game.smallFont.getModuleY(54, 4) + 18;
                if (Game.needsRedraw) {
                    // The header strip covers the top 18 pixels.
                    Game.graphics.setClip(0, 0, 176, 18);
                    if (App.stage != null) {
                        // Stage state 2 draws the header only when a text id is set; states -1, 0,
                        // 3 and 11 draw nothing there; other states draw the frame and then the
                        // set text, a level label for map ids 14 and up, or the area name.
                        if (App.stage.getState() == 3) {
                            Game.graphics.setColor(0);
                            Game.graphics.fillRect(0, 0, 176, 0);
                        } else if (App.stage.getState() == 2) {
                            if (Game.iconIndex >= 0) {
                                Game.graphics.setColor(0);
                                Game.graphics.fillRect(0, 0, 176, 18);
                                Game.hudFont.drawFrame(54, (176 - Game.smallFont.frameWidth(54)) / 2, 18, 0);
                                if (Game.iconMode == 0) {
                                    font.drawText(Game.iconIndex, 88, textY, 0, 1);
                                } else if (Game.iconMode == 1) {
                                    font.drawText(Game.iconIndex, 88, textY, 4, 1);
                                }
                            }
                        } else if (App.stage.getState() == -1 || App.stage.getState() == 0) {
                            Game.graphics.setColor(0);
                            Game.graphics.fillRect(0, 0, 176, 0);
                        } else if (App.stage.getState() == 11) {
                            Game.graphics.setColor(0);
                            Game.graphics.fillRect(0, 0, 176, 0);
                        } else {
                            Game.graphics.setColor(0);
                            Game.graphics.fillRect(0, 0, 176, 18);
                            Game.hudFont.drawFrame(54, (176 - Game.hudFont.frameWidth(54)) / 2, 18, 0);
                            if (Game.iconIndex >= 0) {
                                if (Game.iconMode == 0) {
                                    font.drawText(Game.iconIndex, 88, textY, 0, 1);
                                } else if (Game.iconMode == 1) {
                                    font.drawText(Game.iconIndex, 88, textY, 4, 1);
                                }
                            } else if (App.stage.getMapId() >= 14) {
                                // Builds the label in the shared char buffer: text 107 for levels
                                // below 200 or 108 otherwise, then text 43, then the level number;
                                // nothing is drawn if formatNumber returns null.
                                char[] text = Util.sharedChars();
                                int level = session.nextLevel;
                                int labelId = (level < 200) ? 107 : 108;
                                int length = font.appendText(labelId, text, 0);
                                length += font.appendText(43, text, length);
                                char[] number = quests.formatNumber(level);
                                if (number != null) {
                                    System.arraycopy(number, 0, text, length, number.length);
                                    length += number.length;
                                    font.drawChars(text, 0, length, 88, textY, 0, 1);
                                }
                            } else {
                                font.drawText(Formatter.getAreaNameId(App.stage.getMapId()), 88, textY, 0, 1);
                            }
                        }
                    } else if (Game.iconIndex >= 0) {
                        // Without a stage the header shows only a set text id.
                        Game.graphics.setColor(0);
                        Game.graphics.fillRect(0, 0, 176, 18);
                        Game.hudFont.drawFrame(54, (176 - Game.hudFont.frameWidth(54)) / 2, 18, 0);
                        font.drawText(Game.iconIndex, 88, textY, 0, 1);
                    }
                    if (Game.showDebug && Game.debugFrames < 100) {
                        Game.hudFont.drawFrame(85, 0, 0, 0);
                    }
                }
                // The bottom strip redraws when enabled and either the header was redrawn this
                // frame or a label id changed since it was last drawn.
                if (Game.levelsChanged && (Game.needsRedraw || Game.lastLeftLevel != Game.leftLevel || Game.lastRightLevel != Game.rightLevel)) {
                    // The clip limits the strip to the bottom 16 pixels, so the full-screen fills
                    // below paint only that band.
                    Game.graphics.setClip(0, 192, 176, 16);
                    if (App.stage != null && App.stage.getState() == 11) {
                        Game.graphics.setColor(0);
                        Game.graphics.fillRect(0, 0, 176, 208);
                    } else if (App.stage != null && (App.stage.getState() == -1 || App.stage.getState() == 0)) {
                        Game.graphics.setColor(0);
                        Game.graphics.fillRect(0, 0, 176, 208);
                    } else {
                        // Frame 126 is the strip itself; each side's frame 125 is skipped while
                        // that side's id is 70, the right one drawn at x 176 with last argument 1.
                        Game.hudFont.drawFrame(126, 0, 12, 0);
                        if (70 != Game.leftLevel) {
                            Game.hudFont.drawFrame(125, 0, 8, 0);
                        }
                        if (70 != Game.rightLevel) {
                            Game.hudFont.drawFrame(125, 176, 8, 1);
                        }
                        // Recording the drawn ids keeps the strip from redrawing until an id
                        // changes or the header is redrawn.
                        Game.lastLeftLevel = Game.leftLevel;
                        Game.lastRightLevel = Game.rightLevel;
                        font.drawText(Game.leftLevel, 20, 194, 0, 1);
                        font.drawText(Game.rightLevel, 156, 194, 0, 1);
                    }
                }
                // Cleared only inside the font check, so a redraw request stays pending until
                // loadFonts has run.
                Game.needsRedraw = false;
            }
            // The debug overlay writes the collision and battle flags over the top of the screen
            // for the first 100 frames with showDebug set.
            if (Game.showDebug && Game.debugFrames < 100) {
                Game.graphics.setClip(0, 0, 176, 208);
                Game.graphics.setColor(16711680);
                String s1 = (Game.collisionFlag ? " " : "No") + "Collide";
                String s2 = s1 + " | " + (Game.battleFlag ? " " : "No") + "Battle";
                Game.graphics.drawString("--SubMap = 0", 5, 10, Graphics.TOP | Graphics.LEFT);
                Game.graphics.drawString(s2, 88, 10, Graphics.TOP | Graphics.LEFT);
                ++Game.debugFrames;
            }
            if (this.currentTrack != -1) {
                this.players[this.currentTrack].getDuration();
            }
            // Drawing targets are cleared so nothing draws into this frame's Graphics after paint
            // returns.
            Game.graphics = null;
            ImageBuffer.setTarget(null);
            if (repaintDepth > 0) {
                --repaintDepth;
            }
        }
        catch (Exception e) {
        }
        // Reset after the catch so a failing frame does not block later paints.
        painting = false;
    }

    public final void run() {
        try {
            // While the canvas is shown and not paused, paint is requested and run to completion
            // through serviceRepaints, then the thread yields until 50 ms have passed since the
            // frame started.
            while (running) {
                if (((Displayable) this).isShown()) {
                    if (paused) {
                        Thread.yield();
                        continue;
                    }
                    Game.lastFrameTime = System.currentTimeMillis();
                    super.repaint();
                    super.serviceRepaints();
                    // The URL left by Settings is taken and cleared before platformRequest, so it
                    // is requested at most once even if the call throws.
                    if (Settings.pendingUrl != null) {
                        try {
                            String url = Settings.pendingUrl;
                            Settings.pendingUrl = null;
                            ((MIDlet) GloftNNJA.app).platformRequest(url);
                        }
                        catch (Exception e) {}
                    }
                    while (true) {
                        long elapsed;
                        Thread.yield();
                        // A negative elapsed time, as from a clock set back, ends the wait instead
                        // of stalling it.
                        if ((elapsed = System.currentTimeMillis() - Game.lastFrameTime) >= 0 && elapsed < 50) continue;
                        break;
                    }
                }
            }
            // Once running is cleared the scene is unlinked, then the MIDlet is destroyed and
            // reports itself destroyed.
            if (currentScene != null) {
                sceneManager.remove(currentScene);
                currentScene = null;
            }

            GloftNNJA.app.destroyApp(true);
            ((MIDlet) GloftNNJA.app).notifyDestroyed();
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Only records the request; paint applies it at the start of its next normal frame.
     */
    public static void changeState(int state, boolean flag) {
        pendingState = state;
        stateFlag = flag;
    }

    /**
     * Stores the three arrays by reference; the getters hand the same arrays back.
     */
    public final void setDataBlocks(byte[] dataA, byte[] dataB, byte[] dataC) {
        this.dataA = dataA;
        this.dataB = dataB;
        this.dataC = dataC;
    }

    public final byte[] getDataA() {
        return this.dataA;
    }

    public final byte[] getDataB() {
        return this.dataB;
    }

    public final byte[] getDataC() {
        return this.dataC;
    }

    /**
     * Only the first call loads; later calls keep the existing buffers and ignore their arguments.
     */
    public final void setImageBuffers(byte[] primary, byte[] secondary) {
        if (this.imageBuffers == null) {
            this.imageBuffers = new ImageBuffer[2];
            for (int i = 0; i < 2; ++i) {
                this.imageBuffers[i] = new ImageBuffer();
            }
            this.imageBuffers[0].load(primary, 0);
            this.imageBuffers[1].load(secondary, 0);
        }
    }

    public final Image getCanvasImage() {
        return this.canvasImage;
    }

    public final Graphics getCanvasGraphics() {
        return this.canvasGraphics;
    }

    public final ImageBuffer getImageBufferA() {
        return this.imageBuffers[0];
    }

    public final ImageBuffer getHudImage() {
        return this.imageBuffers[1];
    }

    /**
     * Frees the slots of units whose position lies outside 0 to 5, then gives each unit inside
     * that range a slot if it has none, loading its sprite file into the first free one. Freeing
     * first makes room before new units are placed.
     */
    public final void refreshSlotImages() {
        int state;
        for (int i = 0; i < 5; i++) {
            state = session.getUnitState(i);
            if (state >= 0 && state <= 5)
                continue;
            for (int j = 0; j < this.imageSlots.length; ++j) {
                if (this.imageSlots[j] != i) continue;
                this.imageSlots[j] = -1;
                this.slotImages[j] = null;
            }
        }

        for (int i = 0; i < 5; i++) {
            state = session.getUnitState(i);
            if (state < 0 || state > 5)
                continue;
            int j = -1;
            int k = 0;
            // The scan stops at the unit's own slot; reaching the end means it has none, and j
            // keeps the first free slot seen on the way.
            while (k < this.imageSlots.length && this.imageSlots[k] != i) {
                if (this.imageSlots[k] == -1 && j < 0) {
                    j = k;
                }
                ++k;
            }
            if (k < this.imageSlots.length)
                continue;
            this.imageSlots[j] = i;
            this.slotImages[j] = new ImageBuffer();
            // i + 48 turns unit index 0 to 4 into the digit character '0' to '4'.
            spritePathChars[11] = (char) (i + 48);
            byte[] data = Util.loadResource(new String(spritePathChars));
            this.slotImages[j].loadFlagged(data, 0, true);
        }
    }

    /**
     * True when at least one slot image reports itself loaded.
     */
    public final boolean isAnySlotLoaded() {
        boolean loaded = false;
        for (int i = 0; i < this.imageSlots.length; ++i) {
            if (this.slotImages[i] == null || !this.slotImages[i].isLoaded()) continue;
            loaded = true;
        }
        return loaded;
    }

    /**
     * Returns null when the unit has no slot.
     */
    public final ImageBuffer getSlotImage(int unit) {
        for (int i = 0; i < this.imageSlots.length; ++i) {
            if (this.imageSlots[i] != unit) continue;
            return this.slotImages[i];
        }
        return null;
    }

    public final void refreshSprites() {
        for (int i = 0; i < this.spriteCount; ++i) {
            this.sprites[i].updateArea();
        }
    }

    /**
     * Sorts by depth, draws from low to high depth, and for each sprite that render reports as
     * drawn, asks the map to redraw its overlap with every later sprite.
     */
    public final void drawSprites(Graphics g, int offsetX, int offsetY, boolean fullBuffer) {
        Game.sortSprites(this.sprites, 0, this.spriteCount - 1);
        if (fullBuffer) {
            // fullBuffer clips to the 198 by 216 buffer size, otherwise to 180 by 198.
            g.setClip(0, 0, 198, 216);
        } else {
            g.setClip(0, 0, 180, 198);
        }
        for (int i = 0; i < this.spriteCount; ++i) {
            if (!this.sprites[i].render(g, offsetX, offsetY, fullBuffer)) continue;
            this.sprites[i].getRect(this.clipRect);
            for (int j = i + 1; j < this.spriteCount; ++j) {
                if (!this.sprites[j].intersects(this.clipRect, this.clipRectOut)) continue;
                App.map.redrawRect(this.clipRectOut);
            }
        }
    }

    /**
     * A null sprite, one already listed, or a full list leave the list unchanged.
     */
    public final void addSprite(Sprite s) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i] != s) continue;
            return;
        }
        if (this.sprites.length > this.spriteCount) {
            this.sprites[this.spriteCount++] = s;
        }
    }

    /**
     * The last entry moves into the freed index, so order is not kept; drawSprites sorts again
     * before each draw.
     */
    public final void removeSprite(Sprite s) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i] != s) continue;
            if (this.spriteCount - 1 > i) {
                this.sprites[i] = this.sprites[this.spriteCount - 1];
                this.sprites[this.spriteCount - 1] = null;
            } else {
                this.sprites[i] = null;
            }
            --this.spriteCount;
            return;
        }
    }

    // Quicksort by depth; recurses on the left part and loops on the right part
    public static void sortSprites(Sprite[] list, int lo, int hi) {
        // One partition per loop pass: lo and hi close in from both ends, moving entries into the
        // hole left by the pivot until they meet where the pivot goes, giving ascending getDepth
        // order. With hi below lo, as for an empty list, no depth is compared, so drawing zero
        // sprites works.
        while (true) {
            int origLo = lo;
            int origHi = hi;
            Sprite pivot = list[lo];
            while (lo < hi) {
                while (list[hi].getDepth() >= pivot.getDepth() && lo < hi) {
                    --hi;
                }
                if (lo != hi) {
                    list[lo] = list[hi];
                    ++lo;
                }
                while (list[lo].getDepth() <= pivot.getDepth() && lo < hi) {
                    ++lo;
                }
                if (lo == hi) continue;
                list[hi] = list[lo];
                --hi;
            }
            list[lo] = pivot;
            int mid = lo;
            lo = origLo;
            hi = origHi;
            // The left part is sorted by recursion and the right part by the next loop pass, so
            // recursion happens only on the left side.
            if (lo < mid) {
                Game.sortSprites(list, lo, mid - 1);
            }
            if (hi <= mid) break;
            lo = mid + 1;
        }
    }

    // Creates the particle sprite from the first image buffer
    public final void initParticles() {
        // Only the first call creates the sprite; setImageBuffers must have run before it.
        if (this.particleSystem == null) {
            ImageBuffer buffer = session.imageBuffers[0];
            this.particleSystem = new Sprite(buffer, 0, 0);
        }
    }

    /**
     * Ends the effect without touching its animation; isModeIdle is true afterwards.
     */
    public final void resetParticles() {
        this.gameMode = 0;
        this.modeFlag = false;
    }

    /**
     * The animation index is 0, 2, 4 or 16 for modes 1 to 4 (0 for any other mode), plus 1 when
     * flag is false; mode 3 without the flag plays animation 5.
     */
    public final void startParticles(int mode, boolean flag) {
        this.gameMode = mode;
        this.modeFlag = flag;
        int animTypeIdx = 0;
        if (this.gameMode == 1) {
            animTypeIdx = 0;
        } else if (this.gameMode == 2) {
            animTypeIdx = 2;
        } else if (this.gameMode == 3) {
            animTypeIdx = 4;
        } else if (this.gameMode == 4) {
            animTypeIdx = 16;
        }
        if (!this.modeFlag) {
            ++animTypeIdx;
        }
        this.particleSystem.setAnimation(animTypeIdx);
    }

    public final boolean isGameModeActive() {
        if (this.gameMode != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the effect has finished but its sprite is still drawn because modeFlag is set.
     */
    public final boolean isModeOnly() {
        if (this.gameMode == 0 && this.modeFlag) {
            return true;
        }
        return false;
    }

    public final boolean isModeIdle() {
        if (this.gameMode == 0 && !this.modeFlag) {
            return true;
        }
        return false;
    }

    /**
     * The index is taken modulo 26, the table length: 15 gives 8, and 28 gives entry 2, which is
     * 0.
     */
    public final int getStateIndex(int i) {
        return this.unitSlotMap[i % this.unitSlotMap.length];
    }

    /**
     * Turning sound on does not restart a stopped track; it only sets volume 100 on the current
     * player if it is prefetched or started.
     */
    public final void setSoundEnabled(boolean flag) {
        this.soundEnabled = flag;
        if (!this.soundEnabled) {
            this.stopSound();
        } else {
            this.startPlayers();
        }
    }

    public final boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    /**
     * 300 and 400 are the Player states PREFETCHED and STARTED; in any other state the volume is
     * left as is.
     */
    private void startPlayers() {
        if (this.currentTrack != -1 && this.players[this.currentTrack] != null) {
            int n = this.players[this.currentTrack].getState();
            VolumeControl volume = (VolumeControl) this.players[this.currentTrack].getControl("VolumeControl");
            if (n == 300 || n == 400) {
                volume.setLevel(100);
            }
        }
    }

    /**
     * True only while the current track's player is STARTED (400).
     */
    private boolean isTrackPlaying() {
        if (this.currentTrack != -1 && this.players[this.currentTrack] != null) {
            if (this.players[this.currentTrack].getState() == 400) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Tracks 9 to 21 count as music, 0 to 8 as effects.
     */
    private static boolean isMusicTrack(int trackIdx) {
        if (trackIdx < 9 || trackIdx >= 22) {
            return false;
        }
        return true;
    }

    public final void loadSound(int trackIdx) {
        // Indexes outside 0 to 21, including the 22 that getStateIndex can give, do nothing.
        if (trackIdx >= 22 || trackIdx < 0) {
            return;
        }
        try {
            // Raw data is extracted from the /SND archive only when not already present; the
            // archive is kept just for this extraction when it had to be read here.
            if (this.soundData[trackIdx] == null) {
                byte[][] allData = this.soundData;
                boolean closeArchive = false;
                if (this.sndArchive == null) {
                    this.sndArchive = Util.loadResource("/SND");
                    closeArchive = true;
                }
                byte[] body = Util.extractEntry(this.sndArchive, trackIdx);
                if (closeArchive) {
                    this.sndArchive = null;
                }
                allData[trackIdx] = body;
            }
            // The first data byte chooses the MIME type passed to Manager.createPlayer.
            if (this.soundData[trackIdx][0] == 82) {
                this.soundMimeTypes[trackIdx] = "audio/x-wav";
            } else if (this.soundData[trackIdx][0] == 77) {
                this.soundMimeTypes[trackIdx] = "audio/midi";
            } else if (this.soundData[trackIdx][0] == 35) {
                this.soundMimeTypes[trackIdx] = "audio/amr";
            } else if (this.soundData[trackIdx][0] == 49) {
                this.soundMimeTypes[trackIdx] = "NONE";
            }
            if (this.soundMimeTypes[trackIdx] != "NONE") {
                this.players[trackIdx] = Manager.createPlayer(new ByteArrayInputStream(this.soundData[trackIdx]), this.soundMimeTypes[trackIdx]);
            } else {
                this.players[trackIdx] = null;
            }
            // Raw bytes are dropped once the player exists; the player is then realized and
            // prefetched so playSound can start it without further loading.
            this.soundData[trackIdx] = null;
            if (this.players[trackIdx].getState() == 100) {
                this.players[trackIdx].realize();
            }
            if (this.players[trackIdx].getState() == 200) {
                this.players[trackIdx].prefetch();
            }
        }
        catch (Exception e) {
        }
    }

    // Prefetch all 22 tracks
    private void preloadSounds() {
        // Loads every track up front; loading stage 1 calls this at step 1.
        for (int i = 0; i < 22; ++i) {
            this.loadSound(i);
        }
    }

    /**
     * Stops the current track, then deallocates prefetched players and closes realized or
     * unrealized ones before dropping each reference.
     */
    private void releaseSounds() {
        this.stopSound();
        for (int i = 0; i < 22; ++i) {
            if (this.players[i] != null) {
                if (this.players[i].getState() == 300) {
                    this.players[i].deallocate();
                }
                int n = this.players[i].getState();
                if (n == 200 || n == 100) {
                    this.players[i].close();
                }
                this.players[i] = null;
            }
        }
        // A track that has ended is still current after stopSound; with its player gone it is
        // forgotten too.
        this.currentTrack = -1;
        System.gc();
    }

    /**
     * Synchronized with stopSound so a start and a stop on the same Game cannot interleave.
     */
    public final synchronized void playSound(int trackIdx, boolean loop) {
        if (!this.soundEnabled) {
            return;
        }
        if (trackIdx >= 22 || trackIdx < 0) {
            return;
        }
        // A playing track blocks effects but not music: a music request stops the current track
        // and plays instead.
        if (this.isTrackPlaying() && !Game.isMusicTrack(trackIdx)) {
            return;
        }
        try {
            if (this.isTrackPlaying()) {
                this.stopSound();
            }
            // A missing player is loaded on demand, and the track starts only if its player
            // reached PREFETCHED (300).
            if (this.players[trackIdx] == null) {
                this.loadSound(trackIdx);
            }
            if (this.players[trackIdx].getState() == 300) {
                this.currentTrack = trackIdx;
                this.trackLoops = loop;
                // Loop count -1 repeats without end, 1 plays once.
                this.players[this.currentTrack].setLoopCount(loop ? -1 : 1);
                this.startPlayers();
                this.players[this.currentTrack].start();
                Thread.sleep(50L);
            }
        }
        catch (Exception e) {
        }
    }

    // Stops the current track
    public final synchronized void stopSound() {
        if (this.currentTrack == -1) {
            return;
        }
        try {
            // Only a STARTED player is stopped, and only then are the current index and loop flag
            // cleared.
            if (this.players[this.currentTrack].getState() == 400) {
                this.players[this.currentTrack].stop();
                this.currentTrack = -1;
                this.trackLoops = false;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Stops the current track only when it is an effect (0 to 8); stopMusic below does the same
     * for 9 to 21.
     */
    public final void stopEffects() {
        if (this.currentTrack < 9 && this.currentTrack >= 0) {
            this.stopSound();
        }
    }

    public final void stopMusic() {
        if (this.currentTrack < 22 && this.currentTrack >= 9) {
            this.stopSound();
        }
    }

    /**
     * Copies length bytes; the first two form an unsigned count of the payload bytes that follow.
     */
    public final void setSaveBlob(byte[] data, int offset, int length) {
        this.saveBlob = new byte[length];
        System.arraycopy(data, offset, this.saveBlob, 0, length);
        this.saveBlobLength = Util.readUShort(this.saveBlob, 0);
    }

    /**
     * The offset counts from after the 2-byte count; offsets at or past that count read as 0, and
     * bytes come back as 0 to 255.
     */
    public final int readSaveByte(int offset) {
        if (offset < this.saveBlobLength) {
            return this.saveBlob[2 + offset] & 255;
        }
        return 0;
    }

    /**
     * Fresh progress: empty flag arrays, five reset units, level 100, 100 gold, no slot items, all
     * counts zero except items 5, 6 and 7 set to 3, 1 and 1, and cleared item rows.
     */
    public final void resetUnits(boolean flag) {
        this.bitFlags = new byte[3][];
        this.bitFlags[0] = new byte[40];
        this.bitFlags[1] = new byte[75];
        this.bitFlags[2] = new byte[100];
        this.talentBits = new byte[3][];
        for (int i = 0; i < 3; ++i) {
            this.talentBits[i] = new byte[7];
        }
        for (int i = 0; i < 5; ++i) {
            this.units[i] = new HeroSlot();
            this.units[i].reset(i);
        }
        this.statsValid = true;
        this.version = 0;
        this.currentLevel = 100;
        this.previousLevel = -1;
        this.nextLevel = this.currentLevel;
        this.stepCounter = 0;
        this.scoreValue = 0;
        this.goldAmount = 100;
        this.flagBits = 0;
        for (int i = 0; i < 5; ++i) {
            Util.fillBytes(this.slotItems[i], 0, 3, (byte) - 1);
        }
        Util.fillBytes(this.healthValues, 0, 32, (byte) 0);
        Util.fillBytes(this.energyValues, 0, 245, (byte) 0);
        this.healthValues[5] = 3;
        this.healthValues[6] = 1;
        this.healthValues[7] = 1;
        this.clearItemSlots();
    }

    /**
     * Same reset as resetUnits but starting at the given level and with extra units placed: levels
     * 102 and 104 put unit 3 at position 6, any other level puts unit 3 at 6 and unit 4 at 7. Flag
     * bits 0 to 3 are all set.
     */
    public final void resetUnitsForLevel(boolean flag, int level) {
        this.bitFlags = new byte[3][];
        this.bitFlags[0] = new byte[40];
        this.bitFlags[1] = new byte[75];
        this.bitFlags[2] = new byte[100];
        this.talentBits = new byte[3][];
        for (int i = 0; i < 3; ++i) {
            this.talentBits[i] = new byte[7];
        }
        for (int i = 0; i < 5; ++i) {
            this.units[i] = new HeroSlot();
            this.units[i].reset(i);
        }
        this.statsValid = true;
        this.version = 0;
        this.currentLevel = level;
        this.previousLevel = -1;
        this.nextLevel = this.currentLevel;
        this.stepCounter = 0;
        this.scoreValue = 0;
        this.goldAmount = 100;
        for (int i = 0; i < 5; ++i) {
            this.units[i].reset(i);
        }
        switch (this.currentLevel) {
            case 102: {
                this.units[3].reset(3);
                this.units[3].position = 6;
                break;
            }
            case 104: {
                this.units[3].reset(3);
                this.units[3].position = 6;
                break;
            }
            default: {
                this.units[3].reset(3);
                this.units[3].position = 6;
                this.units[4].reset(4);
                this.units[4].position = 7;
                break;
            }
        }
        this.flagBits = 0;
        for (int i = 0; i < 5; ++i) {
            Util.fillBytes(this.slotItems[i], 0, 3, (byte) - 1);
        }
        Util.fillBytes(this.healthValues, 0, 32, (byte) 0);
        Util.fillBytes(this.energyValues, 0, 245, (byte) 0);
        this.healthValues[5] = 3;
        this.healthValues[6] = 1;
        this.healthValues[7] = 1;
        this.flagBits = (byte)(this.flagBits | 2);
        this.flagBits = (byte)(this.flagBits | 8);
        this.flagBits = (byte)(this.flagBits | 1);
        this.flagBits = (byte)(this.flagBits | 4);
        this.clearItemSlots();
    }

    public final int getGold() {
        return this.goldAmount;
    }

    /**
     * The result is clamped to 0 to 9999999; 9999990 plus 50 stays at 9999999.
     */
    public final int addGold(int amount) {
        this.goldAmount += amount;
        this.goldAmount = Math.min(this.goldAmount, 9999999);
        this.goldAmount = Math.max(this.goldAmount, 0);
        return this.goldAmount;
    }

    /**
     * The result is clamped the same way, so spending more than is held leaves 0.
     */
    public final int spendGold(int amount) {
        this.goldAmount -= amount;
        this.goldAmount = Math.min(this.goldAmount, 9999999);
        this.goldAmount = Math.max(this.goldAmount, 0);
        return this.goldAmount;
    }

    /**
     * Counts levels the unit's exp covers from its current level: while exp reaches
     * levelExpTable[level-1] the level rises, stopping at 99. With entries of 100 and 250 for
     * levels 5 and 6 and 180 exp, a level 5 unit gains 1. Level 99 returns 0.
     */
    public final int getExpForLevel(int unit) {
        int levelsGained = 0;
        int level = units[unit].level;
        if (level >= 99) {
            return 0;
        }
        while (units[unit].exp >= levelExpTable[level - 1]) {
            ++level;
            ++levelsGained;
            if (level < 99) continue;
            break;
        }
        return levelsGained;
    }

    public final int getUnitExp(int unit) {
        return this.units[unit].exp;
    }

    /**
     * Clamped to 0 to 9999999.
     */
    public final void setUnitExp(int unit, int amount) {
        amount = Math.max(amount, 0);
        amount = Math.min(amount, 9999999);
        this.units[unit].exp = amount;
    }

    /**
     * Exp needed to leave the current level; 0 at level 99.
     */
    public final int getExpNeeded(int unit) {
        byte level = this.units[unit].level;
        if (level < 99) {
            return levelExpTable[level - 1];
        }
        return 0;
    }

    /**
     * level is stored as a byte, so & 255 returns it unsigned.
     */
    public final int getUnitLevel(int unit) {
        return this.units[unit].level & 255;
    }

    /**
     * Clamped to 0 to 99 before narrowing to a byte.
     */
    public final void setUnitLevel(int unit, int level) {
        level = Math.max(level, 0);
        level = Math.min(level, 99);
        this.units[unit].level = (byte) level;
    }

    public final int getUnitHp(int unit) {
        return this.units[unit].stats.hp;
    }

    public final int getUnitMaxHp(int unit) {
        return this.units[unit].stats.maxHp;
    }

    /**
     * Sets current HP, clamped to 0 to 9999.
     */
    public final void setUnitHp(int unit, int maxValue) {
        maxValue = Math.max(maxValue, 0);
        maxValue = Math.min(maxValue, 9999);
        this.units[unit].stats.hp = (short)maxValue;
    }

    /**
     * Every unit with a position of 0 or more gets restoreHp(9999).
     */
    public final void restorePartyHp(int maxValue) {
        for (int i = 0; i < 5; ++i) {
            if (this.units[i].position < 0) continue;
            this.units[i].stats.restoreHp(9999);
        }
    }

    public final void setUnitMaxHp(int unit, int maxValue) {
        maxValue = Math.max(maxValue, 0);
        maxValue = Math.min(maxValue, 9999);
        this.units[unit].stats.maxHp = (short)maxValue;
    }

    public final int getUnitMp(int unit) {
        return this.units[unit].stats.mp;
    }

    public final int getUnitMaxMp(int unit) {
        return this.units[unit].stats.maxMp;
    }

    /**
     * MP and the other stats below are clamped to 0 to 999 before narrowing to short.
     */
    public final void setUnitMp(int unit, int maxValue) {
        maxValue = Math.max(maxValue, 0);
        maxValue = Math.min(maxValue, 999);
        this.units[unit].stats.mp = (short)maxValue;
    }

    /**
     * Every unit with a position of 0 or more gets restoreMp(999).
     */
    public final void restorePartyMp(int maxValue) {
        for (int i = 0; i < 5; ++i) {
            if (this.units[i].position < 0) continue;
            this.units[i].stats.restoreMp(999);
        }
    }

    public final void setUnitMaxMp(int unit, int maxValue) {
        maxValue = Math.max(maxValue, 0);
        maxValue = Math.min(maxValue, 999);
        this.units[unit].stats.maxMp = (short)maxValue;
    }

    public final int getUnitAttack(int unit) {
        return this.units[unit].stats.attack;
    }

    public final void setUnitAttack(int unit, int maxValue) {
        maxValue = Math.max(maxValue, 0);
        maxValue = Math.min(maxValue, 999);
        this.units[unit].stats.attack = (short)maxValue;
    }

    public final int getUnitDefense(int unit) {
        return this.units[unit].stats.defense;
    }

    public final void setUnitDefense(int unit, int maxValue) {
        maxValue = Math.max(maxValue, 0);
        maxValue = Math.min(maxValue, 999);
        this.units[unit].stats.defense = (short)maxValue;
    }

    public final int getUnitMagic(int unit) {
        return this.units[unit].stats.magic;
    }

    public final void setUnitMagic(int unit, int maxValue) {
        maxValue = Math.max(maxValue, 0);
        maxValue = Math.min(maxValue, 999);
        this.units[unit].stats.magic = (short)maxValue;
    }

    public final int getUnitAccuracy(int unit) {
        return this.units[unit].stats.accuracy;
    }

    public final void setUnitAccuracy(int unit, int maxValue) {
        maxValue = Math.max(maxValue, 0);
        maxValue = Math.min(maxValue, 999);
        this.units[unit].stats.accuracy = (short)maxValue;
    }

    public final int getUnitEvasion(int unit) {
        return this.units[unit].stats.evasion;
    }

    public final void setUnitEvasion(int unit, int maxValue) {
        maxValue = Math.max(maxValue, 0);
        maxValue = Math.min(maxValue, 999);
        this.units[unit].stats.evasion = (short)maxValue;
    }

    public final int getUnitLuck(int unit) {
        return this.units[unit].stats.luck;
    }

    public final void setUnitLuck(int unit, int maxValue) {
        maxValue = Math.max(maxValue, 0);
        maxValue = Math.min(maxValue, 999);
        this.units[unit].stats.luck = (short)maxValue;
    }

    public final boolean isUnitActive(int unit) {
        if (this.units[unit].position >= 0) {
            return true;
        }
        return false;
    }

    public final int getUnitState(int unit) {
        return this.units[unit].position;
    }

    /**
     * A unit that already has a position is left where it is.
     */
    public final void activateUnit(int unit) {
        if (this.units[unit].position < 0) {
            // Takes position 6, or 7 if a unit already holds 6 before any holds 7
            byte slotToFill = 6;
            for (int i = 0; i < 5; ++i) {
                if (this.units[i].position == 6) {
                    slotToFill = 7;
                    break;
                }
                if (this.units[i].position != 7) continue;
                slotToFill = 6;
                break;
            }
            this.units[unit].position = slotToFill;
            return;
        }
    }

    public final void deactivateUnit(int unit) {
        if (this.units[unit].position >= 0) {
            byte bench = this.units[unit].position;
            this.units[unit].position = -1;
            // Only positions below 6 are refilled; if no unit sits at 6 or above, the position
            // stays empty.
            if (bench < 6) {
                // the first unit at position 6 or above takes the freed position
                for (int i = 0; i < 5; ++i) {
                    if (this.units[i].position < 6) continue;
                    this.units[i].position = bench;
                    break;
                }
            }
        }
    }

    /**
     * Sets the position directly, without checking or moving any other unit.
     */
    public final void setFormation(int unit, int state) {
        this.units[unit].position = (byte) state;
    }

    public final int countActiveUnits() {
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            if (this.units[i].position < 0) continue;
            ++count;
        }
        return count;
    }

    /**
     * Trait bytes come back unsigned, 0 to 255.
     */
    public final int getEquipped(int unit, int trait) {
        return this.units[unit].traits[trait] & 255;
    }

    public final void setEquipped(int unit, int trait, int value) {
        this.units[unit].traits[trait] = (byte) value;
    }

    /**
     * flagBits is one byte, so flags 0 to 7 are the ones that stick.
     */
    public final void setFlag(int flag) {
        this.flagBits = (byte)(this.flagBits | 1 << flag);
    }

    public final void clearFlag(int flag) {
        this.flagBits = (byte)(this.flagBits & ~(1 << flag));
    }

    public final boolean hasFlag(int flag) {
        if ((this.flagBits & 1 << flag) != 0) {
            return true;
        }
        return false;
    }

    public final UnitStats getUnitStats(int unit) {
        return this.units[unit].stats;
    }

    public final int getCurrentLevel() {
        return this.currentLevel;
    }

    /**
     * Levels 100 to 106 step to the next and reset the step counter; 107 or any level outside that
     * range becomes -1. nextLevel follows only if it equalled currentLevel: 103 and 103 become 104
     * and 104, while 103 and 101 become 104 and 101.
     */
    public final void advanceLevel() {
        int alreadyCurrent = 0;
        if (this.currentLevel == this.nextLevel) {
            alreadyCurrent = 1;
        }
        if (100 <= this.currentLevel && this.currentLevel < 107) {
            ++this.currentLevel;
            this.stepCounter = 0;
        } else {
            this.currentLevel = -1;
        }
        if (alreadyCurrent != 0) {
            this.nextLevel = this.currentLevel;
        }
    }

    public final int getNextLevel() {
        return this.nextLevel;
    }

    /**
     * Mode 1 copies the current level and mode 2 the previous one; other modes leave nextLevel
     * alone.
     */
    public final void setNextLevel(int mode) {
        if (mode == 1) {
            this.nextLevel = this.currentLevel;
        } else if (mode == 2) {
            this.nextLevel = this.previousLevel;
        }
    }

    /**
     * Maps a level of 100 to 107 and a bit of 0 to 39 to array 0, bit (level-100)*40 + bit; level
     * 103 bit 4 gives bit 124. Other levels, or bits of 40 or more, return false.
     */
    private static boolean isLevelUnlocked(int level, int bitIndex, int[] buf) {
        if (bitIndex >= 40) {
            return false;
        }
        if (100 <= level && level <= 107) {
            level -= 100;
            buf[1] = level * 40 + bitIndex;
            buf[0] = 0;
            return true;
        }
        return false;
    }

    public final boolean isTalentUnlocked(int level, int bitIndex) {
        if (Game.isLevelUnlocked(level, bitIndex, this.unitPos)) {
            return Util.testBit(this.bitFlags[this.unitPos[0]], this.unitPos[1]);
        }
        return false;
    }

    /**
     * Level 999 is ignored.
     */
    public final void unlockTalent(int level, int bitIndex) {
        if (level == 999) {
            return;
        }
        if (Game.isLevelUnlocked(level, bitIndex, this.unitPos)) {
            Util.setBit(this.bitFlags[this.unitPos[0]], this.unitPos[1]);
        }
    }

    public final void lockTalent(int level, int bitIndex) {
        if (Game.isLevelUnlocked(level, bitIndex, this.unitPos)) {
            Util.clearBit(this.bitFlags[this.unitPos[0]], this.unitPos[1]);
        }
    }

    public final void incrementStep() {
        ++this.stepCounter;
    }

    public final int getStepByte() {
        return this.stepCounter & 255;
    }

    /**
     * True only when the next level is 103 with its bit 4 set and bit 5 clear.
     */
    public final boolean canFinishLevel() {
        if (this.nextLevel == 103 && this.isTalentUnlocked(103, 4) && !this.isTalentUnlocked(103, 5)) {
            return true;
        }
        return false;
    }

    /**
     * Debug mode reports 90 of everything; otherwise the low 7 bits count and slots past 32 read
     * as 0.
     */
    public final int getItemCount(int slot) {
        if (showDebug) {
            return 90;
        }
        if (slot < this.healthValues.length) {
            return this.healthValues[slot] & 127;
        }
        return 0;
    }

    /**
     * Adds up to a cap of 99 and returns true only when nothing was cut off: 95 plus 10 stores 99
     * and returns false.
     */
    public final boolean addItem(int slot, int amount) {
        boolean hadRoom = false;
        if (slot < this.healthValues.length) {
            int old = this.healthValues[slot] & 127;
            int max = Math.min(old + amount, 99);
            if (old + amount == max) {
                hadRoom = true;
            }
            this.healthValues[slot] = (byte)max;
        }
        return hadRoom;
    }

    /**
     * Subtracts down to 0 and returns true only when the whole amount was there: 3 minus 5 stores
     * 0 and returns false.
     */
    public final boolean removeItem(int slot, int amount) {
        boolean exact = false;
        if (slot < this.healthValues.length) {
            int old = this.healthValues[slot] & 127;
            int min = Math.max(old - amount, 0);
            if (old - amount == min) {
                exact = true;
            }
            this.healthValues[slot] = (byte)min;
        }
        return exact;
    }

    /**
     * Equipment counters follow the item counters' rules over their 245 slots.
     */
    public final int getEquipmentCount(int slot) {
        if (showDebug) {
            return 90;
        }
        if (slot < this.energyValues.length) {
            return this.energyValues[slot] & 127;
        }
        return 0;
    }

    public final boolean addEquipment(int slot, int amount) {
        boolean hadRoom = false;
        if (slot < this.energyValues.length) {
            int old = this.energyValues[slot] & 127;
            int max = Math.min(old + amount, 99);
            if (old + amount == max) {
                hadRoom = true;
            }
            this.energyValues[slot] = (byte)max;
        }
        return hadRoom;
    }

    public final boolean removeEquipment(int slot, int amount) {
        boolean exact = false;
        if (slot < this.energyValues.length) {
            int old = this.energyValues[slot] & 127;
            int min = Math.max(old - amount, 0);
            if (old - amount == min) {
                exact = true;
            }
            this.energyValues[slot] = (byte)min;
        }
        return exact;
    }

    // Checks whether an entry of the second item table is usable at the current level
    public final boolean isOnSale(int clipIdx, boolean flag) {
        // Indexes past the equipment range count as available. Entries are looked up modulo the
        // table length; availability 0 or 1 rules an entry out, and a required level of 100 or
        // more blocks it while the current level is 100 or more but below it: required 104 gives
        // false at level 102 and true at 104.
        if (clipIdx < this.energyValues.length) {
            ItemTable tbl = itemTable;

            int availability = tbl.entries[clipIdx % tbl.entries.length].availability & 255;
            if (availability == 0) {
                return false;
            }
            if (availability == 1) {
                return false;
            }

            int requiredLevel = tbl.entries[clipIdx % tbl.entries.length].requiredLevel & 255;
            if (requiredLevel >= 100 && this.currentLevel >= 100 && this.currentLevel < requiredLevel) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indexes of 8 and up are ignored, since only one byte is kept.
     */
    public final void setTalentByte(int index) {
        if (index < 8) {
            Util.setBit(this.slotFlagBytes, index);
        }
    }

    public final void clearSlotFlags() {
        Util.fillBytes(this.slotFlagBytes, 0, this.slotFlagBytes.length, (byte) 0);
    }

    /**
     * The item goes into the first free (negative) entry of the row; a full row, or a row index of
     * 8 or more, is left unchanged.
     */
    public final void addSlotItem(int slot, int item) {
        if (slot < 8) {
            for (int i = 0; i < 8; ++i) {
                if (this.slotContents[slot][i] < 0) {
                    this.slotContents[slot][i] = (byte) item;
                    break;
                }
            }
        }
    }

    public final boolean hasSlotItem(int slot, int item) {
        if (slot < 8) {
            for (int i = 0; i < 8; ++i) {
                if (this.slotContents[slot][i] == item) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void clearItemSlots() {
        for (int i = 0; i < 8; ++i) {
            Util.fillBytes(this.slotContents[i], 0, this.slotContents[i].length, (byte) -1);
        }
    }

    /**
     * Ids of 256 and up are ignored; the 32 bytes hold 256 bits.
     */
    public final void setTalentFlag(int flagIdx) {
        if (flagIdx < 256) {
            Util.setBit(this.talentFlags, flagIdx);
        }
    }

    public final boolean hasTalentFlag(int flagIdx) {
        if (flagIdx < 256) {
            return Util.testBit(this.talentFlags, flagIdx);
        }
        return false;
    }

    /**
     * Returned as an unsigned 16-bit value.
     */
    final int getScore() {
        return this.scoreValue & 65535;
    }

    final void resetScore(int amount) {
        this.scoreValue = (short) 0;
    }

    /**
     * Puts the item in the unit's first empty entry (byte 255, which is -1); with all three used
     * nothing changes.
     */
    final void addItemToSlot(int unit, int item) {
        for (int i = 0; i < 3; ++i) {
            if ((this.slotItems[unit][i] & 255) != 255) continue;
            this.slotItems[unit][i] = (byte) item;
            break;
        }
    }

    /**
     * The comparison uses low bytes only.
     */
    final boolean slotContains(int unit, int item) {
        for (int i = 0; i < 3; ++i) {
            if ((this.slotItems[unit][i] & 255) != (item & 255)) continue;
            return true;
        }
        return false;
    }

    /**
     * Captures map id (kept in goldSnapshot), spawn index, facing, player position and map state
     * so loading stage 1 can put the player back; App.stage, App.player and App.map must all
     * exist.
     */
    public final void snapshotStats() {
        this.goldSnapshot = App.stage.getMapId();
        this.snapshotC = App.stage.getSpawnIndex();
        this.snapshotD = App.stage.getFacing();
        App.player.getPosition(this.snapshotArrayA);
        App.map.saveState(this.snapshotArrayB);
    }

    public final int getSnapshotB() {
        return this.goldSnapshot;
    }

    public final int getSnapshotC() {
        return this.snapshotC;
    }

    public final int getSnapshotD() {
        return this.snapshotD;
    }

    public final int[] getSnapshotArrayA() {
        return this.snapshotArrayA;
    }

    public final int[] getSnapshotArrayB() {
        return this.snapshotArrayB;
    }

    /**
     * Returns the frame counter kept in version.
     */
    public final int getPlayTicks() {
        return this.version;
    }

    /**
     * The field order here is the save format and must match loadFromBytes field for field.
     * Everything must fit in the fixed 1024-byte buffer.
     */
    public final byte[] serialize() {
        // Each Util write returns the bytes it wrote, which moves offset on; the last write's size
        // is not added since nothing follows it.
        byte[] buf = new byte[1024];
        int offset = 0;
        offset += Util.writeBoolean(buf, offset, this.statsValid);
        offset += Util.writeBoolean(buf, offset, this.pendingFlag);
        offset += Util.writeBoolean(buf, offset, this.flagB);
        offset += Util.writeInt(buf, offset, this.version);
        offset += Util.writeInt(buf, offset, this.currentLevel);
        offset += Util.writeInt(buf, offset, this.nextLevel);
        offset += Util.writeByteMatrix(buf, offset, this.bitFlags);
        offset += Util.writeByte(buf, offset, this.stepCounter);
        offset += Util.writeShort(buf, offset, this.scoreValue);
        offset += Util.writeInt(buf, offset, this.goldAmount);
        for (int slot = 0; slot < 5; ++slot) {
            HeroSlot curSlot = this.units[slot];
            offset += Util.writeByte(buf, offset, curSlot.position);
            offset += Util.writeByte(buf, offset, curSlot.level);
            offset += Util.writeInt(buf, offset, curSlot.exp);
            offset += Util.writeBytes(buf, offset, curSlot.traits);
            UnitStats stats = curSlot.stats;
            offset += Util.writeShort(buf, offset, stats.hp);
            offset += Util.writeShort(buf, offset, stats.maxHp);
            offset += Util.writeShort(buf, offset, stats.mp);
            offset += Util.writeShort(buf, offset, stats.maxMp);
            offset += Util.writeShort(buf, offset, stats.attack);
            offset += Util.writeShort(buf, offset, stats.defense);
            offset += Util.writeShort(buf, offset, stats.magic);
            offset += Util.writeShort(buf, offset, stats.accuracy);
            offset += Util.writeShort(buf, offset, stats.evasion);
            offset += Util.writeShort(buf, offset, stats.luck);
        }
        offset += Util.writeByte(buf, offset, this.flagBits);
        offset += Util.writeByteMatrix(buf, offset, this.slotItems);
        offset += Util.writeBytes(buf, offset, this.healthValues);
        offset += Util.writeBytes(buf, offset, this.energyValues);
        // The sound switch and the constant 100 take space that loadFromBytes reads past without
        // using.
        offset += Util.writeBoolean(buf, offset, this.soundEnabled);
        offset += Util.writeInt(buf, offset, 100);
        offset += Util.writeBytes(buf, offset, this.slotFlagBytes);
        offset += Util.writeByteMatrix(buf, offset, this.slotContents);
        offset += Util.writeBytes(buf, offset, this.talentFlags);
        offset += Util.writeInt(buf, offset, this.goldSnapshot);
        offset += Util.writeInt(buf, offset, this.snapshotC);
        offset += Util.writeInt(buf, offset, this.snapshotD);
        offset += Util.writeInts(buf, offset, this.snapshotArrayB);
        offset += Util.writeInts(buf, offset, this.snapshotArrayA);
        Util.writeInts(buf, offset, this.extraSnapshot);
        return buf;
    }

    /**
     * Reads back in serialize's order through a shared offset array; the sound flag and the
     * constant int are read and dropped, and the input array itself is returned.
     */
    public final byte[] loadFromBytes(byte[] data) {
        int[] offset = new int[2];
        this.statsValid = Util.readBoolean(data, offset);
        this.pendingFlag = Util.readBoolean(data, offset);
        this.flagB = Util.readBoolean(data, offset);
        this.version = Util.readInt(data, offset);
        this.currentLevel = Util.readInt(data, offset);
        this.nextLevel = Util.readInt(data, offset);
        this.bitFlags = Util.readByteMatrix(data, offset, this.bitFlags);
        this.stepCounter = Util.readByte(data, offset);
        this.scoreValue = Util.readShort(data, offset);
        this.goldAmount = Util.readInt(data, offset);
        for (int i = 0; i < 5; ++i) {
            HeroSlot unit = this.units[i];
            unit.position = Util.readByte(data, offset);
            unit.level = Util.readByte(data, offset);
            unit.exp = Util.readInt(data, offset);
            unit.traits = Util.readBytes(data, offset, unit.traits);
            UnitStats stats = unit.stats;
            stats.hp = Util.readShort(data, offset);
            stats.maxHp = Util.readShort(data, offset);
            stats.mp = Util.readShort(data, offset);
            stats.maxMp = Util.readShort(data, offset);
            stats.attack = Util.readShort(data, offset);
            stats.defense = Util.readShort(data, offset);
            stats.magic = Util.readShort(data, offset);
            stats.accuracy = Util.readShort(data, offset);
            stats.evasion = Util.readShort(data, offset);
            stats.luck = Util.readShort(data, offset);
        }
        this.flagBits = Util.readByte(data, offset);
        this.slotItems = Util.readByteMatrix(data, offset, this.slotItems);
        this.healthValues = Util.readBytes(data, offset, this.healthValues);
        this.energyValues = Util.readBytes(data, offset, this.energyValues);
        Util.readBoolean(data, offset);
        Util.readInt(data, offset);
        this.slotFlagBytes = Util.readBytes(data, offset, this.slotFlagBytes);
        this.slotContents = Util.readByteMatrix(data, offset, this.slotContents);
        this.talentFlags = Util.readBytes(data, offset, this.talentFlags);
        this.goldSnapshot = Util.readInt(data, offset);
        this.snapshotC = Util.readInt(data, offset);
        this.snapshotD = Util.readInt(data, offset);
        this.snapshotArrayB = Util.readInts(data, offset, this.snapshotArrayB);
        this.snapshotArrayA = Util.readInts(data, offset, this.snapshotArrayA);
        this.extraSnapshot = Util.readInts(data, offset, this.extraSnapshot);
        return data;
    }

    /**
     * The first byte is where serialize puts statsValid; a 0 there counts as no usable save.
     */
    public static boolean isValidSave(byte[] data) {
        if (data[0] == 0) {
            return false;
        }
        return true;
    }

    // Draws the loading bar and runs one loading step of the current stage;
    // returns true while more steps remain
    private static boolean drawStateTransition(Graphics g) {
        // Each call clears the screen, fills the bar in proportion to the step and draws its
        // outline, then runs one step; with stateLimit 6 at step 2 the fill is 140*3/6 = 70 of the
        // 140 pixels.
        System.out.println("currentState == " + currentState);
        int barX = 18;
        int barY = 188;
        int barWidth = 140;
        int barHeight = 6;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16711680);
        g.fillRect(barX, barY, (barWidth * (currentState + 1)) / stateLimit, barHeight);
        g.setColor(16777215);
        g.drawRect(barX, barY, barWidth, barHeight);
        // Stage 0 steps: 0 drops the menu image, 2 sets up menuHelper, 3 loads fonts and the
        // particle sprite, 4 builds the menu sprites from image buffer 1, 1 and 5 do nothing, and
        // 6 loads the menu buffer and finishes.
        if (stateStage == 0) {
            switch (currentState) {
                case 4: {
                    MenuScreen.current.frame = session.imageBuffers[1];
                    MenuScreen.current.frameSprite = new Sprite(MenuScreen.current.frame, 0, 0);
                    MenuScreen.current.frameSprite.setAnimation(2);
                    MenuScreen.current.cursorSprite = new Sprite(MenuScreen.current.frame, 0, 0);
                    MenuScreen.current.cursorSprite.setAnimation(9);
                    MenuScreen.current.sprites = new Sprite[2];
                    for (int i = 0; i < 2; ++i) {
                        MenuScreen.current.sprites[i] = new Sprite(MenuScreen.current.frame, 0, 0);
                    }
                    MenuScreen.current.sprites[0].setAnimation(5);
                    MenuScreen.current.sprites[1].setAnimation(4);
                    MenuScreen.current.iconSprites = new Sprite[2];
                    for (int i = 0; i < 2; ++i) {
                        MenuScreen.current.iconSprites[i] = new Sprite(MenuScreen.current.frame, 0, 0);
                    }
                    MenuScreen.current.iconSprites[0].setAnimation(10);
                    MenuScreen.current.iconSprites[1].setAnimation(8);
                    break;
                }
                case 3: {
                    Game.loadFonts();
                    session.initParticles();
                    break;
                }
                case 2: {
                    try {
                        menuHelper.initialize();
                    }
                    catch (Exception e) {
                        System.out.println("ee==================" + e);
                    }
                    break;
                }
                case 0: {
                    MenuScreen.current.image = null;
                    System.gc();
                    break;
                }
                case 6: {
                    // Entry 1 of the /MM archive is loaded only when the menu buffer is missing,
                    // and both byte arrays are dropped right after; step 4 must have run first
                    // because frameSprite is positioned here.
                    if (MenuScreen.current.buffer == null) {
                        MenuScreen.current.path = Util.loadResource("/MM");
                        loadedBytes = Util.extractEntry(MenuScreen.current.path, 1);
                        MenuScreen.current.path = null;
                        MenuScreen.current.buffer = new ImageBuffer();
                        MenuScreen.current.buffer.load(loadedBytes, 0);
                        MenuScreen.current.buffer.setRegion(0, 0, -1, -1);
                        loadedBytes = null;
                    }
                    MenuScreen.current.step = 1;
                    MenuScreen.current.frameSprite.setPosition(64, 102 + 10 * MenuScreen.current.step);
                    MenuScreen.current.setMenu(2);
                    return false;
                }
            }
            ++currentState;
            return true;
        }
        if (stateStage == 1) {
            // Stage 1 steps: 0 creates the canvas image shared with Navigator, 1 preloads sounds,
            // 2 loads dialog for the next level, 3 loads the level and clears talentFlags, 4 loads
            // the map area, 5 does nothing, 6 marks the stage ready and finishes.
            switch (currentState) {
                case 0: {
                    if (session.canvasImage == null) {
                        session.canvasImage = Image.createImage(198, 216);
                        session.canvasGraphics = session.canvasImage.getGraphics();
                    }
                    Navigator.backImage = session.canvasImage;
                    Navigator.backGraphics = session.canvasGraphics;
                    break;
                }
                case 1: {
                    session.preloadSounds();
                    // When the stage is not initialized, map id, spawn and facing come from the
                    // snapshot and the step jumps to 3, which the increment below turns into 4,
                    // skipping steps 2 and 3.
                    if (!App.stage.initialized) {
                        App.stage.mapId = session.goldSnapshot;
                        App.stage.spawnIndex = session.snapshotC;
                        App.stage.facing = session.snapshotD;
                        currentState = 3;
                    }
                    break;
                }
                case 3: {
                    App.stage.loadLevel(session.nextLevel, 0);
                    Util.fillBytes(session.talentFlags, 0, session.talentFlags.length, (byte) 0);
                    break;
                }
                case 2: {
                    Dialog.load(session.nextLevel);
                    break;
                }
                case 4: {
                    App.map.loadArea(App.stage.mapId, App.stage.spawnIndex);
                    break;
                }
                case 6: {
                    App.stage.ready = true;
                    System.gc();
                    return false;
                }
            }
            ++currentState;
            return true;
        }
        // Stage 2 passes steps 0 and 1 with no work and finishes at step 2.
        if (stateStage == 2) {
            switch (currentState) {
                case 2: {
                    return false;
                }
            }
            ++currentState;
            return true;
        }
        // Any other stage finishes after one step.
        ++currentState;
        return false;
    }

    /**
     * Restarts the step counter, picks the bar divisor for the stage and sets forceRestart so the
     * next paint begins the steps.
     */
    static void startState(int state, int stage) {
        currentState = 0;
        stateStage = stage;
        switch (stateStage) {
            case 0: {
                stateLimit = 6;
                break;
            }
            case 1: {
                stateLimit = 6;
                break;
            }
            case 2: {
                stateLimit = 2;
            }
        }
        forceRestart = true;
    }
}
