/*
 * Tests saving and loading through the menus, loading from an empty slot, pausing and resuming,
 * the music switch and the player's state, and help text chosen by Device.model. State is set up
 * between ticks with atomically, the menus are walked by keys, and the game's statics are compared
 * before and after.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Save and load through the menus, pause and resume, music, phone models.
 */
public class SaveTest extends GameTestBase {

    @Test
    public void aSavedGameLoadsBackWithAllItHad() {
        newGame();
        final Actor hero = Game.heroes[0];
        // Each value set here is read back after loading: equipment, bag stack, hotbar item and
        // skill, gold, skill level, quest progress, switch, map and position, experience and
        // health.
        atomically(new Runnable() {
            public void run() {
                Equipment.addItem(1);
                Game.useBagItem(1);
                Hotbar.assignItem(2, (Equipment) Game.inventory.elementAt(0));
                Hotbar.assignSkill(3, new Skill(1));
                Game.gold = 123;
                Game.skillLevels[1] = 2;
                Quest.accept(0);
                Quest.setProgress(0, 1);
                Game.setSwitch("met", 1);
                Game.loadMap(1, 40, 90);
                hero.exp = 33;
                hero.health = 77;
            }
        });
        // Read after sword 1 is equipped, so loading must restore the equipment's share of attack
        // too.
        int attack = hero.getAttackPower();
        key(SOFT_LEFT);
        ticks(2);
        // UP from the starting entry and two FIREs reach saveMenu; FIRE there writes slot 1.
        key(UP);
        key(FIRE);
        ticks(2);
        key(FIRE);
        ticks(2);
        assertEquals("saveMenu", MenuPanel.getCurrent().script.name);
        key(FIRE);
        ticks(1);
        // The summary packs two values as high << 8 | low; with both 1 it is 257.
        assertEquals("level 1 on map 1", 1 << 8 | 1, Game.saveSummary(1));
        // A fresh game first, so every value checked below must come from the slot.
        newGame();
        Game.showTitle();
        key(DOWN);
        key(FIRE);
        ticks(2);
        assertEquals("loadMenu", MenuPanel.getCurrent().script.name);
        key(FIRE);
        ticks(2);
        Actor loaded = Game.heroes[0];
        assertEquals(Game.STATE_FIELD, Game.state);
        assertEquals(1, Game.mapIndex);
        assertEquals(40, loaded.offsetX);
        assertEquals(77, loaded.health);
        assertEquals(33, loaded.exp);
        assertEquals(attack, loaded.getAttackPower());
        assertEquals(123, Game.gold);
        assertEquals(2, Game.skillLevels[1]);
        assertEquals(1, Game.equipped[9].id);
        assertEquals(3, ((Equipment) Game.inventory.elementAt(0)).stackCount);
        assertSame(Game.inventory.elementAt(0), Hotbar.slots[2].item);
        assertEquals(1, Hotbar.slots[3].skill.skillId);
        assertEquals(3, Game.slotBindings[1]);
        assertEquals(1, Quest.activeQuests.size());
        assertEquals(1, Quest.getState(0));
        assertEquals(1, Quest.getProgress(0));
        assertEquals(1, Game.getValue("met"));
    }

    @Test
    public void anEmptySlotLoadsNothing() {
        Game.showTitle();
        key(DOWN);
        key(FIRE);
        ticks(2);
        // Two DOWNs pick slot 3, whose summary is 0, so the game stays on the title with a notice.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        ticks(2);
        assertEquals(Game.STATE_TITLE, Game.state);
        assertEquals("没有进度", ((Message) Message.messages.elementAt(0)).text.lines[0]);
        assertEquals(0, Game.saveSummary(3));
        key(SOFT_RIGHT);
        // The tick counter must advance by 3 after back, showing the loop keeps running.
        int tick = Game.tick;
        ticks(3);
        assertTrue("back leads to the title, and the game goes on", Game.tick >= tick + 3);
        assertEquals("新游戏", MenuPanel.getCurrent().lines[0]);
    }

    @Test
    public void pauseKeepsTheStateUntilAKey() {
        newGame();
        final Actor hero = Game.heroes[0];
        atomically(new Runnable() {
            public void run() {
                hero.addStatus(0, 60);
            }
        });
        Item poison = (Item) hero.statusEffects.elementAt(0);
        // RIGHT stays pressed across the pause, so any movement during it would show in offsetX.
        game().keyPressed(RIGHT);
        XMidlet.instance.pauseApp();
        ticks(1);
        int x = hero.offsetX;
        int health = hero.health;
        int left = poison.remaining;
        ticks(12);
        assertEquals(Game.STATE_PAUSED, Game.state);
        assertEquals(Game.STATE_FIELD, Game.previousState);
        assertEquals("nothing moves", x, hero.offsetX);
        assertEquals("the poison waits", left, poison.remaining);
        assertEquals(health, hero.health);
        // A second pause must not overwrite previousState with the paused state.
        XMidlet.instance.pauseApp();
        assertEquals("a second pause keeps the first state", Game.STATE_FIELD, Game.previousState);
        key(FIRE);
        assertEquals(Game.STATE_FIELD, Game.state);
        game().keyReleased(RIGHT);
        ticks(12);
        assertTrue("then it goes on", poison.remaining < left);
        assertTrue(hero.health < health);
    }

    @Test
    public void theMenuTurnsMusicOffAndOn() {
        newGame();
        assertTrue(Game.musicOn);
        assertNotNull(Game.music);
        assertEquals("village", Game.musicName);
        key(SOFT_LEFT);
        ticks(2);
        key(UP);
        key(FIRE);
        ticks(2);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertFalse(Game.musicOn);
        // evalValue reads the music setting as 0 while it is off.
        assertEquals(0, Game.evalValue("000music", 1, null));
        key(FIRE);
        assertTrue(Game.musicOn);
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
    }

    @Test
    public void theMapsMusicPlaysAgainAfterTheTitleUnlessItIsOff() {
        newGame();
        Player player = Game.music.player;
        assertEquals(Player.STARTED, player.getState());
        Game.showTitle();
        // On the title the player is stopped in PREFETCHED, and FIRE back to the field starts it
        // again.
        assertEquals(Player.PREFETCHED, player.getState());
        key(FIRE);
        assertEquals(Game.STATE_FIELD, Game.state);
        assertEquals(Player.STARTED, Game.music.player.getState());
        Game.showTitle();
        // With musicOn false on return the player stays PREFETCHED; the flag is restored so later
        // tests find music on.
        Game.musicOn = false;
        key(FIRE);
        Game.musicOn = true;
        assertEquals(Player.PREFETCHED, Game.music.player.getState());
    }

    @Test
    public void helpFollowsThePhoneModel() {
        String model = Device.model;
        try {
            // Restored in finally, so later tests see the original Device.model.
            Device.model = "Nokia-N97";
            MenuPanel.updateItemLabel(0, "&H", -1, -1, true, 0, 0);
            Dialog help = (Dialog) Dialog.stack.elementAt(Dialog.stack.size() - 1);
            assertEquals("摇杆:移动", help.lines[0]);
            Dialog.stack.removeAllElements();
        } finally {
            Device.model = model;
        }
    }
}
