package unnamed;

import java.lang.reflect.Field;
import java.util.Arrays;

import cn.com.garrevel.GameMIDlet;

/**
 * Test only. open() puts FightCanvas's private statics where a finished genuine splash leaves
 * them: activationLevel 1, elapsedTime 2048 (32 frames of 64 ms), resourceData dropped, midlet set,
 * and the decoded slots the verifyCheck gates hash (13 and 17) holding text whose hash the gates
 * accept. The text is found here from the gates' own constants; /_bb is never read or decoded.
 */
public final class Protection {
	public static void open() {
		set("activationLevel", Integer.valueOf(1));
		set("elapsedTime", Long.valueOf(2048L));
		set("resourceData", null);
		set("midlet", GameMIDlet.instance);
		String[] strings = (String[]) get("strings");
		strings[13] = withHash((int) (((Long) get("checkConst13")).longValue() + 2048L));
		strings[17] = withHash((int) (((Long) get("checkConst17")).longValue() + 2048L));
		if (FightCanvas.verifyCheck0() || FightCanvas.verifyCheck1() || FightCanvas.verifyCheck2()) {
			throw new IllegalStateException("gates still closed");
		}
	}

	private static int hash(int h, byte b) {
		return h * 147 ^ b;
	}

	/**
	 * Six printable characters whose FightCanvas.hashString is target, by meeting in the middle:
	 * the last three are hashed forward from 147, the first three undone backward from target.
	 */
	private static String withHash(int target) {
		int n = 94 * 94 * 94;
		long[] forward = new long[n];
		for (int i = 0; i < n; i++) {
			byte[] s = chars(i);
			forward[i] = (long) hash(hash(hash(147, s[2]), s[1]), s[0]) << 32 | i;
		}
		Arrays.sort(forward);
		int inverse = 147;
		for (int k = 0; k < 5; k++) {
			inverse *= 2 - 147 * inverse;
		}
		for (int i = 0; i < n; i++) {
			byte[] p = chars(i);
			int h = target;
			for (int k = 0; k < 3; k++) {
				h = (h ^ p[k]) * inverse;
			}
			int at = Arrays.binarySearch(forward, (long) h << 32);
			at = at < 0 ? -at - 1 : at;
			if (at < n && (int) (forward[at] >> 32) == h) {
				return new String(p) + new String(chars((int) forward[at]));
			}
		}
		throw new IllegalStateException();
	}

	private static byte[] chars(int i) {
		return new byte[] {(byte) (33 + i % 94), (byte) (33 + i / 94 % 94), (byte) (33 + i / 8836)};
	}

	private static Field field(String name) throws Exception {
		Field f = FightCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(String name) {
		try {
			return field(name).get(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(String name, Object value) {
		try {
			field(name).set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
