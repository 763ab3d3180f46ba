package me.firecracker.dailyreview;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

/** A test of the review jobs: the replacement server runs for each test and the app points at it. */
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
