/*
 * Concrete MIDlet that supplies a GameScreen bound to itself.
 */
package unnamed;

import com.calvotor.mobile.framework.MFMain;

public class Main extends MFMain {
    public final boolean checkLicense() {
        if (Input.wasPressed(2113)) {
            // Unlike the base version, clears Input once a match is found.
            Input.clear();
            return true;
        }
        return false;
    }

    public final GameScreen createScene() {
        return new GameScreen(this);
    }
}
