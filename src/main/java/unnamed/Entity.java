package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One thing on a stage's map, as GameScene reads it from the stage file, and the base of Player.
 * posX/posY are map pixels at the centre of the entity's tile; startX/startY are tiles.
 */
public class Entity {
	public int id, startX, startY;
	public boolean hasFacing, hasSpeed, hasArea, hasSkippedValue, hasSkippedParam, hasGroup, hasPath;
	public int facing, speed, diagonalSpeed, areaWidth, areaHeight, group, kind;
	public Path path = new Path();
	public Path ai = new Path();
	public ScriptHolder holder = ScriptHolder.shared;
	public BattleResult controller = new BattleResult();
	public Command[] scripts = new Command[0];
	public Command[] shape = scripts;
	public boolean solid, visible, interactive, persistent, movesWithScript;
	public boolean active, hidden, pushable, busy, movable, ready, pendingMove;
	public int posX, posY, tileX, tileY, width, height, spriteIndex = -1, animFrame;
	public int flip, moveState, aimX, aimY;
	public Entity riding;
	public MapView sprite;
	private int nextX, nextY;

	/**
	 * Places the entity on its start tile and builds its sprite from GameData.spriteSheets[group]
	 * (no group: drawn as nothing).
	 */
	public void initialize() {
		setPosition(startX * Camera.tileWidth + Camera.tileWidth / 2, startY * Camera.tileHeight + Camera.tileHeight / 2);
		aimX = posX;
		aimY = posY;
		width = hasArea ? areaWidth : 1;
		height = hasArea ? areaHeight : 1;
		active = true;
		hidden = !solid;
		shape = scripts;
		if (hasGroup) {
			spriteIndex = group;
			sprite = new MapView(GameData.spriteSheets[group]);
		}
	}

	public final boolean isActive() {
		return active;
	}

	public void activate() {
		if (facing == 1)
			flip = 0;
		if (facing == 3)
			flip = 1;
	}

	/**
	 * Runs the entity's scripts; the map scripts issue gives them their commands.
	 */
	public void runScript() {
	}

	/**
	 * Resolves a queued move, and offers the entity to the player's collisions for this frame.
	 */
	public void prepareUpdate() {
		if (pendingMove) {
			prepareMove();
			if (canMove())
				commitMove();
			else
				rejectMove();
		}
		SaveData.playerData.collisionList.add(this);
	}

	public void updateFrame() {
		moveState = pendingMove ? 1 : 0;
	}

	/**
	 * Puts a visible entity on this frame's draw list and steps its animation (frame moveState*2
	 * + flip).
	 */
	public void resetFrame() {
		if (!visible)
			return;
		SaveData.messages.add(this);
		if (sprite != null) {
			animFrame = moveState << 1 | flip;
			sprite.setFrame(animFrame);
			sprite.advance();
		}
	}

	public void paint(Graphics g) {
		if (sprite != null) {
			sprite.setPosition(posX - SaveData.mapData.scrollX + SaveData.mapWidth, posY - SaveData.mapData.scrollY + SaveData.mapHeight);
			sprite.paint(g);
		}
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
		tileX = x / Camera.tileWidth;
		tileY = y / Camera.tileHeight;
	}

	public final void faceDown() {
		facing = 0;
	}

	public final void faceLeft() {
		facing = 1;
		flip = 0;
	}

	public final void faceUp() {
		facing = 2;
	}

	public final void faceRight() {
		facing = 3;
		flip = 1;
	}

	public final boolean isWalkable(int x, int y) {
		return x >= 0 && y >= 0 && x < SaveData.mapData.columns && y < SaveData.mapData.rows;
	}

	public final boolean isFrozen() {
		return ai.enabled;
	}

	public final boolean canAim() {
		return !pendingMove;
	}

	/**
	 * A queued move goes from posX/posY toward aimX/aimY by at most speed per axis.
	 */
	public final void prepareMove() {
		nextX = aimX > posX ? Math.min(posX + speed, aimX) : Math.max(posX - speed, aimX);
		nextY = aimY > posY ? Math.min(posY + speed, aimY) : Math.max(posY - speed, aimY);
	}

	public final boolean canMove() {
		int tx = (nextX + (nextX > posX ? Camera.tileWidth / 2 - 1 : nextX < posX ? -Camera.tileWidth / 2 : 0)) / Camera.tileWidth;
		int ty = (nextY + (nextY > posY ? Camera.tileHeight / 2 - 1 : nextY < posY ? -Camera.tileHeight / 2 : 0)) / Camera.tileHeight;
		return isWalkable(tx, ty) && ((GameScene) GameScreen.currentScreen).tileData[ty][tx] == 0;
	}

	public final void commitMove() {
		setPosition(nextX, nextY);
		pendingMove = posX != aimX || posY != aimY;
	}

	public final void rejectMove() {
		pendingMove = false;
		aimX = posX;
		aimY = posY;
	}

	/**
	 * Pushed by the player: moves one tile the way the player faces.
	 */
	public final void onPush() {
		int f = SaveData.playerData.facing;
		aimX = posX + (f == 1 ? -Camera.tileWidth : f == 3 ? Camera.tileWidth : 0);
		aimY = posY + (f == 0 ? Camera.tileHeight : f == 2 ? -Camera.tileHeight : 0);
		pendingMove = true;
	}
}
