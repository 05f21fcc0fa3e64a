/*
 * Checks starting a new game and the level rules: cursor bounds, grabbing and pushing crates, two
 * crates joining and vanishing, falling crates, fixed tiles, converters and moving platforms. The
 * second test plays the first pack's levels 1 to 4 in order, each cleared by a fixed key sequence
 * before the next, so a change to any of those levels changes the steps these tests need. Grid
 * cells are found in levelGrid by their codes, and pixel positions become cells through Phone's
 * shift by 5, one cell per 32 pixels.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** New game and the rules that playing a level rests on. */
public class LevelTest {

    private Phone phone;

    @After
    public void stop() {
        if (phone != null)
            phone.stop();
    }

    private void newGame(int pack) {
        phone = Phone.startAtMainMenu();
        phone.choose("NEW GAME");
        phone.awaitMenu(7);
        assertArrayEquals(new String[] { "FIRST STEPS", "COMBINATIONS", "HARD WORK", "MASTERCLASS" }, phone.menu());
        // Moves the selection down pack times from the first title, then starts it.
        phone.press(Phone.DOWN, pack);
        phone.press(Phone.SELECT);
    }

    @Test
    public void newGamePlaysTheFirstLevelAndSavesTheNext() throws Exception {
        newGame(0);
        phone.await("the intro notice", () -> phone.screen() == 4 && (Boolean) phone.get("showingNotice"));
        // The intro notice shows the level and ten lives.
        assertEquals("LEVEL 1##LIVES: 10", phone.get("messageText"));
        phone.awaitPlay(1);

        // The cursor stops at the level's edges.
        phone.play("L L L L L L U U U");
        // Six lefts and three ups go past the edges, so both coordinates stop at their minimums.
        assertEquals(phone.num("minCol"), phone.cursorCol());
        assertEquals(phone.num("minRow"), phone.cursorRow());
        phone.play("D");
        // One step down from the top-left corner lands on the crate.
        int[] crate = phone.find(25);
        assertArrayEquals(new int[] { phone.cursorCol(), phone.cursorRow() }, crate);

        // Select grabs the crate under the cursor; each right step then pushes it one column and
        // counts one push.
        phone.play("S");
        assertTrue((Boolean) phone.get("holding"));
        phone.play("R");
        assertArrayEquals(new int[] { crate[0] + 1, crate[1] }, phone.find(25));
        assertEquals(1, phone.num("levelPushes"));
        phone.play("R");
        assertArrayEquals(new int[] { crate[0] + 2, crate[1] }, phone.find(25));
        assertEquals(2, phone.num("levelPushes"));
        // Two crates remain before the third push.
        assertEquals(2, phone.num("crateCount"));

        // The third push brings the two crates together: both vanish and the level ends.
        phone.play("R");
        phone.await("the level-complete notice", () -> (Boolean) phone.get("showingNotice") && phone.num("noticeKind") == -1);
        assertNull(phone.find(25));
        assertEquals(0, phone.num("crateCount"));
        // 3 pushes in the level, and a total of 3 over the run.
        assertEquals("LEVEL 1#CLEARED!##PUSHES: 3#TOTAL: 3", phone.get("messageText"));

        phone.press(Phone.SELECT);
        phone.awaitPlay(2);
        // Record 1 holds pack 0: level 2 to resume, score 3 from level 1, lives still 10.
        DataInputStream save = Phone.record("PM4-Save", 1);
        assertEquals(2, save.readByte());
        assertEquals(3, save.readShort());
        assertEquals(10, save.readByte());
    }

    @Test
    public void cratesFallFixedTilesStayConvertersChangeKindAndPlatformsCarry() {
        newGame(0);
        phone.awaitPlay(1);
        // Level 1's solution, as in the first test.
        phone.play("L L S R R R");
        phone.await("level 1 cleared", () -> phone.num("noticeKind") == -1);
        phone.press(Phone.SELECT);

        // Level 2: a crate pushed off its ledge falls; the fixed tile hangs in the air until it
        // vanishes together with the crate.
        phone.awaitPlay(2);
        int[] fixed = phone.find(17);
        int[] crate = phone.find(25);
        // The grid is indexed by row first; the cell below the fixed tile holds 0.
        assertEquals(0, ((byte[][]) phone.get("levelGrid"))[fixed[1] + 1][fixed[0]]);
        phone.play("U U R S L");
        // Pushed left off its ledge, the crate lands one column left and one row down.
        assertArrayEquals(new int[] { crate[0] - 1, crate[1] + 1 }, phone.find(25));
        assertArrayEquals(fixed, phone.find(17));
        // The second push clears level 2.
        phone.play("L");
        phone.await("level 2 cleared", () -> phone.num("noticeKind") == -1);
        assertNull(phone.find(17));
        phone.press(Phone.SELECT);

        // Level 3: a crate on the converter becomes the converter's kind, 21 + 8.
        phone.awaitPlay(3);
        crate = phone.find(25);
        phone.play("L L S R");
        // After the push no crate of code 25 remains, the count stays at 2, and code 29 sits one
        // column right of the crate's start.
        assertNull(phone.find(25));
        assertEquals(2, phone.num("crateCount"));
        int[] converted = phone.find(29);
        assertEquals(crate[0] + 1, converted[0]);
        phone.play("R");
        phone.await("level 3 cleared", () -> phone.num("noticeKind") == -1);
        phone.press(Phone.SELECT);

        // Level 4: the platform starts to the left, is blocked by the wall and turns right,
        // carrying the crate on it.
        phone.awaitPlay(4);
        // Kind 2 at load and 3 after the turn; the platform must then pass its start by 64 pixels,
        // two cells.
        assertEquals(2, ((byte[]) phone.get("platformKind"))[0]);
        final int x = ((int[]) phone.get("platformX"))[0];
        phone.await("the platform turning back", () -> ((byte[]) phone.get("platformKind"))[0] == 3);
        phone.await("the platform moving", () -> ((int[]) phone.get("platformX"))[0] >= x + 64);
        int platform = ((int[]) phone.get("platformX"))[0];
        int[] xs = (int[]) phone.get("objX");
        byte[] types = (byte[]) phone.get("objType");
        // The crate counts as carried either as a moving object within 4 pixels of the platform's
        // x, or as a grid cell in the platform's column that lies right of the platform's starting
        // column.
        boolean carried = false;
        for (int i = 0; i < phone.num("objectCount"); i++)
            carried |= types[i] == 25 && Math.abs(xs[i] - platform) <= 4;
        int[] resting = phone.find(25);
        carried |= resting != null && resting[0] == platform >> 5 && resting[0] > x >> 5;
        assertTrue("the crate moves with the platform", carried);
    }
}
