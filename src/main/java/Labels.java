/**
 * Text ids of the settings rows: save, load, sound, help, return to title and quit.
 */
public final class Labels {
    public static final int[] settingIds = {144, 145, 146, 152, 147, 148};
}
