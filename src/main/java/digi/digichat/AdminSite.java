/*
 * Runs the single administrator listener on kAdminPort: the constructor sets up the base site and
 * starts its runner thread, and each accepted socket becomes an AdminConnection. saveSettings
 * persists whatever the change flags mark dirty. It writes options.digi and guardian.digi through
 * a temp file that replaces the original only after a full write. readOptions and saveOptions
 * handle the admin password, reading both the old UTF string format and the length-prefixed byte
 * format.
 */
package digi.digichat;

import digi.awt.MultiList;
import digi.util.Password;
import digi.util.TempFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;

public class AdminSite extends BaseSite {
	public AdminSite(MultiList pList) throws IOException {
		super(pList, AdminMessage.kAdminPort, 1, ChatServer.settingsDir, ChatServer.workingDir, null, "Admin");

		log("Site initialized on port " + port + ".");

		runner.start();
	}

	public Message createMessage(byte messageType) {
		return new AdminMessage(messageType);
	}

	public boolean sendOkay(Message message, BaseConnection connection) {
		// Only messages whose toUser is -1 pass; any message addressed to a user is refused here.
		if (message.toUser != -1) {
			return false;
		}

		return true;
	}

	public void setDefaultOptions() {
	}

	public BaseConnection createConnection(Socket socket) throws IOException {
		return new AdminConnection(socket, this);
	}

	public void saveSettings() throws IOException {
		if (ChatServer.sitesChanged) {
			ChatServer.saveSites();
		}

		if (ChatServer.keysChanged) {
			ChatServer.saveRegistration();
		}

		// On IOException the temp file is closed, the original file is left as it was and
		// optionsChanged stays true, so the next save tries again; the error is not rethrown.
		if (optionsChanged) {
			File origFile = new File(ChatServer.settingsDir, "options.digi");
			TempFile oFile = new TempFile(origFile, ChatServer.tempDir, "rw");
			RandomAccessFile out = oFile.getWriteFile();

			try {
				ChatServer.writeSettingsVersion(out);
				saveOptions(out);
				
				out.close();
				oFile.swap();
				optionsChanged = false;
			}
			catch (IOException e) {
				oFile.close();
			}
		}

		if (guardianChanged) {
			File origFile = new File(ChatServer.settingsDir, "guardian.digi");
			TempFile oFile = new TempFile(origFile, ChatServer.tempDir, "rw");
			RandomAccessFile out = oFile.getWriteFile();

			try {
				ChatServer.writeSettingsVersion(out);
				// The guardian file holds the mode as a short, then bad and good word pairs, with
				// no count written.
				out.writeShort(guardianMode);	// put the guardian mode flag in there.

				for (int counter = 0; counter < badWordList.size(); counter++) {
					BadWord word = (BadWord)badWordList.elementAt(counter);
					out.writeUTF(word.badWord);
					out.writeUTF(word.goodWord);
				}

				out.close();
				oFile.swap();
				guardianChanged = false;
			}
			catch (IOException e) {
				oFile.close();
			}
		}
	}

	public void readOptions(File origFile) throws IOException {
		RandomAccessFile in = new RandomAccessFile(origFile, "r");
		try {
			int version = ChatServer.getSettingsVersion(in);

			// Version 1 files stored the password as a UTF string; marking the options changed
			// rewrites it in the newer format on the next save.
			if (version < 2) {
				password = new Password(in.readUTF());
				optionsChanged = true;
			}
			else {
				byte[] passwordBytes = new byte[in.readInt()];
				in.read(passwordBytes);
				password = new Password(passwordBytes);
			}
		}
		finally {
			in.close();
		}
	}

	public void saveOptions(RandomAccessFile out) throws IOException {
		byte[] passwordBytes = password.getBytes();
		out.writeInt(passwordBytes.length);
		out.write(passwordBytes);
	}
}
