package unnamed;

public final class ResourceData{
	public byte flags;
    public boolean enabled;
    public int mode;
    public int count;
    public String title;
    public String description;
    public int[] intValues;
    public boolean[] boolValues;
    public byte[] byteValues;
}
