/*
 * Opens grid screen 9 from the main menu and slides its selection with the arrow keys. Columns
 * wrap within the current row's own length and rows wrap across the three rows. The status text
 * follows the selected item, and SOFT_LEFT shows that same text in the scrolling panel on screen
 * 21.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatalogGridTest {
    /**
     * gridCol and gridRow read the selection straight from the MIDlet's static fields by
     * reflection.
     */
    private static int gridCol() throws Exception {
        return ((Integer) MidletHarness.field("gridCol")).intValue();
    }

    private static int gridRow() throws Exception {
        return ((Integer) MidletHarness.field("gridRow")).intValue();
    }

    /** Presses a key, sees the slide start, and waits for it to end (800 ms). */
    private static void slide(int key) throws Exception {
        MidletHarness.press(key);
        // A nonzero move length on either axis proves the key started a slide. Thirteen harness
        // frames of 70 ms each (910 ms) outlast the 800 ms move.
        assertTrue(((Integer) MidletHarness.field("colMoveLength")).intValue() != 0
                || ((Integer) MidletHarness.field("rowMoveLength")).intValue() != 0);
        MidletHarness.frames(13);
    }

    @Test
    public void gridSlidesWrapsPerRowAndShowsTheSelectedItemsInfo() throws Exception {
        MidletHarness.toMainMenu();
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitScreen(9);
        javax.microedition.lcdui.Image[][] images = (javax.microedition.lcdui.Image[][]) MidletHarness.field("imageTable");
        assertEquals(3, images.length);
        assertEquals(5, images[2].length);
        assertTrue(images[2][4] != null && images[1][1] != null);
        assertEquals("Demo 1", AppTHQTemplate.getStatusText());
        slide(MidletHarness.RIGHT);
        assertEquals(1, gridCol());
        assertEquals("Demo 2", AppTHQTemplate.getStatusText());
        // Row 0 holds two items here, so a second RIGHT from column 1 wraps to column 0, and LEFT
        // wraps back to 1.
        slide(MidletHarness.RIGHT);
        assertEquals(0, gridCol());
        slide(MidletHarness.LEFT);
        assertEquals(1, gridCol());
        // A row switch lands on column 0 of the new row; row 2 has five items.
        slide(MidletHarness.DOWN);
        slide(MidletHarness.DOWN);
        assertEquals(2, gridRow());
        assertEquals(0, gridCol());
        // LEFT from column 0 wraps to the row's last column, 4, because row 2 holds five items.
        slide(MidletHarness.LEFT);
        assertEquals(4, gridCol());
        // DOWN from the last row wraps to row 0, and UP from row 0 wraps back to row 2.
        slide(MidletHarness.DOWN);
        assertEquals(0, gridRow());
        slide(MidletHarness.UP);
        assertEquals(2, gridRow());
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        MidletHarness.waitScreen(21);
        assertEquals(AppTHQTemplate.getStatusText(), ScrollingTextPanel.getText());
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(9);
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitScreen(0);
    }
}
