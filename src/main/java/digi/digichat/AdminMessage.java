/*
 * Adds admin-protocol fields to Message and reads and writes them by message type, with receive0
 * and send0 falling back to the base class for types they do not list. Passwords travel as an int
 * length followed by raw bytes, and ports as an unsigned 16-bit value.
 */
package digi.digichat;

import digi.util.Password;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AdminMessage extends Message {
	/**
	 * Port that AdminSite listens on.
	 */
	public static final int kAdminPort = 8396;

	/**
	 * Stays -1 until a key or registration message fills it; AdminConnection leaves it at -1 for
	 * an unregistered server.
	 */
	public long serial = -1;
	public int					port;
	public Password		oldPassword;

	public AdminMessage() { super(); }
	public AdminMessage(byte pType) { super(pType); }

	public final void receive0(DataInputStream in) throws IOException {
		byte[] passwordBytes;

  	// Type 9 has no body in either direction.
  	switch (type) {
			case 9:
				break;

			case 60:
				// This version word decides whether a password follows; when either check below
				// fails, no more is read and the password field stays unset.
				status = in.readLong();

				// older clients send no password; newer ones must match the version
				if ((status & 0xFFFFF) < 400) {
					break;
				}
				else if ((status >>> 28) != 273695744L) {
					break;
				}

				passwordBytes = new byte[in.readInt()];
				in.readFully(passwordBytes);
				password = new Password(passwordBytes);
				break;

			case 64:
				serial = in.readLong();
				count = in.readInt();
				break;

			case 61:
				name = in.readUTF();

				passwordBytes = new byte[in.readInt()];
				in.readFully(passwordBytes);
				password = new Password(passwordBytes);

				// Read unsigned so ports above 32767 come back positive; send0 writes the same 16
				// bits with writeShort.
				port = in.readUnsignedShort();

				flags = in.readInt();

				break;

			case 63:
				itemNumber = in.readShort();

				passwordBytes = new byte[in.readInt()];
				in.readFully(passwordBytes);
				password = new Password(passwordBytes);

				flags = in.readInt();

				break;

			case 39:
			case 62:
				itemNumber = in.readShort();
				break;

			case 52:
				passwordBytes = new byte[in.readInt()];
				in.readFully(passwordBytes);
				password = new Password(passwordBytes);

				passwordBytes = new byte[in.readInt()];
				in.readFully(passwordBytes);
				oldPassword = new Password(passwordBytes);

				break;

			case 53:
				flags = in.readInt();
				break;

			case 83:
				toUser = in.readInt();
				// The short is sign-extended into the long status field.
				status = (short)in.readShort();
				serial = in.readLong();
				name = in.readUTF();

				break;

			default:
				super.receive0(in);
				break;
		}
  }

	public final void send0(DataOutputStream out) throws IOException {
		switch (type) {
			case 9:
				break;

			case 60:
				// Outgoing logins always send this fixed version word, followed by the password.
				out.writeLong(73469641845899682L);
				
				byte[] passwordBytes = password.getBytes();
				out.writeInt(passwordBytes.length);
				out.write(passwordBytes);
				break;

			case 64:
				out.writeLong(serial);
				out.writeInt(count);
				break;

			case 61:
				out.writeUTF(name);
				passwordBytes = password.getBytes();
				out.writeInt(passwordBytes.length);
				out.write(passwordBytes);
				out.writeShort(port);
				out.writeInt(flags);
				break;

			case 63:
				out.writeShort(itemNumber);
				passwordBytes = password.getBytes();
				out.writeInt(passwordBytes.length);
				out.write(passwordBytes);
				out.writeInt(flags);

				break;

			case 39:
			case 62:
				out.writeShort(itemNumber);
				break;

			case 52:
				passwordBytes = password.getBytes();
				out.writeInt(passwordBytes.length);
				out.write(passwordBytes);

				passwordBytes = oldPassword.getBytes();
				out.writeInt(passwordBytes.length);
				out.write(passwordBytes);
				break;

			case 53:
				out.writeInt(flags);
				break;

			case 43:
				// Only the low 16 bits of status are written.
				out.writeShort((int)status);

				break;

			// Both words and a constant 1 are written, and type 40 also appends the item number;
			// receive0 leaves types 38 and 40 to the base class.
			case 38:
			case 40:
				out.writeUTF(badWord);
				out.writeUTF(goodWord);
				out.writeInt(1);
				if (type == 40)
					out.writeShort(itemNumber);

				break;

			case 83:
				out.writeInt(toUser);
				out.writeShort((int)status);
				out.writeLong(serial);
				out.writeUTF(name);

				break;

			default:
				super.send0(out);
				break;
		}
	}
}
