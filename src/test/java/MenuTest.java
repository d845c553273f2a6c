/*
 * Each test starts from the main menu through Phone.toMainMenu, which returns at once if the menu
 * already shows. The tests run in name order, and each one except the last returns to the main
 * menu. An entry is reached by counting DOWN presses from the cursor's start on New game, index 1,
 * and results are read from GameWorld's static fields rather than from the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start screens and every main-menu entry, driven with keys in the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_startGoesThroughTheSoundQuestionToTheMainMenu() throws Exception {
        Phone.toMainMenu();
        // Entry 208 of the loaded strings must be the game's title.
        assertEquals("AIRSTRIKE", ((String[]) Phone.get("strings"))[208]);
        assertEquals("yes to sound keeps the full volume", 3, Phone.getInt("volume"));
        assertEquals("Continue is hidden with no saved game", 1, Phone.getInt("menuCursor"));
    }

    @Test
    public void b_helpOpensWithSelectAndBackReturnsToTheMenu() throws Exception {
        Phone.toMainMenu();
        // Two presses from New game move the cursor from 1 to 3, the help entry.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(3, Phone.getInt("menuCursor"));
        // The left soft key selects the entry, and help is screen 12.
        Phone.key(Phone.SOFT_LEFT);
        Phone.await("help", () -> Phone.getInt("screenState") == 12);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await("the main menu", () -> Phone.getInt("screenState") == 3 && Phone.getInt("menuId") == 3);
    }

    @Test
    public void bb_aboutScrollsTheCreditsWithTheVersion() throws Exception {
        Phone.toMainMenu();
        // Three presses from New game reach the about entry, screen 13.
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.await("about", () -> Phone.getInt("screenState") == 13);
        int y = Phone.getInt("scrollY");
        Phone.waitFrames(Phone.frame(), 5);
        // scrollY falls as the credits move up.
        assertTrue("the credits scroll up", Phone.getInt("scrollY") < y);
        // String 171 must hold the version label.
        assertEquals("Version ", ((String[]) Phone.get("strings"))[171]);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await("the main menu", () -> Phone.getInt("screenState") == 3);
    }

    @Test
    public void c_volumeAndSoundAreSavedAndReadBack() throws Exception {
        Phone.toMainMenu();
        // One DOWN reaches options, whose menu id is 12.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.await("options", () -> Phone.getInt("menuId") == 12);
        // Fire on the volume line steps it: from 3 it wraps to 0, then goes on to 1.
        Phone.key(Phone.FIRE);
        assertEquals("the volume steps from 3 round to 0 (off)", 0, Phone.getInt("volume"));
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.getInt("volume"));
        // DOWN moves to the sound line, where fire turns sound off.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertFalse(((Boolean) Phone.get("soundOn")).booleanValue());
        // soundOn is set back to true in memory, so that only a reload from storage can make it
        // false again.
        Phone.set("soundOn", Boolean.TRUE);
        // loadRecordStore(false) reads the stored settings back into saveData; the record store is
        // the in-memory one that --rms memory selects.
        Phone.call("loadRecordStore", new Class<?>[] {boolean.class}, false);
        byte[] saved = (byte[]) Phone.get("saveData");
        // Byte 178 of the stored data must read 1, matching the volume chosen above.
        assertEquals(1, saved[178]);
        assertFalse("sound off came back from the record store", ((Boolean) Phone.get("soundOn")).booleanValue());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await("the main menu", () -> Phone.getInt("menuId") == 3);
    }

    @Test
    public void d_highScoresHoldTheTenDefaultsHighestFirst() throws Exception {
        Phone.toMainMenu();
        // Four DOWN presses reach the high scores, screen 14.
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.await("the scores", () -> Phone.getInt("screenState") == 14);
        byte[] table = (byte[]) Phone.get("scoreTable");
        int last = Integer.MAX_VALUE;
        // Each of the ten 12-byte rows starts with byte 1 and holds a big-endian score at offset
        // 8, and the scores must fall strictly from row to row.
        for (int row = 0; row < 10; row++) {
            assertEquals(1, table[row * 12]);
            int score = java.nio.ByteBuffer.wrap(table, row * 12 + 8, 4).getInt();
            assertTrue(score > 0 && score < last);
            last = score;
        }
        assertEquals("FALCON", new String(table, 2, 6, "ISO-8859-1"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await("the main menu", () -> Phone.getInt("screenState") == 3);
    }

    @Test
    public void e_aMoreGamesPageWithItsLinkAsksBeforeLeaving() throws Exception {
        Phone.toMainMenu();
        // Five DOWN presses reach the more-games pages, screen 15.
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.await("more games", () -> Phone.getInt("screenState") == 15);
        // Page 0 has no link, so fire leaves menuPage at 0, and RIGHT then turns to page 1.
        Phone.key(Phone.FIRE);
        assertEquals("page 0 has no link: select does nothing", 0, Phone.getInt("menuPage"));
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.getInt("menuPage"));
        // Three frames let page 1 be drawn before fire is pressed.
        Phone.waitFrames(Phone.frame(), 3);
        Phone.key(Phone.FIRE);
        // Fire on a page with a link opens confirmation page 5 and sets platformUrl, but does not
        // request an exit yet.
        assertEquals("select asks first", 5, Phone.getInt("menuPage"));
        assertEquals("http://localhost/brar", Phone.get("platformUrl"));
        assertFalse(((Boolean) Phone.get("exitRequested")).booleanValue());
        // The right soft key first backs out of the confirmation to page 1, and a second press
        // leaves the pages.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.getInt("menuPage"));
        Phone.waitFrames(Phone.frame(), 3);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await("the main menu", () -> Phone.getInt("screenState") == 3);
    }

    @Test
    public void f_theStageSelectCodeOpensAllStages() throws Exception {
        Phone.toMainMenu();
        Phone.key(Phone.FIRE);
        Phone.await("the difficulty choice", () -> Phone.getInt("screenState") == 16 && Phone.getInt("menuStep") == 1);
        // Fire takes the difficulty the cursor is on, and the right soft key declines the
        // tutorial.
        Phone.key(Phone.FIRE);
        Phone.await("the tutorial question", () -> Phone.getInt("menuStep") == 4);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await("the stage select", () -> Phone.getInt("menuStep") == 6);
        byte[] save = (byte[]) Phone.get("playerSave");
        // Bit 0x20 of playerSave bytes 1 to 5 marks a stage open, and stage 2 starts closed.
        assertEquals(0, save[1] & 0x20);
        // Typed one key at a time on the stage select, the code must set the bit in all five
        // bytes.
        for (char c : "1379731".toCharArray()) {
            Phone.key(c);
        }
        save = (byte[]) Phone.get("playerSave");
        for (int i = 1; i < 6; i++) {
            assertTrue("stage " + (i + 1) + " is open", (save[i] & 0x20) != 0);
        }
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await("the main menu", () -> Phone.getInt("screenState") == 3);
    }

    @Test
    public void g_exitAsksThenEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        // One UP from New game reaches the exit entry, whose question is screen 7.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.await("the exit question", () -> Phone.getInt("screenState") == 7);
        assertTrue(((Boolean) Phone.get("running")).booleanValue());
        // Fire confirms, and the wait lasts until GameWorld's midlet field is cleared.
        Phone.key(Phone.FIRE);
        Phone.await("the MIDlet to end", () -> Phone.get("midlet") == null);
    }
}
