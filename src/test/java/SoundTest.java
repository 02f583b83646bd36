/*
 * These tests check the sound archive loader and Game's rules for which track plays, stops and
 * stays current. The install helper puts a FakePlayer into each slot of Game's private players
 * array, and each test then calls playSound, stopSound, stopMusic, stopEffects, setSoundEnabled or
 * hideNotify/showNotify and checks the fake states and currentTrack. A fake's stop leaves it
 * PREFETCHED, which is also how the tests mark a track that has ended by setting state by hand.
 * The last test runs the real title and field screens and installs fakes again once the field is
 * reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * The sound archive and Game's track rules. With no audio device the emulator makes no players,
 * so the rules are run over players that keep a phone player's states.
 */
public class SoundTest {
    /** A player and its volume control that go through the states of a phone's player. */
    static final class FakePlayer implements Player, VolumeControl {
        /**
         * Starting PREFETCHED lets start() be called directly, as on a phone player that was
         * prefetched when loaded.
         */
        int state = PREFETCHED;
        /**
         * Holds the last setLoopCount value: -1 repeats without end and 1 plays once.
         */
        int loops;

        public void realize() {
            this.state = REALIZED;
        }

        public void prefetch() {
            this.state = PREFETCHED;
        }

        public void start() {
            this.state = STARTED;
        }

        public void stop() {
            // Stopping returns to PREFETCHED as in the MMAPI state model, so a stopped player and
            // an ended one look the same to Game.
            this.state = PREFETCHED;
        }

        public void deallocate() {
            this.state = REALIZED;
        }

        public void close() {
            this.state = CLOSED;
        }

        public long setMediaTime(long time) {
            return time;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return this.state;
        }

        public long getDuration() {
            return 100;
        }

        public String getContentType() {
            return "audio/midi";
        }

        public void setLoopCount(int count) {
            this.loops = count;
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            // Any control type gets the fake itself, so a cast to VolumeControl succeeds.
            return this;
        }

        public void setMute(boolean mute) {
        }

        public boolean isMuted() {
            return false;
        }

        public int setLevel(int level) {
            return level;
        }

        public int getLevel() {
            return 100;
        }
    }

    private static FakePlayer[] install(Game game) throws Exception {
        // The array is filled in place, so Game uses the fakes without any setter; the returned
        // array lets tests read each fake's state.
        Player[] players = (Player[]) GameDriver.field(game, "players");
        FakePlayer[] fakes = new FakePlayer[players.length];
        for (int i = 0; i < players.length; ++i) {
            players[i] = fakes[i] = new FakePlayer();
        }
        return fakes;
    }

    private static int current(Game game) throws Exception {
        // -1 means no current track.
        return ((Integer) GameDriver.field(game, "currentTrack")).intValue();
    }

    @Test
    public void everyArchiveEntryIsFoundAndGetsThePlayerItsFirstByteNames() throws Exception {
        GameDriver d = new GameDriver();
        String[] mimeTypes = (String[]) GameDriver.field(d.game, "soundMimeTypes");
        byte[] archive = Util.loadResource("/SND");
        // Entries 0–8 start with 'R' and get "audio/x-wav", and entries 9–21 start with 'M' and
        // get "audio/midi".
        for (int i = 0; i < 22; ++i) {
            byte first = Util.extractEntry(archive, i)[0];
            assertEquals(i < 9 ? 'R' : 'M', first);
            d.game.loadSound(i);
            assertEquals(i < 9 ? "audio/x-wav" : "audio/midi", mimeTypes[i]);
        }
        byte[][] data = (byte[][]) GameDriver.field(d.game, "soundData");
        // An entry whose first byte is neither 'R' nor 'M' gets "NONE" and no player.
        data[4] = new byte[] {'1', 0};
        d.game.loadSound(4);
        assertEquals("NONE", mimeTypes[4]);
        assertNull(((Player[]) GameDriver.field(d.game, "players"))[4]);
    }

    @Test
    public void anEffectNeverInterruptsAPlayingTrackAndMusicReplacesIt() throws Exception {
        GameDriver d = new GameDriver();
        FakePlayer[] p = install(d.game);
        d.game.playSound(10, true);
        assertEquals(Player.STARTED, p[10].state);
        assertEquals(-1, p[10].loops);
        // An effect asked for while looping music plays is not started, and the music stays
        // current.
        d.game.playSound(3, false);
        assertEquals(Player.PREFETCHED, p[3].state);
        assertEquals(10, current(d.game));
        // New music stops the old track and starts once with loop count 1; after it ends, the
        // effect can play and becomes current.
        d.game.playSound(11, false);
        assertEquals(Player.PREFETCHED, p[10].state);
        assertEquals(Player.STARTED, p[11].state);
        assertEquals(1, p[11].loops);
        p[11].state = Player.PREFETCHED;
        d.game.playSound(3, false);
        assertEquals(3, current(d.game));
        // stopEffects clears the current track to -1.
        d.game.stopEffects();
        assertEquals(-1, current(d.game));
    }

