// Starts the stand-in servers once per test JVM, before Robolectric's first test changes the security providers.
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StartListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        StubServer.ensureRunning();
    }
}
