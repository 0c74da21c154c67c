package com.ralrivo.readzo;

import java.net.ServerSocket;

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

	/** A port nothing listens on. */
	static int deadPort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}
}
