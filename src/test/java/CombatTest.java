/*
 * Plays shots, close actions and captures through the weapon menu and checks points, hit points,
 * hit flags, effects and changes of side. Fixed dice rolls settle each outcome; tests that call
 * Unit methods directly hold the canvas lock, so the synchronized tick can't run between their
 * steps.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Human unit 0 (infantry: rifle, grapple, capture) starts at (2, 11); computer infantry 5 stands
 * at (2, 4), computer vehicle 8 at (7, 1), and the crewless vehicle 10 at (6, 6).
 */
public class CombatTest extends GameTestBase
{
	@Before
	public void newGame() throws Exception
	{
		choose(1);
		waitIdle();
	}

	// Walks unit 0 three tiles from the computer's infantry and opens the weapon menu on it.
	private Unit aimAtInfantry() throws Exception
	{
		// Four open tiles at one point each leave 3 of the 7 points.
		cursorTo(2, 7);
		press(Canvas.FIRE);
		waitIdle();
		cursorTo(2, 4);
		press(Canvas.FIRE);
		assertEquals(47, game.state);
		return unit(5);
	}

	private void focusSlot(int slot)
	{
		// The menu has six slots, so six presses cover the ring.
		for(int i=0; (i < 6) && (game.weaponMenu.focus != slot); i++)
			press(Canvas.DOWN);
		assertEquals(slot, game.weaponMenu.focus);
	}

	@Test
	public void aShotSpendsPointsRollsAndShowsTheHit() throws Exception
	{
		Unit target = aimAtInfantry();
		Unit shooter = unit(0);
		// Three tiles is 96 pixels, 9216 squared, which lies between 2049 and 16384: band 1.
		assertEquals(1, game.rangeBand);
		assertFalse(game.weaponMenu.occupied[0]);
		assertEquals(0, game.weaponMenu.focus);
		dice(6, 1);
		press(Canvas.FIRE);
		waitFor(() -> target.state == 50);
		assertEquals(1, target.resultIndex);
		assertEquals(0, target.hitFlags);
		waitIdle();
		assertEquals(3, target.hp);
		// The walk left 3 points and the shot takes one.
		assertEquals(3 - 1, shooter.actionPoints);
		assertEquals(1, shooter.slots[0][2]);
		assertFalse(shooter.isSlotUsable(0));
	}

	@Test
	public void aMissDoesNoDamage() throws Exception
	{
		Unit target = aimAtInfantry();
		dice(1, 6);
		press(Canvas.FIRE);
		waitFor(() -> target.state == 50);
		// Flag 4 marks a miss, drawn grey by drawUnit; the point is still spent.
		assertEquals(4, target.hitFlags);
		waitIdle();
		assertEquals(4, target.hp);
		assertEquals(2, unit(0).actionPoints);
	}

	@Test
	public void aKillEndsTheUnitAfterItsExplosion() throws Exception
	{
		Unit target = aimAtInfantry();
		target.hp = 1;
		dice(6, 1);
		press(Canvas.FIRE);
		waitFor(() -> target.state == 60);
		// A running effect row has 2 in field 2, and resultIndex names that row.
		assertEquals(2, game.effects[target.resultIndex][2]);
		waitFor(() -> target.state == 70);
		// unitIndexAt skips state 70, so the tile reads empty.
		assertNull(game.unitAt(2, 4));
	}

	@Test
	public void cancelClosesTheMenuWithoutActing() throws Exception
	{
		aimAtInfantry();
		press(Canvas.GAME_C);
		waitIdle();
		// GAME_C only returns to state 10, so nothing is applied.
		assertEquals(3, unit(0).actionPoints);
		assertEquals(4, unit(5).hp);
	}

	@Test
	public void theBonusIsTheFiredWeaponsOwn()
	{
		// Slot 2 of the computer's vehicle 8 holds weapon 12, whose bonus of 2 turns a roll of 1
		// against 2 into a hit; the row of weapon 2 would give none.
		Unit vehicle = unit(8);
		Unit target = unit(0);
		place(8, 2, 8);
		dice(1, 2);
		// tick is synchronized on the canvas, so the game thread can't update the vehicle while
		// this loop drives it; the loop stops after 100 updates.
		synchronized(game)
		{
			vehicle.attack(2, target);
			for(int i=0; (i < 100) && (vehicle.state != 0); i++)
				vehicle.updateState(true);
		}
		assertEquals(0, target.hitFlags & 4);
		assertEquals(3, target.hp);
	}

	@Test
	public void emptyAndOutOfRangeWeaponsAreNotOffered()
	{
		Unit tank = unit(3);
		place(3, 0, 6);
		tank.slots[0][1] = 0;
		game.setupMenuForTarget(game.weaponMenu, tank, unit(5));
		assertTrue(game.weaponMenu.occupied[0]);
		assertFalse(game.weaponMenu.occupied[1]);
		// From (0, 14) to (2, 4) is 64 and 320 pixels, 106496 squared, beyond the greatest range
		// of 82945, so every normal weapon is withheld.
		place(3, 0, 14);
		game.setupMenuForTarget(game.weaponMenu, tank, unit(5));
		for(int i=0; i<tank.weaponCount; i++)
			assertTrue(game.weaponMenu.occupied[i]);
		// setMenuCell changes only cells whose value differs, so freeCount stays equal to the free
		// cells.
		assertEquals(6 - game.weaponMenu.countOccupied(), game.weaponMenu.freeCount);
	}

