/*
 * Carries one battle's setup. clearDirtyImages nulls each ImageCache.images entry whose dirtyFlags
 * entry is set, leaves the flags set, and needs that cache to be at least as long as
 * imageSlotNames.
 */
package unnamed;

public final class Session
{
    public BattleResult result;
    public int backgroundId;
    public int[] enemyIds;
    public int[] heroIds;
    public MapView[] effectSprites;
    public boolean[] dirtyFlags;
    public boolean canEscape;
    
    public Session()
    {
        dirtyFlags = new boolean[GameData.imageSlotNames.length];
        effectSprites = new MapView[GameData.effectSlotNames.length];
    }
    
    public final void clearDirtyImages()
    {
        for(int i = 0; i < dirtyFlags.length; i++)
            if(dirtyFlags[i])
                ImageCache.images[i] = null;
    }
}
