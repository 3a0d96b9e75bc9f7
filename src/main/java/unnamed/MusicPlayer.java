/*
 * Plays one music track at a time and, separately, a queue of one-shot sounds, advancing every
 * player one setup step per update() call. play() only records a pendingTrack, and update() later
 * swaps it into currentTrack, closing the old player when the source differs. Players are cached
 * in tracks by source and reused by later play() calls. Queued sounds start one at a time, only
 * when none is still active. init() must run before any other method, because the vectors are
 * created there.
 */
package unnamed;

import java.util.Vector;

/**
 * Statischer Audio-Player fuer Musik und Soundeffekte.
 * Verwaltet Player-Instanzen, Lautstaerke und Wiedergabe-Lifecycle.
 * Musik-Instanzen werden lazily erzeugt beim ersten play()-Aufruf.
 */
public final class MusicPlayer {
    /**
     * One cached SoundPlayer per source string; play() searches it before creating a player, and
     * setVolume() pushes the level to every entry.
     */
    private static Vector tracks;
    private static int volume;
    private static boolean enabled;
    private static boolean musicEnabled;
    private static SoundPlayer lastTrack;
    private static SoundPlayer currentTrack;
    /**
     * Handoff slot between play()/resumeLast() and update(). stop() clears it, so a request made
     * since the last update is dropped.
     */
    private static SoundPlayer pendingTrack;
    /**
     * Sounds waiting to start; only element 0 is advanced, and only while activeTracks is empty.
     */
    private static Vector queuedTracks;
    private static Vector activeTracks;
    private static boolean paused;
    /**
     * True once updateTrack() has reported the current track as started. It is reset whenever
     * currentTrack is replaced or released.
     */
    private static boolean trackStarted;
    /**
     * Set by play()/resumeLast(). It is cleared by stop() and when a non-looping track ends.
     */
    private static boolean playRequested;

    /**
     * Initialisiert den Player.
     */
    protected static void init() {
        enabled = true;
        paused = false;
        tracks = new Vector<>();
        musicEnabled = true;
        queuedTracks = new Vector<>();
        activeTracks = new Vector<>();
        volume = 100;
    }

    /**
     * Frame-Update: Startet geplante Musik, bereinigt abgespielte Tracks.
     */
    protected static void update() {
        for (int i = 0; i < tracks.size(); ++i) {
            tracks.elementAt(i);
        }

        if (enabled) {
            // stop() runs on every update while paused, so any play request made during a pause is
            // discarded before it can start.
            if (paused) {
                stop();
            }
            if (pendingTrack != null) {
                // The same source maps to the same cached object, so replaying the running track
                // keeps its player open and only resets trackStarted.
                if (currentTrack != null && !pendingTrack.sourceUrl.equals(currentTrack.sourceUrl)) {
                    currentTrack.stop2();
                    currentTrack.deallocate2();
                    currentTrack.close2();
                }
                currentTrack = pendingTrack;
                pendingTrack = null;
                trackStarted = false;
            }
            // Looping tracks are passed through updateTrack() every frame, so a player that falls
            // back to state 2 is started again.
            if (currentTrack != null && (currentTrack.isLooping() || !trackStarted)) {
                trackStarted = updateTrack(currentTrack);
            }
            if (currentTrack != null && !currentTrack.isLooping() && trackStarted) {
                // A non-looping track that has started and left state 3 is treated as finished. It
                // is released, and playRequested drops to false.
                if (currentTrack.getState() != 3) {
                    playRequested = false;
                    trackStarted = false;
                    currentTrack.deallocate2();
                    currentTrack.close2();
                    currentTrack = null;
                }
            }
        }

        int i = 0;
        while (i < activeTracks.size()) {
            SoundPlayer sp;
            // Index i only advances when nothing was removed, because removeElementAt shifts the
            // next element into slot i.
            if ((sp = (SoundPlayer) activeTracks.elementAt(i)).getState() == 2) {
                sp.deallocate2();
                sp.close2();
                activeTracks.removeElementAt(i);
            } else {
                ++i;
            }
        }

        // Queued sounds are serialized: the next one is not prepared until every active one has
        // been closed.
        if (activeTracks.size() >= 1) {
            return;
        }
        if (musicEnabled) {
            if (queuedTracks.size() > 0) {
                SoundPlayer p = (SoundPlayer) queuedTracks.elementAt(0);
                if (updateTrack(p)) {
                    queuedTracks.removeElementAt(0);
                    activeTracks.addElement(p);
                }
            }
        } else {
            // With musicEnabled off, anything queued is discarded on every frame.
            queuedTracks.removeAllElements();
        }
    }

