/**
 * Platform settings: a URL for the phone to open, and whether the canvas is away.
 */
public final class Settings {
    /** Opened by Game.run through the MIDlet's platformRequest, then cleared. */
    public static String pendingUrl;
    /** Set by Game.pause and cleared by Game.resume while Game.needsAudioRefresh is set. */
    public static boolean away;

    public static void setActive(boolean flag) {
        away = flag;
    }
}
