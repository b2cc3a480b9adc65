/*
 * Holds a host name; its address field stays null unless assigned later.
 */
package digi.digichat;

import java.net.InetAddress;

public class AllowedHost {
	public String host;
	public InetAddress address;

	public AllowedHost(String pHost) {
		host = pHost;
	}
}
