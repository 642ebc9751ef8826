package unnamed;

/**
 * One part of a Screen; Screen only holds an array of them.
 */
public final class Part {
}
