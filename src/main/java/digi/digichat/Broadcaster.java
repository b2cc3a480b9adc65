package digi.digichat;

/**
	Sends a broadcast message: index 0 to all sites and the admin site, 1 to
	the admin site only, n >= 2 to site n - 2.
*/
public interface Broadcaster {
	public void broadcast(String name, String message, int index);
}
