/*
 * Models one piece on the game board: its stats from the static tables by type, its tile and pixel
 * position, hp, action points and up to six weapon or item slots. It also runs a per-update state
 * machine in updateState that plays out turning, walking a route, firing projectiles, close
 * actions, the floating hit display and death. Callers start an action with attack, fireAtCell,
 * startMove or turnTowards, then call updateState until the state settles back to 0. Every unit
 * shares the GameCanvas singleton for grids, paths, players, effects and sounds, and every
 * setState call is reported to the owning player through onAction.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Unit {
  /**
   * Each row is {tileX, tileY, action points left on arrival}; startMove copies at most 15 rows
   * here and case 30 consumes them from the last row down to row 0.
   */
  public int[][] route = new int[15][3];
  public int routeLength;
  public Unit target;
  public int slot;
  /**
   * Shared scratch value: the damage shown in state 50, the target cell in state 200, the
   * explosion effect index in state 60, or -1 and -2 as death countdown markers.
   */
  public int resultIndex;
  /**
   * Bits seen here: 1 when checkCritical doubled the damage, 2 from trySplit, 4 when the damage
   * was forced to 0.
   */
  public int hitFlags;
  /**
   * Projectile position; fireProjectile keeps it in quarter pixels for kinds 2 and 3 and in pixels
   * otherwise, and showHit reuses projY as the rise of the hit display.
   */
  public int projX;
  public int projY;
  public int velX;
  public int velY;
  /**
   * Reused by projectile flight, the hit display, which counts down from 20, and the type 6 death
   * countdown.
   */
  public int timer;
  public int aimX;
  public int aimY;
  public boolean active;
  public int animMode;
  public int stepCount;
  /**
   * Base body frame per facing 0..7; getBodyFrame adds 1 for attack poses and 2..5 for walk steps.
   */
  public static int[] facingFrames = { 8, 14, 16, 22, 24, 30, 0, 6 };
  public static final int[] frameOffsets = { 29, 33, 34, 38, 39, 43, 24, 28 };
  public static final int[] spriteOffsets = { 64, 160, 96, 128 };
  public static final int[][] infantryPoints = { { 7, 7, 5, 4 }, { 7, 6, 5, 3 }, { 6, 5, 4, 3 }, { 5, 4, 3, 2 } };
  /**
   * Rows are type - 4 for types 4..7; actionPointsFor picks column 0, 1 or 2 by how many of the
   * two vehicleHpSteps thresholds the health falls below.
   */
  public static final int[][] vehiclePoints = { { 10, 8, 6 }, { 10, 8, 6 }, { 18, 14, 12 }, { 12, 10, 8 } };
  public static final int[][] vehicleHpSteps = { { 10, 5 }, { 9, 5 }, { 13, 7 }, { 10, 6 } };
  public static int[][][] hitOffsetsA = { { { 31, 14 }, { 26, 4 }, { 16, 0 }, { 4, 5 }, { 0, 14 }, { 5, 27 },
      { 10, 29 }, { 25, 25 } } };
  public static int[][][] hitOffsetsE = { { { 53, 40 }, { 59, 22 }, { 49, 10 }, { 21, 8 }, { 10, 27 }, { 3, 41 },
      { 14, 52 }, { 40, 50 } }, { { 49, 28 }, { 36, 14 }, { 41, 19 }, { 10, 28 }, { 22, 40 }, { 32, 43 },
      { 50, 41 }, { 49, 34 } }, { { 40, 24 }, { 47, 11 }, { 40, 11 }, { 27, 5 }, { 23, 18 }, { 17, 22 }, { 24, 29 },
      { 35, 29 } }, { { 40, 18 }, { 36, 5 }, { 23, 11 }, { 16, 11 }, { 23, 24 }, { 28, 29 }, { 39, 30 }, { 45, 22 } } };
  public static int[][][] hitOffsetsB = { { { 58, 44 }, { 56, 30 }, { 53, 16 }, { 30, 12 }, { 6, 27 }, { 7, 32 },
      { 14, 48 }, { 34, 50 } }, { { 57, 27 }, { 33, 12 }, { 9, 17 }, { 6, 31 }, { 6, 45 }, { 28, 51 }, { 49, 49 },
      { 57, 33 } }, { { 42, 23 }, { 44, 14 }, { 41, 12 }, { 33, 9 }, { 21, 16 }, { 20, 22 }, { 23, 26 }, { 33, 18 } },
      { { 42, 16 }, { 30, 19 }, { 22, 12 }, { 19, 14 }, { 21, 23 }, { 30, 29 }, { 39, 26 }, { 43, 21 } } };
  public static int[][][] hitOffsetsC = { { { 55, 40 }, { 48, 23 }, { 34, 16 }, { 18, 20 }, { 8, 36 }, { 11, 43 },
      { 29, 56 }, { 49, 47 } }, { { 55, 36 }, { 45, 20 }, { 29, 16 }, { 15, 23 }, { 8, 40 }, { 14, 47 }, { 34, 56 },
      { 52, 43 } }, { { 42, 24 }, { 44, 14 }, { 40, 12 }, { 33, 9 }, { 21, 16 }, { 20, 22 }, { 23, 26 }, { 33, 29 } },
      { { 42, 17 }, { 30, 9 }, { 23, 12 }, { 19, 14 }, { 21, 23 }, { 30, 29 }, { 39, 26 }, { 43, 22 } } };
  public static int[][][] hitOffsetsD = { { { 47, 29 }, { 47, 19 }, { 42, 15 }, { 22, 11 }, { 13, 18 }, { 16, 28 },
      { 21, 27 }, { 33, 35 } }, { { 50, 18 }, { 40, 10 }, { 22, 15 }, { 16, 19 }, { 12, 29 }, { 27, 38 }, { 41, 26 },
      { 46, 28 } }, { { 42, 50 }, { 50, 42 }, { 55, 24 }, { 41, 14 }, { 13, 20 }, { 10, 23 }, { 8, 42 }, { 21, 52 } },
      { { 51, 17 }, { 21, 15 }, { 8, 24 }, { 12, 43 }, { 23, 52 }, { 42, 52 }, { 55, 42 }, { 53, 24 } } };
  /**
   * Indexed [tableSlot][weapon row][direction]{x, y}: the pixel offset from the unit's top-left
   * where fireProjectile starts a shot. unitStats column 2 sends types 0..3 to hitOffsetsA, which
   * has a single row, and types 4, 5, 6 and 7 to B, C, D and E in turn.
   */
  public static int[][][][] hitOffsetTables = { hitOffsetsA, hitOffsetsB, hitOffsetsC, hitOffsetsD, hitOffsetsE };
  public int tableSlot;
  public static final int[] fullHp = { 4, 4, 4, 4, 16, 16, 20, 15 };
  public static final int[] unitMoveRange = { 4, 4, 4, 4, 3, 2, 1000, 2 };
  /**
   * Entry d is the tile step for direction d as directionTo numbers them: 0 is +x, 2 is -y, 4 is
   * -x and 6 is +y, with the odd values between.
   */
  public static final int[][] directionOffsets = { { 1, 0 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -1, 0 }, { -1, 1 },
      { 0, 1 }, { 1, 1 } };
  /**
   * Columns: 0 projectile kind passed to fireProjectile, 1 starting ammo with 0 meaning unlimited,
   * 2..4 power for range bands 0..2, 5 attack bonus, 6 action point cost. Rows 15..18 are the
   * close actions chosen by findSpecialSlot, and row 19 is its no-weapon value, with every column
   * 0.
   */
  public static final int[][] weaponStats = { { 1, 0, 2, 1, 0, 0, 1 }, { 0, 0, 2, 2, 1, 1, 2 },
      { 1, 0, 2, 1, 0, 0, 1 }, { 2, 0, 4, 3, 0, 0, 2 }, { 1, 0, 3, 2, 1, 0, 2 }, { 1, 0, 6, 3, 1, 0, 2 },
      { 1, 0, 5, 4, 1, 0, 2 }, { 1, 6, 5, 5, 2, 0, 2 }, { 0, 0, 5, 4, 3, 0, 2 }, { 0, 0, 3, 3, 3, 0, 2 },
      { 3, 0, 4, 6, 2, 0, 2 }, { 2, 4, 0, 5, 5, 1, 2 }, { 2, 4, 2, 8, 8, 2, 2 }, { 2, 4, 2, 7, 6, 0, 2 },
      { 1, 6, 5, 5, 2, 0, 2 }, { 0, 0, 0, 0, 0, 0, 1 }, { 0, 0, 0, 0, 0, 0, 1 }, { 0, 0, 0, 0, 0, 0, 1 },
      { 0, 0, 0, 0, 0, 0, 1 }, { 0, 0, 0, 0, 0, 0, 0 } };
  /**
   * Each row is {weapon id, ammo left, used this turn}; setType fills only the first weaponCount +
   * itemCount rows, weapons first and items after.
   */
  public int[][] slots = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
  /**
   * Slot index chosen by findSpecialSlot in canAttack, or -1 when there is none; init sets 19.
   */
  public int attackSlot;
  /**
   * Columns: 0 size in tiles, 1 speed in pixels per update, 2 hitOffsetTables index, 3
   * weaponCount, 4 itemCount, then the weapon ids for slots 0 onward.
   */
  public static final int[][] unitStats = { { 1, 2, 0, 1, 2, 0, 15, 18, 0, 0, 0 }, { 1, 2, 0, 1, 2, 1, 15, 18, 0, 0, 0 },
      { 1, 2, 0, 1, 2, 2, 15, 18, 0, 0, 0 }, { 1, 2, 0, 1, 2, 3, 15, 18, 0, 0, 0 },
      { 2, 2, 1, 4, 2, 7, 7, 6, 13, 16, 17 }, { 2, 2, 2, 3, 2, 4, 14, 14, 16, 17, 0 },
      { 2, 2, 3, 3, 0, 8, 5, 11, 0, 0, 0 }, { 2, 2, 4, 3, 2, 9, 10, 12, 16, 17, 0 } };
  public int type;
  /**
   * 0 for types 0..3, 1 for types 4, 5 and 7, and 2 for type 6, as computeCategory decides.
   */
  public int typeCategory;
  /**
   * Per-axis step of -1, 0 or 1 toward targetX and targetY, multiplied by speed in state 40.
   */
  private int dx;
  private int dy;

  public int weaponCount;
  public int itemCount;
  public int unitId;
  public int team;
  public int gridX;
  public int gridY;
  public int pixelX;
  public int pixelY;
  public int hp;
  public int actionPoints;

  public int carried;
  public boolean moved;
  public int direction;
  public int targetDirection;
  /**
   * +1 or -1, the way round that state 20 turns.
   */
  private int turnStep;
  public int facing; // 0-7
  /**
   * Action state read by updateState: 20 is turning, 30 and 40 are walking, 50 is the hit display,
   * 60 dying and 70 dead, and the other codes are attack steps that end by returning to 0.
   */
  public int state;
  public int afterState;
  /**
   * setState copies the old state here, and turnTowards relies on it to return to whatever state
   * was active before the turn.
   */
  public int prevState;
  public int size; // unit dimensions
  public int speed;
  public int moveRange;
  public GameCanvas board;
  private int delay;
  public int animTimer;
  public int animFrame;
  public int targetX;
  public int targetY;

  public Unit() {
    this.board = GameCanvas.getInstance();
  }

  /**
   * Units larger than one tile use frames 0..7 directly. When walking, facing 3 rounds down to 2,
   * giving facingFrames[2] + 2 = 18; with stepCount 4 and speed 2 the step term is 4 / 2 / 2 % 4 =
   * 1, so frame 19. The attack pose test also checks prevState because turnTowards moves an
   * attacking unit into state 20 while it turns.
   */
  public int getBodyFrame() {
    if (size > 1) {
      return (facing + 2) % 8;
    }
    if (state != 30 && state != 40) {
      if (state != 10 && prevState != 10 && state != 200 && prevState != 200 && state != 140 && prevState != 140) {
        return facingFrames[facing];
      }
      return facingFrames[facing] + 1;
    }
    // walking cycles through four frames per facing pair
    return facingFrames[facing >> 1 << 1] + 2 + stepCount / speed / 2 % 4;
  }

  /**
   * Frames for larger units start at 8; single-tile units use the body frame shifted by 32.
   */
  public int getOverlayFrame() {
    if (size > 1) {
      return 8 + (facing + 2) % 8;
    }
    return getBodyFrame() + 32;
  }

  /**
   * Type 4 maps the eight facings onto four frames, 24..27; types 5..7 add the walk step cycle to
   * frameOffsets, and all other types give 0.
   */
  public int getExtraFrame() {
    int frame = 0;
    switch (type) {
      case 4:
        frame = (facing + 2) % 8 / 2 + 24;
        break;
      case 5:
      case 6:
      case 7:
        frame = frameOffsets[facing] + stepCount / speed / 2 % 4;
        break;
      default:
        break;
    }
    return frame;
  }

  /**
   * Each slot owns a bank of eight frames, so slot 1 of type 4 at facing 0 gives 2 + 28 + 8 = 38.
   */
  public int getWeaponFrame() {
    int frame = 0;
    switch (type) {
      case 4:
        frame = (facing + 2) % 8 + 28 + slot * 8;
        break;
      case 5:
      case 7:
        frame = (facing + 2) % 8 + 44 + slot * 8;
        break;
      case 6:
        frame = (facing + 2) % 8 + 24 + slot * 8;
        break;
      default:
        break;
    }
    return frame;
  }

  /**
   * fullHp[type] is the starting hp from setType, so this gives the points at full
   * health.
   */
  public int getFullActionPoints() {
    return actionPointsFor(fullHp[type]);
  }

  public int actionPointsAtHp() {
    return actionPointsFor(hp);
  }

  /**
   * Type 6 is tested before the 4..7 range so it gets category 2 rather than 1; types outside 0..7
   * give -1.
   */
  public int computeCategory() {
    if (type >= 0 && type <= 3) {
      return 0;
    }
    if (type == 6) {
      return 2;
    }
    if (type >= 4 && type <= 7) {
      return 1;
    }
    return -1;
  }

  /**
   * Category 0 reads infantryPoints[type][4 - health], so health 1..4 is needed and higher health
   * gives 0. For type 0, health 4 gives 7 and health 1 gives 4. Other types use row type-4 and the
   * first threshold the health reaches. For type 4, health 12 gives 10, 7 gives 8 and 3 gives 6.
   */
  public int actionPointsFor(int health) {
    int points = 0;
    if (health > 0) {
      if (typeCategory == 0) {
        if (health <= infantryPoints.length) {
          points = infantryPoints[type][infantryPoints.length - health];
        }
      } else {
        int row = type - infantryPoints.length;
        int column;
        // first threshold the health is not below
        for (column = 0; column < vehicleHpSteps[0].length && health < vehicleHpSteps[row][column]; column++) {}
        points = vehiclePoints[row][column];
      }
    }
    return points;
  }

  /**
   * Refills ammo from weaponStats column 1 and clears the used flag, so replacing a slot's weapon
   * also resets its ammo.
   */
  public void setSlot(int index, int weapon) {
    slots[index][0] = weapon;
    slots[index][1] = weaponStats[weapon][1];
    slots[index][2] = 0;
  }

  /**
   * Weapons whose column 1 is 0 never run out; the others need at least one round left.
   */
  public boolean hasAmmo(int index) {
    if (weaponStats[slots[index][0]][1] != 0 && slots[index][1] <= 0) {
      return false;
    }
    return true;
  }

  public void useAmmo(int index) {
    // Unlimited weapons keep their count, and a limited count stops at 0.
    if (weaponStats[slots[index][0]][1] != 0 && slots[index][1] != 0) {
      slots[index][1]--;
    }
  }

  /**
   * Band 0..2 selects weaponStats columns 2..4.
   */
  public int getWeaponPower(int index, int band) {
    return weaponStats[slots[index][0]][2 + band];
  }

  public int getSlotCost(int index) {
    return weaponStats[getSlotWeapon(index)][6];
  }

  /**
   * Indexes outside the filled slots give 19, whose weaponStats row is all 0, so getSlotCost
   * returns 0 for them.
   */
  public int getSlotWeapon(int index) {
    return index >= 0 && index < weaponCount + itemCount ? slots[index][0] : 19;
  }

  /**
   * Starts from the weapon's column 5 bonus, adds 2 at band 0, subtracts 1 at band 2, then
   * subtracts 1 more when the target is category 0 or 2. Weapon 12 (bonus 2) at band 0 against a
   * category 1 unit gives 4; at band 2 against a type 0 unit it gives 0.
   */
  public int getAttackBonus(int weapon, Unit u) {
    int band = getRangeBand(u);
    int bonus = weaponStats[weapon][5];
    if (band == 2)
      bonus--;
    if (band == 0)
      bonus += 2;

    if (u.typeCategory == 0 || u.typeCategory == 2)
      bonus--;

    return bonus;
  }

  /**
   * Losing health can lower the cap on action points. For a type 0 unit at 4 hp with 7 points, a
   * hit of 2 leaves 2 hp and caps points at infantryPoints[0][2] = 5.
   */
  public int takeDamage(int amount) {
    // flag 1 makes the team immune to damage
    if ((board.players[team].flags & 1) != 0) {
      amount = 0;
    }
    hp -= amount;
    // hp clamps at 0, where actionPointsFor gives 0, so a unit reduced to 0 hp also loses every
    // action point.
    if (hp < 0) {
      hp = 0;
    }
    int points = actionPointsAtHp();
    if (actionPoints > points) {
      actionPoints = points;
    }
    if (actionPoints < 0) {
      actionPoints = 0;
    }
    return hp;
  }

  public int getRangeBand(Unit other) {
    return GameCanvas.distanceBand(minDistanceTo(other));
  }

  public int getRangeBandToTile(int tileX, int tileY) {
    return GameCanvas.distanceBand(distanceToPoint(board.tileToPixelX(tileX), board.tileToPixelY(tileY)));
  }

  /**
   * Picks the close action id from the two categories: 15 for category 0 on category 0, 16 for
   * category 1 on category 0, 17 for category 1 on category 1, and 18 for category 0 on a team 2
   * unit that is not category 0. It then needs a tile beside other where this unit could stand,
   * and returns the item slot holding that id, or -1. A type 0 unit facing a type 0 unit picks 15,
   * which setType puts in slot 1.
   */
  public int findSpecialSlot(Unit other) {
    int weapon = 19;
    if (other.typeCategory == 0) {
      if (typeCategory == 0) {
        weapon = 15;
      } else if (typeCategory == 1) {
        weapon = 16;
      }
    } else if (typeCategory == 1 && other.typeCategory == 1) {
      weapon = 17;
    } else if (other.typeCategory != 0 && other.team == 2 && typeCategory == 0) {
      weapon = 18;
    }
    if (weapon != 19) {
      int[] tile = other.findAdjacentTile(this);

      // The points left on the adjacent tile must reach the weapon's column 6 value, its cost.
      if (tile[0] >= 0 && board.reachAt(tile[0], tile[1]) >= weaponStats[weapon][6]) {
        // Action 17 also needs startPath to report a pathLength of at least 4; pathLength is set
        // back to -1 afterwards either way.
        if (weapon == 17) {
          board.startPath(tile[0], tile[1]);
          if (board.pathLength + 1 < 5) {
            weapon = 19;
          }
          board.pathLength = -1;
        }
      } else {
        weapon = 19;
      }
    }

    // Only item slots, which follow the weapon slots, are searched.
    for (int i = weaponCount; i < weaponCount + itemCount; i++) {
      if (getSlotWeapon(i) == weapon) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Scans only the border ring of tiles where other, with its top-left corner there, would touch
   * this unit. It keeps the tile where other, standing there, has the most points left, and the
   * first one wins ties.
   * Returns {-1,-1} when none fits. For two size 1 units this is the 8 neighbours.
   */
  public int[] findAdjacentTile(Unit other) {
    // best starts at -1 and the test is strict, so a tile is only chosen when its reach value is
    // at least 0.
    byte best = -1;
    int[] tile = { -1, -1 };

    // For this unit of size 2 at (5, 5) and other of size 1: top 4, bottom 7, left 4, right 7, so
    // the 12 border tiles of the 4 by 4 box are tested, and the four inner tiles, which this unit
    // covers, are skipped.
    int top = gridY - other.size;
    int bottom = top + other.size + size;
    int left = gridX - other.size;
    int right = left + other.size + size;

    for (int y = top; y <= bottom; y++) {
      for (int x = left; x <= right; x++) {
        if (y != top && x != left && y != bottom && x != right)
          continue;
        byte points = board.reachAt(x, y);

        if (best < points && board.players[other.team].canPlaceUnit(other, x, y)) {
          tile[0] = x;
          tile[1] = y;
          best = points;
        }
      }
    }

    return tile;
  }

  /**
   * Read as (a usable weapon and in range) or a usable close action slot; it also stores that slot
   * in attackSlot, so callers can read it afterwards.
   */
  public boolean canAttack(Unit other) {
    attackSlot = findSpecialSlot(other);
    return firstUsableSlot() >= 0 && isInRangeOf(other) || isSlotUsable(attackSlot);
  }

  // Normal fire only: a usable normal weapon and the other unit in range.
  public boolean canHitUnit(Unit other) {
    return firstUsableSlot() >= 0 && isInRangeOf(other);
  }

  public boolean canReachCell(int tileX, int tileY) {
    if (firstUsableSlot() < 0)
      return false;
    return isTileInRange(tileX, tileY);
  }

  /**
   * Only weapon slots 0..weaponCount-1 are searched; item slots are reached through
   * findSpecialSlot.
   */
  public int firstUsableSlot() {
    for (int i = 0; i < weaponCount; i++) {
      if (isSlotUsable(i))
        return i;
    }
    return -1;
  }

  /**
   * A slot is usable when it has ammo, has not fired this turn (column 2 is 0) and costs no more
   * than the current action points; the -1 from findSpecialSlot is rejected.
   */
  public boolean isSlotUsable(int index) {
    if (index < 0)
      return false;
    return hasAmmo(index) && slots[index][2] == 0 && getSlotCost(index) <= actionPoints;
  }

  public boolean isTileInRange(int tileX, int tileY) {
    // distanceToPoint returns a squared distance, so rangeLimits[2] must be a squared limit too.
    return distanceToPoint(board.tileToPixelX(tileX), board.tileToPixelY(tileY)) < GameCanvas.rangeLimits[2]
        && hasLineOfSightTo(tileX, tileY);
  }

  /**
   * A team 2 unit never counts as in range for normal fire.
   */
  public boolean isInRangeOf(Unit other) {
    if (team == 2)
      return false;
    return minDistanceTo(other) < GameCanvas.rangeLimits[2] && hasLineOfSight(other);
  }

  /**
   * Minimum squared distance over every cell pair of both units. board.tileWidth and
   * board.tileHeight are used as the per-cell pixel step in x and y.
   */
  public int minDistanceTo(Unit other) {
    int nearest = Integer.MAX_VALUE;
    for (int i = other.size - 1; i >= 0; i--) {
      for (int j = other.size - 1; j >= 0; j--) {
        int distance = distanceToPoint(other.pixelX + board.tileWidth * i, other.pixelY + board.tileHeight * j);
        if (distance < nearest)
          nearest = distance;
      }
    }
    return nearest;
  }

  public static int distanceSquared(int x1, int y1, int x2, int y2) {
    return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
  }

  /**
   * Measures from the top-left pixel of each cell this unit covers; for size 2 these are the four
   * points offset by 0 or one tile in x and y.
   */
  public int distanceToPoint(int px, int py) {
    int nearest = Integer.MAX_VALUE;
    for (int i = size - 1; i >= 0; i--) {
      for (int j = size - 1; j >= 0; j--) {
        int distance = distanceSquared(pixelX + board.tileWidth * i, pixelY + board.tileHeight * j, px, py);
        if (distance < nearest)
          nearest = distance;
      }
    }
    return nearest;
  }

  /**
   * team is set before setType because setType ends in setState, which reports to
   * board.players[team]. The final setState(0) also covers a reused unit left in state 70, for
   * which resetTurn returns early.
   */
  public void init(int tileX, int tileY, int unitType, int dir, byte teamId, byte id) {
    gridX = tileX;
    gridY = tileY;
    unitId = id;
    carried = id;
    moved = false;
    team = teamId;
    setDirection(dir);
    pixelX = board.tileToPixelX(tileX);
    pixelY = board.tileToPixelY(tileY);
    setType(unitType);
    setState(0);
    attackSlot = 19;
  }

  /**
   * Overwrites hp, action points, slots and movement stats from the tables for unitType, then
   * calls resetTurn, so any earlier damage and ammo use is lost.
   */
  public void setType(int unitType) {
    type = unitType;
    moveRange = unitMoveRange[unitType];
    hp = fullHp[unitType];
    size = unitStats[unitType][0];
    speed = unitStats[unitType][1];
    tableSlot = unitStats[unitType][2];
    weaponCount = unitStats[unitType][3];
    itemCount = unitStats[unitType][4];
    for (int i = 0; i < weaponCount + itemCount; i++) {
      setSlot(i, unitStats[unitType][5 + i]);
    }
    typeCategory = computeCategory();
    actionPoints = actionPointsAtHp();
    resetTurn();
  }

  /**
   * Keeps gridX and gridY in step with the pixel position; state 40 uses it to snap onto the
   * target tile.
   */
  public void setPixelPosition(int x, int y) {
    pixelX = x;
    pixelY = y;
    gridX = board.pixelToTileX(pixelX);
    gridY = board.pixelToTileY(pixelY);
  }

  /**
   * Any value of 8 or above becomes 0 and any negative value becomes 7, which wraps exactly for
   * the single steps of turnStep.
   */
  public void setDirection(int dir) {
    direction = dir;
    if (direction >= 8)
      direction = 0;
    if (direction < 0)
      direction = 7;
    facing = direction;
  }

  /**
   * Compares 10 * dx / dy with ±4 and ±23, tenths of the slope, to pick one of five sectors for
   * the upper half, then adds 4 when dy is 0 or positive; sector 8 wraps to 0. With dy 0 the ratio
   * is 100 * dx, past the outer thresholds. Tile offset (1, -1) gives -10, sector 1; (1, 0) gives
   * 100, sector 4 + 4 = 8, which becomes 0; the unit's own tile gives 6.
   */
  public int directionTo(int tileX, int tileY) {
    int deltaX = tileX - gridX;
    int deltaY = tileY - gridY;
    int scaledX = deltaX * 10;
    int ratio = 0;
    if (deltaY != 0) {
      ratio = scaledX / deltaY;
    } else {
      ratio = scaledX * 10;
    }

    int sector;
    if (ratio < -23) {
      sector = 0;
    } else if (ratio < -4) {
      sector = 1;
    } else if (ratio < 4) {
      sector = 2;
    } else if (ratio < 23) {
      sector = 3;
    } else {
      sector = 4;
    }

    if (deltaY >= 0) {
      sector += 4;
    }

    if (sector > 7)
      sector = 0;

    return sector;
  }

  /**
   * A dead unit in state 70 keeps its values; otherwise points are refilled from current hp and
   * every slot's used flag is cleared.
   */
  public void resetTurn() {
    if (state == 70) {
      return;
    }
    actionPoints = actionPointsAtHp();
    for (int i = 0; i < slots.length; i++) {
      slots[i][2] = 0;
    }
    setState(0);
  }

  /**
   * Category 2 on either side always sees; otherwise any clear line from any cell of this unit to
   * any cell of other is enough.
   */
  public boolean hasLineOfSight(Unit other) {
    if (other.typeCategory == 2 || typeCategory == 2) {
      return true;
    }
    for (int i = other.size - 1; i >= 0; i--) {
      for (int j = other.size - 1; j >= 0; j--) {
        if (hasLineOfSightTo(other.gridX + i, other.gridY + j)) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean hasLineOfSightTo(int tileX, int tileY) {
    if (typeCategory == 2) {
      return true;
    }
    for (int i = size - 1; i >= 0; i--) {
      for (int j = size - 1; j >= 0; j--) {
        if (isLineClear(gridX + i, gridY + j, tileX, tileY)) {
          return true;
        }
      }
    }

    return false;
  }

  // Bresenham walk between two tiles; the end tiles themselves are not checked
  public boolean isLineClear(int fromX, int fromY, int toX, int toY) {
    int distX = Math.abs(toX - fromX);
    int distY = Math.abs(toY - fromY);
    int stepX = toX >= fromX ? 1 : -1;
    int stepY = toY >= fromY ? 1 : -1;

    // For (0, 0) to (3, 1), error starts at -1 with steps of 2 and -4, so the tiles checked are
    // (1, 0) and (2, 1). A line to the same tile checks nothing and returns true.
    if (distY <= distX) {
      int error = 2 * distY - distX;
      int straight = distY * 2;
      int diagonal = 2 * (distY - distX);
      int x = fromX + stepX;
      int y = fromY;

      for (int i = 1; i <= distX; i++) {
        if (error > 0) {
          error += diagonal;
          y += stepY;
        } else {
          error += straight;
        }

        if (i < distX && !isTileClear(x, y)) {
          return false;
        }

        x += stepX;
      }
    } else {
      int error = 2 * distX - distY;
      int straight = distX * 2;
      int diagonal = 2 * (distX - distY);
      int x = fromX;
      int y = fromY + stepY;

      for (int i = 1; i <= distY; i++) {
        if (error > 0) {
          error += diagonal;
          x += stepX;
        } else {
          error += straight;
        }

        if (i < distY && !isTileClear(x, y)) {
          return false;
        }

        y += stepY;
      }
    }

    return true;
  }

  /**
   * A tile blocks sight when a unit stands on it or when board.canMoveTo rejects it for this unit.
   */
  public boolean isTileClear(int tileX, int tileY) {
    if (board.unitAt(tileX, tileY) == null && this.board.canMoveTo(this, tileX, tileY)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Any size other than 1 is treated as a 2 by 2 block from gridX, gridY.
   */
  public boolean occupies(int tileX, int tileY) {
    if (size == 1) {
      return gridX == tileX && gridY == tileY;
    } else {
      int offsetX = tileX - gridX;
      int offsetY = tileY - gridY;
      return offsetX >= 0 && offsetY >= 0 && offsetX < 2 && offsetY < 2;
    }
  }

  /**
   * For a 2 by 2 unit, the top-left may sit one tile left of or above the rectangle and still
   * overlap it.
   */
  public boolean isInRect(int left, int top, int right, int bottom) {
    if (size == 1) {
      return gridX >= left && gridY >= top && gridX <= right && gridY <= bottom;
    } else {
      return gridX >= left - 1 && gridY >= top - 1 && gridX <= right && gridY <= bottom;
    }
  }

  public void setState(int newState) {
    prevState = state;
    state = newState;
    board.players[team].onAction(newState);
  }

  /**
   * Enters state 20 so that prevState keeps the state to return to. The step sign follows the
   * shorter way round: from 7 to 1 the difference is -6, which reverses to +1, so the unit turns
   * 7, 0, 1. With no difference it returns to prevState at once, leaving prevState at 20.
   */
  public void turnTowards(int tileX, int tileY) {
    int wanted = directionTo(tileX, tileY);
    int difference = wanted - direction;

    setState(20);

    if (difference != 0) {
      // Case 20 decrements delay and only steps once it falls below 0, so the unit turns one step
      // every second update.
      delay = 1;
      turnStep = GameCanvas.sign(difference);
      if (Math.abs(difference) >= 4)
        turnStep = -turnStep;

      targetDirection = wanted;
    } else {
      setState(prevState);
    }
  }

  /**
   * Copies rows 0..routeLength-1, so routeLength must be set first, as startMove does.
   */
  public void copyRoute(int[][] path) {
    for (int i = routeLength - 1; i >= 0; i--) {
      for (int j = 2; j >= 0; j--) {
        route[i][j] = path[i][j];
      }
    }
  }

  /**
   * The route is walked from row length - 1 down to row 0; when it runs out, or the player
   * isFinished, case 30 switches to nextState.
   */
  public void startMove(int nextState, int[][] path, int length) {
    afterState = nextState;
    stepCount = 0;
    routeLength = length;
    copyRoute(path);
    board.pathLength = length - 1;
    setState(30);
  }

  /**
   * Only the sign of each axis is stored, so the unit moves speed pixels per update on each axis
   * that still differs, straight or diagonally.
   */
  public void moveToPixel(int x, int y) {
    targetX = x;
    targetY = y;
    dx = GameCanvas.sign(targetX - pixelX);
    dy = GameCanvas.sign(targetY - pixelY);
    setState(40);
  }

  /**
   * The grids are reset and refilled from this unit before findAdjacentTile reads reachAt, and
   * startPath fills board.path and pathLength before startMove copies them.
   */
  private void approach(int nextState, Unit other) {
    board.resetGrids();
    board.fillReach(board.indexOfUnitId(unitId));
    int[] tile = other.findAdjacentTile(this);

    this.board.startPath(tile[0], tile[1]);
    startMove(nextState, this.board.path, this.board.pathLength);
  }

  /**
   * kind comes from weaponStats column 0. Kind 0 runs 10 updates and drops active on its fourth,
   * kind 1 blinks for 20 updates, and kinds 2 and 3 fly toward the aim point.
   */
  public void fireProjectile(int kind, int aimX, int aimY, int weaponSlot) {
    int dir = directionTo(this.board.pixelToTileX(aimX), this.board.pixelToTileY(aimY));
    timer = 0;
    active = true;

    int offsetRow = weaponSlot;
    // the last weapon of these types alternates between two muzzles
    if ((type == 7 || type == 6) && weaponSlot == weaponCount - 1) {
      // Type 6's last weapon is slot 2, so an even ammo count uses offset row 2 and an odd count
      // uses row 3.
      offsetRow += slots[weaponSlot][1] % 2;
    }

    projX = pixelX + hitOffsetTables[tableSlot][offsetRow][dir][0];
    projY = pixelY + hitOffsetTables[tableSlot][offsetRow][dir][1];
    this.aimX = aimX;
    this.aimY = aimY;

    switch (kind) {
      case 0:
        this.board.playTrack(6);
        timer = 10;
        animMode = 0;
        break;
      case 1:
        this.board.playTrack(5);
        timer = 20;
        animMode = 3;
        break;
      case 2:
      case 3:
        // Speed is 16 quarter pixels, 4 pixels, per update: an offset of (30, 40) gives length 50
        // and velocity (9, 12) after truncation.
        int length = GameCanvas.sqrtInt((projX - aimX) * (projX - aimX) + (projY - aimY) * (projY - aimY));
        velX = (aimX - projX) * 16 / length;
        velY = (aimY - projY) * 16 / length;
        timer = 4;
        if (kind == 3) {
          animMode = 2;
          this.board.playTrack(9);
        } else {
          animMode = 1;
          this.board.playTrack(13);
        }

        // projectile position is kept in quarter pixels
        projX <<= 2;
        projY <<= 2;
        break;
      default:
        break;
    }

  }

  /**
   * Ids 15..18 walk next to u first and continue in states 170, 100, 90 and 130; other weapons
   * fire at once. turnTowards is called after setState, so the turn returns to the attack state.
   */
  public void attack(int weaponSlot, Unit u) {
    target = u;
    slot = weaponSlot;

    switch (slots[weaponSlot][0]) {
      case 15:
        approach(170, u);
        break;
      case 16:
        approach(100, u);
        break;
      case 17:
        approach(90, u);
        break;
      case 18:
        approach(130, u);
        break;
      default:
        if (type == 2) {
          setState(140);
        } else {
          setState(10);
        }

        // Aims at the unit's top-left plus 16 pixels per cell of size, the same +16 that
        // fireAtCell adds to a tile.
        int aimX = u.pixelX + u.size * 16;
        int aimY = u.pixelY + u.size * 16;
        this.fireProjectile(weaponStats[this.slots[weaponSlot][0]][0], aimX, aimY, weaponSlot);
        this.turnTowards(this.target.gridX, this.target.gridY);
        break;
    }

  }

  /**
   * board.cells[cell] holds the tile x in column 1 and the tile y in column 2, as read here and in
   * case 200.
   */
  public void fireAtCell(int weaponSlot, int cell) {
    resultIndex = cell;
    slot = weaponSlot;
    int aimX = this.board.tileToPixelX(this.board.cells[cell][1]) + 16;
    int aimY = this.board.tileToPixelY(this.board.cells[cell][2]) + 16;
    this.fireProjectile(weaponStats[this.slots[weaponSlot][0]][0], aimX, aimY, weaponSlot);
    setState(200);
    turnTowards(this.board.cells[cell][1], this.board.cells[cell][2]);
  }

  /**
   * projY is the rise of the hit display: 0 at the start, growing by one each update of state 50
   * until timer reaches 0 after 20 updates.
   */
  public void showHit(int amount, int flags) {
    projX = pixelX;
    timer = 20;
    projY = 20 - timer;
    resultIndex = amount;
    hitFlags = flags;
    setState(50);
  }

  /**
   * Type 6 gets no explosion effect: resultIndex -1 starts a countdown from timer 23 in state 60,
   * while other units store the spawned effect index and wait on it.
   */
  public void die() {
    if (size > 1) {
      if (type == 6) {
        resultIndex = -1;
        timer = 23;
      } else {
        resultIndex = board.spawnExplosion(pixelX, pixelY, true);
      }
      board.playTrack(8);
    } else {
      resultIndex = board.spawnExplosion(pixelX, pixelY, false);
      board.playTrack(8);
    }
    setState(60);
  }

  /**
   * State 70 is final: resetTurn skips it, and carried, hp and points are zeroed.
   */
  public void finishDeath() {
    carried = 0;
    hp = 0;
    actionPoints = 0;
    setState(70);
  }

  /**
   * projX and projY are in quarter pixels and aimX and aimY in pixels, hence the shift by 2 before
   * comparing. While timer is above 2 each call lowers it, so active turns false on the second
   * call unless the aim point was already passed.
   */
  public void moveProjectile() {
    int signX = GameCanvas.sign((projX >> 2) - aimX);
    int signY = GameCanvas.sign((projY >> 2) - aimY);
    projX += velX;
    projY += velY;
    // passing the aim point ends the flight
    if (signX != GameCanvas.sign((projX >> 2) - aimX) || signY != GameCanvas.sign((projY >> 2) - aimY)) {
      timer = 0;
    }
    this.board.placeCursor(projX >> 2, projY >> 2, this.board.tileWidth + this.board.tileHeight);
    if (timer > 2 && --timer <= 2) {
      active = false;
    }

  }

  /**
   * Mode 1 flies, then on reaching the aim point plays impact frames 0..4, each held for three
   * updates, and only then sets timer 0. Mode 0 counts down, mode 2 only flies, and mode 3 makes
   * active true for two updates out of every four.
   */
  public void updateProjectile() {
    switch (animMode) {
      case 0:
        if (--timer < 7) {
          active = false;
        }
        break;
      case 1:
        if (timer >= 2) {
          moveProjectile();
          if (timer == 0) {
            timer = 1;
            animTimer = 2;
            animFrame = 0;
            board.playTrack(3);
          }
        } else if (--animTimer < 0) {
          animTimer = 2;
          if (++animFrame > 4) {
            animFrame = 4;
            timer = 0;
          }
        }
        break;
      case 2:
        moveProjectile();
        break;
      case 3:
        --timer;
        active = timer % 4 > 1;
        break;
      default:
        break;
    }

  }

  /**
   * Advances the current state by one update and returns the state after it. instant skips
   * projectile flight, the turning delay and walking animation, finishing those steps at once.
   */
  public int updateState(boolean instant) {
    int flags = 0;
    switch (state) {
      case 10:
      case 140:
        if (timer > 0 && !instant) {
          updateProjectile();
        } else {
          if (isOffScreen(this.target.pixelX, this.target.pixelY)) {
            this.board.placeCursor(this.target.pixelX, this.target.pixelY,
                this.board.tileWidth + this.board.tileHeight);
          } else {
            this.board.placeCursor(this.target.pixelX, this.target.pixelY, 0);
          }

          // Roll 5, bonus 1 and target roll 4 give margin 2 and full power; roll 4, bonus 1 and
          // target roll 5 give 0, so any positive power drops to 1; below 0 the hit does no damage
          // and sets flag 4.
          int roll = rollStrength();
          int targetRoll = this.target.rollStrength();
          int margin = roll + getAttackBonus(getSlotWeapon(slot), this.target) - targetRoll;
          int band = getRangeBand(this.target);
          resultIndex = getWeaponPower(slot, band);

          if (margin < 0) {
            resultIndex = 0;
            flags |= 4;
          }

          if (resultIndex > 0 && margin == 0)
            resultIndex = 1;

          useAmmo(slot);
          // Column 2 marks the slot as used this turn, so isSlotUsable rejects it until resetTurn.
          slots[slot][2] = 1;

          // State 140 fires without paying; after the target's hit display, state 150 fires again
          // into state 10, which pays, or pays itself if the target died.
          if (state != 140) {
            actionPoints -= getSlotCost(slot);
          }

          // Only non-infantry attackers can score the doubling critical, and checkCritical is
          // asked of the target.
          if (resultIndex != 0 && typeCategory != 0) {
            flags |= this.target.checkCritical(roll, band);
            if ((flags & 1) != 0) {
              resultIndex *= 2;
            }
          }

          dealDamageTo(resultIndex, flags);
          if (state == 140) {
            setState(150);
          } else {
            setState(0);
          }
        }
        break;
      case 20:
        --delay;

        if (delay >= 0 && !instant)
          break;

        // With instant set, the turn goes straight on to the final direction below.
        setDirection(direction + turnStep);
        delay = 1;

        if (direction != targetDirection && !instant)
          break;

        setDirection(targetDirection);
        setState(prevState);
        break;
      case 30:
        // routeLength is lowered before use, so the first step reads row length - 1 and the move
        // ends once it passes 0.
        --routeLength;
        // Moves that lead into a close action (170, 100, 90, 130) are never cut short by
        // isFinished.
        if (routeLength < 0
            || afterState != 170
                && afterState != 100
                && afterState != 90
                && afterState != 130
                && board.players[team].isFinished()) {
          stepCount = 0;
          setState(afterState);
        } else {
          // moveToPixel sets state 40, then turnTowards switches to 20 with 40 as prevState, so
          // the unit faces each tile before walking to it.
          moveToPixel(board.tileToPixelX(route[routeLength][0]), board.tileToPixelY(route[routeLength][1]));
          turnTowards(route[routeLength][0], route[routeLength][1]);
        }
        break;
      case 40: {
        // Signs taken before and after the step detect arrival or overshoot; the unit then snaps
        // to the exact target pixel and takes the action points stored for that route row.
        int signX = GameCanvas.sign(targetX - pixelX);
        int signY = GameCanvas.sign(targetY - pixelY);

        pixelX += dx * speed;
        pixelY += dy * speed;

        ++stepCount;

        if (GameCanvas.sign(targetX - pixelX) != signX
            || GameCanvas.sign(targetY - pixelY) != signY
            || instant) {
          this.setPixelPosition(this.targetX, this.targetY);
          actionPoints = route[routeLength][2];
          setState(30);
        }
        break;
      }
      case 50:
        --timer;

        if (timer > 0) {
          projY = 20 - timer;
          board.placeCursor(pixelX, pixelY - projY, board.tileWidth);
        } else {
          board.placeCursor(pixelX, pixelY, board.tileWidth);

          // Death is only started once the damage number has finished rising.
          if (hp <= 0) {
            die();
          } else {
            setState(0);
          }
        }
        break;
      case 60:
        // Waits for the explosion effect's column 2 to move off 2, or for the type 6 countdown:
        // timer runs from 23 to -1 over 24 updates, the 25th sets -2 and the 26th calls
        // finishDeath.
        if (resultIndex == -2) {
          finishDeath();
        } else {
          if (resultIndex == -1) {
            if (timer < 0) {
              resultIndex = -2;
            }

            timer--;
          } else if (this.board.effects[resultIndex][2] != 2L) {
            resultIndex = -2;
          }

        }
        break;
      // Entered from the end of a walk with prevState 30, so the first pass only turns;
      // turnTowards comes back here with prevState 20, which runs the clash exactly once.
      case 90:
        if (prevState == 20) {
          actionPoints -= getSlotCost(slot);
          board.playTrack(14);

          // Each side's roll plus hp decides who is hurt more, and damage uses fresh rolls. With 4
          // + 10 against 3 + 8 the margin is 3 and the target's damage doubles; a margin of
          // exactly 1 doubles neither. showHit moves this unit to state 50 and dealDamageTo moves
          // the target there.
          int margin = rollStrength() + hp - (target.rollStrength() + target.hp);
          int ownDamage = rollStrength();
          int targetDamage = target.rollStrength();
          if (margin > 1) {
            targetDamage *= 2;
          } else if (margin < 1) {
            ownDamage *= 2;
          }

          takeDamage(ownDamage);
          showHit(ownDamage, 0);
          dealDamageTo(targetDamage, 0);
        } else {
          turnTowards(target.gridX, target.gridY);
        }
        break;
      // Resolves with no turn when entered straight from a walk; from state 160 it turns first.
      // Rolls of 5 or 6 do nothing and set flag 4, so damage is 1..4 given rollStrength's 1..6
      // clamp.
      case 100:
        slots[slot][2] = 1;
        resultIndex = rollStrength();
        if (resultIndex >= 5) {
          resultIndex = 0;
          flags |= 4;
        }

        dealDamageTo(resultIndex, flags);
        actionPoints -= getSlotCost(slot);
        setState(0);
        break;
      // Waits until the target, set to 120 by case 170, has finished its own turn back into 120.
      // The attacker loses only when its roll is strictly lower, taking a fresh roll of its own as
      // damage; ties and wins hurt the target by a fresh target roll.
      case 110:
        if (target.state != 120) {
          break;
        }

        board.playTrack(12);
        slots[slot][2] = 1;
        actionPoints -= getSlotCost(slot);

        if (rollStrength() < target.rollStrength()) {
          resultIndex = rollStrength();
          takeDamage(resultIndex);
          showHit(resultIndex, 0);
          target.setState(0);
        } else {
          resultIndex = target.rollStrength();
          dealDamageTo(resultIndex, 0);
          setState(0);
        }
        break;
      case 130:
        // After the turn, the target is stopped with no points, the player swaps this unit's and
        // the target's slots, the target's entry takes this unit's carried value, and this unit
        // ends in state 70.
        if (prevState == 20) {
          board.playTrack(10);
          target.setState(0);
          target.actionPoints = 0;

          board.players[team].swapSlots(
              board.indexOfUnitId(unitId), board.indexOfUnitId(target.unitId));
          this.board.units[this.board.indexOfUnitId(this.target.unitId)].carried = this.carried;
          finishDeath();
          break;
        }

        turnTowards(target.gridX, target.gridY);
        break;
      case 150:
        // A target back in state 0 after its hit display triggers the second shot at the stored
        // aimX and aimY; a target in state 70 has died, so only the cost is paid.
        if (target.state == 0) {
          fireProjectile(weaponStats[slots[slot][0]][0], aimX, aimY, slot);
          setState(10);
        }

        if (target.state == 70) {
          actionPoints -= getSlotCost(slot);
          setState(0);
        }
        break;
      case 160:
        // setState(100) comes first so the turn returns to 100.
        setState(100);
        turnTowards(target.gridX, target.gridY);
        break;
      case 170:
        setState(110);
        target.setState(120);
        turnTowards(target.gridX, target.gridY);
        target.turnTowards(this.gridX, this.gridY);
        break;
      // Same flow as case 10 but against board.cells[resultIndex]: power comes from the tile's
      // range band, and the cell is reset only when power is above 0.
      case 200:
        if (timer > 0 && !instant) {
          updateProjectile();
        } else {
          int cellX = board.tileToPixelX(board.cells[resultIndex][1]);
          int cellY = board.tileToPixelY(board.cells[resultIndex][2]);

          if (isOffScreen(cellX, cellY)) {
            board.placeCursor(cellX, cellY, this.board.tileWidth + this.board.tileWidth);
          } else {
            board.placeCursor(cellX, cellY, 0);
          }
          this.board.cursorHighlight = 0;
          useAmmo(slot);
          slots[slot][2] = 1;
          int power = getWeaponPower(slot,
              getRangeBandToTile(board.cells[resultIndex][1], this.board.cells[this.resultIndex][2]));
          actionPoints -= getSlotCost(slot);
          if (power > 0) {
            board.resetCell(resultIndex);
          }
          setState(0);
        }
        break;
      default:
        break;
    }

    return state;
  }

  /**
   * Runs on the target: only types 5, 6 and 7, hit with a 6 at band 0 or below, take double
   * damage.
   */
  public int checkCritical(int roll, int band) {
    return roll >= 6 && band <= 0 && (type == 5 || type == 7 || type == 6) ? 1 : 0;
  }

  /**
   * On a roll of 1, a non-infantry unit not on team 2 causes a new team 2 unit of its type to be
   * appended at board.unitCount on its tile and sent straight to state 70. The team then swaps
   * slots between this unit and the new one, and the entry at this unitId's index gets carried 0.
   * Returns flag 2.
   */
  public int trySplit(int roll) {
    if (roll == 1 && this.typeCategory != 0 && this.team != 2) {
      this.board.playTrack(11);
      int index = this.board.unitCount++;
      ++this.board.players[2].slotCount;
      this.board.units[index].init(gridX, gridY, type, facing, (byte) 2, this.board.nextUnitId());
      this.board.units[index].finishDeath();
      this.board.players[this.team].swapSlots(this.board.indexOfUnitId(unitId), index);
      this.board.units[this.board.indexOfUnitId(unitId)].carried = 0;
      return 2;
    } else {
      return 0;
    }
  }

  /**
   * Only non-lethal hits, above 0 and below the target's hp, can trigger trySplit. The target
   * always enters state 50 through showHit, even for 0 damage.
   */
  public void dealDamageTo(int amount, int flags) {
    // flag 2 makes every hit lethal
    if ((this.board.players[this.team].flags & 2) != 0) {
      amount = 999;
    }

    if (amount > 0 && amount < this.target.hp) {
      flags |= this.target.trySplit(GameCanvas.rollDie());
    }

    this.target.takeDamage(amount);
    this.target.showHit(amount, flags);
  }

  /**
   * Writes 11 ints then the six slot rows of three, 29 ints in all; loadState reads them back in
   * the same order.
   */
  public void saveState(DataOutputStream dataOutputStream) throws Exception {
    dataOutputStream.writeInt(this.unitId);
    dataOutputStream.writeInt(this.gridX);
    dataOutputStream.writeInt(this.gridY);
    dataOutputStream.writeInt(this.type);
    dataOutputStream.writeInt(this.facing);
    dataOutputStream.writeInt(this.direction);
    dataOutputStream.writeInt(this.carried);
    dataOutputStream.writeInt(this.hp);
    dataOutputStream.writeInt(this.actionPoints);
    dataOutputStream.writeInt(this.state);
    dataOutputStream.writeInt(this.team);

    for (int i = 0; i < this.slots.length; ++i) {
      for (int j = 0; j < this.slots[i].length; ++j) {
        dataOutputStream.writeInt(this.slots[i][j]);
      }
    }

  }

  /**
   * Pixel position is rebuilt from the tile, so a unit saved mid-walk restarts on its tile.
   * setType runs before hp, points, state and slots are read, so the stored values replace the
   * defaults it sets; state is assigned directly rather than through setState.
   */
  public void loadState(DataInputStream stream) throws Exception {
    this.unitId = stream.readInt();
    this.gridX = stream.readInt();
    this.gridY = stream.readInt();
    this.pixelX = this.board.tileToPixelX(this.gridX);
    this.pixelY = this.board.tileToPixelY(this.gridY);
    this.type = stream.readInt();
    this.facing = stream.readInt();
    this.direction = stream.readInt();
    this.setType(this.type);
    this.carried = stream.readInt();
    this.hp = stream.readInt();
    this.actionPoints = stream.readInt();
    this.state = stream.readInt();
    this.team = stream.readInt();

    for (int i = 0; i < this.slots.length; ++i) {
      for (int j = 0; j < this.slots[i].length; ++j) {
        this.slots[i][j] = stream.readInt();
      }
    }

  }

  /**
   * Adds the team's roll bonus to rollDie and clamps the sum to 1..6.
   */
  public int rollStrength() {
    int strength = GameCanvas.rollDie() + this.board.players[this.team].getRollBonus();
    if (strength > 6) {
      return 6;
    } else {
      return strength < 1 ? 1 : strength;
    }
  }

  public boolean isOffScreen(int x, int y) {
    // One large offset is enough: a point far away on either axis is off screen.
    return Math.abs(x - this.board.scrollX) >= 176 || Math.abs(y - this.board.scrollY) >= 208;
  }
}
