package unnamed;

/**
 * One script command or path step: its type and the payload GameData.readCommandData read for it.
 */
public final class Command {
	public int type;
	public Object data;
}
