/*
 * Keeps key state in two static bitmasks: heldKeys for keys that are down and pressedKeys for
 * presses not yet consumed. A mask tested by isPressed or releaseKey may combine several keyMask
 * bits.
 */
package unnamed;

public final class Input {
    public static int heldKeys = 0;
    public static int pressedKeys = 0;

    // Maps a key code or game action to its bit in the key masks.
    public static int keyMask(int keyCode) {
        // Codes without a case map to 0, and a 0 mask always tests false.
        return switch (keyCode) {
            case -7 -> 65536;
            case -6 -> 32768;
            case 1 -> 1024;
            case 2 -> 4096;
            case 5 -> 8192;
            case 6 -> 2048;
            case 8 -> 16384;
            case 10 -> 1048576;
            case 11 -> 2097152;
            case 35 -> 524288;
            case 42 -> 262144;
            case 48 -> 1;
            case 49 -> 2;
            case 50 -> 4;
            case 51 -> 8;
            case 52 -> 16;
            case 53 -> 32;
            case 54 -> 64;
            case 55 -> 128;
            case 56 -> 256;
            case 57 -> 512;
            default -> 0;
        };
    }

    /**
     * Clears the pressed bits of key when any is set, but never clears held bits, so a held key
     * keeps returning true.
     */
    public static boolean isPressed(int key) {
        if ((pressedKeys & key) != 0) {
            pressedKeys &= key ^ -1;
            return true;
        }
        if ((heldKeys & key) != 0)
            return true;
        return false;
    }

    /**
     * True only for an unconsumed press, and it clears both the pressed and held bits, so holding
     * the key does not repeat it.
     */
    public static boolean releaseKey(int key) {
        if ((pressedKeys & key) != 0) {
            pressedKeys &= key ^ -1;
            heldKeys &= key ^ -1;
            return true;
        }
        return false;
    }

    public static final void clearKeys() {
        pressedKeys = 0;
        heldKeys = 0;
    }
}
