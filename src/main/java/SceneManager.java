/**
 * The scene list that Game updates and paints each frame.
 */
public final class SceneManager {
    public ScreenBase head;

    /**
     * Unlinks a scene from the list; its sub-screens go with it.
     */
    public final void remove(ScreenBase scene) {
        if (scene.previous != null) {
            scene.previous.next = scene.next;
        } else if (this.head == scene) {
            this.head = scene.next;
        }
        if (scene.next != null) {
            scene.next.previous = scene.previous;
        }
        scene.next = null;
        scene.previous = null;
    }

    public final void updateAll(ScreenBase scene) {
        this.walk(scene, 0);
    }

    public final void paintAll(ScreenBase scene) {
        this.walk(scene, 1);
    }

    public final void paintOverlayAll(ScreenBase scene) {
        this.walk(scene, 2);
    }

    /**
     * Runs one pass (0 update, 1 paint, 2 overlay) over the scene, its later siblings and all
     * their sub-screens, each scene before its children.
     */
    private void walk(ScreenBase scene, int pass) {
        while (scene != null) {
            ScreenBase following = scene.next;
            if (pass == 0) {
                scene.update();
            } else if (pass == 1) {
                scene.paint();
            } else {
                scene.paintOverlay();
            }
            this.walk(scene.firstChild, pass);
            scene = following;
        }
    }
}
