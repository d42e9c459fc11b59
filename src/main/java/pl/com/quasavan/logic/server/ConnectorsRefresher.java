/*
 * Loops until stopped: it waits refreshSeconds, then, while active, asks the server for
 * connectors. If the query is sent, it blocks until unlock signals a reply or stop ends the loop.
 */
package pl.com.quasavan.logic.server;

public class ConnectorsRefresher implements Runnable {
	private static final int REFRESHMENT_TIME = 5;

	private RegisteredServer registeredServer;
	private volatile boolean running;
	private volatile boolean isActive;
	private volatile boolean replied;
	private int refreshSeconds;

	ConnectorsRefresher(RegisteredServer registeredServer) {
		super();

		this.registeredServer = registeredServer;
		running = true;
		isActive = true;
		refreshSeconds = REFRESHMENT_TIME;
	}

	void setRefreshSeconds(int s) {
		refreshSeconds = s;
	}

	@Override
	public void run() {
		while (running) {
			try {
				// Sleeping in one-second steps lets stop take effect within about a second; with
				// zero seconds the queries follow one another at once.
				for (int i = 0; i < refreshSeconds && running; ++i) {
					Thread.sleep(1000);
				}
			} catch (InterruptedException event) {
				event.printStackTrace();
			}
			if (isActive && running) {
				// Cleared before sending, so a reply that calls unlock before wait starts still
				// ends the wait.
				replied = false;
				if (registeredServer.sendCommandQueryConnectors()) {
					synchronized (this) {
						try {
							while (!replied && running) {
								wait();
							}
						} catch (InterruptedException event) {
							event.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Without the unlock, a thread blocked waiting for a reply would not wake up to see that
	 * running is false.
	 */
	public void stop() {
		running = false;
		unlock();
	}

	synchronized void unlock() {
		replied = true;
		notify();
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
}
