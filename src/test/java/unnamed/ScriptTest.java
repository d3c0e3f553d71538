/*
 * Tests talking to the elder (actor 3) and the trader (actor 6), the paging of message boxes,
 * notices that wait for a key, quest offers and rewards, and the script interpreter's arguments,
 * expressions, conditions and entries.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Talk: the elder's and the trader's scripts, and the rules of the interpreter.
 */
public class ScriptTest extends GameTestBase {

    static void standBeside(Actor other) {
        // 20 pixels left of the actor at the same height, recorded as the hero's cell by
        // placeHero.
        placeHero(other.offsetX - 20, other.offsetY);
    }

    static void closeBoxes() {
        // FIRE at most 30 times, stopping as soon as the dialog queue is empty.
        for (int i = 0; i < 30 && Game.dialogQueue.size() > 0; i++) {
            key(FIRE);
        }
        assertEquals(0, Game.dialogQueue.size());
    }

    @Test
    public void talkingShowsTheBoxPagesItAndTheSwitchChangesTheNextTalk() {
        newGame();
        Actor elder = actor(3);
        standBeside(elder);
        key(FIRE);
        ticks(1);
        MessageBox box = (MessageBox) Game.dialogQueue.elementAt(0);
        assertEquals("村长", box.title);
        assertEquals("欢迎来到村子!", box.pages[0].text);
        assertTrue(Actor.titles.indexOf(box.title) >= 0);
        assertSame(elder, Game.getIcon(Actor.titles.indexOf(box.title)));
        // The first FIRE only finishes writing page 0; the page index changes after two more
        // presses.
        key(FIRE);
        assertTrue("a key finishes the page", box.pages[0].done);
        assertEquals(0, box.pageIndex);
        key(FIRE);
        key(FIRE);
        assertEquals("then turns it", 1, box.pageIndex);
        closeBoxes();
        ticks(1);
        assertEquals("the notice waits for its key", 1, Message.messages.size());
        Message notice = (Message) Message.messages.elementAt(0);
        // Digit 4 leaves the notice in place and digit 5 removes it, after which M0 is 1 and the
        // elder walks with input locked.
        key(num(4));
        assertSame(notice, Message.messages.elementAt(0));
        key(num(5));
        ticks(2);
        assertFalse(Message.messages.contains(notice));
        assertEquals(1, Game.getValue("M0"));
        assertTrue("he walks with the input locked", Game.inputLocked);
        assertTrue(elder.waypoints.size() > 0 || elder.offsetY != 88);
        // Sixty ticks give the walk time to end, after which input unlocks and met is 1.
        ticks(60);
        assertFalse(Game.inputLocked);
        assertEquals(1, Game.getValue("met"));
        assertEquals(0, elder.animState);
        standBeside(elder);
        key(FIRE);
        ticks(1);
        MessageBox again = (MessageBox) Game.dialogQueue.elementAt(0);
        assertEquals("史莱姆还在村外游荡，拜托你了。", again.pages[0].text + again.pages[1].text);
        closeBoxes();
        MessageBox paged = new MessageBox("村长", "甲||乙", 0, 0);
        // Pages are split at '|'; the empty piece between the two separators makes no page.
        assertEquals("an empty line makes no page", 2, paged.pages.length);
        assertEquals("乙", paged.pages[1].text);
    }

    /** Talks to the elder and pages through what he says; the first page's text. */
    static String talkToTheElder() {
        standBeside(actor(3));
        key(FIRE);
        ticks(1);
        String text = ((MessageBox) Game.dialogQueue.elementAt(0)).pages[0].text;
        closeBoxes();
        ticks(2);
        return text;
    }

    @Test
    public void theElderOffersTheChaptersNextQuestAndPaysIt() {
        newGame();
        Quest.accept(0);
        // State 2 marks quest 0 finished, so talking pays it and moves it to 3; SOFT_RIGHT closes
        // the reward dialog.
        Quest.setState(0, 2);
        talkToTheElder();
        assertEquals("the first quest is paid", 3, Quest.getState(0));
        key(SOFT_RIGHT);
        // next1 gives 1 while quest 1 is the chapter's next, and -1 once it is paid.
        assertEquals(1, Game.evalValue("000next1", 1, null));
        talkToTheElder();
        key(num(5));
        ticks(2);
        assertEquals("the wolves are offered", 1, Quest.getState(1));
        game().onActorDefeated(actor(5));
        assertEquals(2, Quest.getState(1));
        int gold = Game.gold;
        talkToTheElder();
        assertEquals(gold + 80, Game.gold);
        assertEquals("得到任务奖励", ((Dialog) Dialog.stack.elementAt(0)).title);
        key(SOFT_RIGHT);
        assertEquals(-1, Game.evalValue("000next1", 1, null));
        assertTrue(talkToTheElder().startsWith("谢谢你帮助村子"));
        assertEquals(0, Quest.activeQuests.size());
    }

