import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts PuzzleMagic4 in MicroEmulator's headless mode, presses keys as the emulator
 * does and reads the canvas's private state where nothing else shows it.
 */
public class Phone {

    public static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final PuzzleMagic4 midlet;
    public final PuzzleCanvas canvas;

    private Phone(PuzzleMagic4 midlet) {
        this.midlet = midlet;
        // Display.setCurrent takes effect on the emulator's event thread.
        for (int i = 0; i < 250 && midlet.display.getCurrent() == null; i++) {
            sleep(20);
        }
        this.canvas = (PuzzleCanvas) midlet.display.getCurrent();
    }

    /** A phone with empty in-memory record stores. */
    public static Phone start() {
        return start(null);
    }

    /** A start that keeps the record stores of an earlier phone, as a real phone does. */
    public static Phone start(RecordStoreManager stores) {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "PuzzleMagic4" });
        if (stores != null) {
            // The splash holds for 1.5 s before any store is read.
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        }
        return new Phone((PuzzleMagic4) MIDletBridge.getCurrentMIDlet());
    }

    /** A first start, English chosen, through the title to the main menu. */
    public static Phone startAtMainMenu() {
        Phone phone = start();
        phone.awaitMenu(8);
        phone.press(SELECT);
        phone.awaitScreen(1);
        phone.press(SELECT);
        phone.awaitMenu(0);
        return phone;
    }

    /** Stops this phone and starts it again with its record stores, through the title to the main menu. */
    public Phone restartAtMainMenu() {
        stop();
        final Phone phone = start(stores());
        phone.await("the title", () -> phone.screen() == 1);
        phone.press(SELECT);
        phone.awaitMenu(0);
        return phone;
    }

    /** Writes a pack's progress into PM4-Save as the game does, with the default score table. */
    public static void writeSave(int pack, int level, int score, int lives) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(level);
        out.writeShort(score);
        out.writeByte(lives);
        for (int i = 0; i < 10; i++) {
            out.writeByte(1);
            out.writeShort(30 + i);
            out.writeUTF("AAA");
        }
        RecordStore rs = RecordStore.openRecordStore("PM4-Save", false);
        rs.setRecord(pack + 1, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    public RecordStoreManager stores() {
        return MIDletBridge.getRecordStoreManager();
    }

    public void stop() {
        midlet.destroyApp(true);
        awaitDestroyed();
        sleep(300);
    }

    /**
     * Waits until the emulator has put its launcher in place of this MIDlet. Stopping the music
     * first, and closing the MIDI player, can take longer than a next start would wait.
     */
    public void awaitDestroyed() {
        await("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    public Object get(String name) {
        try {
            Field f = PuzzleCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int num(String name) {
        return ((Number) get(name)).intValue();
    }

    public int screen() {
        return num("screenId");
    }

    /** Waits up to 20 s for the condition. */
    public void await(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
            }
            sleep(20);
        }
    }

    public void awaitScreen(final int id) {
        await("screen " + id, () -> screen() == id && num("transState") == 0 && num("wipeMode") <= 0);
        sleep(80);
    }

    /** Waits for a menu screen at rest, so that it reads keys. */
    public void awaitMenu(final int menuScreen) {
        await("menu " + menuScreen, () -> screen() == 2 && num("menuScreen") == menuScreen && num("transState") == 0 && num("wipeMode") <= 0);
        sleep(80);
    }

    /**
     * Holds a key until the game thread takes it (menus, dialogs and grabs clear the flag they
     * consume), 3 s at most. Presses made while the game thread is busy, for example loading or
     * trying to open the MIDI player, are not lost.
     */
    public void press(int key) {
        final String flag = key == SELECT ? "keyFire" : key == UP ? "keyUp" : key == DOWN ? "keyDown" : key == LEFT ? "keyLeft"
                : key == RIGHT ? "keyRight" : key == SOFT_LEFT ? "softLeft" : "softRight";
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 3000;
        while (((Boolean) get(flag)).booleanValue() && System.currentTimeMillis() < end) {
            sleep(10);
        }
        canvas.keyReleased(key);
        sleep(60);
    }

    /** Holds a key for 100 ms: one cursor step or one push in a level, where the flag is not cleared. */
    public void tap(int key) {
        canvas.keyPressed(key);
        sleep(100);
        canvas.keyReleased(key);
    }

    public void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Moves the menu selection down to the entry with this label and selects it. */
    public void choose(String label) {
        String[] labels = (String[]) get("menuLabels");
        int count = num("menuCount");
        for (int i = 0; i < count; i++) {
            if (label.equals(labels[i])) {
                press(DOWN, i - num("menuSelection") + (i < num("menuSelection") ? count : 0));
                press(SELECT);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Waits until level n is playing: loaded, its notice closed. */
    public void awaitPlay(final int n) {
        await("level " + n, () -> screen() == 4 && num("level") == n && get("platformX") != null && !((Boolean) get("showingNotice")).booleanValue()
                && num("transState") == 0);
    }

    /** The cursor stands on a tile and no crate is being pushed, vanishing or changing kind. */
    public boolean settled() {
        if (num("moveDx") != 0 || num("moveDy") != 0 || num("playerX") % 32 != 0 || num("playerY") % 32 != 0)
            return false;
        byte[] states = (byte[]) get("objState");
        for (int i = 0; i < num("objectCount"); i++) {
            if (states[i] != 0)
                return false;
        }
        return true;
    }

    /** Plays keys in a level, such as "L L S R": each waits until the last one has settled. */
    public void play(String keys) {
        for (String k : keys.split(" ")) {
            await("a settled level", this::settled);
            sleep(150);
            await("a settled level", this::settled);
            if (k.equals("S"))
                press(SELECT);
            else
                tap(k.equals("L") ? LEFT : k.equals("R") ? RIGHT : k.equals("U") ? UP : DOWN);
        }
        await("a settled level", this::settled);
    }

    public int cursorCol() {
        return num("playerX") >> 5;
    }

    public int cursorRow() {
        return num("playerY") >> 5;
    }

    /** Column and row of the first grid cell holding code, or null. */
    public int[] find(int code) {
        byte[][] grid = (byte[][]) get("levelGrid");
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                if (grid[y][x] == code)
                    return new int[] { x, y };
            }
        }
        return null;
    }

    public String[] menu() {
        String[] all = (String[]) get("menuLabels");
        String[] labels = new String[num("menuCount")];
        System.arraycopy(all, 0, labels, 0, labels.length);
        return labels;
    }

    public String text(int index) {
        return canvas.texts[index];
    }

    /** Record id of a record store, to read as the game wrote it. */
    public static DataInputStream record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
        }
        finally {
            rs.closeRecordStore();
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public interface Condition {
        boolean holds();
    }
}
