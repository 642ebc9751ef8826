/*
 * Controls the entity the player steers on the tile map. initialize takes the move speed from
 * GameData and the position, facing and sprite from SaveData, using the sprite of the first active
 * unit. Each frame, updateFrame reads the shared Input masks through handleInput, whose move
 * helpers check the target tile with tryMove and either step or re-centre. It then recomputes the
 * tile and walks collisionList through collideWith until one contact triggers. At the end of every
 * updateFrame, collisionList is replaced by an empty list and SaveData.canStep is set back to
 * true.
 */
package unnamed;

public final class Player extends Entity {
    /**
     * Entities to test in updateFrame; replaced by a new empty list at the end of each call.
     */
    public ObjectList collisionList = new ObjectList();

    public final void initialize() {
        pushable = true;
        visible = active = true;
        speed = GameData.startInfo.moveSpeed;
        // diagonalSpeed is isqrt(speed*speed>>1) plus one unless doubling its square gives back
        // speed*speed. Since 2d² = s² has no positive integer solution, any speed above 0 gets the
        // increase: for speed 4, 16>>1 is 8, an integer root of 2 becomes 3.
        diagonalSpeed = GameUtil.isqrt(speed * speed >> 1);
        if (diagonalSpeed * diagonalSpeed << 1 != speed * speed) {
            ++diagonalSpeed;
        }
        // When a sprite already exists, only its position is updated below.
        setPosition(SaveData.playerX, SaveData.playerY);
        facing = SaveData.playerFacing;
        flip = SaveData.playerFlip;
        if (sprite == null) {
            // With no active unit, unit 0 is used.
            int i = 0;
            for (int j = 0; j < SaveData.unitActive.length; j++) {
                if (SaveData.unitActive[j]) {
                    i = j;
                    break;
                }
            }
            // A negative spriteIndex leaves sprite null, so the next initialize call searches
            // again.
            if (GameData.heroDefs[SaveData.units[i].unitIndex].spriteIndex >= 0) {
                sprite = new MapView(GameData.spriteSheets[GameData.heroDefs[SaveData.units[i].unitIndex].spriteIndex]);
                // Facing 1 always gets flip 0 and facing 3 gets flip 1. The frame index is
                // moveState*2+flip, so moving with flip 1 gives frame 3.
                if (facing == 1)
                    flip = 0;
                if (facing == 3)
                    flip = 1;
                sprite.setFrame(moveState << 1 | flip);
                sprite.setPosition(posX, posY);
            }
        } else {
            sprite.setPosition(posX, posY);
        }
        ready = true;
    }

