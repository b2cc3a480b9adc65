/*
 * Pairs a host string with whether that host is allowed or denied.
 */
package digi.digichat;

public class AllowDeny {
	public String host;
	public boolean allow;

	public AllowDeny(String pHost, boolean pAllow) {
		host = pHost;
		allow = pAllow;
	}
}
