/*
 * Encodes and decodes the body of one chat protocol message, chosen by its type byte. A Message is
 * a set of public fields; each type uses only some of them, and receive0 fills those from a
 * DataInputStream in the same order send0 writes them, so the two switches must change together.
 * Strings go through writeUTF with null sent as empty, and passwords go as an int length followed
 * by raw bytes. Neither method touches the type byte or fromUser, so the caller handles those
 * around the body and must set type before calling either.
 */
package digi.digichat;

import digi.util.Password;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One protocol message. On the socket: the type byte, the body written by send0(), then fromUser
 * as an int. send0 and receive0 mirror each other, one layout per type (see protocol.md).
 */
public class Message {
	/**
	 * Selects the layout in both switches; type 0, which the no-argument constructor leaves, and
	 * any unlisted value have no body.
	 */
	public byte type;
	/**
	 * Neither send0 nor receive0 writes or reads fromUser, so it stays -1 unless the code around
	 * them sets it.
	 */
	public int fromUser = -1;
	/**
	 * toUser and toRoom start at -1 and keep that value for every type whose layout does not carry
	 * them.
	 */
	public int toUser = -1;
	public int toRoom = -1;
	/**
	 * Goes on the wire as a 16-bit short, so only values from -32768 to 32767 come back unchanged.
	 */
	public int itemNumber;
	public int flags;
	public int count;
	public int icon;
	public int newRoom;
	public int clientID;
	/**
	 * Sent as a full long except for type 43, which sends only its low 16 bits.
	 */
	public long status;
	public String message;
	public String name;
	public String topic;
	public String url;
	public String badWord;
	public String goodWord;
	/**
	 * After receive0, a type that carries a password always has a non-null one, possibly of zero
	 * length, since readPassword always builds a Password.
	 */
	public Password password;
	public Password oldPassword;

	public Message() { }
	/**
	 * Sets the type that both receive0 and send0 switch on.
	 */
	public Message(byte pType) { type = pType; }

