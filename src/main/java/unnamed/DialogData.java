package unnamed;

/**
 * Plain data holder, filled and read by other classes.
 */
public final class DialogData
{
    public String title;
    public String message;
    public int[] values;
    public boolean[] visibleFlags;
    public boolean[] enabledFlags;
    public int count;
    public int cursor;
    public int width;
}