    // Checks whether the tile in the given direction is free; when a blocked
    // neighbour only clips a corner, the position is nudged alongside it.
    private boolean tryMove(int direction) {
        // Direction 0 is +y, 1 is -x, 2 is -y and 3 is +x. The move fails when canStep is false,
        // when isWalkable rejects the neighbour, or when its tileData entry (rows indexed by y) is
        // non-zero.
        int nx = tileX + ((direction == 3) ? 1 : (direction == 1) ? -1 : 0);
        int ny = tileY + ((direction == 0) ? 1 : (direction == 2) ? -1 : 0);
        if (!SaveData.canStep) return false;
        if (!isWalkable(nx, ny))
            return false;
        GameScene scene = (GameScene) GameScreen.currentScreen;
        if (scene.tileData[ny][nx] != 0)
            return false;
        // For vertical moves, the columns under the left and right edges are checked in the target
        // row, and a hit moves posX to the centre of the column beyond it. With tileWidth 16 and
        // posX 36, the left edge 28 lies in column 1; if that tile hits, posX becomes 2*16+8 = 40.
        // The method still returns true, so the caller steps as well.
        if ((direction == 0) || (direction == 2)) {
            nx = (posX - Camera.tileWidth / 2) / Camera.tileWidth;
            if (isWalkable(nx, ny) && scene.tileData[ny][nx] != 0) {
                posX = (nx + 1) * Camera.tileWidth + Camera.tileWidth / 2;
                return true;
            } else {
                nx = (posX + Camera.tileWidth / 2) / Camera.tileWidth;
                if (isWalkable(nx, ny) && scene.tileData[ny][nx] != 0) {
                    posX = nx * Camera.tileWidth - Camera.tileWidth / 2;
                    return true;
                }
            }
        }
        // The same nudge on rows for horizontal moves, using the top and bottom edges.
        if ((direction == 1) || (direction == 3)) {
            ny = (posY - Camera.tileHeight / 2) / Camera.tileHeight;
            if (isWalkable(nx, ny) && scene.tileData[ny][nx] != 0) {
                posY = (ny + 1) * Camera.tileHeight + Camera.tileHeight / 2;
                return true;
            } else {
                ny = (posY + Camera.tileHeight / 2) / Camera.tileHeight;
                if (isWalkable(nx, ny) && scene.tileData[ny][nx] != 0) {
                    posY = ny * Camera.tileHeight - Camera.tileHeight / 2;
                    return true;
                }
            }
        }
        return true;
    }

    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
    }

    private void alignX() {
        int px;
        // Moves posX toward the centre of column tileX by at most speed, so a blocked move settles
        // on the centre. With tileWidth 16, tileX 2 and speed 4, posX 35 goes to 39 and then to
        // 40.
        if ((px = tileX * Camera.tileWidth + (Camera.tileWidth >> 1)) > posX)
            posX = (posX + speed < px) ? (posX + speed) : px;
        if (px < posX)
            posX = (posX - speed > px) ? (posX - speed) : px;
    }

    private void alignY() {
        int py;
        // The same settling on the row centre, for blocked vertical moves.
        if ((py = tileY * Camera.tileHeight + (Camera.tileHeight >> 1)) > posY)
            posY = (posY + speed < py) ? (posY + speed) : py;
        if (py < posY)
            posY = (posY - speed > py) ? (posY - speed) : py;
    }

    private void moveDown(int distance) {
        // Turns before testing, so a blocked step still changes facing; the other three move
        // helpers work the same way, and moveState becomes 1 whether or not the step happens.
        faceDown();
        if (tryMove(0))
            posY += distance;
        else
            alignY();
        moveState = 1;
    }

    private void moveLeft(int distance) {
        faceLeft();
        if (tryMove(1))
            posX -= distance;
        else
            alignX();
        moveState = 1;
    }

    private void moveUp(int distance) {
        faceUp();
        if (tryMove(2))
            posY -= distance;
        else
            alignY();
        moveState = 1;
    }

    private void moveRight(int distance) {
        faceRight();
        if (tryMove(3))
            posX += distance;
        else
            alignX();
        moveState = 1;
    }

    // Diagonal keys and combined direction keys move at diagonal speed.
    private void handleInput() {
        // isPressed consumes a pressed-only bit when it reports it, so each test can use up a
        // press, while a held key stays true for every later test. Diagonal moves apply the
        // vertical step first, so facing ends on the horizontal direction. Order of priority: the
        // four diagonal keys, then pairs of direction keys, then down, up, left and right alone.
        moveState = 0;
        if (Input.isPressed(2)) {
            moveUp(diagonalSpeed);
            moveLeft(diagonalSpeed);
            return;
        }
        if (Input.isPressed(8)) {
            moveUp(diagonalSpeed);
            moveRight(diagonalSpeed);
            return;
        }
        if (Input.isPressed(128)) {
            moveDown(diagonalSpeed);
            moveLeft(diagonalSpeed);
            return;
        }
        if (Input.isPressed(512)) {
            moveDown(diagonalSpeed);
            moveRight(diagonalSpeed);
            return;
        }
        if ((Input.isPressed(4112) && Input.isPressed(1028))) {
            moveUp(diagonalSpeed);
            moveLeft(diagonalSpeed);
            return;
        }
        if ((Input.isPressed(8256) && Input.isPressed(1028))) {
            moveUp(diagonalSpeed);
            moveRight(diagonalSpeed);
            return;
        }
        if ((Input.isPressed(4112) && Input.isPressed(2304))) {
            moveDown(diagonalSpeed);
            moveLeft(diagonalSpeed);
            return;
        }
        if ((Input.isPressed(8256) && Input.isPressed(2304))) {
            moveDown(diagonalSpeed);
            moveRight(diagonalSpeed);
            return;
        }
        if (Input.isPressed(2304)) {
            moveDown(speed);
            return;
        }
        if (Input.isPressed(1028)) {
            moveUp(speed);
            return;
        }
        if (Input.isPressed(4112)) {
            moveLeft(speed);
            return;
        }
        if (Input.isPressed(8256))
            moveRight(speed);
    }

    // Handles contact with another entity: blocks overlapping movement and
    // triggers the entity's interaction. Returns true once one is triggered.
    private boolean collideWith(Entity other) {
        // Both boxes are one tile in size around their centres; the strict comparisons mean that
        // touching edges do not overlap.
        boolean collided = false;
        int halfW = Camera.tileWidth / 2;
        int halfH = Camera.tileHeight / 2;
        int myLeft = posX - halfW;
        int myTop = posY - halfH;
        int myRight = posX + halfW;
        int myBottom = posY + halfH;
        int otherLeft = other.posX - halfW;
        int otherTop = other.posY - halfH;
        int otherRight = other.posX + halfW;
        int otherBottom = other.posY + halfH;
        if (myLeft < otherRight && myTop < otherBottom && myRight > otherLeft && myBottom > otherTop) {
            // Blocking applies to a non-passable other while ai is disabled. For facing 2,
            // (posY-1-o)²-(posY-o)² equals 1-2(posY-o), which is negative exactly when posY >
            // other.posY; the player is then snapped one tile below it and canStep is cleared.
            // Example: posY 50 and other.posY 40 give 81-100 = -19. The other three tests use the
            // same form along their own direction.
            if (!other.passable && !ai.enabled) {
                if (facing == 2 && (posY - 1 - other.posY) * (posY - 1 - other.posY) - (posY - other.posY) * (posY - other.posY) < 0) {
                    posY = other.posY + Camera.tileHeight;
                    SaveData.canStep = false;
                }
                if (facing == 0 && (posY + 1 - other.posY) * (posY + 1 - other.posY) - (posY - other.posY) * (posY - other.posY) < 0) {
                    posY = other.posY - Camera.tileHeight;
                    SaveData.canStep = false;
                }
                if (facing == 1 && (posX - 1 - other.posX) * (posX - 1 - other.posX) - (posX - other.posX) * (posX - other.posX) < 0) {
                    posX = other.posX + Camera.tileWidth;
                    SaveData.canStep = false;
                }
                if (facing == 3 && (posX + 1 - other.posX) * (posX + 1 - other.posX) - (posX - other.posX) * (posX - other.posX) < 0) {
                    posX = other.posX - Camera.tileWidth;
                    SaveData.canStep = false;
                }
                // Only others with more than one shape entry can trigger, and dx,dy is the tile
                // the player faces. Kind 1 triggers only when that tile is the other's and the key
                // for the facing direction is held or pressed; kind 2 triggers on any overlap.
                if (other.shape.length > 1) {
                    int dx = facing == 1 ? tileX - 1 : facing == 3 ? tileX + 1 : tileX;
                    int dy = facing == 0 ? tileY + 1 : facing == 2 ? tileY - 1 : tileY;
                    switch (other.kind) {
                        case 1:
                            if (dx == other.tileX && dy == other.tileY) {
                                if (facing == 0 && Input.isPressed(2304))
                                    collided = true;
                                if (facing == 2 && Input.isPressed(1028))
                                    collided = true;
                                if (facing == 1 && Input.isPressed(4112))
                                    collided = true;
                                if (facing == 3 && Input.isPressed(8256))
                                    collided = true;
                            }
                            break;
                        case 2:
                            collided = true;
                            break;
                        default:
                            break;
                    }
                    // A trigger stops the walk, gives the other to its holder unless one is
                    // already set, and pushes it when it is pushable, not busy and movable.
                    if (collided) {
                        moveState = 0;
                        if (!other.holder.isHeld())
                            other.holder.setHolder(other);
                        if (other.pushable && !other.busy && other.movable)
                            other.onPush();
                        return collided;
                    }
                }
            } else if (tileX == other.tileX && tileY == other.tileY && other.shape.length > 1) {
                // Passable others, or any other while ai is enabled, trigger only on a shared
                // tile: kind 0 needs a release of 49184, and kinds 1 and 2 act at once.
                switch (other.kind) {
                    case 0:
                        collided = Input.releaseKey(49184);
                        break;
                    case 1:
                        collided = true;
                        break;
                    case 2:
                        collided = true;
                        break;
                    default:
                        break;
                }
                if (collided) {
                    moveState = 0;
                    if (!other.holder.isHeld()) {
                        other.holder.setHolder(other);
                    }
                    return collided;
                }
            }
        } else {
            // Without overlap, only a kind-0 other on the faced tile can trigger, again on a
            // release of 49184; moveState is left unchanged here.
            int dx = facing == 1 ? tileX - 1 : facing == 3 ? tileX + 1 : tileX;
            int dy = facing == 0 ? tileY + 1 : facing == 2 ? tileY - 1 : tileY;
            if (dx == other.tileX && dy == other.tileY && other.shape.length > 1) {
                if (other.kind == 0)
                    collided = Input.releaseKey(49184);
                if (collided) {
                    if (!other.holder.isHeld())
                        other.holder.setHolder(other);
                    if (other.pushable && !other.busy && other.movable)
                        other.onPush();
                    return collided;
                }
            }
        }
        return collided;
    }

    /**
     * Input is enabled for this frame while no script holds the lock.
     */
    public final void resetFrame() {
        SaveData.inputEnabled = !holder.isHeld();
        super.resetFrame();
    }

    public final void updateState() {
        if (pendingMove) {
            prepareMove();
            if (canMove()) {
                commitMove();
                moveState = 1;
            } else {
                rejectMove();
            }
            // Clearing inputEnabled keeps updateFrame from reading input until the flag is set
            // again.
            SaveData.inputEnabled = false;
        }
    }

    public final void updateFrame() {
        // Input is read only with inputEnabled set, the player not frozen, isLoaded false
        // and riding is not the player itself.
        if (SaveData.inputEnabled && !isFrozen() && !SaveData.isLoaded && riding != this) {
            handleInput();
            // Tiles are recomputed from the centre after moving, so posX 40 with tileWidth 16
            // gives column 2; collideWith and the next tryMove use these values.
            tileX = posX / Camera.tileWidth;
            tileY = posY / Camera.tileHeight;
            // The size is read once after rewinding, and the loop stops at the first collideWith
            // that returns true, so at most one interaction triggers per frame.
            collisionList.rewind();
            int count = collisionList.size;
            for (int i = 0; i < count && !collideWith((Entity) collisionList.next()); i++) ;
            // 65536 opens Display2 around the current host through a LoadingScreen, only while
            // inputEnabled is still set.
            if (SaveData.inputEnabled && Input.releaseKey(65536))
                SceneManager.setScene(new LoadingScreen(new Display2(SceneManager.getHost())));
        }
        // Both resets happen on every call, even when input was skipped: canStep returns to true
        // and the next frame tests only entities added after this point.
        SaveData.canStep = true;
        collisionList = new ObjectList();
        // A shown message or the loaded flag forces moveState 0 even when input was skipped.
        if (SaveData.messageShown || SaveData.isLoaded) {
            moveState = 0;
        }
    }

    public final void aimDown(boolean aim) {
        // The flag only decides whether to turn first; the target one tile away is set only when
        // canAim allows it, and the three other aim methods follow the same pattern.
        if (aim) {
            faceDown();
        }
        if (canAim())
            aimY = posY + Camera.tileHeight;
    }

    public final void aimLeft(boolean aim) {
        if (aim) {
            faceLeft();
        }
        if (canAim())
            aimX = posX - Camera.tileWidth;
    }

    public final void aimUp(boolean aim) {
        if (aim) {
            faceUp();
        }
        if (canAim())
            aimY = posY - Camera.tileHeight;
    }

    public final void aimRight(boolean aim) {
        if (aim) {
            faceRight();
        }
        if (canAim())
            aimX = posX + Camera.tileWidth;
    }

    public final boolean overlaps(Entity other) {
        // Passable entities never overlap. Unlike in collideWith, touching edges count in the first
        // test.
        if (other.passable) {
            return false;
        }
        int halfW = Camera.tileWidth / 2;
        int halfH = Camera.tileHeight / 2;
        int myLeft = posX - halfW;
        int myTop = posY - halfH;
        int myRight = posX + halfW;
        int myBottom = posY + halfH;
        int otherLeft = other.posX - halfW;
        int otherTop = other.posY - halfH;
        int otherRight = other.posX + halfW;
        int otherBottom = other.posY + halfH;

        // After the inclusive box test, the other counts only if a corner on its leading side,
        // chosen by its facing, lies in the player's box: bottom corners for facing 0, left for 1,
        // right for 3 and top for 2. Any other facing value gives false. With tile 16 and the
        // player at (40,40), an other at (40,30) facing 0 has bottom-left (32,38) inside, so the
        // result is true. The strict < or > on one axis excludes boxes that only touch there, such
        // as otherLeft equal to myRight.
        if (myLeft <= otherRight && myTop <= otherBottom && myRight >= otherLeft && myBottom >= otherTop) {
            if (other.facing == 0) {
                if ((otherLeft >= myLeft && otherLeft < myRight) && (otherBottom >= myTop && otherBottom <= myBottom)) {
                    return true;
                }
                if ((otherRight > myLeft && otherRight <= myRight) && (otherBottom >= myTop && otherBottom <= myBottom)) {
                    return true;
                }
            }
            if (other.facing == 1) {
                if ((otherLeft >= myLeft && otherLeft <= myRight) && (otherTop >= myTop && otherTop < myBottom)) {
                    return true;
                }
                if ((otherLeft >= myLeft && otherLeft <= myRight) && (otherBottom > myTop && otherBottom <= myBottom)) {
                    return true;
                }
            }
            if (other.facing == 3) {
                if ((otherRight >= myLeft && otherRight <= myRight) && (otherTop >= myTop && otherTop < myBottom)) {
                    return true;
                }
                if ((otherRight >= myLeft && otherRight <= myRight) && (otherBottom > myTop && otherBottom <= myBottom)) {
                    return true;
                }
            }
            if (other.facing == 2) {
                if ((otherLeft >= myLeft && otherLeft < myRight) && (otherTop >= myTop && otherTop <= myBottom)) {
                    return true;
                }
                if ((otherRight > myLeft && otherRight <= myRight) && (otherTop >= myTop && otherTop <= myBottom)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
