/*
 * Checks what follows play in a level: the pause menu, ending a level, losing the last life,
 * continuing a saved pack, clearing a pack with name entry, each screen's music and the high-score
 * tables. Each test builds its own Phone, and the @After method stops it so the next test starts a
 * new MIDlet. Saved progress is read back from record store PM4-Save, where pack n sits at record
 * id n + 1 as a level byte, a score short and a lives byte, followed by ten score-table entries.
 * After each key press the tests wait for the target screen or menu to come to rest.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The pause menu, Continue, a cleared pack with name entry, and the high-score tables. */
public class AfterLevelTest {

    /**
     * continueFrom replaces this with the restarted phone, so stop ends the one that is running.
     */
    private Phone phone;

    @After
    public void stop() {
        // A test that fails before it creates a phone leaves this null.
        if (phone != null)
            phone.stop();
    }

    private static DataInputStream save(int pack) throws Exception {
        // Record ids start at 1, so pack 0 reads record 1, as Phone.writeSave writes it.
        return Phone.record("PM4-Save", pack + 1);
    }

    private void newGame() {
        phone = Phone.startAtMainMenu();
        newGameOnFirstPack();
    }

    /** From the main menu, a new game on the first pack, through to its first level. */
    private void newGameOnFirstPack() {
        phone.choose("NEW GAME");
        phone.awaitMenu(7);
        phone.press(Phone.SELECT);
        phone.awaitPlay(1);
    }

    /** A start that finds pack's progress, then Continue with that pack. */
    private void continueFrom(int pack, int level, int score, int lives, String title) throws Exception {
        // The first start creates the stores and their default records; writeSave needs them
        // because it opens PM4-Save without creating it.
        Phone first = Phone.startAtMainMenu();
        Phone.writeSave(pack, level, score, lives);
        // The restart keeps the stores, so the game reads the written progress and offers Continue
        // as the first main-menu entry.
        phone = first.restartAtMainMenu();
        assertEquals("CONTINUE", phone.menu()[0]);
        phone.choose("CONTINUE");
        phone.awaitMenu(7);
        // Only the pack with progress is listed, under its title.
        assertArrayEquals(new String[] { title }, phone.menu());
        phone.press(Phone.SELECT);
        phone.awaitPlay(level);
    }

    /** The track is current and its player runs: its media time moves only where the MIDI player opened. */
    private void assertPlaying(String track) {
        assertEquals(track, phone.canvas.currentTrack);
        phone.await(track + " playing", () -> ((Player) phone.get("player")).getMediaTime() > 0);
    }

    /**
     * Accepts the name, expects the pack's table to start with top, the pack's progress dropped,
     * and the main menu without Continue.
     */
    private void acceptNameThenExpectTable(String top) throws Exception {
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(3);
        // The table opens with the new entry, so top holds the heading and the run's rank.
        assertTrue(((String) phone.get("messageText")).startsWith(top));
        // A zero level byte is the no-progress state that the first start writes, as StartTest
        // checks.
        assertEquals(0, save(0).readByte());
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(0);
        // NEW GAME as the first entry means Continue is gone.
        assertEquals("NEW GAME", phone.menu()[0]);
    }

    private void pause() {
        // The left soft key in a level opens the pause menu, menu 2.
        phone.press(Phone.SOFT_LEFT);
        phone.awaitMenu(2);
    }

