/**
 * A scene in Game's scene list. Scenes at one level are linked through next and previous; a
 * scene's sub-screens hang on firstChild. The hooks do nothing unless a scene overrides them.
 */
public abstract class ScreenBase {
    public ScreenBase next;
    public ScreenBase previous;
    public ScreenBase firstChild;
    /** The map view that opened this scene; it closes sub-screens through changeScreen. */
    public Navigator manager = Navigator.screen;

    public void update() {
    }

    public void paint() {
    }

    public void paintOverlay() {
    }

    public void dispose() {
    }

    public void onHide() {
    }

    public void onTouch(int x, int y) {
    }

    public void onCommand(int i, int j) {
    }
}
