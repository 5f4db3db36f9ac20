// Stand-in game server: the console output, one line per message as "[WHO] text", colour codes removed.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Every message that reaches a player or the console goes through here: printed to the standard
 * output as it was when the server started, and kept for the test handle.
 */
public final class Output {
    private static final Pattern COLOR = Pattern.compile("\u00a7[xX](\u00a7[0-9a-fA-F]){6}|\u00a7.?");
    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    private int drained = 0;

    public Output(PrintStream out) {
        this.out = out;
    }

    /** The text without colour and format codes (legacy and hex forms). */
    public static String strip(String text) {
        return text == null ? "null" : COLOR.matcher(text).replaceAll("");
    }

    /** Prints the message to WHO, one line per line of the message. */
    public void print(String who, String text) {
        String clean = strip(text);
        String[] parts = clean.split("\r?\n", -1);
        synchronized (this) {
            for (String part : parts) {
                String line = "[" + who + "] " + part;
                lines.add(line);
                out.println(line);
            }
            out.flush();
            notifyAll();
        }
    }

    /** Every line printed so far. */
    public synchronized List<String> all() {
        return new ArrayList<>(lines);
    }

    /** The lines printed since the last drain. */
    public synchronized List<String> drain() {
        List<String> result = new ArrayList<>(lines.subList(drained, lines.size()));
        drained = lines.size();
        return result;
    }

    /** Waits until a line containing the text is printed (or was printed since the last drain). */
    public synchronized String await(String contains, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        int from = drained;
        while (true) {
            for (int i = from; i < lines.size(); i++) {
                if (lines.get(i).contains(contains))
                    return lines.get(i);
            }
            from = lines.size();
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            wait(left);
        }
    }
}