	@Test
	public void aHitThatDoesNotKillCanLeaveTheVehicleWithoutCrew() throws Exception
	{
		Unit vehicle = unit(8);
		place(8, 1, 9);
		int slot = game.indexOfUnitId(8);
		int count = game.unitCount;
		// The vehicle's 2x2 footprint covers (2, 10), so the first press opens the menu and the
		// second fires slot 0.
		cursorTo(2, 10);
		press(Canvas.FIRE);
		dice(6, 1, 1);
		press(Canvas.FIRE);
		waitIdle();
		assertEquals(count + 1, game.unitCount);
		assertEquals(2, vehicle.team);
		assertEquals(13, vehicle.hp);
		SlotGroup crewless = game.players[2];
		assertEquals(game.unitCount, crewless.firstSlot + crewless.slotCount);
		// The crewless vehicle moves to a new last slot in side 2, while its old slot keeps a
		// team-1 unit in state 70.
		assertEquals(vehicle, game.units[game.unitCount - 1]);
		assertEquals(70, game.units[slot].state);
		assertEquals(1, game.units[slot].team);
	}

	@Test
	public void grappleWalksUpAndTheLowerRollTakesTheDamage() throws Exception
	{
		place(0, 2, 6);
		cursorTo(2, 4);
		press(Canvas.FIRE);
		focusSlot(1);
		dice(6, 1, 3);
		press(Canvas.FIRE);
		waitIdle();
		waitFor(() -> (unit(5).state == 0) && (unit(0).state == 0));
		// 2048 is one below rangeLimits[0], so the two end in band 0.
		assertTrue(unit(0).minDistanceTo(unit(5)) <= 2048);
		assertEquals(4, unit(0).hp);
		assertEquals(4 - 3, unit(5).hp);
	}

	@Test
	public void crushHitsInfantryNextToTheVehicle() throws Exception
	{
		place(3, 0, 6);
		cursorTo(0, 6);
		press(Canvas.FIRE);
		cursorTo(2, 4);
		press(Canvas.FIRE);
		focusSlot(4);
		dice(3, 1);
		press(Canvas.FIRE);
		waitIdle();
		waitFor(() -> unit(5).state == 0);
		assertEquals(1, unit(5).hp);
	}

	@Test
	public void noCloseActionOnATargetBeyondTheReach() throws Exception
	{
		cursorTo(1, 13);
		press(Canvas.FIRE);
		waitIdle();
		assertEquals(unit(4), selected());
		cursorTo(2, 4);
		press(Canvas.FIRE);
		assertTrue(game.state != 47);
	}

	@Test
	public void ramNeedsARunUpAndHurtsBothVehicles() throws Exception
	{
		place(2, 11, 0);
		place(10, 10, 14);
		cursorTo(6, 12);
		press(Canvas.FIRE);
		cursorTo(10, 14);
		press(Canvas.FIRE);
		// From (6, 12) the vehicle at (10, 14) is offered no ram; moving the tank to (3, 14),
		// seven tiles along row 14, makes slot 5 available.
		assertTrue(game.weaponMenu.occupied[5]);
		press(Canvas.GAME_C);
		waitIdle();

		place(3, 3, 14);
		cursorTo(10, 14);
		press(Canvas.FIRE);
		focusSlot(5);
		press(Canvas.FIRE);
		waitIdle();
		waitFor(() -> (unit(3).state == 0) && (unit(10).state == 0));
		assertTrue(unit(3).hp < 16);
		assertTrue(unit(10).hp < 15);
		assertTrue(unit(3).minDistanceTo(unit(10)) <= 2048);
	}

	@Test
	public void captureTakesOverTheCrewlessVehicle() throws Exception
	{
		place(0, 4, 6);
		Unit vehicle = unit(10);
		cursorTo(6, 6);
		press(Canvas.FIRE);
		assertTrue(game.blinkOn);
		focusSlot(2);
		press(Canvas.FIRE);
		waitIdle();
		// The capturing unit ends in state 70 on team 2, and the vehicle takes a slot inside side
		// 0.
		waitFor(() -> unit(0).state == 70);
		assertEquals(0, vehicle.team);
		int index = game.indexOfUnitId(10);
		assertTrue(index < game.players[0].slotCount);
		assertEquals(2, unit(0).team);
	}

	@Test
	public void aShotDestroysAnObjectInRange() throws Exception
	{
		// The cell at (4, 10) is 64 and 32 pixels from unit 0, 5120 squared, within range, so a
		// press opens the menu with slot 0 in focus.
		cursorTo(4, 10);
		press(Canvas.FIRE);
		assertEquals(47, game.state);
		press(Canvas.FIRE);
		waitIdle();
		assertFalse(game.isOccupied(game.findCell(4, 10)));
		assertEquals(7 - 1, unit(0).actionPoints);
	}

	@Test
	public void soundNeverHoldsUpOrBreaksTheGame()
	{
		long start = System.currentTimeMillis();
		// playTrack starts a thread per call, so fifteen calls return at once, and a failing tone
		// is caught inside that thread.
		for(int track=0; track<15; track++)
			game.playTrack(track);
		assertTrue(System.currentTimeMillis() - start < 500);
	}
}
