/*
 * Runs two full-screen sequences selected by screenState: 1 is the start sequence with a sound
 * on/off choice, and 2 is a banner screen with a link action. Each frame the host calls
 * updateState(), which steps the logic, and then render(); both return false once screenState is
 * anything else. advance() moves phase through loading, the sound prompt and a reel-style
 * animation, and it shares phase, stage, animTimer, countdowns and blinkFlag with render(). When
 * the animation ends, advance() releases all sprites and resets phase, so a later start reloads
 * everything. pause() freezes advance(), and resume() resets the clock so no time jump follows.
 */
package unnamed;

/**
 * Startbildschirm mit Animation, Musik und Werbebanner.
 * Zeigt verschiedene Logos und Bilder mit Laden/Animation und Musik im Hintergrund.
 */
public final class SplashScreen {
    /** Softkey-Leiste am unteren Rand */
    private static Sprite logoImage;
    /** Spiel-Logo Sprite */
    private static Sprite gameLogo;
    /** Sound-Icon Sprite */
    private static Sprite soundIcon;
    /** Abschlussbild des Bannerbildschirms */
    private static Sprite lastImage;
    /** Animation-Sprites */
    private static Sprite[] images;
    /** Zeilen der Softkey-Leiste fuer links und rechts */
    private static int[] animOffsets = new int[2];
    /** Zustand pausiert */
    private static boolean paused = false;
    /** Liste aller zu ladenden Resource-Pfade */
    private static final String[] imagePaths = new String[] {
        "/standard/cmcc.png", "/standard/sp.png", "/standard/cp.png", "/standard/bg.png",
        "/standard/des0.png", "/standard/des1.png", "/standard/roll0.png", "/standard/roll1.png",
        "/standard/roll2.png"
    };
    /** Seit-Animation-Start Zeit in Millisekunden */
    private static int animTimer;
    /** Index des naechsten zu ladenden Bildes */
    private static int imageIndex;
    /** Animation-Stufe (0=einfahren, 1=Countdowns laufen, 2=warten) */
    private static int stage;
    /** Stufen-Timer in Millisekunden */
    private static int stageTimer;
    /** Blinkzustand der Animation */
    private static boolean blinkFlag = false;
    /** Restzeiten der drei Animations-Positionen */
    private static int[] countdowns = new int[3];
    /** Bild-Indizes der drei Positionen nach Ablauf des Countdowns */
    private static int[] frameMap = new int[] {
        2, 0, 1
    };
    /** Phase des Startbildschirms (0=init, 1=laden, 2=musikauswahl, 3=anzeige) */
    private static int phase = 0;
    /** Letzter gespeicherter Zeitpunkt */
    private static long lastTime;
    /** Aktueller Zeitpunkt */
    private static long currentTime;
    /** Zeitdifferenz seit letztem Frame */
    private static long frameDelta;
    /** Externer Zustand (0=kein Bildschirm, 1=Startbildschirm, 2=Bannerbildschirm) */
    private static int screenState;
    /** Unterzustand fuer Bannerbildschirm */
    private static int subState = 0;

    public static void pause() {
        paused = true;
    }

    public static void resume() {
        paused = false;
        // Resetting both timestamps makes the next advance() measure from now rather than from
        // before the pause.
        lastTime = currentTime = System.currentTimeMillis();
        frameDelta = 0L;
    }

    private static void setAnimOffsets(int i, int i1) {
        animOffsets[0] = i;
        animOffsets[1] = i1;
    }

    /**
     * Zeichnet die Softkey-Leiste am unteren Rand.
     */
    private static void drawFrame(PaintContext gfx, int w, int h) {
        if (logoImage != null) {
            gfx.setClip(0, h - 17, w, 17);
            // The y position moves 17 px per offset step, so offsets select which strip of the
            // sprite falls inside the 17-pixel clip band, e.g. offset 3 draws at h - 51. The left
            // and right halves use separate offsets.
            gfx.drawSprite(logoImage, 0, h - animOffsets[0] * 17, 20);
            gfx.drawSprite(logoImage, w, h - animOffsets[1] * 17, 24);
            gfx.setClip(0, 0, w, h);
        }
    }

    public static void setScreenState(int i) {
        screenState = i;
    }

    public static boolean updateState() {
        switch (screenState) {
            case 1:
                // advance() result 1 turns music and queue on, result 2 turns both off, and result
                // 3 ends the start screen. From then on updateState() and render() return false.
                switch (advance()) {
                    case 1:
                        MusicPlayer.setMusicEnabled(true);
                        MusicPlayer.setEnabled(true);
                        break;
                    case 2:
                        MusicPlayer.setMusicEnabled(false);
                        MusicPlayer.setEnabled(false);
                        break;
                    case 3:
                        screenState = 0;
                        break;
                }
                return true;
            case 2:
                switch (subState) {
                    case 0:
                        loadLastImage();
                        subState = 1;
                        // The banner keeps its strip offsets (3, 4) for its whole lifetime,
                        // because only the start screen changes them.
                        setAnimOffsets(3, 4);
                        break;
                    case 1:
                        // Both branches drop the sprites and call Browser.exit(); only the first
                        // also opens the fixed link beforehand.
                        if(Input.wasPressed(0x840) || Input.wasPressed(1))
                        {
                            Browser.openUrl("http://portal.example/gamecms/go/jpgd", true);
                            unloadLastImage();
                            Browser.exit();
                        }
                        else if(Input.wasPressed(2))
                        {
                            unloadLastImage();
                            Browser.exit();
                        }
                        break;
                }
                return true;
            default:
                return false;
        }
    }

