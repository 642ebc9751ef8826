/*
 * Holds one combatant's battle state: stats, position, animation sprites and lists of floating
 * heal, damage and combo numbers. initStats copies five stats, derives tickInterval from speed,
 * calls tick once and builds the death sprite at posX/posY, so the position must be set first.
 * tick advances elapsed by tickInterval, and isEarlierThan compares elapsed counters for ordering.
 * Each play method switches sprite to the frame that animIndices holds for a FightCanvas animation
 * slot.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Fighter implements Ordered {
   public boolean fallen;
   public int unitId;
   public byte side;
   public int posX;
   public int posY;
   public MapView sprite;
   public MapView dieSprite;
   public Image[] dieFrames;
   public int[] animIndices;
   public int hp;
   public int mp;
   public int defence;
   public int attack;
   public int speed;
   public int tickInterval;
   public int elapsed;
   public int lastDamage;
   public ObjectList healNumbers = new ObjectList();
   public ObjectList damageNumbers = new ObjectList();
   public ObjectList comboNumbers = new ObjectList();
   public int comboCount;
   public byte state;

   public final void initStats(int[] stats) {
      this.hp = stats[0];
      this.mp = stats[1];
      this.defence = stats[2];
      this.attack = stats[3];
      this.speed = stats[4];
      // Speed 0 is treated as 1: speed 4 gives 250 and speed 0 gives 1000.
      this.tickInterval = 1000 / (this.speed == 0 ? 1 : this.speed);
      // Adds one interval at once, so from zero a speed-4 fighter starts at 250 and a speed-2 one
      // at 500.
      this.tick();
      this.dieFrames = new Image[1];
      this.dieFrames[0] = GameUtil.loadImage("/fight/die.png");
      this.dieSprite = new MapView("/fight/die.anu", this.dieFrames);
      this.dieSprite.renderer.loopStart = -1;
      this.dieSprite.setPosition(this.posX, this.posY);
   }

   public final void tick() {
      this.elapsed += this.tickInterval;
   }

   public final void playAttack() {
      this.sprite.setFrame(this.animIndices[FightCanvas.animAttack]);
      this.sprite.renderer.loopStart = -1;
   }

   public final void playDefend() {
      this.sprite.setFrame(this.animIndices[FightCanvas.animDefend]);
      this.sprite.renderer.loopStart = -1;
   }

   public final void playSkill() {
      this.sprite.setFrame(this.animIndices[FightCanvas.animSkill]);
      this.sprite.renderer.loopStart = -1;
   }

   public final void playIdle() {
      this.sprite.setFrame(this.animIndices[FightCanvas.animIdle]);
      // Idle alone re-places the sprite at posX/posY and sets loopStart to 0; every other
      // animation sets -1.
      this.sprite.setPosition(this.posX, this.posY);
      this.sprite.renderer.loopStart = 0;
   }

   public final void playItem() {
      this.sprite.setFrame(this.animIndices[FightCanvas.animItem]);
      this.sprite.renderer.loopStart = -1;
   }

   public final void playHurt() {
      this.sprite.setFrame(this.animIndices[FightCanvas.animIdle]);
      this.sprite.setFrame(this.animIndices[FightCanvas.animHurt]);
      this.sprite.renderer.loopStart = -1;
   }

   /**
    * True when elapsed is greater than or equal to the other's, ties included; other must be a
    * Fighter or the cast throws.
    */
   public final boolean isEarlierThan(Object other) {
      if (this.elapsed < ((Fighter)other).elapsed) {
         return false;
      } else {
         return true;
      }
   }
}
