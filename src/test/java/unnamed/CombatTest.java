/*
 * JUnit tests that drive real fights through the GameTestBase helpers and then check the resulting
 * game state. Each test starts with newGame(), changes actors inside atomically(...), and feeds
 * keys and ticks(n). The face helper sets up most duels: it puts the hero gap pixels to the left
 * of an enemy and turns chance blocks off. slashUntilHit builds on face and retries slashes until
 * one lands.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Fight: the hero's attacks, the enemies' hits, deaths, drops, the game over and status effects.
 */
public class CombatTest extends GameTestBase {

    /** Puts the hero beside the actor, facing it, and the enemy out of its script. */
    static void face(final Actor enemy, final int gap) {
        final Actor hero = Game.heroes[0];
        // The hero stands gap pixels left of the enemy, on the same row.
        placeHero(enemy.offsetX - gap, enemy.offsetY);
        atomically(new Runnable() {
            public void run() {
                hero.mirrored = 0;
                hero.action = 2;
                enemy.mirrored = 1;
                // With healRate at 0, health read before and after an attack stays comparable.
                enemy.healRate = 0;
                // No chance blocks in these fights.
                hero.blockChance = 0;
                enemy.blockChance = 0;
            }
        });
    }

    @Test
    public void anAttackLowersTheEnemysHealthAndShowsTheNumber() {
        newGame();
        Actor slime = actor(4);
        face(slime, 14);
        int health = slime.health;
        key(FIRE);
        ticks(3);
        assertTrue(slime.health < health);
        assertTrue(Game.numbers.size() > 0);
        int[] number = (int[]) Game.numbers.elementAt(0);
        // The third entry of the first number record must equal the health lost or half of it.
        assertTrue(number[2] == health - slime.health || number[2] * 2 == health - slime.health);
        // The slime must end farther than the 14-pixel starting gap from the hero.
        assertTrue("knocked back", slime.offsetX > Game.heroes[0].offsetX + 14);
    }

    @Test
    public void afterTheHerosSlashTheWolfBitesMoreThanOnce() {
        newGame();
        final Actor wolf = actor(5);
        final Actor hero = Game.heroes[0];
        face(wolf, 14);
        atomically(new Runnable() {
            public void run() {
                // With 9999 health neither side dies within the 300 ticks, and defense 0 lets each
                // bite lower health.
                hero.health = hero.maxHealth = 9999;
                hero.defense = 0;
                wolf.health = wolf.maxHealth = 9999;
            }
        });
        key(FIRE);
        int bites = 0;
        // Runs at most 300 ticks and stops as soon as two bites have landed.
        for (int i = 0; i < 300 && bites < 2; i++) {
            int health = hero.health;
            // Placing the hero again each tick restores the 14-pixel gap if a bite pushed it away.
            placeHero(wolf.offsetX - 14, wolf.offsetY);
            ticks(1);
            if (hero.health < health) {
                bites++;
            }
        }
        assertEquals(2, bites);
    }

    /** Slashes the enemy from beside it, at most ten times, until its health drops. */
    static void slashUntilHit(Actor enemy) {
        int health = enemy.health;
        // Stops once health changes, or after ten tries of 12 ticks each.
        for (int i = 0; i < 10 && enemy.health == health; i++) {
            face(enemy, 14);
            key(FIRE);
            ticks(12);
        }
    }

    @Test
    public void theSwordHitsAnEnemyAgainAfterABlockOrACrit() {
        newGame();
        final Actor slime = actor(4);
        face(slime, 14);
        atomically(new Runnable() {
            public void run() {
                slime.health = slime.maxHealth = 9999;
                // A blockChance of 100 makes the first slash a block, so health stays at 9999.
                slime.blockChance = 100;
                slime.accuracy = -5;
            }
        });
        key(FIRE);
        ticks(12);
        assertEquals("blocked", 9999, slime.health);
        atomically(new Runnable() {
            public void run() {
                // The assertion messages call the next damaging slash a crit, and the one after
                // that a plain hit.
                slime.accuracy = 100;
            }
        });
        slashUntilHit(slime);
        int health = slime.health;
        assertTrue("a crit after the block", health < 9999);
        atomically(new Runnable() {
            public void run() {
                slime.accuracy = -5;
            }
        });
        slashUntilHit(slime);
        assertTrue("a hit after the crit", slime.health < health);
    }

    @Test
    public void armourAndResistanceReduceAsWritten() {
        // Worked cases: armour 10 turns 20 into 15 and 3 into the floor of 1; resist 50 turns 30
        // into 20; resist -20 leaves 30; and 0 with 0 gives the floor of 1.
        assertEquals(15, Game.reduceByArmor(20, 10));
        assertEquals("never below 1", 1, Game.reduceByArmor(3, 10));
        assertEquals(20, Game.reduceByResist(30, 50));
        assertEquals(30, Game.reduceByResist(30, -20));
        assertEquals(1, Game.reduceByResist(0, 0));
    }

    @Test
    public void aBeatenEnemyDiesPaysAndItsDropIsPickedUp() {
        newGame();
        // Accepting quest 0 first lets the kill count toward its progress.
        Quest.accept(0);
        final Actor slime = actor(4);
        face(slime, 14);
        atomically(new Runnable() {
            public void run() {
                // At 1 health the first slash kills, and the 60 ticks cover the death, the payout
                // and the drop.
                slime.health = 1;
            }
        });
        int gold = Game.gold;
        key(FIRE);
        ticks(60);
        assertFalse(Game.actors.contains(slime));
        assertEquals(10, Game.heroes[0].exp);
        assertEquals(1, Quest.getProgress(0));
        assertEquals("the slime's gold", gold + 15, Game.gold);
        assertTrue("its orbs reached the hero", Game.hitCount > 0);
    }