	/**
	 * Reads only the body; the type byte must already be in type. Fields outside the type's layout
	 * are left as they were, so a reused Message keeps old values in them.
	 */
	public void receive0(DataInputStream in) throws IOException {
		switch (type) {
			case 1:
			case 10:
			case 30:
				// Each read must match the write at the same place in send0 in order and width;
				// one field out of step shifts every later field and the next message.
				status = in.readLong();
				name = in.readUTF();
				password = readPassword(in);
				icon = in.readInt();
				url = in.readUTF();
				message = in.readUTF();
				break;

			case 2:
				newRoom = in.readInt();
				message = in.readUTF();
				break;

			case 4:
				name = in.readUTF();
				icon = in.readInt();
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 12:
			case 45:
				toUser = in.readInt();
				toRoom = in.readInt();
				message = in.readUTF();
				break;

			case 9:
			case 85:
			case 100:
				message = in.readUTF();
				break;

			case 11:
				toUser = in.readInt();
				toRoom = in.readInt();
				name = in.readUTF();
				message = in.readUTF();
				icon = in.readInt();
				break;

			case 31:
				toUser = in.readInt();
				message = in.readUTF();
				break;

			case 32:
				name = in.readUTF();
				message = in.readUTF();
				url = in.readUTF();
				break;

			case 33:
			case 36:
			case 39:
			case 47:
			case 50:
			case 51:
			case 56:
			case 72:
			case 92:
			case 95:
				// readShort sign-extends: an itemNumber of 40000 is sent as 0x9C40 and read back
				// as -25536.
				itemNumber = in.readShort();
				break;

			case 34:
				itemNumber = in.readShort();
				name = in.readUTF();
				message = in.readUTF();
				url = in.readUTF();
				break;

			case 35:
				itemNumber = in.readShort();
				name = in.readUTF();
				topic = in.readUTF();
				message = in.readUTF();
				password = readPassword(in);
				flags = in.readInt();
				count = in.readInt();
				break;

			case 37:
				itemNumber = in.readShort();
				name = in.readUTF();
				topic = in.readUTF();
				password = readPassword(in);
				flags = in.readInt();
				count = in.readInt();
				break;

			case 38:
				badWord = in.readUTF();
				goodWord = in.readUTF();
				flags = in.readInt();
				break;

			case 40:
				badWord = in.readUTF();
				goodWord = in.readUTF();
				flags = in.readInt();
				// Here itemNumber comes last, unlike types 34 and 71, where it leads.
				itemNumber = in.readShort();
				break;

			case 41:
			case 53:
			case 73:
				flags = in.readInt();
				break;

			case 42:
				url = in.readUTF();
				break;

			case 43:
				// Widened from a short, so after this type status holds a value from -32768 to
				// 32767.
				status = in.readShort();
				break;

			case 46:
			case 86:
			case 93:
				name = in.readUTF();
				break;

			case 48:
			case 94:
				itemNumber = in.readShort();
				name = in.readUTF();
				break;

			case 52:
				password = readPassword(in);
				oldPassword = readPassword(in);
				break;

			case 55:
				name = in.readUTF();
				message = in.readUTF();
				icon = in.readInt();
				break;

			case 57:
				itemNumber = in.readShort();
				name = in.readUTF();
				message = in.readUTF();
				icon = in.readInt();
				break;

			case 58:
				status = in.readLong();
				count = in.readInt();
				flags = in.readInt();
				break;

			case 70:
				name = in.readUTF();
				password = readPassword(in);
				flags = in.readInt();
				break;

			case 71:
				itemNumber = in.readShort();
				name = in.readUTF();
				password = readPassword(in);
				flags = in.readInt();
				break;

			case 80:
				clientID = in.readInt();
				status = in.readLong();
				name = in.readUTF();
				icon = in.readInt();
				url = in.readUTF();
				message = in.readUTF();
				flags = in.readInt();
				break;

			case 82:
				newRoom = in.readInt();
				count = in.readInt();
				break;

			case 83:
				toUser = in.readInt();
				status = in.readLong();
				newRoom = in.readInt();
				icon = in.readInt();
				url = in.readUTF();
				name = in.readUTF();
				break;

			case 88:
				newRoom = in.readInt();
				break;

			case 90:
			case 101:
			case 104:
				name = in.readUTF();
				flags = in.readInt();
				break;

			case 91:
				itemNumber = in.readShort();
				name = in.readUTF();
				flags = in.readInt();
				break;

			case 102:
				name = in.readUTF();
				toRoom = in.readInt();
				break;

			default:	// 49, 54, 87, 103: no body
				break;
		}
	}

