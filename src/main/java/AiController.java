/*
 * Runs the computer-controlled side's turns. pickNext scores this group's units and selects one.
 * update then runs one step of that unit's per-slot plan on each call, until endUnitTurn or
 * board.advanceTurn hands control back. Plan slot i keeps parallel entries in unitStates, targets,
 * counters, targetIds, paths, resumeStates and savedStates, and assigned[i] names its Unit.
 * saveState and restoreState stash one earlier plan so that a later plan (attack, walk, retreat)
 * can fall back to it. Movement goals go through findPath, an A* search over openList and
 * closedList, and buildPath turns the search result into that slot's step list; save and load
 * write and read the plan arrays after the superclass data.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class AiController extends SlotGroup {
    /**
     * Current plan state for each plan slot; the switch in update's state 107 dispatches on this
     * value.
     */
    public int[] unitStates;
    /**
     * Grid x and y that the plan in each slot is heading for or attacking.
     */
    public int[][] targets;
    /**
     * Unit last chosen by any plan step; handleUnit and the state 107 branches read it right after
     * tryAssign, findTarget or pickTarget set it.
     */
    public Unit target;
    /**
     * Maps plan slot index to the board Unit it drives; indexOfUnit searches it, so it must follow
     * any swap of board slots.
     */
    public Unit[] assigned;
    /**
     * unitId of each slot's target, looked up again with board.indexOfUnitId because board
     * positions can change.
     */
    public int[] targetIds;
    /**
     * Per-slot counter: handleUnit and state 2 use 1 to mean an action is already planned this
     * turn, and state 5 counts it down.
     */
    public int[] counters;
    /**
     * A* closed set of int[5] nodes; a node's [4] field is its parent's index in this vector, so
     * entries must only ever be appended.
     */
    public Vector closedList;
    /**
     * Step list for each slot as built by buildPath: nearest step last, goal first.
     */
    public Vector[] paths;
    /**
     * State a slot returns to after a walk (state 8), a countdown (state 5) or state 6.
     */
    public int[] resumeStates;
    public boolean active;
    /**
     * One stashed plan per slot: [0] state, [1] and [2] target grid, [3] counter, [4] target id. A
     * value of 0 or less in [0] means nothing is stashed.
     */
    public int[][] savedStates;
    /**
     * A* open set kept sorted by ascending node[3] (cost plus heuristic), so element 0 is always
     * the next node to expand.
     */
    public Vector openList;
    /**
     * Indexed by unit type; pickBestUnit and scoreTarget multiply the entry by 4.
     */
    public static final int[] typeBonus = {2, 3, 3, 4,
                                   22, 14, 20, 16};

    /**
     * Every per-slot array holds 13 entries, so a group's slotCount must not exceed 13.
     */
    public AiController() {
        active = false;
        openList = new Vector(10);
        closedList = new Vector(10);
        unitStates = new int[13];
        resumeStates = new int[13];
        counters = new int[13];
        targets = new int[13][2];
        targetIds = new int[13];
        paths = new Vector[13];
        assigned = new Unit[13];
        savedStates = new int[13][5];
        for (int i = 0; i < 13; ++i) {
            paths[i] = new Vector(5);
        }
    }

    /**
     * The superclass setup must run first, because loadUnits reads the firstSlot and slotCount it
     * sets.
     */
    public void setup(int first, int count, byte kind1, byte kind2) {
        super.setup(first, count, kind1, kind2);
        clearPlans();
        loadUnits();
    }

    /**
     * Drops all paths, unit links and search lists; unitStates and the other numeric arrays keep
     * their values. System.gc only asks the VM for a collection.
     */
    public void clearPlans() {
        for (int i = 0; i < 13; ++i) {
            paths[i].removeAllElements();
            assigned[i] = null;
        }
        openList.removeAllElements();
        closedList.removeAllElements();
        System.gc();
    }

    /**
     * Plan slot i takes the board unit at firstSlot + i, so plan order matches board order until
     * swapSlots changes it.
     */
    public void loadUnits() {
        for (int i = 0; i < slotCount; ++i) {
            assigned[i] = board.units[firstSlot + i];
        }
    }

    /**
     * Compares by reference and returns the plan slot index, or -1 when the unit belongs to no
     * slot in this controller.
     */
    public int indexOfUnit(Unit unit) {
        for (int i = 0; i < slotCount; ++i) {
            if (assigned[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stashes only when nothing is stashed yet, so nested saves keep the oldest plan. For example,
     * assignTarget followed by onAttacked still restores to the plan held before assignTarget.
     */
    public void saveState(int slot) {
        if (savedStates[slot][0] <= 0) {
            savedStates[slot][0] = unitStates[slot];
            savedStates[slot][1] = targets[slot][0];
            savedStates[slot][2] = targets[slot][1];
            savedStates[slot][3] = counters[slot];
            savedStates[slot][4] = targetIds[slot];
        }
    }

    /**
     * With nothing stashed the slot falls back to state 2. The marker is always cleared, so a
     * second restore also yields state 2.
     */
    public void restoreState(int slot) {
        int saved = savedStates[slot][0];
        if (saved > 0) {
            unitStates[slot] = saved;
            targets[slot][0] = savedStates[slot][1];
            targets[slot][1] = savedStates[slot][2];
            counters[slot] = savedStates[slot][3];
            targetIds[slot] = savedStates[slot][4];
        } else {
            unitStates[slot] = 2;
        }
        savedStates[slot][0] = 0;
    }

    /**
     * Inserts before the first node whose priority is greater than or equal, so among equal
     * priorities the newest node is expanded first. Priorities 5, 9, 9 plus a new 9 give 5, new 9,
     * 9, 9.
     */
    public void addToOpen(int[] node) {
        boolean inserted = false;
        for (int j = 0; j < openList.size(); ++j) {
            int[] existing = (int[]) openList.elementAt(j);
            if (existing[3] >= node[3]) {
                openList.insertElementAt(node, j);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            openList.addElement(node);
        }
    }

    /**
     * Cost to place the unit with its top-left at the given cell. With worldOccupancy it scans the
     * whole size-by-size footprint. A same-team unit sets 2000 and the scan goes on. A non-empty
     * cell for a unit whose typeCategory is not 2 returns 2000 at once, without adjustedCost, and
     * findPath's 250 limit then always rejects that step.
     */
    public int moveCost(int gridX, int gridY, Unit unit, boolean worldOccupancy) {
        int cost = board.pathCost(unit, gridX, gridY, false);
        if (worldOccupancy) {
            for (int i = unit.size - 1; i >= 0; --i) {
                for (int j = unit.size - 1; j >= 0; --j) {
                    Unit other = board.unitAt(gridX + i, gridY + j);
                    if (other != null && other != unit && other.team == unit.team) {
                        cost = 2000;
                    }
                    if (!board.isEmptySlot(board.findCell(gridX + i, gridY + j)) && unit.typeCategory != 2) {
                        cost = 2000;
                        return cost;
                    }
                }
            }
        }
        return board.adjustedCost(unit, cost, gridX, gridY);
    }

    /**
     * Searches from the end, so for duplicate coordinates the most recently added node is
     * returned.
     */
    public int[] findNode(Vector list, int gridX, int gridY) {
        for (int i = list.size() - 1; i >= 0; --i) {
            int[] node = (int[]) list.elementAt(i);
            if (node[0] == gridX && node[1] == gridY) {
                return node;
            }
        }
        return null;
    }

    /**
     * True when a node for that cell already exists with a cost no higher than the new one, in
     * which case the new route is not worth keeping.
     */
    public boolean hasCheaperNode(Vector list, int gridX, int gridY, int cost) {
        int[] node = findNode(list, gridX, gridY);
        return node != null && node[2] <= cost;
    }

    /**
     * Nodes are int[5]: x, y, cost so far, cost plus heuristic, and parent index in closedList (-1
     * for the start). On success the goal node is the last entry of closedList, which buildPath
     * relies on. On failure both lists are emptied.
     */
    public boolean findPath(int startX, int startY, int goalX, int goalY, Unit unit, boolean worldOccupancy) {
        int[] start = new int[5];
        start[0] = startX;
        start[1] = startY;
        start[3] = 0;
        start[2] = 0;
        start[4] = -1;

        openList.removeAllElements();
        closedList.removeAllElements();
        addToOpen(start);

        int iterations = 0;
        while (openList.size() > 0) {
            int[] current = (int[]) openList.elementAt(0);
            openList.removeElement(current);
            // Caps the search at 200 expanded nodes; past that the goal counts as unreachable.
            if (++iterations > 200) {
                closedList.removeAllElements();
                openList.removeAllElements();
                return false;
            }

            // The goal is tested when popped rather than when generated, so its recorded cost is
            // the lowest found.
            if (current[0] == goalX && current[1] == goalY) {
                closedList.addElement(current);
                return true;
            }

            // Visits the even entries 6, 4, 2 and 0 of Unit.directionOffsets.
            for (int dir = 6; dir >= 0; dir -= 2) {
                int neighborX = current[0] + Unit.directionOffsets[dir][0];
                int neighborY = current[1] + Unit.directionOffsets[dir][1];
                int moveIncrement = moveCost(neighborX, neighborY, unit, worldOccupancy);
                int newCost = current[2] + moveIncrement;
                // Rejects any step whose own cost is 250 or more, which includes the 2000 returned
                // by moveCost.
                if (newCost - current[2] >= 250) {
                    continue;
                }
                if (hasCheaperNode(openList, neighborX, neighborY, newCost)) {
                    continue;
                }
                if (hasCheaperNode(closedList, neighborX, neighborY, newCost)) {
                    continue;
                }

                int[] neighbor = new int[5];
                neighbor[0] = neighborX;
                neighbor[1] = neighborY;
                neighbor[2] = newCost;
                // Heuristic is 10 times the Manhattan distance to the goal. From (2,3) toward goal
                // (5,1) with cost 40 the priority is 40 + 10*(3+2) = 90.
                neighbor[3] = newCost + 10 * (Math.abs(neighborX - goalX) + Math.abs(neighborY - goalY));
                // Parent index equals the closedList slot that current takes at the bottom of this
                // loop iteration.
                neighbor[4] = closedList.size();

                // An open node found here must cost more than newCost, since hasCheaperNode
                // already skipped the rest; it is replaced so the list stays sorted.
                int[] openNode = findNode(openList, neighborX, neighborY);
                if (openNode != null) {
                    if (openNode[2] > newCost) {
                        openList.removeElement(openNode);
                        addToOpen(neighbor);
                    }
                } else {
                    addToOpen(neighbor);
                }
            }

            closedList.addElement(current);
        }

        closedList.removeAllElements();
        openList.removeAllElements();
        return false;
    }

    /**
     * Follows parent indices back from the goal node and appends each node, so the path runs goal
     * first. The start node is dropped at the end, leaving the unit's first step as the last
     * element. Must run right after a successful findPath, while closedList still holds that
     * search.
     */
    public void buildPath(Vector path) {
        int index = closedList.size() - 1;
        while (true) {
            int[] node = (int[]) closedList.elementAt(index);
            path.addElement(node);
            if (node[4] == -1) {
                break;
            }
            index = node[4];
        }
        path.removeElementAt(path.size() - 1);
    }

    /**
     * Sets other plan slots onto defender. Slots in state 2 always join. Slots in state 4 or 1
     * join only when unit is within minDistanceTo 36864 of them. All other states, and units in
     * state 70, are left alone. Each joining slot also overwrites this.target through
     * assignTarget.
     */
    public void considerAttacks(Unit unit, Unit defender) {
        for (int i = 0; i < slotCount; ++i) {
            Unit candidate = assigned[i];
            if (candidate.state == 70) {
                continue;
            }
            int aiState = unitStates[i];
            if (aiState != 2) {
                if (aiState == 4 || aiState == 1) {
                    if (unit.minDistanceTo(candidate) > 36864) {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            assignTarget(candidate, defender, i);
        }
    }

    /**
     * Sets state 20 and selects the best-scoring unit. When there is none, active stays false and
     * update's state 20 keeps delegating to the superclass.
     */
    public int pickNext() {
        super.pickNext();
        board.animIndex = 42;
        state = 20;
        selected = pickBestUnit();
        if (selected >= 0) {
            active = true;
            select(selected);
        }
        return selected;
    }

    /**
     * True only while a unit is being driven, its plan state is neither 8 nor 3, and findTarget
     * finds a unit that some attack slot can reach; that unit is then stored in target.
     */
    public boolean isFinished() {
        if (!active) {
            return false;
        }
        Unit unit = board.units[selected];
        int slot = indexOfUnit(unit);
        int aiState = unitStates[slot];
        if (aiState == 8 || aiState == 3) {
            return false;
        }
        Unit defender = findTarget(unit);
        if (defender != null && anyAttackSlot(unit, defender) >= 0) {
            target = defender;
            return true;
        }
        return false;
    }

    /**
     * Nearest unit of the group, by minDistanceTo, among those source is in range of. Skips state
     * 70 units and moved team 2 units. A strict comparison keeps the earliest slot on ties, and
     * distances of 100000 or more are never chosen.
     */
    public Unit findNearest(SlotGroup group, Unit source) {
        int bestSlot = -1;
        int bestDist = 100000;
        for (int slot = group.firstSlot; slot < group.firstSlot + group.slotCount; ++slot) {
            Unit candidate = board.units[slot];
            if (candidate.state == 70) {
                continue;
            }
            if (candidate.team == 2 && candidate.moved) {
                continue;
            }
            if (source.isInRangeOf(candidate)) {
                int dist = source.minDistanceTo(candidate);
                if (dist < bestDist) {
                    bestDist = dist;
                    bestSlot = slot;
                }
            }
        }
        if (bestSlot >= 0) {
            return board.units[bestSlot];
        }
        return null;
    }

    /**
     * Units with typeCategory 0 first try the nearest board.players[2] unit, but only when a
     * special attack slot can reach it. Otherwise the nearest unit of the other group is returned,
     * which may be null.
     */
    public Unit findTarget(Unit unit) {
        if (unit.typeCategory == 0) {
            SlotGroup enemies = board.players[2];
            Unit enemy = findNearest(enemies, unit);
            if (enemy != null && specialAttackSlot(unit, enemy) >= 0) {
                return enemy;
            }
        }
        SlotGroup others = getOther();
        return findNearest(others, unit);
    }

    /**
     * True when either side can hit the other. While difficulty is positive, a usable attack slot
     * also counts.
     */
    public boolean canAttack(Unit unit, Unit target) {
        // Units in state 70 on either side rule out any attack.
        if (unit.state == 70 || target.state == 70) {
            return false;
        }
        boolean canHit = unit.canHitUnit(target) || target.canHitUnit(unit);
        if (!canHit && board.difficulty > 0) {
            canHit = specialAttackSlot(unit, target) >= 0;
        }
        return canHit;
    }

    /**
     * Stashes the current plan first, so restoreState can go back to it. Clearing the path makes
     * state 4 compute a new path toward the defender's cell on its next step.
     */
    public void assignTarget(Unit attacker, Unit defender, int slot) {
        saveState(slot);
        unitStates[slot] = 4;
        targets[slot][0] = defender.gridX;
        targets[slot][1] = defender.gridY;
        targetIds[slot] = defender.unitId;
        target = defender;
        paths[slot].removeAllElements();
    }

    /**
     * Takes the first unit in slot order, not the nearest: a board.players[2] unit with a special
     * attack slot, else a unit of the other group for which canAttack holds. Returns false and
     * leaves the plan unchanged when none qualifies.
     */
    public boolean tryAssign(Unit unit, int slot) {
        SlotGroup enemies = board.players[2];
        for (int i = enemies.firstSlot; i < enemies.firstSlot + enemies.slotCount; ++i) {
            Unit enemy = board.units[i];
            if (specialAttackSlot(unit, enemy) >= 0) {
                assignTarget(unit, enemy, slot);
                return true;
            }
        }
        SlotGroup others = getOther();
        for (int i = others.firstSlot; i < others.firstSlot + others.slotCount; ++i) {
            Unit other = board.units[i];
            if (canAttack(unit, other)) {
                assignTarget(unit, other, slot);
                return true;
            }
        }
        return false;
    }

    /**
     * The counter survives only in state 5, where it is a countdown across turns; every other
     * state starts its next turn with 0.
     */
    public void endUnitTurn(int slot) {
        assigned[slot].state = 0;
        assigned[slot].actionPoints = 0;
        selected = -1;
        board.resetGrids();
        if (unitStates[slot] != 5) {
            counters[slot] = 0;
        }
        state = 10;
        active = false;
        board.advanceTurn();
    }

    /**
     * Lower target health raises the score. With hp 5 and fullHp 10, 16 - 80/10 = 8. Integer
     * division throughout.
     */
    public int scoreTarget(Unit unit, Unit target) {
        // The action point term adds up to 16 more when the target has its full actionPointsAtHp.
        // typeBonus adds 4 times its entry, so type 4 gives 88. A usable weapon adds 16 times its
        // power at the current range band.
        int score = 16 - (target.hp << 4) / Unit.fullHp[target.type];
        score += (target.actionPoints << 4) / target.actionPointsAtHp();
        if (unit.typeCategory == 0 && target.team == 2) {
            score += 96;
        }
        score += typeBonus[target.type] << 2;
        int slot = weaponAttackSlot(unit, target);
        if (slot >= 0) {
            score += unit.getWeaponPower(slot, unit.getRangeBand(target)) << 4;
        }
        return score;
    }

    /**
     * Gathers up to five candidates and returns the highest scorer, keeping the first on ties.
     * Candidates are unmoved board.players[2] units whose special slot holds weapon 18 (only for
     * typeCategory 0), then units of the other group that some attack slot reaches. Further
     * qualifying units are ignored once five are held.
     */
    public Unit pickTarget(Unit unit) {
        Unit[] candidates = new Unit[5];
        int count = 0;
        Unit best = null;
        if (unit.typeCategory == 0) {
            SlotGroup enemies = board.players[2];
            for (int i = enemies.firstSlot; i < enemies.firstSlot + enemies.slotCount; ++i) {
                Unit enemy = board.units[i];
                if (enemy.state == 70) {
                    continue;
                }
                if (enemy.moved) {
                    continue;
                }
                int slot = specialAttackSlot(unit, enemy);
                if (unit.getSlotWeapon(slot) == 18 && count < 5) {
                    candidates[count++] = enemy;
                }
            }
        }
        SlotGroup others = getOther();
        for (int i = others.firstSlot; i < others.firstSlot + others.slotCount; ++i) {
            Unit other = board.units[i];
            if (other.state == 70) {
                continue;
            }
            if (anyAttackSlot(unit, other) >= 0 && count < 5) {
                candidates[count++] = other;
            }
        }
        int bestIndex = -1;
        int bestScore = -100000;
        for (int i = 0; i < count; ++i) {
            int score = scoreTarget(unit, candidates[i]);
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        if (bestIndex < 0) {
            return null;
        }
        return candidates[bestIndex];
    }

    /**
     * Counter 1 means this slot already planned an action this turn, so the turn ends. Otherwise a
     * successful tryAssign puts the slot in state 4 and marks the counter. Above difficulty 1,
     * nearby slots are pulled onto the same target.
     */
    public void handleUnit(Unit unit, int slot) {
        if (counters[slot] == 1) {
            endUnitTurn(slot);
            return;
        }
        boolean found = tryAssign(unit, slot);
        if (!found) {
            endUnitTurn(slot);
            return;
        }
        counters[slot] = 1;
        if (board.difficulty > 1) {
            considerAttacks(unit, target);
        }
    }

    /**
     * Only slots in the listed states switch to state 13 on the attacker. Other states are left
     * unchanged.
     */
    public void onAttacked(Unit defender, Unit attacker) {
        // Units outside this controller give -1 and are ignored; saveState keeps any plan already
        // stashed.
        int slot = indexOfUnit(defender);
        if (slot >= 0) {
            switch (unitStates[slot]) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 13:
                case 14:
                    saveState(slot);
                    unitStates[slot] = 13;
                    targetIds[slot] = attacker.unitId;
                    break;
            }
        }
    }

    /**
     * Returns a board slot index, not a plan slot index. The score adds: 16 for most states, 32
     * for state 13, nothing for 1, 5, 6 and 14; up to 16 for lost health; per live opponent, a
     * closeness term plus 16 in range and 32 hittable; 4 times typeBonus; 32 per unmoved in-range
     * board.players[2] unit for typeCategory 0; and randomInt(3) times 16. Only scores above -5
     * count.
     */
    public int pickBestUnit() {
        int bestUnit = -1;
        int bestScore = -5;
        for (int slot = firstSlot; slot < firstSlot + slotCount; ++slot) {
            int score;
            Unit unit = board.units[slot];
            if (unit.state == 70) {
                continue;
            }
            if (unit.actionPoints <= 0) {
                continue;
            }

            score = 0;
            int planIndex = indexOfUnit(unit);
            switch (unitStates[planIndex]) {
                default:
                    score += 16;
                    break;
                case 13:
                    score += 32;
                    break;
                case 1:
                case 5:
                case 6:
                case 14:
                    break;
            }

            score += 16 - (unit.hp << 4) / Unit.fullHp[unit.type];

            SlotGroup group = getOther();
            // The farthest live opponent sets the scale for the closeness term below.
            int maxDistance = 0;
            int i;
            for (i = group.firstSlot; i < group.firstSlot + group.slotCount; ++i) {
                Unit other = board.units[i];
                if (other.state == 70) {
                    continue;
                }
                int distance = unit.minDistanceTo(other);
                if (distance > maxDistance) {
                    maxDistance = distance;
                }
            }

            for (i = group.firstSlot; i < group.firstSlot + group.slotCount; ++i) {
                Unit other = board.units[i];
                if (other.state == 70) {
                    continue;
                }
                // Closeness is relative to the farthest opponent. With maxDistance 4096 and this
                // opponent at 1024, 16 - 16384/4096 = 12; the farthest scores 0.
                score += 16 - (unit.minDistanceTo(other) << 4) / maxDistance;
                if (unit.isInRangeOf(other)) {
                    score += 16;
                }
                if (unit.canHitUnit(other)) {
                    score += 32;
                }
            }

            score += typeBonus[unit.type] << 2;
            if (unit.typeCategory == 0) {
                SlotGroup enemies = board.players[2];
                for (i = enemies.firstSlot; i < enemies.firstSlot + enemies.slotCount; ++i) {
                    Unit enemy = board.units[i];
                    if (enemy.state == 70) {
                        continue;
                    }
                    if (enemy.moved) {
                        continue;
                    }
                    if (unit.isInRangeOf(enemy)) {
                        score += 32;
                    }
                }
            }

            score += GameCanvas.randomInt(3) << 4;
            if (score > bestScore) {
                bestScore = score;
                bestUnit = slot;
            }
        }
        return bestUnit;
    }

    /**
     * Picks the highest-index usable slot whose slots[i][1] is 0. It fires that slot at the
     * occupied cell with cell[4] == 0 that is reachable and nearest in pixel distance, then starts
     * the move phase. Returns false, with nothing started, when either search finds nothing.
     */
    public boolean tryMoveToTarget(Unit unit) {
        int weaponIndex = -1;
        for (int i = 0; i < unit.weaponCount; ++i) {
            if (unit.isSlotUsable(i) && unit.slots[i][1] == 0) {
                weaponIndex = i;
            }
        }
        if (weaponIndex < 0) {
            return false;
        }

        int bestCell = -1;
        int bestDist = 100000;
        for (int i = board.cells.length - 1; i >= 0; --i) {
            int[] cell = board.cells[i];
            int cellGridX = cell[1];
            int cellGridY = cell[2];
            int pixelX = board.tileToPixelX(cellGridX);
            int pixelY = board.tileToPixelY(cellGridY);
            int dist = unit.distanceToPoint(pixelX, pixelY);
            if (dist < bestDist
                    && board.isOccupied(i)
                    && cell[4] == 0
                    && unit.canReachCell(cell[1], cell[2])) {
                bestDist = dist;
                bestCell = i;
            }
        }
        if (bestCell < 0) {
            return false;
        }
        unit.fireAtCell(weaponIndex, bestCell);
        beginMove();
        return true;
    }

    /**
     * Returns the attack slot against target, or -1. Weapons 17 and 15 are refused when the unit's
     * hp is not above the target's, unless difficulty is positive.
     */
    public int specialAttackSlot(Unit unit, Unit target) {
        if (target.state == 70) {
            return -1;
        }
        if (target.moved) {
            return -1;
        }
        // The usability check runs before the negative test, so both decide rejection of a missing
        // slot.
        int bestSlot = unit.findSpecialSlot(target);
        if (!unit.isSlotUsable(bestSlot)) {
            return -1;
        }
        if (bestSlot < 0) {
            return -1;
        }
        int weapon = unit.getSlotWeapon(bestSlot);
        if (weapon != 17 && weapon != 15) {
            return bestSlot;
        }
        // Example: at difficulty 0, a unit with hp 4 against a target with hp 4 cannot use weapon
        // 17 or 15, but one with hp 5 can.
        if (unit.hp <= target.hp && board.difficulty <= 0) {
            return -1;
        }
        return bestSlot;
    }

    /**
     * Only for targets outside team 2 that the unit can hit. Returns the first usable slot with
     * positive power at the target's range band, or -1.
     */
    public int weaponAttackSlot(Unit unit, Unit target) {
        if (target.state == 70) {
            return -1;
        }
        if (target.moved) {
            return -1;
        }
        if (target.team != 2 && unit.canHitUnit(target)) {
            for (int i = 0; i < unit.weaponCount; ++i) {
                if (unit.isSlotUsable(i) && unit.getWeaponPower(i, unit.getRangeBand(target)) > 0) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * The weapon slot that can fire at target, else the special slot, or -1 when no attack is
     * available.
     */
    public int anyAttackSlot(Unit unit, Unit target) {
        int slot = weaponAttackSlot(unit, target);
        if (slot < 0) {
            return specialAttackSlot(unit, target);
        }
        return slot;
    }

    /**
     * Sums getSlotCost over slots whose [2] entry is 0.
     */
    public int unusedSlotCost(Unit unit) {
        int total = 0;
        for (int i = 0; i < unit.weaponCount; ++i) {
            if (unit.slots[i][2] == 0) {
                total += unit.getSlotCost(i);
            }
        }
        return total;
    }

    /**
     * The plan slot that held the unit at board slot a is pointed at the unit arriving from slot b
     * before the superclass swaps them, so indexOfUnit keeps finding each plan's unit.
     */
    public void swapSlots(int a, int b) {
        Unit fromUnit = board.units[a];
        Unit toUnit = board.units[b];
        int slot = indexOfUnit(fromUnit);
        assigned[slot] = toUnit;
        super.swapSlots(a, b);
    }

    public void clearPressed() {
    }

    /**
     * Any key with bit 0x40 set latches pressed; later keys are ignored until pressed is cleared
     * elsewhere.
     */
    public void handleKey(short key) {
        if (pressed) {
            return;
        }
        if ((key & 0x40) != 0) {
            pressed = true;
        }
    }

    /**
     * -1 only in a single-player game with difficulty 0; otherwise 0.
     */
    public int getRollBonus() {
        int bonus = 0;
        if (!board.multiplayer && board.difficulty == 0) {
            bonus = -1;
        }
        return bonus;
    }

    public void update() {
        switch (state) {
            case 10:
            case 20:
                // Once pickNext has set active, the next update runs the plan switch in state 107.
                super.update();
                if (active) {
                    state = 107;
                }
                return;
            // Runs one step of the selected unit's plan per update. Every branch either starts a
            // move or attack, switches state, or ends the turn through endUnitTurn.
            case 107:
                // With no unit selected, takes the next slot from nextSlot. When none is left, the
                // turn passes to the board.
                if (selected < 0) {
                    selected = nextSlot(selected);
                    board.cursorHighlight = 0;
                    if (selected < 0) {
                        state = 10;
                        active = false;
                        board.advanceTurn();
                        return;
                    }
                    select(selected);
                }

                Unit unit = board.units[selected];
                // A selected unit in state 70 ends the turn directly, without the resets that
                // endUnitTurn performs.
                if (unit.state == 70) {
                    state = 10;
                    active = false;
                    selected = -1;
                    board.advanceTurn();
                    return;
                }

                board.placeCursor(unit.pixelX, unit.pixelY, board.tileWidth);
                int gridX = unit.gridX;
                int gridY = unit.gridY;
                if (pressed) {
                    board.placeCursor(unit.pixelX, unit.pixelY, board.tileWidth);
                }
                int slot = indexOfUnit(unit);
                // Fills the reach grid for the selected unit; every later reachAt test in this
                // switch depends on it.
                board.fillReach(selected);
                SlotGroup group = getOther();
                switch (unitStates[slot]) {
                    case 1:
                    case 14:
                        handleUnit(unit, slot);
                        break;
                    // Default plan: attack a target in reach, or walk one step and come back here.
                    // The walk sets counter 1 and resume state 2, so on the return visit the
                    // counter branch ends the turn instead of looping.
                    case 2: {
                        target = findTarget(unit);
                        if (target == null) {
                            endUnitTurn(slot);
                            break;
                        }
                        if (counters[slot] > 0) {
                            counters[slot] = 0;
                            endUnitTurn(slot);
                        } else {
                            boolean ready = canAttack(unit, target);
                            if (ready) {
                                counters[slot] = 1;
                                assignTarget(unit, target, slot);
                                if (board.difficulty > 1) {
                                    considerAttacks(unit, target);
                                }
                            } else {
                                // Collects adjacent cells that are reachable and can hold the
                                // unit, then picks one at random for state 8 to walk to.
                                int[][] adjacent = new int[4][2];
                                int count = 0;
                                for (int dir = 6; dir >= 0; dir -= 2) {
                                    int nx = gridX + Unit.directionOffsets[dir][0];
                                    int ny = gridY + Unit.directionOffsets[dir][1];
                                    if (board.reachAt(nx, ny) != -1 && canPlaceUnit(unit, nx, ny)) {
                                        adjacent[count][0] = nx;
                                        adjacent[count][1] = ny;
                                        ++count;
                                    }
                                }
                                if (count > 0) {
                                    int idx = GameCanvas.randomInt(count);
                                    resumeStates[slot] = 2;
                                    targets[slot][0] = adjacent[idx][0];
                                    targets[slot][1] = adjacent[idx][1];
                                    counters[slot] = 1;
                                    unitStates[slot] = 8;
                                } else {
                                    endUnitTurn(slot);
                                }
                            }
                        }
                        break;
                    }
                    // States 3, 4 and 13 chase targets[slot]. State 13 with no path looks up the
                    // attacker by id and aims at its current cell, restoring the stashed plan if
                    // the attacker is gone. A reachable target switches to the attack state 9,
                    // except in state 3. Otherwise the slot walks its path in chunks, finding a
                    // new path when needed.
                    case 3:
                    case 4:
                    case 13:
                        if (unitStates[slot] == 13 && paths[slot].size() <= 0) {
                            int targetIndex = board.indexOfUnitId(targetIds[slot]);
                            if (targetIndex < 0) {
                                restoreState(slot);
                                break;
                            }
                            target = board.units[targetIndex];
                            paths[slot].removeAllElements();
                            targets[slot][0] = target.gridX;
                            targets[slot][1] = target.gridY;
                        } else {
                            target = findTarget(unit);
                        }
                        if (unitStates[slot] != 3 && target != null && anyAttackSlot(unit, target) >= 0) {
                            saveState(slot);
                            targetIds[slot] = target.unitId;
                            if (board.difficulty > 1) {
                                considerAttacks(unit, target);
                            }
                            unitStates[slot] = 9;
                        } else if (paths[slot].size() <= 0) {
                            // The first search ignores occupancy, so it can succeed through cells
                            // that are blocked right now; the walking branch below searches again
                            // with occupancy when no step is reachable.
                            boolean pathFound = findPath(gridX, gridY, targets[slot][0], targets[slot][1], unit, false);
                            if (!pathFound) {
                                restoreState(slot);
                                endUnitTurn(slot);
                            } else {
                                buildPath(paths[slot]);
                                // A path of size 1 or less means the goal is at most one step
                                // away. If nothing can be attacked there, the slot stashes its
                                // plan and switches to state 11.
                                if (paths[slot].size() <= 1) {
                                    if (unitStates[slot] != 13) {
                                        restoreState(slot);
                                    }

                                    if (target != null && anyAttackSlot(unit, target) >= 0) {
                                        // no-op
                                    } else {
                                        saveState(slot);
                                        unitStates[slot] = 11;
                                    }
                                    closedList.removeAllElements();
                                }
                            }
                        } else {
                            int[] moveTarget = null;
                            boolean occupiedPath = false;
                            // Looks at up to eight steps from the near end of the path. Later
                            // matches overwrite earlier ones, so the farthest reachable, placeable
                            // step among them becomes the move target.
                            int pathIndex = paths[slot].size() - 1;
                            int checkCount = 8;
                            if (pathIndex + 1 < checkCount) {
                                checkCount = pathIndex + 1;
                            }
                            int end = paths[slot].size();
                            for (int i = 0; i < checkCount; ++i) {
                                int[] node = (int[]) paths[slot].elementAt(end - 1 - i);
                                if (board.reachAt(node[0], node[1]) != -1 && canPlaceUnit(unit, node[0], node[1])) {
                                    moveTarget = node;
                                    pathIndex = end - 1 - i;
                                    occupiedPath = true;
                                }
                            }
                            if (!occupiedPath) {
                                // With no reachable step, the search runs again with occupancy
                                // counted. If that fails, tryMoveToTarget fires at a cell or the
                                // turn ends.
                                boolean pathFound = findPath(gridX, gridY, targets[slot][0], targets[slot][1], unit, true);
                                if (!pathFound) {
                                    if (!tryMoveToTarget(unit)) {
                                        endUnitTurn(slot);
                                    }
                                } else {
                                    paths[slot].removeAllElements();
                                    buildPath(paths[slot]);
                                    if (paths[slot].size() <= 1) {
                                        restoreState(slot);
                                        closedList.removeAllElements();
                                        endUnitTurn(slot);
                                    } else {
                                        // No move starts in this branch; when the rebuilt path's
                                        // first step is usable, the next update's scan picks it up
                                        // and walks it.
                                        boolean usable = false;
                                        moveTarget = (int[]) paths[slot].elementAt(paths[slot].size() - 1);
                                        board.startPath(moveTarget[0], moveTarget[1]);
                                        if (board.pathLength >= 0 && canPlaceUnit(unit, moveTarget[0], moveTarget[1])) {
                                            usable = true;
                                        }
                                        if (!usable) {
                                            endUnitTurn(slot);
                                        }
                                    }
                                }
                            } else {
                                board.startPath(moveTarget[0], moveTarget[1]);
                                if (board.pathLength > 0) {
                                    unit.startMove(0, board.path, board.pathLength);
                                    beginMove();
                                    // Drops the walked steps, from pathIndex to the end. Size 10
                                    // with pathIndex 7 removes indices 9, 8 and 7, leaving the
                                    // goal-side steps 0 to 6.
                                    int remove = paths[slot].size() - pathIndex;
                                    for (int i = 0; i < remove; ++i) {
                                        paths[slot].removeElementAt(paths[slot].size() - 1);
                                    }
                                } else {
                                    endUnitTurn(slot);
                                }
                            }
                        }
                        break;
                    // Countdown state: each visit lowers the counter, and at zero the slot returns
                    // to resumeStates. Until then it tries to assign a target each visit, ending
                    // the turn when none is found.
                    case 5:
                        --counters[slot];
                        if (counters[slot] <= 0) {
                            unitStates[slot] = resumeStates[slot];
                        } else {
                            boolean ready = tryAssign(unit, slot);
                            if (!ready) {
                                endUnitTurn(slot);
                            } else if (board.difficulty > 0) {
                                considerAttacks(unit, target);
                            }
                        }
                        break;
                    // Returns to the resume state when a unit with the stored id is still in the
                    // other group. handleUnit runs either way, so its counter check can still end
                    // the turn.
                    case 6:
                        for (int i = group.firstSlot; i < group.firstSlot + group.slotCount; ++i) {
                            Unit other = board.units[i];
                            if (other.unitId == targetIds[slot]) {
                                unitStates[slot] = resumeStates[slot];
                                break;
                            }
                        }
                        handleUnit(unit, slot);
                        break;
                    // Walks to targets[slot]. The grids are reset and refilled first so that
                    // startPath works from the unit's current reach. When no path of positive
                    // length results, the slot goes back to resumeStates.
                    case 8: {
                        int targetX = targets[slot][0];
                        int targetY = targets[slot][1];
                        if (selected >= 0) {
                            board.resetGrids();
                            board.fillReach(selected);
                        }
                        board.startPath(targetX, targetY);
                        if (board.pathLength > 0) {
                            unit.startMove(0, board.path, board.pathLength);
                            beginMove();
                        } else {
                            unitStates[slot] = resumeStates[slot];
                        }
                        break;
                    }
                    case 9: {
                        target = null;
                        // Below difficulty 2 the stored target id is kept; from 2 up, the target
                        // is picked afresh each time.
                        if (board.difficulty < 2) {
                            int targetIndex = board.indexOfUnitId(targetIds[slot]);
                            if (targetIndex >= 0) {
                                target = board.units[targetIndex];
                                if (target.state == 70) {
                                    target = null;
                                }
                            }
                        } else {
                            target = pickTarget(unit);
                        }

                        // A target farther than 2 in whole units of 1024 (3072 or more) may
                        // trigger a step closer. The chosen neighbour must be closer to the target
                        // than the unit is, and its reach value must be at least unusedSlotCost.
                        // The slot then walks there in state 8 and resumes state 9, which skips
                        // the attack below for now.
                        if (target != null && (unit.typeCategory == 0 || board.difficulty > 1)) {
                            int distance = unit.minDistanceTo(target);
                            if (distance / 1024 > 2) {
                                boolean repositioned = false;
                                int bestDist = target.minDistanceTo(unit);
                                for (int dir = Unit.directionOffsets.length - 2; dir >= 0; dir -= 2) {
                                    int nx = gridX + Unit.directionOffsets[dir][0];
                                    int ny = gridY + Unit.directionOffsets[dir][1];
                                    int ax = board.tileToPixelX(nx);
                                    int ay = board.tileToPixelY(ny);
                                    int dist = target.distanceToPoint(ax, ay);
                                    if (dist < bestDist && board.reachAt(nx, ny) >= unusedSlotCost(unit)
                                            && canPlaceUnit(unit, nx, ny)) {
                                        bestDist = dist;
                                        targets[slot][0] = nx;
                                        targets[slot][1] = ny;
                                        repositioned = true;
                                    }
                                }
                                if (repositioned) {
                                    resumeStates[slot] = 9;
                                    unitStates[slot] = 8;
                                }
                            }
                        }

                        if (unitStates[slot] == 9) {
                            if (target != null) {
                                int attackSlot = anyAttackSlot(unit, target);
                                // Without an attack slot, tryMoveToTarget may fire at a cell
                                // instead; if that also fails, the stashed plan is restored.
                                if (attackSlot < 0 || target.state == 70) {
                                    if (!tryMoveToTarget(unit)) {
                                        restoreState(slot);
                                    }
                                } else {
                                    paths[slot].removeAllElements();
                                    applyAttack(attackSlot, target);
                                    beginMove();
                                }
                            } else {
                                restoreState(slot);
                            }
                        }
                        break;
                    }
                    // When the target is within 36864 but no attack slot reaches it, the unit
                    // steps to the adjacent reachable cell farthest from the target and resumes
                    // state 11 afterward. In every other case the stashed plan is restored, and
                    // with no usable cell the turn also ends.
                    case 11: {
                        int bestDistance = 0;
                        int bestDir = -1;
                        target = findTarget(unit);
                        if (target == null) {
                            restoreState(slot);
                            break;
                        }
                        if (target.minDistanceTo(unit) < 36864) {
                            int attackSlot = anyAttackSlot(unit, target);
                            if (attackSlot < 0) {
                                for (int dir = 6; dir >= 0; dir -= 2) {
                                    int nx = gridX + Unit.directionOffsets[dir][0];
                                    int ny = gridY + Unit.directionOffsets[dir][1];
                                    int ax = board.tileToPixelX(nx);
                                    int ay = board.tileToPixelY(ny);
                                    int dist = target.distanceToPoint(ax, ay);
                                    if (dist > bestDistance && board.reachAt(nx, ny) != -1
                                            && canPlaceUnit(unit, nx, ny)) {
                                        bestDistance = dist;
                                        bestDir = dir;
                                    }
                                }

                                if (bestDir < 0) {
                                    restoreState(slot);
                                    endUnitTurn(slot);
                                    break;
                                }
                                resumeStates[slot] = 11;
                                targets[slot][0] = gridX + Unit.directionOffsets[bestDir][0];
                                targets[slot][1] = gridY + Unit.directionOffsets[bestDir][1];
                                unitStates[slot] = 8;
                                break;
                            }

                            restoreState(slot);
                        } else {
                            restoreState(slot);
                        }
                        break;
                    }
                }
                return;
            default:
                super.update();
                return;
        }
    }

    /**
     * Pending stashes are restored before writing, so interim states such as 9 or 13 are saved as
     * the plan they came from; this changes the live arrays too. Each slot writes six ints: state,
     * target x, target y, counter, target id, and the unit id or -1.
     */
    public void save(DataOutputStream output) throws Exception {
        super.save(output);
        for (int i = slotCount - 1; i >= 0; --i) {
            if (savedStates[i][0] > 0) {
                restoreState(i);
            }
        }
        for (int i = 0; i < slotCount; ++i) {
            output.writeInt(unitStates[i]);
            output.writeInt(targets[i][0]);
            output.writeInt(targets[i][1]);
            output.writeInt(counters[i]);
            output.writeInt(targetIds[i]);
            if (assigned[i] != null) {
                output.writeInt(assigned[i].unitId);
            } else {
                output.writeInt(-1);
            }
        }
    }

    /**
     * Reads the six ints per slot in the order save writes them, after the superclass data. A
     * stored unit id that the board no longer has leaves that slot's unit null.
     */
    public void load(DataInputStream input) throws Exception {
        super.load(input);
        for (int i = 0; i < slotCount; ++i) {
            unitStates[i] = input.readInt();
            targets[i][0] = input.readInt();
            targets[i][1] = input.readInt();
            counters[i] = input.readInt();
            targetIds[i] = input.readInt();
            int unitId = input.readInt();
            if (unitId >= 0) {
                int index = board.indexOfUnitId(unitId);
                if (index >= 0) {
                    assigned[i] = board.units[index];
                } else {
                    assigned[i] = null;
                }
            }
        }
    }
}