    public static boolean render(PaintContext gfx) {
        switch (screenState) {
            case 1:
                // Layout uses a fixed 176x204 area whatever the real canvas size, centred at (88,
                // 102).
                int width = 176;
                int height = 204;
                PaintContext gx = gfx;
                int px = width >> 1;
                int py = height >> 1;
                gx.setColor(0);
                gx.fillRect(0, 0, width, height);
                switch (phase) {
                    case 1:
                        gx.drawSprite(gameLogo, px, py - 10, 33);
                        gx.drawSprite(images[0], px, py, 17);
                        break;
                    case 2:
                        gx.drawSprite(soundIcon, px, height - 17, 33);
                        gx.drawSprite(gameLogo, px, py - 10, 33);
                        gx.drawSprite(images[0], px, py, 17);
                        break;
                    case 3:
                        gx.drawSprite(images[3], px, py, 3);
                        switch (stage) {
                            case 0:
                                // animTimer counts frames during stage 0, so the three sprites
                                // slide 5 px further down on every advance() call.
                                gx.drawSprite(images[0], px - 52, py + animTimer * 5, 3);
                                gx.drawSprite(images[4], px, py + animTimer * 5, 3);
                                gx.drawSprite(images[5], width / 2 + 52, py + animTimer * 5, 3);
                                drawFrame(gx, width, height);
                                return true;
                            case 1:
                            case 2:
                                // Toggled on every render call, so the blinking depends on the
                                // redraw rate, not on elapsed time.
                                blinkFlag = !blinkFlag;
                                for (int i = 0; i < 3; i++) {
                                    // Each of the three positions, at x offsets -52, 0 and +52,
                                    // shows alternating sprites 6/7 above 800 ms left, then sprite
                                    // 8 on every other frame down to 200 ms, then its final
                                    // sprite.
                                    if (countdowns[i] > 800) {
                                        if (blinkFlag) {
                                            gx.drawSprite(images[6], px + 52 * (i - 1), py - 9, 3);
                                        } else {
                                            gx.drawSprite(images[7], px + 52 * (i - 1), py - 9, 3);
                                        }
                                    } else if (countdowns[i] > 200) {
                                        if (blinkFlag) {
                                            gx.drawSprite(images[8], px + 52 * (i - 1), py - 9, 3);
                                        }
                                    } else {
                                        int n = 0;
                                        // Small bounce keyed to 50 ms bands: 150..199 ms gives +6,
                                        // 100..149 gives -2, 50..99 gives +2, and below 50 gives
                                        // 0, so the final sprite settles at py - 7.
                                        int n2 = countdowns[i] / 50 == 2 ? -2 : (countdowns[i] / 50) * 2;
                                        // frameMap makes the left, middle and right positions
                                        // settle on sprites 2, 0 and 1.
                                        gx.drawSprite(images[frameMap[i]], px + 52 * (i - 1), py - 7 + n2, 3);
                                    }
                                }
                                drawFrame(gx, width, height);
                                return true;
                        }
                }
                drawFrame(gx, width, height);
                return true;
            case 2:
                width = 176;
                height = 204;
                gx = gfx;
                int n4 = height;
                int n5 = width;
                gx.setColor(0);
                gx.fillRect(0, 0, n5, n4);
                if (lastImage != null) {
                    gx.drawSprite(lastImage, n5 >> 1, 0, 17);
                }
                drawFrame(gx, n5, n4);
                switch (subState) {
                    case 1:
                        int n6 = n4;
                        int n7 = n5;
                        String s = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f|\u5c3d\u5728\u6e38\u620f\u9891\u9053||wap.example";
                        PaintContext gx2 = gx;
                        gx.setFont(0);
                        gx2.setColor(16777215);
                        String array = null;
                        String s3 = null;
                        int n8 = 0;
                        int n9 = 0;
                        int n10 = n7 >> 1;
                        // Text starts three line heights above the vertical centre, so a few lines
                        // stay roughly centred.
                        int n11 = (n6 >> 1) - 3 * gx2.getLineHeight();
                        // Text zeilenweise am Trennzeichen '|' ausgeben
                        while (s.indexOf("|") != -1) {
                            int index;
                            // A separator at index 0 yields an empty line, so "a|b||c" prints four
                            // lines with the third blank.
                            if ((index = s.indexOf("|")) == 0) {
                                array = "";
                                s = s.substring(1);
                            } else {
                                array = s.substring(0, index);
                                s = s.substring(index + 1);
                            }
                            gx2.drawText((String)array, n10, n11 + n9 * gx2.getLineHeight(), 17);
                            ++n9;
                        }
                        // The text after the last separator is printed as the final line.
                        gx2.drawText(s, n10, n11 + n9 * gx2.getLineHeight(), 17);
                        break;
                }
                return true;
            default:
                return false;
        }
    }

