package no.dravivio.common.thread;

/**
 * A named thread of the application.
 */
public class AxxThread extends Thread {

	public AxxThread(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}

	public AxxThread(Runnable target, String name) {
		super(target, name);
	}
}
