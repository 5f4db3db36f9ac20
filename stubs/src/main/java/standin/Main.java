// Stand-in game server: the command-line start (java -jar server.jar [plugin.jar ...]), console on standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server in the working directory with the plug-in jars given (every plugins/*.jar
 * when none are), then reads console lines from standard input, one at a time, each waited for.
 * "stop" (or the end of the input) stops the server.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        List<File> jars = new ArrayList<>();
        for (String a : args)
            jars.add(new File(a));
        StandInServer server = StandInServer.start(new File("."), jars.toArray(new File[0]));
        server.setExitOnStop(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopping() && (line = in.readLine()) != null) {
            try {
                server.handleConsoleLine(line).get(120, TimeUnit.SECONDS);
                server.getStandInScheduler().awaitTicks(1, 2_000);
            } catch (Exception e) {
                server.getLogger().log(java.util.logging.Level.SEVERE, "Error handling console line", e);
            }
        }
        server.stop();
        server.awaitStop();
        System.exit(0);
    }
}
