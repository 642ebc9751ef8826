/*
 * Holds a name and value string and converts them to and from a byte array of two writeUTF
 * entries, name first, in the order the byte-array constructor reads them back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class NameValuePair {
	public String name;
	public String value;

	public NameValuePair(byte data[]) {
		readFrom(data);
	}

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public NameValuePair() {
	}

	/**
	 * Malformed or short data prints the stack trace and leaves any unread field null.
	 */
	private void readFrom(byte data[]) {
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
				data);
		DataInputStream datainputstream = new DataInputStream(
				bytearrayinputstream);
		try {
			name = datainputstream.readUTF();
			value = datainputstream.readUTF();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns null when writing fails, such as for a null name or value, which writeUTF rejects.
	 */
	public final byte[] toBytes() {
		byte data[] = null;
		try {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(
					bytearrayoutputstream);
			dataoutputstream.writeUTF(name);
			dataoutputstream.writeUTF(value);
			data = bytearrayoutputstream.toByteArray();
			bytearrayoutputstream.close();
			dataoutputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return data;
	}
}
