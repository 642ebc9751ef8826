/*
 * init creates and starts a BattleResult controller, and each update steps it once, so init must
 * run first.
 */
package unnamed;

public final class MainScreen extends Screen
{
    public final void init()
    {
        controller = new BattleResult();
        controller.start(this);
    }
    
    public final void update()
    {
        controller.step();
    }
}
