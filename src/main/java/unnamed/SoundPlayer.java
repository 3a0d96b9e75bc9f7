/*
 * Wraps one MIDP media Player for one sound resource, picking its MIME type from the file
 * extension and tracking its lifecycle as an integer state from 0 to 4, named in STATE_NAMES.
 * Callers move it forward with realize2, prefetch2 and start2, and back with stop2, deallocate2
 * and close2. Each of these acts only in the states its switch lists and does nothing otherwise.
 * As a listener it stops playback when the device is taken away and restarts looping playback when
 * the device returns. Volume is kept as 0..100 and passed to the VolumeControl whenever one is
 * held.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    private static final String[] EXTENSIONS = { ".mid", ".wav", ".mp3" };
    /**
     * Position i in EXTENSIONS maps to TYPE_IDS[i], which is then used as an index into
     * MIME_TYPES.
     */
    private static final int[] TYPE_IDS = new int[] { 0, 1, 2 };
    private static final String[] MIME_TYPES = new String[] { "audio/midi", "audio/x-wav", "audio/mpeg" };
    private static final String[] STATE_NAMES = new String[] { "UNREALIZED", "REALIZED", "PREFETCHED", "STARTED", "CLOSED" };

    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals("deviceUnavailable")) {
            // Only looping sounds are marked for restart; a one-shot sound is just stopped.
            if (this.looping) this.resumePending = true;
            if (this.state == 3) stop2();
        } else if (event.equals("deviceAvailable")) {
            if (this.looping && this.resumePending) {
                // Playback restarts only if the player is still prefetched, but the flag is
                // cleared either way, so a later deviceAvailable does not retry.
                if (this.state == 2) start2();

                this.resumePending = false;
            }
        } else if (event.equals("endOfMedia")) {
            // A finished one-shot player has stopped, so the state drops back to prefetched and
            // start2 can play it again.
            if (!this.looping) this.state = 2;
        }
    }

    protected String sourceUrl;
    private int volume;
    private int gain;
    private int typeIndex;
    private boolean looping;
    private boolean resumePending;
    private int state;
    private Object player;
    private VolumeControl volumeControl;
    private InputStream stream;

    public static SoundPlayer create(String url) {
        int typeIndex = -1;

        // Matching is case-sensitive on the text from the last dot: "music.wav" gives ".wav", type
        // 1 and "audio/x-wav". An extension not in the table returns null.
        String extension = url.substring(url.lastIndexOf('.'));

        for (int i = 0; i < EXTENSIONS.length; i++) {
            if (extension.equals(EXTENSIONS[i])) { typeIndex = TYPE_IDS[i]; break; }
        }
        if (typeIndex != -1) return new SoundPlayer(url, typeIndex);

        return null;
    }

    private SoundPlayer(String sourceUrl, int typeIndex) {
        this.sourceUrl = sourceUrl;
        this.typeIndex = typeIndex;

        this.looping = false;

        this.state = 0;
        this.resumePending = false;

        this.volume = 100;
        this.gain = 70;
    }

    public final void setLooping(boolean loop) {
        this.looping = loop;
    }

    public final boolean isLooping() {
        return this.looping;
    }

    public final void setVolume(int value) {
        if (this.volume != value) {
            this.volume = MathUtil.clamp(value, 0, 100);

            // Map 0..100 onto the player level range 5..70
            this.gain = this.volume * 65 / 100 + 5;

            // For 50 the level is 50*65/100 + 5 = 37. Without a control the value waits in gain
            // until prefetch2 applies it.
            if (this.volumeControl != null) this.volumeControl.setLevel(this.gain);
        }
    }

    public final int getState() {
        return this.state;
    }

    public final void realize2() {
        switch (this.state) {
            case 0:
            case 4:
                try {
                    this.stream = Resources.openStream(this.sourceUrl);

                    this.player = Manager.createPlayer(this.stream, MIME_TYPES[this.typeIndex]);
                    ((Player) this.player).realize();

                    ((Player) this.player).getDuration();

                    ((Player) this.player).addPlayerListener(this);

                    this.state = 1;
                } catch (Exception e) {
                    // The state is left unchanged, so a later call retries from the start with a
                    // freshly opened stream.
                    e.printStackTrace();
                    if (this.stream != null) {
                        try { this.stream.close(); }
                        catch (Exception exception) {}

                        this.stream = null;
                    }
                }

                return;
        }
    }

    public final void prefetch2() {
        switch (this.state) {
            case 1:
                try {
                    ((Player) this.player).prefetch();

                    // The control is read only after prefetch, so a volume set earlier is applied
                    // here.
                    this.volumeControl = (VolumeControl) ((Player) this.player).getControl("VolumeControl");
                    if (this.volumeControl != null) this.volumeControl.setLevel(this.gain);

                    this.state = 2;
                } catch (Exception e) { e.printStackTrace(); }

                return;
        }
    }

    public final void start2() {
        switch (this.state) {
            case 2:
                // A loop count of -1 repeats without end. A count of 1 plays once, after which
                // endOfMedia returns the state to 2.
                try {
                    ((Player) this.player).setLoopCount(this.looping ? -1 : 1);

                    ((Player) this.player).start();

                    System.currentTimeMillis();

                    this.state = 3;
                } catch (Exception e) { e.printStackTrace(); }

                return;
        }
    }

    public final void stop2() {
        switch (this.state) {
            case 3:
                try {
                    ((Player) this.player).stop();

                    this.state = 2;
                } catch (Exception e) { e.printStackTrace(); }

                return;
        }
    }

    public final void deallocate2() {
        switch (this.state) {
            case 3:
                // No break: after stopping, control falls into the prefetched case and
                // deallocates, leaving state 1.
                stop2();

            case 2:
                try {
                    ((Player) this.player).deallocate();
                    this.volumeControl = null;

                    this.state = 1;
                } catch (Exception e) { e.printStackTrace(); }

                return;
        }
    }

    public final void close2() {
        switch (this.state) {
            case 3:
                // Each case falls through to the next, so a started player is stopped, deallocated
                // and then closed. Any state other than 4 ends at 4, and state 4 is left alone.
                stop2();

            case 2:
                deallocate2();

            case 0:
            case 1:
                if (this.player != null) {
                    ((Player) this.player).removePlayerListener(this);

                    ((Player) this.player).close();
                    if (this.stream != null) {
                        try { this.stream.close(); }
                        catch (Exception exception) {}

                        this.stream = null;
                    }

                    this.volumeControl = null;
                }

                this.player = null;
                this.state = 4;
                break;
        }
    }
}
