package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An image pack: entries of a UTF name, an int length and that many bytes of PNG data.
 */
public final class PackedImageFile {
	private String path;

	public PackedImageFile(String path) {
		this.path = path;
	}

	public static boolean exists(String path) {
		InputStream in = PackedImageFile.class.getResourceAsStream(path);
		if (in == null) {
			return false;
		}
		try {
			in.close();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Returns the entry named name, or null when the pack has no such entry.
	 */
	public Image getImage(String name) {
		try {
			DataInputStream in = new DataInputStream(PackedImageFile.class.getResourceAsStream(path));
			try {
				while (true) {
					String entry = in.readUTF();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					if (entry.equals(name)) {
						return Image.createImage(data, 0, data.length);
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