    @Test
    public void aTrackThatHasEndedStaysCurrentWhenStopped() throws Exception {
        GameDriver d = new GameDriver();
        FakePlayer[] p = install(d.game);
        d.game.playSound(12, false);
        // The track is marked ended; neither stopSound nor stopMusic clears it as current.
        p[12].state = Player.PREFETCHED;
        d.game.stopSound();
        assertEquals(12, current(d.game));
        d.game.stopMusic();
        assertEquals(12, current(d.game));
    }

    @Test
    public void aSceneChangeForgetsAnEffectThatHasEndedAndTheFramesRunToTheirEnd() throws Exception {
        GameDriver d = GameDriver.inField();
        FakePlayer[] p = install(d.game);
        d.game.setSoundEnabled(true);
        d.game.playSound(3, false);
        p[3].state = Player.PREFETCHED;
        // After a scene change and two frames, the ended effect is forgotten and Game.graphics is
        // null.
        Game.changeState(0, false);
        d.frames(2);
        assertEquals(-1, current(d.game));
        assertNull(Game.graphics);
    }

    @Test
    public void hidingStopsTheLoopingTrackAndShowingRestartsItButForgetsAnEffect() throws Exception {
        GameDriver d = new GameDriver();
        FakePlayer[] p = install(d.game);
        d.game.playSound(13, true);
        // Hiding stops the looping track 13, and showing starts it again.
        d.game.hideNotify();
        assertEquals(Player.PREFETCHED, p[13].state);
        d.game.showNotify();
        assertEquals(Player.STARTED, p[13].state);
        d.game.stopSound();
        // After stopSound, track 2 does not restart on show and is no longer current.
        d.game.playSound(2, true);
        d.game.hideNotify();
        d.game.showNotify();
        assertEquals(Player.PREFETCHED, p[2].state);
        assertEquals(-1, current(d.game));
    }

    @Test
    public void theSoundSwitchStopsSoundAndLetsItPlayAgain() throws Exception {
        GameDriver d = new GameDriver();
        FakePlayer[] p = install(d.game);
        d.game.playSound(14, true);
        // Turning sound off stops the playing track and blocks playSound until it is turned on
        // again.
        d.game.setSoundEnabled(false);
        assertEquals(Player.PREFETCHED, p[14].state);
        d.game.playSound(14, true);
        assertEquals(Player.PREFETCHED, p[14].state);
        d.game.setSoundEnabled(true);
        d.game.playSound(14, true);
        assertEquals(Player.STARTED, p[14].state);
    }

    @Test
    public void titleAndFieldLoopTheirMusicWhichSubScreensKeepAndTheSettingsStop() throws Exception {
        GameDriver d = new GameDriver();
        d.frames(2);
        d.press('0');
        d.press(GameDriver.FIRE);
        FakePlayer[] p = install(d.game);
        d.untilTitleMenu();
        // The title menu loops track 9 without end.
        assertEquals(9, current(d.game));
        assertEquals(-1, p[9].loops);
        d.press(GameDriver.FIRE);
        // Up to ten frames are allowed for the game start to create the stage.
        for (int i = 0; i < 10 && App.stage == null; ++i) {
            d.frame();
        }
        d.frames(3);
        // Fakes are installed again for the field before its music is checked.
        p = install(d.game);
        d.untilField();
        d.skipDialogs();
        assertEquals(10, current(d.game));
        assertEquals(Player.STARTED, p[10].state);
        // The open field menu keeps the field music playing; entering the settings (mode 6) stops
        // it, and hide/show there does not restart it.
        d.press(GameDriver.LEFT_SOFT);
        d.press(GameDriver.UP);
        assertEquals(Player.STARTED, p[10].state);
        d.press(GameDriver.FIRE);
        assertEquals(6, GameScreen.getMode());
        assertEquals(Player.PREFETCHED, p[10].state);
        d.game.hideNotify();
        d.game.showNotify();
        assertEquals(Player.PREFETCHED, p[10].state);
        // The first BACK leaves the settings and restarts the music, the second closes the menu,
        // and the shop opened with '1' keeps it playing.
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals(Player.STARTED, p[10].state);
        d.press(GameDriver.RIGHT_SOFT);
        d.press('1');
        assertEquals(Player.STARTED, p[10].state);
    }
}
