/*
 * Tests the in-game menu by pressing keys and checking panel, inventory, hotbar, skill, shop and
 * quest state. The soft left key opens the game menu and the soft right key steps back one page or
 * closes it, and openBag and closeMenu wrap those sequences. Some checks call game methods
 * directly or between ticks with atomically, then compare the game's statics.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The game menu: bag, equipment, hotbar, skills, shop and quests.
 */
public class MenuTest extends GameTestBase {

    /**
     * From the game menu's starting selection, FIRE and six ticks are expected to leave
     * activeIndex at 2, the panel the tests then use as the bag.
     */
    static void openBag() {
        key(SOFT_LEFT);
        ticks(2);
        key(FIRE);
        ticks(6);
        assertEquals(2, MenuPanel.activeIndex);
    }

    static void closeMenu() {
        // One SOFT_RIGHT per nested page, at most four, stopping as soon as the panel stack is
        // empty; deeper nesting fails the assert.
        for (int i = 0; i < 4 && MenuPanel.panels.size() > 0; i++) {
            key(SOFT_RIGHT);
            ticks(3);
        }
        assertEquals(0, MenuPanel.panels.size());
    }

    /** Paints the screen once, in the test's own thread. */
    static void paint() {
        // A fresh screen-sized image each call, so nothing reaches the display; a page that throws
        // while drawing fails the test.
        game().paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
    }

    @Test
    public void theMenuOpensOnItsPagesAndCloses() {
        newGame();
        key(SOFT_LEFT);
        ticks(2);
        MenuPanel menu = MenuPanel.getCurrent();
        assertEquals("gameMenu", menu.script.name);
        assertEquals(1, menu.kind);
        // The menu opens with entry 1 selected; DOWN moves to entry 2, whose FIRE opens frame 2,
        // and two back keys close it again.
        assertEquals(1, menu.lastSelected);
        key(DOWN);
        ticks(1);
        assertEquals(2, menu.lastSelected);
        key(FIRE);
        ticks(2);
        assertEquals("the equipment page", 2, menu.script.curFrame);
        key(SOFT_RIGHT);
        ticks(2);
        assertEquals(0, menu.script.curFrame);
        key(SOFT_RIGHT);
        ticks(2);
        assertEquals(0, MenuPanel.panels.size());
        openBag();
        MenuPanel.clearAll();
        // After clearAll, the panel pushed here must be the one that takes DOWN, moving its
        // selection from 1 to 2.
        MenuPanel.push(new MenuPanel("gameMenu", "gameMenu", 1, 1));
        ticks(2);
        key(DOWN);
        assertEquals("a menu pushed after clearing takes the keys itself", 2, MenuPanel.getCurrent().lastSelected);
        closeMenu();
    }

    @Test
    public void equippingRaisesTheNumbersAndTheReplacedPieceReturns() {
        newGame();
        Equipment.addItem(6);
        Equipment.addItem(1);
        Actor hero = Game.heroes[0];
        int attack = hero.attack;
        openBag();
        // The bag holds the potion at index 0, so RIGHT selects the bronze sword (id 6) and FIRE
        // equips it into equipped[9], leaving the potion and the iron sword.
        key(RIGHT);
        key(FIRE);
        Equipment bronze = Game.equipped[9];
        assertEquals(6, bronze.id);
        // Each gain is read from dataTable column 14 for the item's id, scaled by its tierIndex,
        // and added to the attack before equipping.
        assertEquals(attack + Equipment.dataTable.getScaled(6, 14, bronze.tierIndex), hero.attack);
        assertEquals(2, Game.inventory.size());
        // The cursor now sits on the iron sword (id 1); equipping it puts the bronze sword back at
        // bag index 1.
        key(FIRE);
        Equipment iron = Game.equipped[9];
        assertEquals(1, iron.id);
        assertEquals(attack + Equipment.dataTable.getScaled(1, 14, iron.tierIndex), hero.attack);
        assertSame("the bronze sword is back in the bag", bronze, Game.inventory.elementAt(1));
        WidgetSlot label = (WidgetSlot) MenuPanel.getCurrent().script.frameSets[1].items.elementAt(1);
        assertEquals("铜剑[武器]", label.textBlock.lines[0]);
        closeMenu();
    }

    @Test
    public void aPotionOnlyHealsAndTheSetBonusGoesWithItsLastPiece() {
        newGame();
        final Actor hero = Game.heroes[0];
        final int maxHealth = hero.maxHealth;
        final int[] after = new int[3];
        atomically(new Runnable() {
            public void run() {
                Equipment potion = new Equipment(0);
                potion.maxHp = 5;
                // A potion with maxHp 5 goes through the same path as equipment but must leave
                // maxHealth unchanged.
                Equipment.applyToPlayer(hero, potion);
                after[0] = hero.maxHealth;
                // Row 3 stands as the bonus of a full set; a sword of no set takes the last piece's place.
                Game.activeSetId = 3;
                hero.maxHealth += new Equipment(3).maxHp;
                // Equipping a piece of no set is expected to take the set's maxHp away again and
                // reset activeSetId to -1.
                Equipment.applyToPlayer(hero, new Equipment(1));
                after[1] = hero.maxHealth;
                after[2] = Game.activeSetId;
            }
        });
        assertEquals("a potion adds no maximum", maxHealth, after[0]);
        assertEquals(maxHealth, after[1]);
        assertEquals(-1, after[2]);
    }