	/**
	 * Writes only the body for the current type. Null strings and passwords are sent as empty
	 * values instead of throwing.
	 */
	public void send0(DataOutputStream out) throws IOException {
		switch (type) {
			case 1:
			case 10:
			case 30:
				out.writeLong(status);
				writeString(out, name);
				writePassword(out, password);
				out.writeInt(icon);
				writeString(out, url);
				writeString(out, message);
				break;

			case 2:
				out.writeInt(newRoom);
				writeString(out, message);
				break;

			case 4:
				writeString(out, name);
				out.writeInt(icon);
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 12:
			case 45:
				out.writeInt(toUser);
				out.writeInt(toRoom);
				writeString(out, message);
				break;

			case 9:
			case 85:
			case 100:
				writeString(out, message);
				break;

			case 11:
				out.writeInt(toUser);
				out.writeInt(toRoom);
				writeString(out, name);
				writeString(out, message);
				out.writeInt(icon);
				break;

			case 31:
				out.writeInt(toUser);
				writeString(out, message);
				break;

			case 32:
				writeString(out, name);
				writeString(out, message);
				writeString(out, url);
				break;

			case 33:
			case 36:
			case 39:
			case 47:
			case 50:
			case 51:
			case 56:
			case 72:
			case 92:
			case 95:
				out.writeShort(itemNumber);
				break;

			case 34:
				out.writeShort(itemNumber);
				writeString(out, name);
				writeString(out, message);
				writeString(out, url);
				break;

			case 35:
				out.writeShort(itemNumber);
				writeString(out, name);
				writeString(out, topic);
				writeString(out, message);
				writePassword(out, password);
				out.writeInt(flags);
				out.writeInt(count);
				break;

			case 37:
				out.writeShort(itemNumber);
				writeString(out, name);
				writeString(out, topic);
				writePassword(out, password);
				out.writeInt(flags);
				out.writeInt(count);
				break;

			case 38:
				writeString(out, badWord);
				writeString(out, goodWord);
				out.writeInt(flags);
				break;

			case 40:
				writeString(out, badWord);
				writeString(out, goodWord);
				out.writeInt(flags);
				out.writeShort(itemNumber);
				break;

			case 41:
			case 53:
			case 73:
				out.writeInt(flags);
				break;

			case 42:
				writeString(out, url);
				break;

			case 43:
				// The cast keeps the low 16 bits: a status of 70000 goes out as 4464, which
				// receive0 reads back as 4464.
				out.writeShort((int)status);
				break;

			case 46:
			case 86:
			case 93:
				writeString(out, name);
				break;

			case 48:
			case 94:
				out.writeShort(itemNumber);
				writeString(out, name);
				break;

			case 52:
				writePassword(out, password);
				writePassword(out, oldPassword);
				break;

			case 55:
				writeString(out, name);
				writeString(out, message);
				out.writeInt(icon);
				break;

			case 57:
				out.writeShort(itemNumber);
				writeString(out, name);
				writeString(out, message);
				out.writeInt(icon);
				break;

			case 58:
				out.writeLong(status);
				out.writeInt(count);
				out.writeInt(flags);
				break;

			case 70:
				writeString(out, name);
				writePassword(out, password);
				out.writeInt(flags);
				break;

			case 71:
				out.writeShort(itemNumber);
				writeString(out, name);
				writePassword(out, password);
				out.writeInt(flags);
				break;

			case 80:
				out.writeInt(clientID);
				out.writeLong(status);
				writeString(out, name);
				out.writeInt(icon);
				writeString(out, url);
				writeString(out, message);
				out.writeInt(flags);
				break;

			case 82:
				out.writeInt(newRoom);
				out.writeInt(count);
				break;

			case 83:
				out.writeInt(toUser);
				out.writeLong(status);
				out.writeInt(newRoom);
				out.writeInt(icon);
				writeString(out, url);
				writeString(out, name);
				break;

			case 88:
				out.writeInt(newRoom);
				break;

			case 90:
			case 101:
			case 104:
				writeString(out, name);
				out.writeInt(flags);
				break;

			case 91:
				out.writeShort(itemNumber);
				writeString(out, name);
				out.writeInt(flags);
				break;

			case 102:
				writeString(out, name);
				out.writeInt(toRoom);
				break;

			default:	// 49, 54, 87, 103: no body
				break;
		}
	}

	// a null string goes out as "" and a null password as an empty one; the message is not changed,
	// since one message is written by several writers at once
	private static void writeString(DataOutputStream out, String s) throws IOException {
		// writeUTF prefixes a two-byte length and throws UTFDataFormatException when the modified
		// UTF-8 form exceeds 65535 bytes.
		out.writeUTF(s == null ? "" : s);
	}

	private static void writePassword(DataOutputStream out, Password p) throws IOException {
		// A null password and an empty one look the same on the wire.
		byte[] passwordBytes = (p == null) ? new byte[0] : p.getBytes();
		// The int length prefix lets readPassword size its array before it reads the raw bytes.
		out.writeInt(passwordBytes.length);
		out.write(passwordBytes);
	}

	private static Password readPassword(DataInputStream in) throws IOException {
		// The length comes from the stream itself; readFully blocks until that many bytes arrive,
		// or throws EOFException if the stream ends first.
		byte[] passwordBytes = new byte[in.readInt()];
		in.readFully(passwordBytes);
		return new Password(passwordBytes);
	}
}
