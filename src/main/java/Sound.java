/*
 * Loads MIDI resources into MMAPI players kept in a list whose index serves as the handle, and
 * plays them one at a time. play stops the current player before starting another.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/*
 * The music: one MMAPI player per MIDI resource, one playing at a time.
 */
public final class Sound {
    private final Vector players = new Vector(2, 2);
    private Player current;

    /* the new player's index, -1 where it fails */
    public final int load(final String name) {
        try {
            final InputStream in = getClass().getResourceAsStream(name);

            if (in == null) {
                return -1;
            }

            final Player p = Manager.createPlayer(in, "audio/midi");
            // Realizing and prefetching here moves the player setup cost out of play.
            p.realize();
            p.prefetch();
            players.addElement(p);

            // Players are never removed, so earlier indices stay valid.
            return players.size() - 1;
        } catch (final MediaException e) {
        } catch (final IOException e) {
        }

        return -1;
    }

    /* loops 0: repeat until stopped */
    public final void play(final int index, final int loops) {
        stop();

        // A failed load's -1 therefore only silences the music.
        if (index < 0) {
            return;
        }

        final Player p = (Player) players.elementAt(index);

        try {
            // MMAPI treats -1 as endless looping.
            p.setLoopCount(loops == 0 ? -1 : loops);
            p.start();
            // current is set only after start succeeds, so after a failure nothing counts as
            // playing.
            current = p;
        } catch (final MediaException e) {
        }
    }

    public final void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (final MediaException e) {
            }

            current = null;
        }
    }
}
