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
	public boolean active, passable, pushable, busy, movable, ready, pendingMove;
	public int posX, posY, tileX, tileY, width, height, spriteIndex = -1, animFrame;
	public int flip, moveState, aimX, aimY;
	public Entity riding;
	public MapView sprite;
	private int nextX, nextY;
	private int scriptStep, pathStep;
	private boolean started, back;
	private BattleResult battle;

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
		passable = !solid;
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
	 * Runs the scripts one command at a time, a command for as many frames as it waits: kinds 0-2
	 * while they hold the lock the player gave them, kinds 3 and 4 while their controller runs. At
	 * the end the lock is free, the camera follows the player, the controller is finished and a
	 * kind 3 is spent.
	 */
	public void runScript() {
		if (kind < 3 ? holder.holder != this : !controller.isRunning())
			return;
		while (scriptStep < scripts.length && runCommand(scripts[scriptStep])) {
			scriptStep++;
			started = false;
		}
		if (scriptStep >= scripts.length) {
			scriptStep = 0;
			controller.finished = true;
			active = kind != 3;
			if (holder.holder == this)
				holder.setHolder(null);
			((GameScene) GameScreen.currentScreen).followTarget = SaveData.playerData;
		}
	}

	/**
	 * Starts a command on its first call; true once it is done. Payloads (GameData.readCommandData):
	 * 0 message text; 1 stage, x, y (tiles), facing, flip; 2 walk this entity and 4 the player:
	 * direction, tiles; 3 battle: background, can escape, enemy ids; 5 shop: sell rate, then type,
	 * index, price per row; 6 in-game menu; 7 camera pan to x, y (tiles) at a speed; 8 activation
	 * prompt text; 9 weather, transition frames.
	 */
	private boolean runCommand(Command command) {
		int[] args = command.data instanceof int[] ? (int[]) command.data : null;
		if (!started) {
			started = true;
			switch (command.type) {
			case 0:
				SaveData.messageBox = new MessageBox((String) command.data);
				SaveData.messageShown = true;
				break;
			case 1:
				SaveData.currentStage = args[0];
				SaveData.playerX = args[1] * Camera.tileWidth + Camera.tileWidth / 2;
				SaveData.playerY = args[2] * Camera.tileHeight + Camera.tileHeight / 2;
				SaveData.playerFacing = args[3];
				SaveData.playerFlip = args[4];
				// The rest of the script belongs to the stage being left.
				scriptStep = scripts.length;
				break;
			case 2:
				walk(this, args[0], args[1]);
				break;
			case 3:
				Session session = new Session();
				int[] heroes = new int[SaveData.unitActive.length];
				int count = 0;
				for (int i = 0; i < heroes.length; i++)
					if (SaveData.unitActive[i])
						heroes[count++] = i;
				session.heroIds = new int[count];
				System.arraycopy(heroes, 0, session.heroIds, 0, count);
				session.enemyIds = new int[args.length - 2];
				System.arraycopy(args, 2, session.enemyIds, 0, args.length - 2);
				session.backgroundId = args[0];
				session.canEscape = args[1] != 0;
				session.result = battle = new BattleResult();
				FightCanvas.battleSetup = session;
				SaveData.inBattle = true;
				break;
			case 4:
				walk(SaveData.playerData, args[0], args[1]);
				break;
			case 5:
				ShopConfig shop = new ShopConfig();
				shop.rate = args[0];
				shop.types = new byte[(args.length - 1) / 3];
				shop.indices = new int[shop.types.length];
				shop.amounts = new int[shop.types.length];
				for (int i = 0; i < shop.types.length; i++) {
					shop.types[i] = (byte) args[1 + 3 * i];
					shop.indices[i] = args[2 + 3 * i];
					shop.amounts[i] = args[3 + 3 * i];
				}
				ShopScreen.owner = shop;
				SaveData.shopOpen = true;
				break;
			case 6:
				SaveData.menuOpen = true;
				break;
			case 7:
				((GameScene) GameScreen.currentScreen).panTo(args[0] * Camera.tileWidth + Camera.tileWidth / 2, args[1] * Camera.tileHeight + Camera.tileHeight / 2, args[2]);
				SaveData.cameraPanning = true;
				break;
			case 8:
				ActivationCanvas.open((String) command.data);
				break;
			case 9:
				GameScreen.currentScreen.weather = args[0];
				GameScreen.currentScreen.transitionActive = (GameScreen.currentScreen.transitionCounter = args[1]) >= 0;
				break;
			}
		}
		switch (command.type) {
		case 0:
			return !SaveData.messageShown;
		case 2:
			return !pendingMove;
		case 3:
			return battle.finished;
		case 4:
			return !SaveData.playerData.pendingMove;
		case 5:
			return !SaveData.shopOpen;
		case 6:
			return !SaveData.menuOpen;
		case 7:
			return !SaveData.cameraPanning;
		}
		return true;
	}

	/**
	 * Queues a walk of some tiles in a direction (0 down, 1 left, 2 up, 3 right), facing that way.
	 */
	private static void walk(Entity entity, int direction, int tiles) {
		entity.facing = direction;
		if (direction == 1 || direction == 3)
			entity.flip = direction >> 1;
		entity.aimX = entity.posX + (direction == 1 ? -tiles : direction == 3 ? tiles : 0) * Camera.tileWidth;
		entity.aimY = entity.posY + (direction == 2 ? -tiles : direction == 0 ? tiles : 0) * Camera.tileHeight;
		entity.pendingMove = entity.ai.enabled = true;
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

	/**
	 * Walks the path (steps of type 2) unless the entity's own script runs: after the last step
	 * reverse walks the steps back, loop starts over, and with neither the entity stops.
	 */
	public void updateFrame() {
		if (hasPath && pathStep >= 0 && !pendingMove && holder.holder != this) {
			int[] step = (int[]) path.steps[back ? path.steps.length - 1 - pathStep : pathStep].data;
			walk(this, back ? (step[0] + 2) % 4 : step[0], step[1]);
			if (++pathStep == path.steps.length) {
				pathStep = path.loop || path.reverse && !back ? 0 : -1;
				back = path.reverse && !back;
			}
		}
		moveState = pendingMove ? 1 : 0;
	}

	/**
	 * Puts a visible entity on this frame's draw list and steps its animation (frame moveState*2
	 * + flip).
	 */
	public void resetFrame() {
		if (!visible)
			return;
		SaveData.drawList.add(this);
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
		ai.enabled = pendingMove = posX != aimX || posY != aimY;
	}

	public final void rejectMove() {
		ai.enabled = pendingMove = false;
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