    @Test
    public void aPotionOnTheHotbarHealsAndLeavesWhenUsedUp() {
        newGame();
        openBag();
        // In the bag, digit 0 binds the selected potion to hotbar slot 0; on the field, digit 1
        // uses slot 0.
        key(num(0));
        Equipment potion = (Equipment) Game.inventory.elementAt(0);
        assertSame(potion, Hotbar.slots[0].item);
        closeMenu();
        Actor hero = Game.heroes[0];
        hero.health = 20;
        key(num(1));
        // Health goes from 20 to 50 and the stack from 3 to 2; two more uses take it to 0, which
        // removes the potion from the bag and clears its slot.
        assertEquals(50, hero.health);
        assertEquals(2, potion.stackCount);
        key(num(1));
        key(num(1));
        assertFalse(Game.inventory.contains(potion));
        assertNull(Hotbar.slots[0]);
        key(num(0));
        assertEquals("0 turns the hotbar's page", 1, Hotbar.pageOffset);
        key(num(0));
    }

    @Test
    public void aPotionFromTheBagHealsUnlessAStatusForbidsItems() {
        newGame();
        final Actor hero = Game.heroes[0];
        Equipment potion = (Equipment) Game.inventory.elementAt(0);
        openBag();
        atomically(new Runnable() {
            public void run() {
                hero.health = 20;
                // Status 5 is added before FIRE so the bag's use is refused with health and stack
                // unchanged; removing it lets the same press heal.
                hero.addStatus(5, 40);
            }
        });
        key(FIRE);
        assertEquals("the seal forbids items", 20, hero.health);
        assertEquals(3, potion.stackCount);
        atomically(new Runnable() {
            public void run() {
                hero.removeStatus(5);
            }
        });
        key(FIRE);
        assertEquals(50, hero.health);
        assertEquals(2, potion.stackCount);
        closeMenu();
    }

    @Test
    public void aSkillCostsManaStartsItsCooldownAndIsRefusedWithout() {
        newGame();
        Actor hero = Game.heroes[0];
        // Key code 42 is Canvas.KEY_STAR and 35 is Canvas.KEY_POUND; the tests expect each to cast
        // a skill.
        key(42);
        assertEquals(20, hero.mana);
        assertEquals(40, Game.cooldownMax[0]);
        assertTrue(Game.cooldowns[0] > 0);
        ticks(12);
        key(42);
        assertEquals("refused while cooling down", 20, hero.mana);
        Game.cooldowns[0] = 0;
        hero.mana = 5;
        MessageQueue.messages.removeAllElements();
        // With the cooldown cleared but only 5 mana, the cast is refused and a toast is queued
        // first in MessageQueue, emptied just before.
        key(42);
        assertEquals(5, hero.mana);
        assertEquals("MP不足!", ((Toast) MessageQueue.messages.elementAt(0)).text);
        int gold = Game.gold = 2;
        hero.mana = 30;
        ticks(12);
        // With 2 gold this skill is refused, and neither mana nor gold changes.
        key(35);
        assertEquals("the thrust costs gold it lacks", 30, hero.mana);
        assertEquals(gold, Game.gold);
    }

    @Test
    public void theSkillPageUpgradesAndPutsTheSkillOnTheHotbar() {
        newGame();
        key(SOFT_LEFT);
        ticks(2);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        ticks(2);
        assertEquals(3, MenuPanel.getCurrent().script.curFrame);
        // FIRE spends the skill point to raise skill 0 to level 1; digit 0 then binds it to hotbar
        // slot 0, recorded in slotBindings[0].
        key(FIRE);
        assertEquals(1, Game.skillLevels[0]);
        assertEquals(0, Game.skillPoints);
        key(num(0));
        assertEquals(0, Hotbar.slots[0].skill.skillId);
        assertEquals(0, Game.slotBindings[0]);
        // A skill holds one slot at a time: assigning it to slot 4 empties slot 0 and rebinds to
        // 4, and digit 0 on the page then takes it off.
        Hotbar.assignSkill(4, new Skill(0));
        assertNull("it moves", Hotbar.slots[0]);
        assertEquals(4, Game.slotBindings[0]);
        key(num(0));
        assertNull("again takes it off", Hotbar.slots[4]);
        key(RIGHT);
        ticks(1);
        Dialog details = (Dialog) Dialog.stack.elementAt(0);
        assertEquals("旋风斩", details.title);
        key(SOFT_RIGHT);
        closeMenu();
    }

