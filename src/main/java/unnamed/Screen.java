/*
 * Base scene state: public fields hold the controller, sprites, last key, focus, dirty flag, phase
 * and timer. advancePhase restarts the controller with this screen only in phases 3 and 4.
 */
package unnamed;

public class Screen
{
    public int sceneId;
    public BattleResult controller;
    public int frameCount;
    public Part[] sprites;
    public int lastKeyCode;
    public int focusIndex;
    public boolean dirty;
    public int phase;
    public int timer;
    
    public final void advancePhase()
    {
        switch(phase)
        {
            case 0:
            case 1:
            case 2:
                break;
                
            case 3:
                controller.start(this);
                break;
                
            case 4:
                controller.start(this);
                break;
        }
    }
}
