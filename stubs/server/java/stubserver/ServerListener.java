package stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * JUnit listener (registered by the build's surefire configuration) that starts the stand-in
 * race server before the tests run. Starting twice, or with the ports already served by another
 * process, is not an error. The server's threads are daemons, so the test JVM ends as usual.
 */
public class ServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        try {
            RaceServer.start();
        } catch (Exception e) {
            System.err.println("stub server did not start: " + e);
            e.printStackTrace();
        }
    }
}
