/*
 * Runs one map screen. The constructor reads a map index, its tile bytes and a list of entity
 * records from a stream. It then builds the shared camera map and a fresh player, and places the
 * view. Each update() resets the entities and the shared draw list, runs entity scripts by kind,
 * moves entities, and then either follows an entity or pans toward a point, clamping the scroll to
 * the map. paint() draws the map, the draw list, rain or snow and the border bars. While
 * SaveData.inBattle is set it also draws a battle transition that, after 41 painted frames,
 * replaces the scene with a loading screen. Most state is shared through SaveData fields instead
 * of being passed between methods.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends Layer {

	/**
	 * Tile bytes indexed [row][col], filled row by row from the stream in the constructor.
	 */
	public byte[][] tileData;

	/**
	 * Half of the 176 by 208 screen. The camera puts the followed point here, so the horizontal
	 * scroll is that point's x minus 88.
	 */
	public int viewCenterX = 88;

	public int viewCenterY = 104;

	/**
	 * Largest scroll in pixels: map size minus screen size. It is negative for a map smaller than
	 * the screen, and the clamps then give a scroll of 0.
	 */
	public int maxScrollX;

	public int maxScrollY;

	/**
	 * Speed handed in by panTo. It is copied into activePanSpeed only when a pan starts.
	 */
	public int panSpeed = 1;

	/**
	 * Entity the camera centers on. Null means the camera pans instead.
	 */
	public Entity followTarget;

	/**
	 * False until updatePan copies the target and start point. It is set back to false when the
	 * pan ends, so later panTo values are picked up by the next pan.
	 */
	public boolean panStarted;

	public int activePanSpeed;

	public int panTargetX;

	public int panTargetY;

	/**
	 * Current pan point in map pixels, the point the view centers on while panning. It is not
	 * itself clamped to the map.
	 */
	public int panX;

	public int panY;

	/**
	 * Counts painted frames of the battle transition from 0 to 40, then resets.
	 */
	private int transitionFrame;

	/**
	 * Overwritten with a random 2 or 3 for each flake on each frame, so its starting value is
	 * never used as a speed.
	 */
	public int snowSpeed = 3;

	/**
	 * Per particle, the x,y in map pixels where a flake spawns or a drop ends. For snow, the y is
	 * also the point past which the flake is respawned. The array is shared with rain, so
	 * switching weather keeps particles in flight.
	 */
	public int[][] particleEnds = new int[100][2];

	/**
	 * Rain moves 8 left and 16 down per frame, a slope of 2 that matches the 2*offset spawn
	 * height.
	 */
	public int rainStepX = 8;

	public int rainStepY = 16;

	/**
	 * Current x,y of each of the 100 particles, in map pixels.
	 */
	public int[][] particlePositions = new int[100][2];

	/**
	 * False marks a slot for respawn on the next draw.
	 */
	public boolean[] particleActive = new boolean[100];

	/**
	 * Reads an int map index, then height rows of width tile bytes, then the entity records. An
	 * IOException is printed and construction continues. The player is built and the scroll limits
	 * computed only after SaveData.mapData is replaced, because computeScrollLimits reads its
	 * column and row counts. updateCamera then places the view on the player at once.
	 */
	public GameScene(DataInputStream stream) {
		try {
			int mapIndex = stream.readInt();
			SaveData.mapData = null;
			SaveData.mapData = new Camera(GameData.maps[mapIndex]);
			int width = GameData.maps[mapIndex].width;
			int height = GameData.maps[mapIndex].height;
			this.tileData = new byte[height][width];

			for (int row = 0; row < height; ++row) {
				for (int col = 0; col < width; ++col) {
					this.tileData[row][col] = stream.readByte();
				}
			}

			System.out.println("stop8");
			this.loadEntities(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// No script of the stage left behind (or of a game left from a menu) holds the lock.
		ScriptHolder.shared.setHolder(null);
		SaveData.playerData = null;
		SaveData.playerData = new Player();
		SaveData.playerData.initialize();
		this.computeScrollLimits();
		this.followTarget = SaveData.playerData;
		this.updateCamera();
	}

	private void computeScrollLimits() {
		// Example: 30 columns of 16-pixel tiles give 480 - 176 = 304.
		this.maxScrollX = SaveData.mapData.columns * Camera.tileWidth - 176;
		this.maxScrollY = SaveData.mapData.rows * Camera.tileHeight - 208;
	}

	// Stops following an entity and pans the camera towards the given point.
	public final void panTo(int targetX, int targetY, int panSpeed) {
		this.followTarget = null;
		// These values are read by updatePan only when no pan is in progress.
		this.targetX = targetX;
		this.targetY = targetY;
		this.panSpeed = panSpeed;
	}

	/**
	 * Called by the constructor and at the end of each update. The camera map's own update runs
	 * after the scroll has been set.
	 */
	private void updateCamera() {
		if (this.followTarget == null) {
			this.updatePan();
		} else {
			this.followEntity();
		}

		SaveData.mapData.update();
	}

	private void updatePan() {
		// The first step of a pan starts from the point the view is currently centered on, so the
		// camera moves on from where it was.
		if (!this.panStarted) {
			this.activePanSpeed = this.panSpeed;
			this.panTargetX = this.targetX;
			this.panTargetY = this.targetY;
			this.panX = SaveData.mapData.scrollX + this.viewCenterX;
			this.panY = SaveData.mapData.scrollY + this.viewCenterY;
			this.panStarted = true;
		}

		// Each axis moves by at most activePanSpeed and stops on the target without overshooting:
		// panY 100, target 105 and speed 4 give 104, then 105.
		if (this.panTargetY > this.panY) {
			this.panY = this.panY + this.activePanSpeed < this.panTargetY ? this.panY + this.activePanSpeed : this.panTargetY;
		}

		if (this.panTargetY < this.panY) {
			this.panY = this.panY - this.activePanSpeed > this.panTargetY ? this.panY - this.activePanSpeed : this.panTargetY;
		}

		if (this.panTargetX > this.panX) {
			this.panX = this.panX + this.activePanSpeed < this.panTargetX ? this.panX + this.activePanSpeed : this.panTargetX;
		}

		if (this.panTargetX < this.panX) {
			this.panX = this.panX - this.activePanSpeed > this.panTargetX ? this.panX - this.activePanSpeed : this.panTargetX;
		}

		// Scroll is the pan point minus the view center, clamped to 0..maxScroll.
		SaveData.mapData.scrollX = Math.max(0, Math.min(this.panX - this.viewCenterX, this.maxScrollX));
		SaveData.mapData.scrollY = Math.max(0, Math.min(this.panY - this.viewCenterY, this.maxScrollY));

		// The pan ends once the target is reached or the camera is stuck at a map edge (tested on
		// this step's scroll, so a pan leaving an edge goes on).
		if (this.panX == this.panTargetX && this.panY == this.panTargetY
				|| this.panX == this.panTargetX && SaveData.mapData.scrollY == this.maxScrollY
				|| SaveData.mapData.scrollX == this.maxScrollX && this.panY == this.panTargetY
				|| SaveData.mapData.scrollX == this.maxScrollX && SaveData.mapData.scrollY == this.maxScrollY
				|| this.panX == this.panTargetX && SaveData.mapData.scrollY == 0
				|| SaveData.mapData.scrollX == 0 && this.panY == this.panTargetY
				|| SaveData.mapData.scrollX == 0 && SaveData.mapData.scrollY == 0) {
			SaveData.cameraPanning = false;
			this.panStarted = false;
		}

	}

	private void followEntity() {
		// Same clamp as the pan: posX 50 gives 50 - 88 = -38, so the scroll becomes 0.
		SaveData.mapData.scrollX = Math.max(0, Math.min(this.followTarget.posX - this.viewCenterX, this.maxScrollX));
		SaveData.mapData.scrollY = Math.max(0, Math.min(this.followTarget.posY - this.viewCenterY, this.maxScrollY));
	}

	/**
	 * Per entity the record holds id, startX and startY. Then come facing, speed, area (two ints),
	 * two skipped ints and group, each present only when the boolean before it is true. Next are a
	 * path step count, the steps and two path booleans, then kind, four booleans and the scripts.
	 * Any IOException ends the loop and is only reported on the console.
	 */
	private void loadEntities(DataInputStream stream) {
		try {
			int count = stream.readInt();
			this.entities = new Entity[count];

			for (int i = 0; i < count; ++i) {
				this.entities[i] = new Entity();
				this.entities[i].id = stream.readInt();
				this.entities[i].startX = stream.readInt();
				this.entities[i].startY = stream.readInt();
				this.entities[i].hasFacing = stream.readBoolean();
				if (this.entities[i].hasFacing) {
					this.entities[i].facing = stream.readInt();
				}

				this.entities[i].hasSpeed = stream.readBoolean();
				if (this.entities[i].hasSpeed) {
					this.entities[i].speed = stream.readInt();
				}

				this.entities[i].hasArea = stream.readBoolean();
				if (this.entities[i].hasArea) {
					this.entities[i].areaWidth = stream.readInt();
					this.entities[i].areaHeight = stream.readInt();
				}

				// The values behind these two flags are read and discarded.
				this.entities[i].hasSkippedValue = stream.readBoolean();
				if (this.entities[i].hasSkippedValue) {
					stream.readInt();
				}

				this.entities[i].hasSkippedParam = stream.readBoolean();
				if (this.entities[i].hasSkippedParam) {
					stream.readInt();
				}

				this.entities[i].hasGroup = stream.readBoolean();
				if (this.entities[i].hasGroup) {
					this.entities[i].group = stream.readInt();
				}

				// Step data follows only when the count exceeds 1. A count of 0 or 1 reads no
				// steps and leaves hasPath false.
				int stepCount = stream.readInt();
				this.entities[i].hasPath = stepCount > 1;
				if (this.entities[i].hasPath) {
					this.entities[i].path.steps = new Command[stepCount];

					for (int j = 0; j < stepCount; ++j) {
						int stepType = stream.readInt();
						this.entities[i].path.steps[j] = new Command();
						this.entities[i].path.steps[j].type = stepType;
						this.entities[i].path.steps[j].data = GameData.readCommandData(stream, stepType);
					}

					// These two booleans are in the stream only when a path was read.
					this.entities[i].path.loop = stream.readBoolean();
					this.entities[i].path.reverse = stream.readBoolean();
				}

				this.entities[i].kind = stream.readInt();
				this.entities[i].solid = stream.readBoolean();
				this.entities[i].visible = stream.readBoolean();
				this.entities[i].interactive = stream.readBoolean();
				this.entities[i].persistent = stream.readBoolean();
				int scriptCount = stream.readInt();
				this.entities[i].scripts = new Command[scriptCount];

				for (int j = 0; j < scriptCount; ++j) {
					int scriptType = stream.readInt();
					this.entities[i].scripts[j] = new Command();
					this.entities[i].scripts[j].type = scriptType;
					// Script types 2 and 4 set movesWithScript. Nothing here clears it, so one
					// such script is enough.
					if (scriptType == 2 || scriptType == 4) {
						this.entities[i].movesWithScript = true;
					}

					this.entities[i].scripts[j].data = GameData.readCommandData(stream, scriptType);
				}

				// Each entity is initialized after its whole record is read. Only those active at
				// load time are activated.
				this.entities[i].initialize();
				if (this.entities[i].isActive()) {
					this.entities[i].activate();
				}
			}

		} catch (IOException e) {
			System.out.println("地图场景异常");
		}
	}

	/**
	 * Order each frame: reset frames and the draw list, run scripts, move, then the camera.
	 * Nothing runs while a battle is starting or under way.
	 */
	public final void update() {
		// paint keeps running during a battle and drives the transition there.
		if (SaveData.inBattle) {
			return;
		}

		this.collectEntities();
		this.runScripts();
		this.moveEntities();
		this.updateCamera();
	}

	// Kind 3 entities run first and only the first active one; then kind 4, then kinds 0-2.
	private void runScripts() {
		for (int i = 0; i < this.entities.length; ++i) {
			switch (this.entities[i].kind) {
			case 3:
				if (this.entities[i].isActive()) {
					this.entities[i].runScript();
					// Returning here skips every kind 4 and kind 0-2 script for this frame while a
					// kind 3 entity is active.
					return;
				}
				break;
			default:
				break;
			}
		}

		for (int i = 0; i < this.entities.length; ++i) {
			switch (this.entities[i].kind) {
			case 4:
				if (this.entities[i].isActive()) {
					this.entities[i].runScript();
				}
				break;
			default:
				break;
			}
		}

		for (int i = 0; i < this.entities.length; ++i) {
			switch (this.entities[i].kind) {
			case 0:
			case 1:
			case 2:
				if (this.entities[i].isActive()) {
					this.entities[i].runScript();
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Kind 4 entities move first, then the first active kind 3 entity, then kinds 0-2 and the
	 * player. A controller is started only when it is not already running, so a running one is
	 * left to finish.
	 */
	private void moveEntities() {
		this.prepareEntities();

		for (int i = 0; i < this.entities.length; ++i) {
			switch (this.entities[i].kind) {
			case 4:
				if (this.entities[i].isActive()) {
					this.entities[i].updateFrame();
					if (!this.entities[i].controller.isRunning()) {
						this.entities[i].controller.run(this.entities[i]);
					}
				}
				break;
			default:
				break;
			}
		}

		for (int i = 0; i < this.entities.length; ++i) {
			switch (this.entities[i].kind) {
			case 3:
				if (this.entities[i].isActive()) {
					this.entities[i].updateFrame();
					if (!this.entities[i].controller.isRunning()) {
						this.entities[i].controller.run(this.entities[i]);
					}
					// As with scripts, an active kind 3 entity ends the method here. Kinds 0-2 and
					// the player then skip their frame update for this call.
					return;
				}
				break;
			default:
				break;
			}
		}

		for (int i = 0; i < this.entities.length; ++i) {
			switch (this.entities[i].kind) {
			case 0:
			case 1:
			case 2:
				if (this.entities[i].isActive()) {
					this.entities[i].updateFrame();
				}
				break;
			default:
				break;
			}
		}

		SaveData.playerData.updateFrame();
	}

	/**
	 * Runs before any movement, so every active entity and the player prepare their state for the
	 * same frame.
	 */
	private void prepareEntities() {
		SaveData.entitiesUpdated = true;

		for (int i = 0; i < this.entities.length; ++i) {
			if (this.entities[i].isActive()) {
				this.entities[i].prepareUpdate();
			}
		}

		SaveData.playerData.updateState();
	}

	private void collectEntities() {
		// A new empty draw list replaces the previous frame's. Every entity resets its frame,
		// active or not.
		SaveData.drawList = null;
		SaveData.drawList = new ObjectList();

		for (int i = 0; i < this.entities.length; ++i) {
			this.entities[i].resetFrame();
		}

		SaveData.playerData.resetFrame();
	}

	public final void paint(Graphics graphics) {
		// While a transition is active it covers the scene. The scene is drawn over it only once
		// transitionCounter is negative.
		if (this.transitionActive) {
			this.drawTransition(graphics);
			if (this.transitionCounter >= 0) {
				return;
			}
		}

		// Clears the 176 by 208 screen to black before the map is drawn.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		SaveData.mapData.paint(graphics);
		// Entities paint in draw-list order, so later ones appear on top.
		SaveData.drawList.rewind();

		for (int i = 0; i < SaveData.drawList.size; ++i) {
			Entity entity = (Entity) SaveData.drawList.next();
			entity.paint(graphics);
		}

		this.drawWeather(graphics);
		if (this.overlayActive) {
			this.drawOverlay(graphics);
		}

		// Drawn last so the flash and the bars cover everything else. Each paint call advances the
		// transition by one frame.
		if (SaveData.inBattle) {
			this.drawBattleTransition(graphics);
		}

	}

	// Flashes white, closes black bars around the player and then loads the next screen.
	private void drawBattleTransition(Graphics graphics) {
		// Frames 1 and 3 are fully white, while frames 0, 2 and 4 leave the scene visible, which
		// gives a flicker.
		if (this.transitionFrame == 1 || this.transitionFrame == 3) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 176, 208);
		}

		// With posY 110, centerY is 100 (on screen, so the scroll is taken off). Frame 5 leaves a band
		// from 44 to 156; frames 6-13 leave 84 to 116; frame 14 leaves 98 to 102; later frames go
		// fully black.
		int centerY = SaveData.playerData.posY - SaveData.mapData.scrollY + SaveData.mapHeight - 10;
		graphics.setColor(0);
		if (this.transitionFrame == 5) {
			graphics.fillRect(0, 0, 176, centerY - 16 - 40);
			graphics.fillRect(0, centerY + 16 + 40, 176, 208 - centerY - 16 - 40);
		}

		if (this.transitionFrame > 5 && this.transitionFrame < 14) {
			graphics.fillRect(0, 0, 176, centerY - 16);
			graphics.fillRect(0, centerY + 16, 176, 208 - centerY - 16);
		}

		if (this.transitionFrame == 14) {
			graphics.fillRect(0, 0, 176, centerY - 2);
			graphics.fillRect(0, centerY + 2, 176, 208 - centerY - 2);
		}

		if (this.transitionFrame > 14) {
			graphics.fillRect(0, 0, 176, 208);
		}

		// After frame 40 the counter resets, so a later battle starts over, and the scene switches
		// to a loading screen for the fight.
		++this.transitionFrame;
		if (this.transitionFrame > 40) {
			this.transitionFrame = 0;
			SceneManager.setScene(new LoadingScreen(new FightCanvas(SceneManager.getHost())));
		}

	}

	private void drawWeather(Graphics graphics) {
		// Weather 1 is rain and 2 is snow. Any other value draws no particles.
		switch (this.weather) {
		case 1:
			this.drawRain(graphics);
			break;
		case 2:
			this.drawSnow(graphics);
			break;
		default:
			break;
		}

		// Black bars mapHeight tall at top and bottom and mapWidth wide at each side mask the
		// screen margin and hide particles drawn there. They are drawn for every weather value.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, SaveData.mapHeight);
		graphics.fillRect(0, 0, SaveData.mapWidth, 208);
		graphics.fillRect(176 - SaveData.mapWidth, 0, SaveData.mapWidth, 208);
		graphics.fillRect(0, 208 - SaveData.mapHeight, 176, SaveData.mapHeight);
	}

	/**
	 * A particle wraps by one screen width when the camera scrolls past it, which keeps the
	 * particles over the visible width. The wrap moves the particle's spawn point too.
	 */
	private void drawSnow(Graphics graphics) {
		this.spawnSnow();

		for (int i = 0; i < this.particleEnds.length; ++i) {
			graphics.setColor(16777215);
			if (this.particlePositions[i][0] - SaveData.mapData.scrollX < 0) {
				this.particlePositions[i][0] += 176;
				this.particleEnds[i][0] += 176;
			}

			if (this.particlePositions[i][0] - SaveData.mapData.scrollX > 176) {
				this.particlePositions[i][0] -= 176;
				this.particleEnds[i][0] -= 176;
			}

			// Map coordinates become screen coordinates by subtracting the scroll and adding the
			// margin.
			graphics.fillRect(this.particlePositions[i][0] - SaveData.mapData.scrollX + SaveData.mapWidth,
					this.particlePositions[i][1] - SaveData.mapData.scrollY + SaveData.mapHeight, 2, 2);
			this.snowSpeed = GameUtil.randomRange(2, 3);
			this.particlePositions[i][1] += this.snowSpeed;
			// A flake falls until it passes particleEnds[i][1], then is respawned by the next
			// spawnSnow call.
			if (this.particlePositions[i][1] > this.particleEnds[i][1]) {
				this.particleActive[i] = false;
			}
		}

	}

	/**
	 * Each inactive slot gets a random x across the visible width and a bottom y up to 416 below
	 * the top of the scroll. The flake starts up to 208 above that bottom. Example: a bottom y of
	 * 300 and a rise of 100 start it at 200, about 40 frames of falling at 2 to 3 pixels.
	 */
	private void spawnSnow() {
		for (int i = 0; i < this.particleActive.length; ++i) {
			if (!this.particleActive[i]) {
				this.particleEnds[i][0] = GameUtil.randomRange(0, 176) + SaveData.mapData.scrollX;
				this.particleEnds[i][1] = GameUtil.randomRange(0, 416) + SaveData.mapData.scrollY;
				this.particlePositions[i][0] = this.particleEnds[i][0];
				this.particlePositions[i][1] = this.particleEnds[i][1] - GameUtil.randomRange(0, 208);
				this.particleActive[i] = true;
			}
		}

	}

	private void drawRain(Graphics graphics) {
		if (FightCanvas.verifyCheck1()) {
			return;
		}

		this.spawnRain();

		for (int i = 0; i < this.particleEnds.length; ++i) {
			graphics.setColor(16777215);
			if (this.particlePositions[i][0] - SaveData.mapData.scrollX < 0) {
				this.particlePositions[i][0] += 176;
				this.particleEnds[i][0] += 176;
			}

			if (this.particlePositions[i][0] - SaveData.mapData.scrollX > 176) {
				this.particlePositions[i][0] -= 176;
				this.particleEnds[i][0] -= 176;
			}

			// Each drop is drawn as a streak of random length, spanning length across and twice
			// that down.
			int length = GameUtil.randomRange(2, 8);
			graphics.drawLine(this.particlePositions[i][0] + SaveData.mapWidth - SaveData.mapData.scrollX, this.particlePositions[i][1]
					+ SaveData.mapHeight - SaveData.mapData.scrollY, this.particlePositions[i][0] + SaveData.mapWidth + length - SaveData.mapData.scrollX,
					this.particlePositions[i][1] + SaveData.mapHeight + 2 * length - SaveData.mapData.scrollY);
			this.particlePositions[i][0] -= this.rainStepX;
			this.particlePositions[i][1] += this.rainStepY;
			// A drop ends once it has moved left past its end x.
			if (this.particlePositions[i][0] < this.particleEnds[i][0]) {
				this.particleActive[i] = false;
			}
		}

	}

	/**
	 * A drop starts offset to the right of its end and 2*offset above it, on the path it travels
	 * at 8 left and 16 down per frame. An offset of 40 starts it 40 right and 80 up. It reaches
	 * the end x after 5 frames and is deactivated on the 6th.
	 */
	private void spawnRain() {
		for (int i = 0; i < this.particleActive.length; ++i) {
			if (!this.particleActive[i]) {
				this.particleEnds[i][0] = GameUtil.randomRange(0, 176) + SaveData.mapData.scrollX;
				this.particleEnds[i][1] = GameUtil.randomRange(0, 416) + SaveData.mapData.scrollY;
				int offset;
				this.particlePositions[i][0] = this.particleEnds[i][0] + (offset = GameUtil.randomRange(0, 176));
				this.particlePositions[i][1] = this.particleEnds[i][1] - 2 * offset;
				this.particleActive[i] = true;
			}
		}

	}
}
