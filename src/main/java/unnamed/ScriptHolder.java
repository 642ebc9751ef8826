package unnamed;

/**
 * The one script lock every entity shares: while an entity holds it, no other script starts and
 * the player takes no input.
 */
public final class ScriptHolder {
	public static final ScriptHolder shared = new ScriptHolder();
	public Entity holder;

	public boolean isHeld() {
		return holder != null;
	}

	public void setHolder(Entity entity) {
		holder = entity;
	}
}
