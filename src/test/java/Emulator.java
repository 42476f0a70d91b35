import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator's headless runner on the large device, as the phone would,
 * and reaches the game's classes through the running MIDlet's class loader.
 */
final class Emulator {

    /** Where a foot stands on the shipped stage's ground row. */
    static final int GROUND = 12 * 24 + 11;
    /**
     * Key codes as the device reports them. -6 and -7 are the soft keys AppCanvas tests for; the
     * others reach it through getGameAction.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Emulator() {
    }

    /** Starts GameMidlet with the given application properties and waits for its first frame. */
    static void start(String... properties) throws Exception {
        // A JAD with the attributes the runner needs; each extra line becomes an application
        // property the game reads with getAppProperty.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-1: Game, , GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n");
        for (String property : properties) {
            writer.write(property + "\n");
        }
        writer.close();
        org.microemu.app.Headless.main(new String[] {"-d", "org/microemu/device/large/device.xml", "GameMidlet",
                "--propertiesjad", jad.getPath()});
        // graphics is set in start() before the loop thread exists, so non-null means the canvas
        // is shown.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && get("AppCanvas", "graphics") != null);
    }

    /** Goes back to the menu and starts a fresh stage from its first entry. */
    static void startStage() throws Exception {
        set("AppCanvas", "screenState", 6);
        // Up first, so the first item is selected whatever a previous test left. If the stage
        // fails to load, the state stays 6 and the wait times out.
        tap(UP);
        tap(FIRE);
        waitFor(() -> get("AppCanvas", "screenState").equals(0));
    }

    static Object player() throws Exception {
        return get("AppCanvas", "player");
    }

    static Class<?> type(String name) throws Exception {
        // Game classes come from the MIDlet's class loader; looking them up there makes the
        // statics read here the ones the game uses.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    static Object get(String className, String field) throws Exception {
        return get(type(className), null, field);
    }

    static Object get(Object target, String field) throws Exception {
        return get(target.getClass(), target, field);
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        // getDeclaredField sees only this class's own fields, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static int number(Object target, String field) throws Exception {
        // Works for byte, short and int fields alike.
        return ((Number) get(target, field)).intValue();
    }

    static void set(String className, String name, Object value) throws Exception {
        Field field = type(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(String className, String name, Object... args) throws Exception {
        for (Method method : type(className).getDeclaredMethods()) {
            // Takes the first static method with this name and argument count; among overloads
            // with the same count, which one comes first is not fixed.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** A short press: down, a few frames, up. */
    static void tap(int keyCode) throws Exception {
        press(keyCode);
        // With 60 ms frames, 150 ms spans about two frames, so a frame sees the press before the
        // release and acts on it before the caller goes on.
        Thread.sleep(150);
        release(keyCode);
        Thread.sleep(150);
    }

    /** Holds a key for the given time. */
    static void hold(int keyCode, long millis) throws Exception {
        press(keyCode);
        Thread.sleep(millis);
        release(keyCode);
    }

    /** Stops the frame loop, puts the player at x, y (in the air or on the ground) with the camera 100 pixels behind it, and starts the loop again. */
    static void placePlayer(int x, int y, boolean airborne) throws Exception {
        org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // Pausing ends the loop, so the fields below are not changed in the middle of a frame. The
        // camera is not clamped here.
        access.pauseApp();
        waitFor(() -> !loopRunning());
        Object player = get("AppCanvas", "player");
        Object map = get("AppCanvas", "map");
        set(player, "posX", x);
        set(player, "posY", y);
        set(player, "airborne", airborne);
        set(player, "airPhase", airborne ? 0 : -1);
        set(player, "jumpIndex", 0);
        set(map, "cameraX", x - 100);
        access.startApp();
        waitFor(Emulator::loopRunning);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // Ten seconds at most, polling every 20 ms; an exception from the condition ends the wait
        // at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** True while a thread runs the canvas's frame loop. */
    static boolean loopRunning() {
        // A thread counts while it is inside AppCanvas.run, including one still finishing its last
        // frame after loop was cleared.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("AppCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