    @Test
    public void theTradersDialogRunsItsActionOnTheLeftSoftKey() {
        newGame();
        Actor trader = actor(6);
        int x = trader.offsetX;
        standBeside(trader);
        key(FIRE);
        ticks(1);
        // On FIRE the trader takes one step toward the hero, and after eight ticks he is back at
        // x.
        assertEquals("he steps up", x - trader.getStep(), trader.offsetX);
        ticks(8);
        assertEquals(x, trader.offsetX);
        closeBoxes();
        ticks(2);
        Dialog dialog = (Dialog) Dialog.stack.elementAt(0);
        // Code 050 with seven '+'-separated ids, run on SOFT_LEFT, empties the dialog stack and
        // opens a shop with 7 buy items.
        assertEquals("050 0+1+2+3+4+5+6;016", dialog.pendingAction);
        key(SOFT_LEFT);
        assertEquals(0, Dialog.stack.size());
        assertEquals("shop", MenuPanel.getCurrent().script.name);
        assertEquals(7, Game.buyItems.size());
        ticks(5);
        key(SOFT_RIGHT);
        ticks(2);
        assertEquals(0, MenuPanel.panels.size());
    }

    @Test
    public void argumentsExpressionsAndConditions() {
        newGame();
        assertEquals(20, Game.parseCode("020 gold>=10"));
        // Arguments follow the three-digit code, separated by commas, trimmed and counted from 1;
        // one past the last gives null.
        assertEquals("b", Game.extractArg("012a, b ,c", 2));
        assertNull(Game.extractArg("012a,b", 3));
        assertEquals(9898998, Game.parseInt("x"));
        Game.gold = 40;
        Game.setValue("n", 3);
        Game.setCount("k", 2);
        // A bare name reads its value and '#' reads its count: 40 + 3 - 2 + 5 = 46.
        assertEquals(40 + 3 - 2 + 5, Game.evalValue("000gold+n-#k+5", 1, null));
        assertEquals(Game.heroes[0].health, Game.evalValue("000hp", 1, null));
        assertTrue(Game.testCondition("020gold>=40", null));
        assertFalse(Game.testCondition("020gold>40", null));
        assertTrue(Game.testCondition("020n!=2", null));
        // A condition with no operator holds when the value is not 0, as n is 3.
        assertTrue(Game.testCondition("020n", null));
        assertEquals(-1, Game.conditionIndex("背包"));
        // The operator's position, 4 for '<' in gold<3, and -1 with none.
        assertEquals(4, Game.conditionIndex("gold<3"));
        Game.setSwitch("s", 7);
        assertEquals("a switch is 0 or 1", 1, Game.getValue("s"));
    }

    @Test
    public void entriesWaitSkipAndEnd() {
        newGame();
        final Actor a = new Actor();
        a.scriptLines = new String[] { "000 1", "118 v,1", "020 v=2", "118 v,5", "021", "001 3", "118 v,v+1", "000 2",
                "118 v,9" };
        // Entry 1 starts after the header 000 1 and ends at the next header, 000 2.
        a.playFrom(1);
        Game.runLine(a, "000 1");
        // This run sets v to 1, skips 118 v,5 after the false v=2 test, and stops at the wait 001
        // 3.
        game().runScript(a);
        assertEquals("the skipped line did not run, the wait holds", 1, Game.getValue("v"));
        assertEquals(1, a.animState);
        game().runScript(a);
        // Two more runs let the wait end; v + 1 makes 2, and the header 000 2 ends the entry
        // before v,9.
        game().runScript(a);
        assertEquals(2, Game.getValue("v"));
        assertEquals("the next entry's header ends it", 0, a.animState);
        // No header 000 7 exists, so entry 7 ends at once.
        a.playFrom(7);
        game().runScript(a);
        assertEquals("an absent entry ends at once", 0, a.animState);
    }
}
