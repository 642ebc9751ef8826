package unnamed;

/**
 * An entity's route (steps, walked in order; loop starts over, reverse walks back) or its
 * scripted move (ai); enabled while it moves the entity.
 */
public final class Path {
	public Command[] steps = new Command[0];
	public boolean loop;
	public boolean reverse;
	public boolean enabled;
}