    /**
     * Pausiert den Player.
     */
    protected static void pause() {
        // The guard keeps repeated pause() calls from stopping more than once.
        if (!paused) {
            stop();
            paused = true;
        }
    }

    protected static void resume() {
        // Only lifts the pause; it restarts nothing. resumeLast() has to be called to bring a
        // looping track back.
        paused = false;
    }

    /**
     * Setzt globale Lautstaerke (0-100).
     */
    public static void setVolume(int level) {
        // Out-of-range levels are clamped first, e.g. 150 becomes 100 and -5 becomes 0.
        volume = MathUtil.clamp(level, 0, 100);
        for (int i = 0; i < tracks.size(); i++) {
            SoundPlayer sp;
            (sp = (SoundPlayer) tracks.elementAt(i)).setVolume(volume);
        }
    }

    /**
     * Aktiviert/deaktiviert die Musikwiedergabe.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }

    /**
     * Aktiviert/deaktiviert die Wiedergabe aus der Warteschlange.
     */
    public static void setMusicEnabled(boolean on) {
        musicEnabled = on;
        if (!on) {
            queuedTracks.removeAllElements();
        }
    }

    /**
     * Prueft ob Spieler aktiv ist.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Startet Wiedergabe eines Tracks.
     * @param source Pfad zur MIDI-Datei
     * @param looping true fuer Endlosschleife
     */
    public static void play(String source, boolean looping) {
        pendingTrack = null;
        for (int i = 0; i < tracks.size(); ++i) {
            SoundPlayer sp;
            // Lookup compares each cached player's sourceUrl with equals, so a repeated source
            // reuses the existing player instead of creating another.
            if ((sp = (SoundPlayer) tracks.elementAt(i)).sourceUrl.equals(source)) {
                pendingTrack = sp;
                break;
            }
        }
        if (pendingTrack == null) {
            SoundPlayer track = SoundPlayer.create(source);
            tracks.addElement(track);
            pendingTrack = track;
        }
        // The looping flag is written onto the cached player, so the latest play() call decides
        // looping for that source.
        pendingTrack.setLooping(looping);
        playRequested = true;
        // Remembered so resumeLast() can requeue this player after a stop.
        lastTrack = pendingTrack;
    }

    public static void stop() {
        if (currentTrack != null) {
            currentTrack.stop2();
            currentTrack.deallocate2();
            currentTrack.close2();
        }
        playRequested = false;
        trackStarted = false;
        currentTrack = null;
        // Clears the pending slot as well, so a play() issued after the last update never starts.
        pendingTrack = null;
    }

    public static void resumeLast() {
        // Only a looping last track is requeued; a one-shot track is not replayed.
        if (lastTrack != null && lastTrack.isLooping()) {
            pendingTrack = lastTrack;
            playRequested = true;
        }
    }

    public static boolean isPlayRequested() {
        return playRequested;
    }

    /**
     * Bereitet einen Track zum Abspielen vor.
     */
    private static boolean updateTrack(SoundPlayer player) {
        // Advances the player by one step per call and reports whether it is started. From state 0
        // it takes three calls: realize2, then prefetch2, then setVolume+start2, which returns
        // true.
        switch (player.getState()) {
            case 0:
            case 4:
                player.realize2();
                break;
            case 1:
                player.prefetch2();
                break;
            // The current volume is applied right before start2, so volume changes made while the
            // player was being prepared still take effect. This case falls through to return true.
            case 2:
                player.setVolume(volume);
                player.start2();
            case 3:
                return true;
        }
        return false;
    }
}
