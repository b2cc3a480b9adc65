/*
 * Records each callback as a sender and data pair, then checks that a timer built with true keeps
 * firing with the reset data and that reset postpones a timer built with false.
 */
package digi.util;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class TimerTest
{
	private Vector calls = new Vector();
	private Callback recorder = new Callback() {
		public void callback(Object sender, Object data) {
			calls.addElement(new Object[] {sender, data});
		}
	};

	private void waitForCalls(int count) throws InterruptedException
	{
		// Polls up to 100 times at 50 ms, about 5 seconds, and returns without failing.
		for (int i = 0; i < 100 && calls.size() < count; i++)
			Thread.sleep(50);
	}

	@Test
	public void firesAgainAndAgainWithTheDataOfTheLastReset() throws Exception
	{
		Timer timer = new Timer("test", recorder, 50, true);
		timer.reset(50, "data");
		timer.start();
		try {
			waitForCalls(2);
			assertTrue(calls.size() >= 2);
			Object[] call = (Object[])calls.elementAt(1);
			assertSame(timer, call[0]);
			assertEquals("data", call[1]);
		} finally {
			timer.stop();
		}
	}

	@Test
	public void resetRestartsTheWait() throws Exception
	{
		Timer timer = new Timer("test", recorder, 600, false);
		timer.start();
		try {
			for (int i = 0; i < 8; i++) {
				Thread.sleep(100);
				timer.reset(600);
			}
			// Each reset comes 100 ms after the last, under the 600 ms wait, so nothing fired in
			// the 800 ms.
			assertEquals(0, calls.size());
			waitForCalls(1);
			assertEquals(1, calls.size());
		} finally {
			timer.stop();
		}
	}
}
