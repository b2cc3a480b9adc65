/*
 * For each type in LAYOUTS, fills every non-static Message field but type with a distinct value,
 * frames it as the socket does (type byte, send0 body, fromUser int), reads it back and checks
 * that the layout's fields and fromUser come through while every other field equals that of a
 * fresh Message of the type.
 */
package digi.digichat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import digi.util.Password;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MessageTest {
	// the rows of protocol.md: types, then the fields of their layout
	private static final String[] LAYOUTS = {
		"1 10 30: status name password icon url message",
		"2: newRoom message",
		"4: name icon",
		"5 6 7 8 12 45: toUser toRoom message",
		"9 85 100: message",
		"11: toUser toRoom name message icon",
		"31: toUser message",
		"32: name message url",
		"33 36 39 47 50 51 56 72 92 95: itemNumber",
		"34: itemNumber name message url",
		"35: itemNumber name topic message password flags count",
		"37: itemNumber name topic password flags count",
		"38: badWord goodWord flags",
		"40: badWord goodWord flags itemNumber",
		"41 53 73: flags",
		"42: url",
		"43: status",
		"46 86 93: name",
		"48 94: itemNumber name",
		"49 54 87 103:",
		"52: password oldPassword",
		"55: name message icon",
		"57: itemNumber name message icon",
		"58: status count flags",
		"70: name password flags",
		"71: itemNumber name password flags",
		"80: clientID status name icon url message flags",
		"82: newRoom count",
		"83: toUser status newRoom icon url name",
		"88: newRoom",
		"90 101 104: name flags",
		"91: itemNumber name flags",
		"102: name toRoom",
	};

	/** Every type's send0/receive0 round trip, framed as on the socket, keeps its layout's fields and only those. */
	@Test
	public void everyTypeRoundTripsItsFields() throws Exception {
		for (String row : LAYOUTS) {
			// The -1 limit keeps the empty text after the colon, so "49 54 87 103:" splits into
			// two parts and its layout is the single name "", which matches no field.
			String[] parts = row.split(":", -1);
			List<String> layout = Arrays.asList(parts[1].trim().split(" +"));
			for (String t : parts[0].trim().split(" +")) {
				byte type = Byte.parseByte(t);
				Message sent = new Message(type);
				int n = 0;
				for (Field f : fields()) {
					// n follows the order fields() returns, so the third field gets 103 if int,
					// 1003 if long or "s3" if a String; distinct values show a field read back
					// into the wrong place.
					n++;
					if (f.getType() == int.class) f.setInt(sent, 100 + n);
					else if (f.getType() == long.class) f.setLong(sent, 1000 + n);
					else if (f.getType() == String.class) f.set(sent, "s" + n);
					else if (f.getType() == Password.class) f.set(sent, new Password("p" + n));
				}

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeByte(sent.type);
				sent.send0(out);
				out.writeInt(sent.fromUser);
				out.flush();

				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
				Message got = new Message();
				got.type = in.readByte();
				got.receive0(in);
				got.fromUser = in.readInt();
				// Bytes left over mean receive0 read less than send0 wrote.
				assertEquals("type " + type + " leaves bytes unread", 0, in.available());

				Message fresh = new Message(type);
				for (Field f : fields()) {
					// fromUser is kept for every type, since the framing writes it outside send0
					// and receive0.
					boolean kept = layout.contains(f.getName()) || f.getName().equals("fromUser");
					Object want = f.get(kept ? sent : fresh), have = f.get(got);
					String what = "type " + type + " field " + f.getName();
					// Passwords are compared by the content of getBytes rather than as objects.
					if (want instanceof Password)
						assertArrayEquals(what, ((Password)want).getBytes(), ((Password)have).getBytes());
					else
						assertEquals(what, want, have);
				}
			}
		}
	}

	private static Field[] fields() {
		// Statics are left out, and so is type, which the constructor sets and the framing carries
		// on its own.
		return Arrays.stream(Message.class.getDeclaredFields())
				.filter(f -> !Modifier.isStatic(f.getModifiers()) && !f.getName().equals("type"))
				.toArray(Field[]::new);
	}
}