    private static int advance() {
        int n;
        // The frame step is capped at 100 ms, so a long stall moves timers and countdowns by at
        // most one step.
        frameDelta = (currentTime = System.currentTimeMillis()) - lastTime;
        if (frameDelta > 100L) {
            frameDelta = 100L;
        }
        n = 0;
        if (!paused) {
                switch (phase) {
                    case 0:
                        // The sprite array is sized to imagePaths, but only index 0 is loaded
                        // here; the remaining paths load one per frame in phase 1.
                        images = new Sprite[imagePaths.length];
                        setAnimOffsets(0, 0);
                        try {
                            logoImage = Sprite.load("/standard/soft.png");
                            SplashScreen.gameLogo = Sprite.load("/standard/gamelogo.png");
                            soundIcon = Sprite.load("/standard/sound.png");
                            images[0] = Sprite.load(imagePaths[0]);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Countdown lengths give the stop order: middle at 1000 ms, left at 1500
                        // ms, and right at 2000 ms, which also ends stage 1.
                        stageTimer = 0;
                        stage = 0;
                        SplashScreen.countdowns[0] = 1500;
                        SplashScreen.countdowns[1] = 1000;
                        SplashScreen.countdowns[2] = 2000;
                        imageIndex = 1;
                        phase = 1;
                        break;
                    case 1:
                        animTimer = (int) (animTimer + frameDelta);
                        // The loading screen lasts at least 2000 ms of accumulated time, counted
                        // from phase 1 start and including the frames spent loading.
                        if (imageIndex >= imagePaths.length) {
                            if (animTimer >= 2000) {
                                imageIndex = 0;
                                animTimer = 0;
                                phase = 2;
                                // Switches the bottom strip to the prompt offsets while waiting
                                // for the sound choice.
                                setAnimOffsets(1, 2);
                            }
                        } else {
                            try {
                                images[imageIndex] = Sprite.load(imagePaths[imageIndex]);
                            } catch (Exception ex4) {
                                ex4.printStackTrace();
                            }
                            ++imageIndex;
                        }
                        break;
                    case 2:
                        if(Input.wasPressed(0x840) || Input.wasPressed(1))
                        {
                            // Choosing sound starts the jingle before updateState() re-enables the
                            // player with result 1. The track is only pending until
                            // MusicPlayer.update() runs.
                            MusicPlayer.play("/standard/sound.mid", false);
                            n = 1;
                            phase = 3;
                            setAnimOffsets(0, 0);
                        }
                        else if(Input.wasPressed(2))
                        {
                            n = 2;
                            phase = 3;
                            setAnimOffsets(0, 0);
                        }
                        break;
                    case 3:
                        switch (stage) {
                            case 0:
                                stageTimer = (int) (stageTimer + frameDelta);
                                // Counts frames, not milliseconds, because render() multiplies it
                                // by 5 as a pixel offset. Stage 0 itself ends after more than 100
                                // ms of stageTimer.
                                ++animTimer;
                                if (stageTimer > 100) {
                                    stage = 1;
                                }
                                break;
                            case 1:
                                for (int i = 0; i < 3; ++i) {
                                    if (countdowns[i] > 0) {
                                        int[] array = SplashScreen.countdowns;
                                        int n2 = i;
                                        // A countdown may go below zero for one frame. The next
                                        // frame clamps it to 0, which is the value the stage check
                                        // below waits for.
                                        array[n2] = (int) (array[n2] - frameDelta);
                                    } else {
                                        countdowns[i] = 0;
                                    }
                                }
                                // Stage 2 waits for the rightmost countdown, the longest, so all
                                // three positions have stopped by then.
                                if (countdowns[2] == 0) {
                                    stage = 2;
                                    break;
                                }
                                break;
                            case 2:
                                animTimer = (int) (animTimer + frameDelta);
                                if (animTimer > 3000) {
                                    // After more than 3000 ms in stage 2 every sprite is dropped,
                                    // and phase returns to 0 so a later start reloads them.
                                    logoImage = null;
                                    SplashScreen.gameLogo = null;
                                    soundIcon = null;
                                    for (int j = 0; j < images.length; ++j) {
                                        images[j] = null;
                                    }
                                    images = null;
                                    n = 3;
                                    phase = 0;
                                    System.gc();
                                    break;
                                }
                                break;
                        }
                        break;
                }
        }
        // Stored even while paused, so the next delta never spans the paused time.
        lastTime = currentTime;
        return n;
    }

    public static void openWebsite() {
        Browser.openUrl("http://portal.example/gamecms/go/jpgd", true);
    }

    private static void loadLastImage() {
        try {
            logoImage = Sprite.load("/standard/soft.png");
            lastImage = Sprite.load("/standard/last.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void unloadLastImage() {
        lastImage = null;
        logoImage = null;
    }
}