    @Test
    public void aDropWaitsOnTheGroundWhileTheBagIsFull() {
        newGame();
        final Actor hero = Game.heroes[0];
        atomically(new Runnable() {
            public void run() {
                // Fills the bag to 56 entries with item 2, so the wolf's drop finds no room.
                while (Game.inventory.size() < 56) {
                    Equipment.addItem(2);
                }
                Actor wolf = new Actor(5);
                wolf.offsetX = hero.offsetX;
                wolf.offsetY = hero.offsetY;
                // The defeat is triggered directly at the hero's position instead of being fought
                // out.
                XMidlet.canvas.onActorDefeated(wolf);
            }
        });
        ticks(30);
        // The newest effect is taken as the drop and the hero is moved onto it.
        Effect drop = (Effect) Game.effects.lastElement();
        placeHero(drop.posX, drop.posY);
        ticks(5);
        // The last item is still item 2, so the drop was left on the ground.
        assertEquals(2, ((Equipment) Game.inventory.lastElement()).id);
        // Removing index 55, the last of the 56, frees one slot.
        Game.inventory.removeElementAt(55);
        ticks(30);
        assertEquals("the wolf's sword, picked up once there is room", 1, ((Equipment) Game.inventory.lastElement()).id);
    }

    @Test
    public void aHitReloadedWithoutRestoringKeepsItsKnockBack() {
        Unit bite = new Unit(0, null);
        // Passing false as the last argument must still leave knockback at the table value in row
        // 0, column 7.
        bite.loadStats(4, null, 0, false);
        assertEquals(Unit.data.getInt(0, 7), bite.knockback);
    }

    @Test
    public void anEnemysHitLowersTheHerosHealthAndItsStoneFlies() {
        newGame();
        final Actor wolf = actor(5);
        face(wolf, 16);
        final Actor hero = Game.heroes[0];
        int health = hero.health;
        atomically(new Runnable() {
            public void run() {
                // With the cooldown cleared, mode 9 can start at once, and the stone shows up as
                // actor 7 within 3 ticks.
                wolf.cooldownTimer = 0;
                wolf.playFromMode(9, true);
            }
        });
        ticks(3);
        assertNotNull("the stone is thrown", actor(7));
        ticks(8);
        assertTrue(hero.health < health);
        // Caps the loss at 60, i.e. at most two hits of 30.
        assertTrue(hero.health >= health - 2 * 30);
    }

    @Test
    public void theHerosDefeatRunsTheGameOverScript() {
        newGame();
        final Actor hero = Game.heroes[0];
        atomically(new Runnable() {
            public void run() {
                hero.health = 1;
                // With no chance to block, a hit at 1 health defeats the hero.
                hero.blockChance = 0;
                hero.handleHit(new Unit(3, actor(4)), null, actor(4), true);
            }
        });
        ticks(10);
        assertTrue(hero.isInvincible);
        assertTrue("the game-over notice", Message.messages.size() > 0);
        // Presses num(5) up to five times, 2 ticks apart, until the game-over script reaches the
        // title.
        for (int i = 0; i < 5 && Game.state != Game.STATE_TITLE; i++) {
            key(num(5));
            ticks(2);
        }
        assertEquals(Game.STATE_TITLE, Game.state);
        assertEquals("新游戏", MenuPanel.getCurrent().lines[0]);
    }

    @Test
    public void aStatusFromAHitTicksAndExpires() {
        newGame();
        final Actor slime = actor(4);
        final Actor hero = Game.heroes[0];
        atomically(new Runnable() {
            public void run() {
                Unit sting = new Unit(4, hero);
                // The slime gets 1000 health so the poison cannot kill it before it runs out.
                sting.setSkill(0, 25, 100);
                slime.health = 1000;
                slime.healRate = 0;
                slime.handleHit(sting, null, hero, true);
            }
        });
        assertEquals(1, slime.statusEffects.size());
        int health = slime.health;
        // Health must drop within 15 ticks, and the effect list must be empty 20 ticks after that.
        ticks(15);
        assertTrue("poison takes health", slime.health < health);
        ticks(20);
        assertEquals("and runs out", 0, slime.statusEffects.size());
    }

    @Test
    public void skillsPullGrabAndLaunch() {
        newGame();
        final Actor slime = actor(4);
        face(slime, 30);
        final Actor hero = Game.heroes[0];
        Game.heroes[0].mana = 30;
        // This key code is num(0) plus 42 minus 48, six below num(0).
        key(num(0) - 48 + 42);
        ticks(1);
        assertTrue("the whirl lifts the hero", hero.altitude < 0 || hero.isBouncing);
        assertTrue(hero.hasPushEffect);
        ticks(12);
        // The whirl costs 10 mana, taking it from 30 to 20.
        assertEquals(20, Game.heroes[0].mana);
        face(slime, 20);
        Game.heroes[0].mana = 30;
        key(35);
        ticks(1);
        assertSame("the thrust grabs the slime", slime, hero.carrier);
        // After the thrust, the grabbed slime sits exactly 20 pixels right of the hero.
        assertEquals(hero.offsetX + 20, slime.offsetX);
    }
}
