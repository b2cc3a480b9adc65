package digi.util;

/**
 * A thread that calls callback.callback(this, data) once time ms have passed, and again every
 * time ms while repeat is set. reset restarts the wait. Start it with start(), end it with stop().
 */
public class Timer extends Thread
{
	private Callback callback;
	private long time;
	private boolean repeat;
	private Object data;
	private boolean wasReset;

	public Timer(String name, Callback callback, long time, boolean repeat)
	{
		super(name);
		this.callback = callback;
		this.time = time;
		this.repeat = repeat;
	}

	/** Restarts the wait with a new time. */
	public synchronized void reset(long time)
	{
		this.time = time;
		wasReset = true;
		notify();
	}

	/** Restarts the wait with a new time and the data the next callback gets. */
	public synchronized void reset(long time, Object data)
	{
		this.data = data;
		reset(time);
	}

	public void run()
	{
		Object fireData;
		while (true) {
			synchronized (this) {
				long start = System.currentTimeMillis();
				long left = time;
				wasReset = false;
				while (left > 0 && !wasReset) {
					try {
						wait(left);
					} catch (InterruptedException e) {
						return;
					}
					left = time - (System.currentTimeMillis() - start);
				}
				if (wasReset)
					continue;
				fireData = data;
			}
			callback.callback(this, fireData);
			if (!repeat)
				return;
		}
	}
}
