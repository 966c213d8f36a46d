/*
 * Loads key=value texts from a UTF-8 resource into one static table shared by all instances, so a
 * later bundle replaces any keys it repeats. readResource reads the whole resource, readLines
 * splits it into lines, and the constructor splits each line at its first '=' and unescapes the
 * value. getText falls back to the key itself.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/*
 * The game's texts: one UTF-8 resource of key=value lines, "\n" in a value is a line break.
 */
public final class TextBundle {
    private static final Hashtable texts = new Hashtable();

    public TextBundle(final String name) {
        final String[] lines = readLines(name);

        for (int i = 0; i < lines.length; i++) {
            final int eq = lines[i].indexOf('=');

            // eq > 0 skips lines without '=' and lines with an empty key; any later '=' stays in
            // the value.
            if (eq > 0) {
                texts.put(lines[i].substring(0, eq), unescape(lines[i].substring(eq + 1)));
            }
        }
    }

    /* "\n" (backslash, n) becomes a line break */
    private static String unescape(final String value) {
        // For example, the value a, backslash, n, b becomes a, line break, b.
        int i = value.indexOf("\\n");

        if (i < 0) {
            return value;
        }

        final StringBuffer sb = new StringBuffer();
        int from = 0;

        while (i >= 0) {
            sb.append(value.substring(from, i)).append('\n');
            from = i + 2;
            i = value.indexOf("\\n", from);
        }

        return sb.append(value.substring(from)).toString();
    }

    public static final String getText(final String key) {
        final String value = (String) texts.get(key);
        // A missing text shows its key instead of nothing.
        return value != null ? value : key;
    }

    public static final boolean hasText(final String key) {
        return texts.containsKey(key);
    }

    /* the whole UTF-8 resource, or null where it is missing */
    private static String readResource(final String name) {
        final InputStream in = TextBundle.class.getResourceAsStream(name);

        if (in == null) {
            return null;
        }

        final StringBuffer sb = new StringBuffer();

        try {
            final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            final char[] buf = new char[512];
            int n;

            // read returns -1 at the end of the resource, which ends the loop.
            while ((n = reader.read(buf, 0, buf.length)) > 0) {
                sb.append(buf, 0, n);
            }

            reader.close();
        } catch (final java.io.IOException e) {
            return null;
        }

        return sb.toString();
    }

    /* the non-empty lines of a resource, without line ends (none where it is missing) */
    public static final String[] readLines(final String name) {
        final String text = readResource(name);
        final Vector v = new Vector();

        if (text == null) {
            return new String[0];
        }

        int start = 0;

        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                // Drops a '\r' before the '\n', so CRLF files give the same lines.
                final int end = (i > start && text.charAt(i - 1) == '\r') ? i - 1 : i;

                // Empty lines are skipped; for example, "a\r\n\nb" gives "a" and "b".
                if (end > start) {
                    v.addElement(text.substring(start, end));
                }

                start = i + 1;
            }
        }

        final String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }
}
