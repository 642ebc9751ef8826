package unnamed;

/**
 * One save record's summary: whether it is used and the date and time it was saved.
 */
public final class SaveSlot {
	public boolean used;
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
}
