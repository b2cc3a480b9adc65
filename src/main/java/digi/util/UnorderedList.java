package digi.util;

import java.util.Vector;

/**
 * A Vector that does not keep its order: a removal moves the last element into the gap.
 */
public class UnorderedList extends Vector
{
	public synchronized boolean removeElement(Object object)
	{
		int index = indexOf(object);
		if (index < 0)
			return false;
		int last = size() - 1;
		setElementAt(elementAt(last), index);
		removeElementAt(last);
		return true;
	}
}
