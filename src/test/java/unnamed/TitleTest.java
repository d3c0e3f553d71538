/*
 * Drives the title screen with simulated key presses and checks its menu, the help dialog and
 * quitting, along with the helpers these rest on: DataTable cell lookups, TextBlock colour markup
 * and wrapping, and per-model key-code mapping. The assertions read static state such as
 * Game.state, MenuPanel.getCurrent() and Dialog.stack directly, so the menu tests expect the title
 * screen to be showing when they start.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Start: the title list, help and quit; and the rules they rest on.
 */
public class TitleTest extends GameTestBase {

    @Test
    public void titleListsFourEntriesAndTheCursorMoves() {
        MenuPanel title = MenuPanel.getCurrent();
        assertEquals(Game.STATE_TITLE, Game.state);
        assertArrayEquals(new String[] { "新游戏", "读取进度", "帮助", "退出" }, title.lines);
        key(DOWN);
        key(DOWN);
        assertEquals(2, title.cursorIndex);
        key(UP);
        assertEquals(1, title.cursorIndex);
        // The cursor is at 1 here, so the first UP reaches 0 and the second wraps to the last
        // entry, 3; DOWN then wraps back to 0.
        key(UP);
        key(UP);
        assertEquals("up from the first entry wraps to the last", 3, title.cursorIndex);
        key(DOWN);
        assertEquals(0, title.cursorIndex);
    }

    @Test
    public void helpShowsTheHelpTextAndBackClosesIt() {
        MenuPanel.getCurrent().scrollTo(2);
        key(FIRE);
        assertEquals(1, Dialog.stack.size());
        Dialog help = (Dialog) Dialog.stack.elementAt(0);
        assertEquals("帮助", help.title);
        // Expects the help file text wrapped to the dialog width less two character widths, and
        // compares only the first wrapped line.
        assertEquals(new TextBlock(Game.readText("/help.ms"), help.width - GameCanvas.charWidth * 2).lines[0], help.lines[0]);
        key(SOFT_RIGHT);
        assertEquals(0, Dialog.stack.size());
    }

    @Test
    public void dataTableReadsNumbersTextsAndLabels() {
        DataTable t = Equipment.dataTable;
        assertEquals("铁剑", t.getString(0, 1));
        assertEquals(13, t.getInt(1, 1));
        assertEquals("an absent cell reads 0", 0, t.getInt(1, 99));
        assertEquals("", t.getString(5, 1));
        assertEquals("label c + 1 names number column c", "级", t.getLabel(3));
        assertEquals(5, t.getScaled(1, 14, 0));
        assertEquals(7, t.getScaled(1, 14, 2));
        assertTrue(Unit.data.getBool(0, 3));
        assertEquals(Item.data.rowCount - 1, Item.data.count);
    }

    @Test
    public void textBlockColoursBreaksAndWraps() {
        // The '4' after '{' picks lineColors[4] for "cd", and the braces are dropped, so "cd" sits
        // at indices 2 and 3 of "abcde"; '|' starts the second line.
        TextBlock b = new TextBlock("ab{4cd}e|fg");
        assertArrayEquals(new String[] { "abcde", "fg" }, b.lines);
        assertEquals(TextBlock.DEFAULT_COLOR, b.colors[0][1]);
        assertEquals(Game.lineColors[4], b.colors[0][2]);
        assertEquals(Game.lineColors[4], b.colors[0][3]);
        assertEquals(TextBlock.DEFAULT_COLOR, b.colors[0][4]);
        assertEquals(2 * GameCanvas.lineHeight, b.height);
        assertEquals("{< is colour 12", Game.lineColors[12], new TextBlock("{<x}").colors[0][0]);
        assertEquals("a '{' before a name keeps the name", "杀史莱姆", new TextBlock("杀{史莱姆}").lines[0]);
        // A width of two characters breaks the text every two characters; fitTo with two line
        // heights then keeps two of the three lines.
        TextBlock wrapped = new TextBlock("一二三四五", GameCanvas.charWidth * 2);
        assertArrayEquals(new String[] { "一二", "三四", "五" }, wrapped.lines);
        wrapped.fitTo(false, 0, GameCanvas.lineHeight * 2);
        assertEquals(2, wrapped.lines.length);
    }

    @Test
    public void keyCodesMapByModel() {
        String model = Device.model;
        // Device.model is static and changed below, so finally restores it for the tests that
        // follow.
        try {
            assertEquals(5, GameCanvas.mapKeyCode(-5));
            assertEquals(7, GameCanvas.mapKeyCode(21));
            assertEquals(6, GameCanvas.mapKeyCode(22));
            Device.model = "MotoV8";
            assertEquals("V8 swaps the soft keys", 6, GameCanvas.mapKeyCode(21));
            Device.model = "Nokia-E62";
            assertEquals(GameCanvas.KEY_NUM8, GameCanvas.mapKeyCode(98));
            Device.model = "W958c";
            assertEquals(GameCanvas.KEY_NUM0, GameCanvas.mapKeyCode(32));
            assertEquals(GameCanvas.KEY_POUND, GameCanvas.mapKeyCode(-4));
            assertEquals(GameCanvas.KEY_STAR, GameCanvas.mapKeyCode(-3));
        } finally {
            Device.model = model;
        }
    }

    @Test
    public void zzQuitEndsTheMidlet() {
        Game.showTitle();
        MenuPanel.getCurrent().scrollTo(3);
        // Presses FIRE through the game object itself; choosing the fourth entry should leave
        // XMidlet.instance null.
        game().keyPressed(FIRE);
        assertNull(XMidlet.instance);
    }
}
