/*
 * Base for tests that talk to a NewsServer: one server on a free port is started once per test
 * class and stopped after it. Before every test the app is pointed at that server again, so a test
 * that switched to another port leaves no trace in the next one.
 */
package com.ralrivo.readzo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import newsserver.NewsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** Runs the news server stand-in for a test class and points the app's fixed URLs at it. */
public abstract class ServerTest {
	protected static NewsServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = NewsServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void useServer() {
		NewsServer.useAsProxy(server.port());
	}

	/** Runs the main looper until done holds, for at most 10 s. */
	static void await(Callable<Boolean> done) throws Exception {
		// Each round advances the main looper clock by 100 ms and sleeps 20 ms of real time. It
		// fails once 10 s of wall time have passed.
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** A port nothing listens on. */
	static int deadPort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}
}
