package standin;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Surefire listener: runs the backend stand-in (BackendServer) for the length of the test run.
 */
public class BackendListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        BackendServer.start();
    }

    @Override
    public void testRunFinished(Result result) {
        BackendServer.stop();
    }
}