    @Test
    public void pauseMenuResumesTogglesMusicShowsHelpAndTriesAgain() {
        newGame();
        // The crate's start cell, compared again after Try again.
        int[] crate = phone.find(25);
        // Two steps left, grab, then one push right: one push.
        phone.play("L L S R");
        assertEquals(1, phone.num("levelPushes"));

        pause();
        assertArrayEquals(new String[] { "TRY AGAIN", "MUSIC: ON", "HELP", "END LEVEL" }, phone.menu());
        // The right soft key closes the pause menu and returns to the level.
        phone.press(Phone.SOFT_RIGHT);
        phone.await("the level", () -> phone.screen() == 4 && !(Boolean) phone.get("overlayOpen"));

        pause();
        phone.choose("MUSIC: ON");
        phone.await("the label", () -> phone.menu()[1].equals("MUSIC: OFF"));
        assertEquals(0, phone.canvas.musicOn);

        phone.choose("HELP");
        // From a level, Help is menu 10 with seven pages, more than the three that the main menu's
        // Help lists.
        phone.awaitMenu(10);
        assertArrayEquals(new String[] { "GOAL", "CRATES", "CONVERTERS", "FIXED TILES", "PLATFORMS", "CONTROLS", "SCORING" }, phone.menu());
        phone.choose("CONVERTERS");
        phone.awaitScreen(3);
        assertEquals(phone.text(44), phone.get("messageText"));
        // The first back leaves the page, the second leaves Help for the pause menu.
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(10);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(2);

        // Try again costs a life: 10 at the start, 9 in the intro notice; the level reloads with
        // its pushes at 0 and the crate at its start.
        phone.choose("TRY AGAIN");
        phone.await("the intro notice", () -> phone.screen() == 4 && (Boolean) phone.get("showingNotice"));
        assertEquals("LEVEL 1##LIVES: 9", phone.get("messageText"));
        phone.awaitPlay(1);
        assertEquals(9, phone.num("lives"));
        assertEquals(0, phone.num("levelPushes"));
        assertArrayEquals(crate, phone.find(25));
    }

    @Test
    public void endLevelAsksThenSavesAndReturnsToTheMainMenu() throws Exception {
        newGame();
        // Level 1 is cleared with three pushes: grab, then R R R.
        phone.play("L L S R R R");
        phone.await("level 1 cleared", () -> phone.num("noticeKind") == -1);
        phone.press(Phone.SELECT);
        phone.awaitPlay(2);
        // Level 2: one push left.
        phone.play("U U R S L");

        pause();
        phone.choose("END LEVEL");
        phone.awaitScreen(6);
        // End level first asks with text 38; the right soft key declines and goes back to the
        // pause menu.
        assertEquals(phone.text(38), phone.get("messageText"));
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(2);
        phone.choose("END LEVEL");
        phone.awaitScreen(6);
        // SELECT confirms.
        phone.press(Phone.SELECT);
        phone.awaitMenu(0);
        assertEquals("CONTINUE", phone.menu()[0]);
        DataInputStream save = save(0);
        // Saved as level 2, score 3 and lives 10: the push made in level 2 is not counted, so the
        // score is the total at the level's start.
        assertEquals(2, save.readByte());
        assertEquals(3, save.readShort());
        assertEquals(10, save.readByte());

        // A new game on the same pack, ended on its first level, keeps none of the old run's pushes.
        newGameOnFirstPack();
        pause();
        phone.choose("END LEVEL");
        phone.awaitScreen(6);
        phone.press(Phone.SELECT);
        phone.awaitMenu(0);
        save = save(0);
        // Level 1 and score 0: the new game replaced the saved run's level and total.
        assertEquals(1, save.readByte());
        assertEquals(0, save.readShort());
    }

    @Test
    public void gameOverWithNoLivesLeftRanksTheRunAndShowsTheTable() throws Exception {
        // Level 3 with 5 pushes and 1 life; Try again uses the last life, leaving 0.
        continueFrom(0, 3, 5, 1, "FIRST STEPS");
        pause();
        phone.choose("TRY AGAIN");
        phone.awaitPlay(3);
        assertEquals(0, phone.num("lives"));

        pause();
        // With no lives left, the pause menu's first entry becomes GAME OVER.
        assertEquals("GAME OVER", phone.menu()[0]);
        phone.press(Phone.SELECT);
        phone.awaitScreen(8);
        assertEquals("YOUR NAME", phone.get("promptTitle"));
        // The run is recorded as level 02 with its 5 pushes under the stored default name AAA,
        // ranked above the default entry of level 01 and 30 pushes.
        acceptNameThenExpectTable("HIGH SCORES##01. AAA#LEVEL: 02#PUSHES: 5##02. AAA#LEVEL: 01#PUSHES: 30##");
    }