    @Test
    public void buyingTakesGoldAndPutsTheItemInTheBag() {
        newGame();
        // Code 050 opens the shop with the '+'-separated item ids, here 0 and 1; six ticks let it
        // open.
        Game.runAction("050 0+1");
        ticks(6);
        Equipment potion = (Equipment) Game.inventory.elementAt(0);
        // Buying the potion leaves 40 gold and adds to the stack of 3; the sword then costs the
        // remaining 40, and a third FIRE with 0 gold adds nothing.
        key(FIRE);
        assertEquals(40, Game.gold);
        assertEquals("stacked on the potions", 4, potion.stackCount);
        key(RIGHT);
        key(FIRE);
        assertEquals("the sword costs 40", 0, Game.gold);
        assertEquals(2, Game.inventory.size());
        key(FIRE);
        assertEquals(2, Game.inventory.size());
        // Filled to 56 entries, the size at which a purchase is expected to be refused even with
        // 100 gold.
        while (Game.inventory.size() < 56) {
            Equipment.addItem(2);
        }
        Game.gold = 100;
        key(LEFT);
        key(FIRE);
        assertEquals("a full bag refuses", 100, Game.gold);
        closeMenu();
    }

    @Test
    public void thePagesDrawWithNoManaAndNoQuestLeft() {
        newGame();
        Quest.accept(0);
        atomically(new Runnable() {
            public void run() {
                // Both mana values at 0, so the bar page is painted with a zero maximum.
                Game.heroes[0].maxMana = Game.heroes[0].mana = 0;
            }
        });
        key(SOFT_LEFT);
        ticks(2);
        key(DOWN);
        key(FIRE);
        ticks(2);
        assertEquals("the page with the bars", 2, MenuPanel.getCurrent().script.curFrame);
        paint();
        key(SOFT_RIGHT);
        ticks(2);
        key(UP);
        key(UP);
        key(FIRE);
        ticks(6);
        paint();
        key(num(0));
        ticks(3);
        assertEquals("abandoned", 0, Quest.activeQuests.size());
        key(UP);
        key(UP);
        key(FIRE);
        ticks(6);
        assertEquals(4, MenuPanel.getCurrent().script.curFrame);
        paint();
        closeMenu();
    }

    @Test
    public void aQuestIsAcceptedCountedListedAndPaid() {
        newGame();
        // Accepting the same quest five times keeps four entries, and one abandon removes all of
        // them.
        for (int i = 0; i < 5; i++) {
            Quest.accept(1);
        }
        assertEquals("at most four", 4, Quest.activeQuests.size());
        Quest.abandon(1);
        assertEquals(0, Quest.activeQuests.size());
        Quest.accept(0);
        // Quest 0 needs two slime kills: the map's slime leaves it at state 1, and a fresh
        // Actor(4) brings progress to 2 and state 2.
        game().onActorDefeated(actor(4));
        assertEquals(1, Quest.getState(0));
        game().onActorDefeated(new Actor(4));
        assertEquals(2, Quest.getProgress(0));
        assertEquals(2, Quest.getState(0));
        key(SOFT_LEFT);
        ticks(2);
        key(UP);
        key(UP);
        key(FIRE);
        ticks(6);
        WidgetSlot list = (WidgetSlot) MenuPanel.getCurrent().script.frameSets[4].items.elementAt(1);
        assertEquals("清除史莱姆(主线)", list.menu.lines[0]);
        WidgetSlot label = (WidgetSlot) MenuPanel.getCurrent().script.frameSets[4].items.elementAt(2);
        assertEquals("杀死2个史莱姆", label.textBlock.lines[0]);
        closeMenu();
        int gold = Game.gold;
        Game.setValue("met", 1);
        ScriptTest.standBeside(actor(3));
        key(FIRE);
        for (int i = 0; i < 20 && Game.dialogQueue.size() > 0; i++) {
            key(FIRE);
        }
        ticks(2);
        assertEquals(gold + 100, Game.gold);
        // Ten experience per kill plus the reward's 50: 2 * 10 + 50 = 70.
        assertEquals("two kills and the reward", 2 * 10 + 50, Game.heroes[0].exp);
        assertEquals(1 + 1, Game.skillPoints);
        assertEquals(3 + 2, ((Equipment) Game.inventory.elementAt(0)).stackCount);
        assertEquals("得到任务奖励", ((Dialog) Dialog.stack.elementAt(0)).title);
        assertEquals(3, Quest.getState(0));
        assertEquals(0, Quest.activeQuests.size());
        assertEquals("both quests of chapter 1 are done", -1, Quest.firstPendingInChapter(1));
    }
}
