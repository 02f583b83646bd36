/**
 * Options kept across a return to the title.
 */
public final class Options {
    /** The sound switch as it was when the game went back to the title; the title restores it. */
    public static boolean resumeOption;
}