    @Test
    public void continueResumesTheSavedLevelWithItsScoreAndLives() throws Exception {
        // Pack 2 is HARD WORK, the third title in the new-game list.
        continueFrom(2, 2, 7, 4, "HARD WORK");
        assertEquals(2, phone.num("packIndex"));
        assertEquals(4, phone.num("lives"));
        assertEquals(7, phone.num("totalPushes"));
    }

    @Test
    public void aClearedPackAsksForANameRefusesAnEmptyOneAndRanksTheRun() throws Exception {
        // Level 5 with 8 pushes; one push clears it, making 9, and the pack ends: screen 5 follows
        // instead of a level 6.
        continueFrom(0, 5, 8, 10, "FIRST STEPS");
        phone.play("U R R S L");
        phone.await("level 5 cleared", () -> phone.num("noticeKind") == -1);
        phone.press(Phone.SELECT);
        phone.awaitScreen(5);
        // SELECT on screen 5 opens name entry, screen 8.
        phone.press(Phone.SELECT);
        phone.awaitScreen(8);

        // Down to the delete row, and three deletes leave only spaces, which are refused.
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.SELECT, 3);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(6);
        // A blank name is refused with text 39, and SELECT goes back to name entry.
        assertEquals(phone.text(39), phone.get("messageText"));
        phone.press(Phone.SELECT);
        phone.awaitScreen(8);

        // Down wraps to the first row; right moves to B.
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        // The entry shows as B with level 05 and 9 pushes, ranked above the default 30-push entry.
        acceptNameThenExpectTable("HIGH SCORES##01. B#LEVEL: 05#PUSHES: 9##02. AAA#LEVEL: 01#PUSHES: 30##");
    }

    @Test
    public void eachScreenPlaysItsTrackAndThePauseMenuStopsAndStartsTheMusic() throws Exception {
        continueFrom(0, 5, 8, 10, "FIRST STEPS");
        // The level plays the in-game track.
        assertPlaying("/ingame.mid");

        pause();
        phone.choose("MUSIC: ON");
        phone.await("the label", () -> phone.menu()[1].equals("MUSIC: OFF"));
        // Music off leaves no current track.
        assertNull(phone.canvas.currentTrack);
        phone.choose("MUSIC: OFF");
        phone.await("the label", () -> phone.menu()[1].equals("MUSIC: ON"));
        assertPlaying("/ingame.mid");
        phone.press(Phone.SOFT_RIGHT);
        phone.await("the level", () -> phone.screen() == 4 && !(Boolean) phone.get("overlayOpen"));

        phone.play("U R R S L");
        phone.await("level 5 cleared", () -> phone.num("noticeKind") == -1);
        phone.press(Phone.SELECT);
        phone.awaitScreen(5);
        // Clearing the pack switches to the cleared track on screen 5.
        assertPlaying("/cleared.mid");

        // The default name, the table, then the main menu with the title track.
        phone.press(Phone.SELECT);
        phone.awaitScreen(8);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(3);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(0);
        assertPlaying("/title.mid");
    }

    @Test
    public void highScoresShowAPacksTableAndGoBackToTheList() {
        phone = Phone.startAtMainMenu();
        phone.choose("HIGH SCORES");
        phone.awaitMenu(7);
        // One entry per pack.
        assertEquals(4, phone.menu().length);
        phone.choose("COMBINATIONS");
        phone.awaitScreen(3);
        StringBuilder table = new StringBuilder("HIGH SCORES##");
        // Ranks 1 to 9 get a leading zero and a trailing ## separator; rank 10 ends the text
        // without one. The default entries are level 01 with 30 to 39 pushes, as the first start
        // and writeSave write them.
        for (int i = 0; i < 10; i++)
            table.append(i < 9 ? "0" : "").append(i + 1).append(". AAA#LEVEL: 01#PUSHES: ").append(30 + i).append(i < 9 ? "##" : "");
        assertEquals(table.toString(), phone.get("messageText"));
        // Back goes to the pack list, then to the main menu.
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(7);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(0);
    }
}
