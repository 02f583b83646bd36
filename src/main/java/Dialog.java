/**
 * A level's dialog script, played through Game.menuHelper. The table /DLG holds a 16-bit offset
 * per level 100-107, then the scripts: commands of five bytes (op, a, b, 16-bit text id). Ops: 1
 * banner (dialog type 4), 2 line in box a by speaker b, 3 message (type 1), 4 panel (type a, 2
 * or 3), 5 background a (2 or 3) until the script ends, 0 end.
 */
public final class Dialog {
    private static byte[] table = Util.loadResource("/DLG");
    /** Offset of the next command, or -1 when nothing is left to play. */
    private static int position = -1;

    /** Plays the level's opening from its first command. */
    public static void load(int level) {
        position = Util.readUShort(table, 2 * (level - 100));
    }

    /** Takes the level's dialogs after a load; the opening was already played. */
    public static void restore(int level) {
        position = -1;
    }

    /** Closes both boxes, the modal dialog and the background, and stops the script. */
    public static void closeAll() {
        TextRenderer helper = Game.menuHelper;
        for (int box = 0; box < 2; ++box) {
            helper.boxStates[box] = 0;
            helper.queued[box] = false;
        }
        helper.dialogType = 0;
        helper.backgroundType = 0;
        position = -1;
    }

    /** True while the script or any of its dialogs still runs. */
    public static boolean isBusy() {
        TextRenderer helper = Game.menuHelper;
        return position >= 0 || helper.dialogType != 0 || helper.boxStates[0] != 0 || helper.boxStates[1] != 0;
    }

    /**
     * Runs the next command once the last one is done: a modal dialog has closed and no box is
     * opening or shown. A box that is still closing is not waited for; a line for it is queued.
     */
    public static void update() {
        TextRenderer helper = Game.menuHelper;
        if (position < 0 || helper.dialogType != 0 || helper.queued[0] || helper.queued[1]) {
            return;
        }
        for (int box = 0; box < 2; ++box) {
            if (helper.boxStates[box] == 1 || helper.boxStates[box] == 3) {
                return;
            }
        }
        int op = table[position];
        int a = table[position + 1];
        int b = table[position + 2];
        int text = Util.readUShort(table, position + 3);
        position += 5;
        int lineHeight = helper.font.getHeight();
        if (op == 1 || op == 4) {
            helper.pages[0] = helper.flow(text, op == 1 ? 176 : 160, op == 1 ? lineHeight : 100);
            helper.currentPage[0] = 0;
            helper.tick = 0;
            helper.dialogType = op == 1 ? 4 : a;
        } else if (op == 2) {
            helper.open(text, b, 0, a);
        } else if (op == 3) {
            helper.message = TextRenderer.chars(text);
            helper.messageLength = helper.message.length;
            helper.dialogType = 1;
        } else if (op == 5) {
            helper.pages[0] = helper.flow(text, 176, lineHeight);
            helper.currentPage[0] = 0;
            helper.backgroundType = a;
        } else {
            helper.backgroundType = 0;
            position = -1;
        }
        Navigator.screen.markDirty(helper.area);
    }
}
