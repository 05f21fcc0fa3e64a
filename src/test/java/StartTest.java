/*
 * Checks the first start and the main menu's Settings, Help, About and Exit. A first start runs on
 * empty in-memory stores and must write PM4-Options (language code, default name, music byte) and
 * four PM4-Save records with no progress and a default score table. Restarts pass the earlier
 * phone's stores so the game finds them. The Settings tests read PM4-Options back to check that
 * each change is stored as well as shown.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** Starting the game, and the main menu's Settings, Help, About and Exit. */
public class StartTest {

    private Phone phone;

    @After
    public void stop() {
        // Tests that end the MIDlet themselves set phone to null first.
        if (phone != null)
            phone.stop();
    }

    @Test
    public void firstStartAsksForTheLanguageThenShowsTitleAndMainMenu() throws Exception {
        phone = Phone.start();
        // Screen 9 shows before any key; the status still reads LOADING... once the language menu,
        // menu 8, is at rest.
        assertEquals(9, phone.screen());
        phone.awaitMenu(8);
        assertEquals("LOADING...", phone.get("statusText"));
        assertArrayEquals(new String[] { "ENGLISH", "DEUTSCH", "FRAN\u00c7AIS", "ITALIANO", "ESPA\u00d1OL", "PORTUGU\u00caS" }, phone.menu());
        // ENGLISH is preselected, so SELECT picks it; a second SELECT leaves the title, screen 1.
        phone.press(Phone.SELECT);
        phone.awaitScreen(1);
        phone.press(Phone.SELECT);
        phone.awaitMenu(0);
        assertArrayEquals(new String[] { "NEW GAME", "HIGH SCORES", "SETTINGS", "HELP", "ABOUT", "EXIT" }, phone.menu());

        // Record 1 of PM4-Options holds the language code, the default name and music on as 1.
        DataInputStream options = Phone.record("PM4-Options", 1);
        assertEquals("en", options.readUTF());
        assertEquals("AAA", options.readUTF());
        assertEquals(1, options.readByte());
        // Records 1 to 4 of PM4-Save, one per pack: level, score and lives all 0, then ten entries
        // of level 1 with 30 to 39 pushes and the name AAA.
        for (int pack = 1; pack <= 4; pack++) {
            DataInputStream save = Phone.record("PM4-Save", pack);
            assertEquals(0, save.readByte());
            assertEquals(0, save.readShort());
            assertEquals(0, save.readByte());
            for (int rank = 0; rank < 10; rank++) {
                assertEquals(1, save.readByte());
                assertEquals(30 + rank, save.readShort());
                assertEquals("AAA", save.readUTF());
            }
        }
    }

    @Test
    public void aStartThatFindsTheOptionsGoesFromTheSplashToTheTitle() {
        Phone first = Phone.startAtMainMenu();
        first.stop();
        phone = Phone.start(first.stores());
        // With the stores kept, the splash leads to the title without the language menu, and
        // firstStart is false.
        phone.await("the title", () -> phone.screen() == 1);
        assertEquals(0, phone.num("menuScreen"));
        assertFalse(((Boolean) phone.get("firstStart")).booleanValue());
    }

    @Test
    public void settingsTogglesTheMusicAndStoresIt() throws Exception {
        phone = Phone.startAtMainMenu();
        phone.choose("SETTINGS");
        phone.awaitMenu(6);
        assertArrayEquals(new String[] { "LANGUAGE", "MUSIC: ON" }, phone.menu());
        phone.choose("MUSIC: ON");
        // Stopping the player and trying to open it again take a while.
        phone.await("the label", () -> phone.menu()[1].equals("MUSIC: OFF"));
        // The music byte is the third field, after the two strings: 0 after turning the music off,
        // 1 after turning it on.
        DataInputStream options = Phone.record("PM4-Options", 1);
        options.readUTF();
        options.readUTF();
        assertEquals(0, options.readByte());

        phone.choose("MUSIC: OFF");
        phone.await("the label", () -> phone.menu()[1].equals("MUSIC: ON"));
        options = Phone.record("PM4-Options", 1);
        options.readUTF();
        options.readUTF();
        assertEquals(1, options.readByte());
    }

    @Test
    public void aLanguageChosenInSettingsShowsAtOnceIsStoredAndComesBackAtTheNextStart() throws Exception {
        Phone first = Phone.startAtMainMenu();
        first.choose("SETTINGS");
        first.awaitMenu(6);
        first.choose("LANGUAGE");
        first.awaitMenu(8);
        // Choosing a language goes back to Settings with its labels already in German and stores
        // the code de.
        first.choose("DEUTSCH");
        first.awaitMenu(6);
        assertArrayEquals(new String[] { "SPRACHE", "MUSIK: AN" }, first.menu());
        assertEquals("de", Phone.record("PM4-Options", 1).readUTF());

        // The restart reads de and builds the main menu in German.
        phone = first.restartAtMainMenu();
        assertArrayEquals(new String[] { "NEUES SPIEL", "BESTENLISTE", "OPTIONEN", "HILFE", "\u00dcBER", "BEENDEN" }, phone.menu());
    }

    @Test
    public void helpPagesAndAboutOpenAndGoBack() {
        phone = Phone.startAtMainMenu();
        phone.choose("HELP");
        // Help from the main menu lists three pages, fewer than the Help reached from the pause
        // menu.
        phone.awaitMenu(9);
        assertArrayEquals(new String[] { "GOAL", "CONTROLS", "SCORING" }, phone.menu());
        phone.choose("CONTROLS");
        phone.awaitScreen(3);
        assertEquals(phone.text(48), phone.get("messageText"));
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(9);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(0);

        phone.choose("ABOUT");
        phone.awaitScreen(3);
        // About joins texts 49, 50 and 51 into one message.
        assertEquals(phone.text(49) + phone.text(50) + phone.text(51), phone.get("messageText"));
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(0);
    }

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        phone = Phone.startAtMainMenu();
        phone.choose("EXIT");
        phone.awaitScreen(6);
        // Exit asks with text 37; the right soft key declines and leaves the MIDlet running.
        assertEquals(phone.text(37), phone.get("messageText"));
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(0);
        assertFalse(phone.canvas.exiting);

        phone.choose("EXIT");
        phone.awaitScreen(6);
        // SELECT confirms: exiting is set and the emulator destroys the MIDlet.
        phone.press(Phone.SELECT);
        phone.awaitDestroyed();
        assertTrue(phone.canvas.exiting);
        // The MIDlet is already destroyed, so @After has nothing to stop.
        phone = null;
    }
}
