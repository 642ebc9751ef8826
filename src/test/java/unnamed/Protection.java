package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import cn.com.garrevel.GameMIDlet;

/**
 * Test only. open() puts FightCanvas's private statics where a finished genuine splash leaves
 * them: activationLevel 1, elapsedTime 2048 (32 frames of 64 ms), resourceData dropped, midlet set,
 * and the verifyCheck gates open. The decoded slots the gates hash (13 and 17) stay empty here, so
 * the gates' constants are set to what they compare with; /_bb is never read or decoded.
 */
public final class Protection {
	public static void open() {
		set("activationLevel", Integer.valueOf(1));
		set("elapsedTime", Long.valueOf(2048L));
		set("resourceData", null);
		set("midlet", GameMIDlet.instance);
		String[] strings = (String[]) get("strings");
		strings[13] = strings[17] = "";
		set("checkConst13", Long.valueOf(hash("") - 2048L));
		set("checkConst17", Long.valueOf(hash("") - 2048L));
		if (FightCanvas.verifyCheck0() || FightCanvas.verifyCheck1() || FightCanvas.verifyCheck2()) {
			throw new IllegalStateException("gates still closed");
		}
	}

	private static int hash(String text) {
		try {
			Method m = FightCanvas.class.getDeclaredMethod("hashString", String.class);
			m.setAccessible(true);
			return ((Integer) m.invoke(null, text)).intValue();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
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
