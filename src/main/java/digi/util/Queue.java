package digi.util;

import java.util.Vector;

/**
 * First in, first out; safe to push and pop from different threads.
 */
public class Queue
{
	private Vector items = new Vector();

	public synchronized void push(Object item)
	{
		items.addElement(item);
	}

	/** Returns the oldest item and removes it, or null when the queue is empty. */
	public synchronized Object pop()
	{
		if (items.isEmpty())
			return null;
		Object item = items.elementAt(0);
		items.removeElementAt(0);
		return item;
	}

	public synchronized boolean isEmpty()
	{
		return items.isEmpty();
	}
}
