package unnamed;

/**
 * Where a new game starts (stage, and the player's x and y in map pixels) and the walking speed.
 */
public final class StartInfo
{
    public int stage;
    public int x;
    public int y;
    public int moveSpeed;
}
