package me.firecracker.dailyreview;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

/** A test against the replacement server, which runs for each test with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {
    protected ReplacementServer server;

    @Before
    public void startServer() {
        server = TestHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
