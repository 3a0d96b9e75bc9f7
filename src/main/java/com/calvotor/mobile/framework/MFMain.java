/*
 * MIDlet lifecycle base that hands each lifecycle callback to Browser, while subclasses supply the
 * GameScreen through createScene.
 */
package com.calvotor.mobile.framework;

import javax.microedition.midlet.MIDlet;

import unnamed.Browser;
import unnamed.GameScreen;
import unnamed.Input;

public abstract class MFMain
        extends MIDlet {
    private static MFMain instance;

    public abstract GameScreen createScene();

    /**
     * Returns null until startApp has run for the first time.
     */
    public static final MFMain getInstance() {
        return instance;
    }

    public final void destroyApp(boolean unconditional) {
        Browser.destroy();
        System.gc();
    }

    public final void pauseApp() {
        Browser.pause();
    }

    public boolean checkLicense() {
        if (Input.wasPressed(2113)) {
            return true;
        }
        return false;
    }

    /**
     * The first call stores this object as the shared instance and starts Browser; any later call
     * only resumes Browser.
     */
    public final void startApp() {
        if (instance == null) {
            instance = this;
            Browser.start();
        } else {
            Browser.resume();
        }
    }
}
