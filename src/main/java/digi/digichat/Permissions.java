/*
 * Pairs a user name and its Password with an int permissions value, all public fields filled by
 * the constructor.
 */
package digi.digichat;

import digi.util.Password;

public class Permissions {
	public String name;
	public Password password;
	public int permissions;

	public Permissions(String pName, Password pPassword, int pPermissions) {
		name = pName;
		password = pPassword;
		permissions = pPermissions;
	}
}
