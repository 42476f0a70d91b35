/*
 * Checks the MIDlet life cycle in the emulator: the game opens on the menu with its canvas
 * current, pausing stops the frame thread and starting revives it, and destroying tears down the
 * stage. The game is started once for the class, and the tests run in name order so that the
 * destroy test runs last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order keeps zzDestroyCleansUp last, because it destroys the MIDlet the other tests use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMidletTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void opensOnTheMenuAndKeysMoveItsSelection() throws Exception {
        assertEquals(6, Emulator.get("AppCanvas", "screenState"));
        assertSame(Emulator.get("GameMidlet", "game"), Emulator.display().getCurrent());
        Object canvas = Emulator.get("GameMidlet", "game");
        // DOWN sets bit 0x100 (index 1); key '2' sets bit 4, like UP (index 0).
        Emulator.tap(Emulator.DOWN);
        assertEquals(1, Emulator.number(canvas, "menuIndex"));
        Emulator.tap('2');
        assertEquals(0, Emulator.number(canvas, "menuIndex"));
    }

    @Test
    public void pauseStopsTheLoopAndStartResumesIt() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(Emulator.loopRunning());
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Emulator.waitFor(() -> !Emulator.loopRunning());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Emulator.waitFor(Emulator::loopRunning);
    }

    @Test
    public void zzDestroyCleansUp() throws Exception {
        // FIRE on item 0 starts a stage, so there is a map and entities for destroy to drop.
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.get("AppCanvas", "map") != null);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        assertFalse(Emulator.loopRunning());
        assertNull(Emulator.get("AppCanvas", "map"));
        assertNull(Emulator.get("AppCanvas", "firstNode"));
        assertNull(Emulator.get("AppCanvas", "player"));
    }
}
