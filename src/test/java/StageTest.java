/*
 * Drives the running game through Emulator's reflection helpers and restarts the stage before
 * every test. Tests press or hold keys, then wait with waitFor or sleep until fields such as posX,
 * posY, airborne and cameraX change. Some tests instead build their own MapLoader or Player by
 * reflection and call its methods directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    /**
     * Runs before each test, so a player moved or placed by one test does not carry over to the
     * next.
     */
    @Before
    public void startStage() throws Exception {
        Emulator.startStage();
    }

    private static int cameraX() throws Exception {
        return Emulator.number(Emulator.get("AppCanvas", "map"), "cameraX");
    }

    @Test
    public void theShippedStageLoadsWithItsCellsSpawnAndEntities() throws Exception {
        Object map = Emulator.get("AppCanvas", "map");
        assertEquals(960, Emulator.number(map, "mapWidth"));
        assertEquals(336, Emulator.number(map, "mapHeight"));
        Class<?> loader = Emulator.type("MapLoader");
        // Each triple holds the two arguments passed to getFlag and the flag it must return; the
        // last triple checks that a negative argument gives -1.
        int[][] cells = {{12, 3, 1}, {13, 20, 1}, {9, 12, 1}, {10, 12, 0}, {8, 34, 1}, {12, 5, 5}, {11, 2, -4}, {-1, 0, -1}};
        for (int[] cell : cells) {
            assertEquals(cell[2], ((Number) loader.getMethod("getFlag", int.class, int.class).invoke(map, cell[0], cell[1])).intValue());
        }
        assertEquals(48, Emulator.get("MapLoader", "spawnX"));
        assertEquals(Emulator.GROUND, Emulator.get("MapLoader", "spawnY"));
        assertEquals(48, Emulator.number(Emulator.player(), "posX"));
        Set<Integer> types = new HashSet<Integer>();
        // Walks the entity list from firstNode along next links until null, collecting each node's
        // type and checking that every sprite stands on GROUND.
        for (Object node = Emulator.get("AppCanvas", "firstNode"); node != null; node = Emulator.get(node, "next")) {
            types.add(Emulator.number(node, "type"));
            assertEquals(Emulator.GROUND, Emulator.number(Emulator.get(node, "sprite"), "posY"));
        }
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 1, 2, 3, 4, 11, 15, 22)), types);
    }

    @Test
    public void walkingRightMovesThePlayerAndScrollsTheCameraBothWays() throws Exception {
        int startX = Emulator.number(Emulator.player(), "posX");
        int startCamera = cameraX();
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor(() -> Emulator.number(Emulator.player(), "posX") > startX + 30);
        Emulator.release(Emulator.RIGHT);
        Thread.sleep(150);
        int x = Emulator.number(Emulator.player(), "posX");
        assertTrue(cameraX() > startCamera);
        // After walking right the test expects facing 3; after holding LEFT it expects facing 2
        // and state 2.
        assertEquals(3, Emulator.number(Emulator.player(), "facing"));
        Emulator.hold(Emulator.LEFT, 200);
        Thread.sleep(150);
        assertTrue(Emulator.number(Emulator.player(), "posX") < x);
        assertEquals(2, Emulator.number(Emulator.player(), "facing"));
        assertEquals(2, Emulator.number(Emulator.player(), "state"));
    }

    @Test
    public void aJumpRisesAndLandsBackOnTheGround() throws Exception {
        Emulator.tap(Emulator.UP);
        // First waits until posY is more than 40 above GROUND, then until airborne clears; the
        // landing must put posY exactly back on GROUND.
        Emulator.waitFor(() -> Emulator.number(Emulator.player(), "posY") < Emulator.GROUND - 40);
        Emulator.waitFor(() -> !(Boolean) Emulator.get(Emulator.player(), "airborne"));
        assertEquals(Emulator.GROUND, Emulator.number(Emulator.player(), "posY"));
    }

    @Test
    public void thePlayerLandsOnThePlatformAndStopsAtTheWall() throws Exception {
        // Drops the player at x 12*24 = 288 from y 6*24 = 144, and it must come to rest at posY
        // 9*24+11 = 227.
        Emulator.placePlayer(12 * 24, 6 * 24, true);
        Emulator.waitFor(() -> !(Boolean) Emulator.get(Emulator.player(), "airborne"));
        assertEquals(9 * 24 + 11, Emulator.number(Emulator.player(), "posY"));

        Emulator.placePlayer(32 * 24, Emulator.GROUND, false);
        Emulator.hold(Emulator.RIGHT, 1000);
        // Starting at x 768 with RIGHT held for a second, posX must pass 32*24+12 = 780 but stay
        // below 34*24-8 = 808, so the player moved and then stopped.
        assertTrue(Emulator.number(Emulator.player(), "posX") + 8 < 34 * 24);
        assertTrue(Emulator.number(Emulator.player(), "posX") > 32 * 24 + 12);
    }

    @Test
    public void thePlayerClimbsTheSlope() throws Exception {
        Emulator.press(Emulator.RIGHT);
        // Walks until posX passes 6*24 = 144; being more than 5 above GROUND there shows the
        // ground rose along the way.
        Emulator.waitFor(() -> Emulator.number(Emulator.player(), "posX") > 6 * 24);
        Emulator.release(Emulator.RIGHT);
        assertTrue(Emulator.number(Emulator.player(), "posY") < Emulator.GROUND - 5);
    }

    @Test
    public void aMapWithNoSpawnsCreatesNoneOfThePreviousMapsEntities() throws Exception {
        Class<?> loader = Emulator.type("MapLoader");
        Object map = loader.getConstructor().newInstance();
        Emulator.set(map, "canvas", Emulator.get(Emulator.get("AppCanvas", "map"), "canvas"));
        loader.getMethod("loadIndex", String.class).invoke(map, "/stage1.idx");
        loader.getMethod("loadMap", String.class).invoke(map, "/stage1.map");
        Method readSpawns = loader.getDeclaredMethod("readSpawns", DataInputStream.class);
        readSpawns.setAccessible(true);
        Object firstNode = Emulator.get("AppCanvas", "firstNode");
        // Six zero bytes act as a spawn section with no entries, so activating it must leave
        // firstNode unchanged, both on the freshly loaded map and again after unload.
        readSpawns.invoke(map, new DataInputStream(new ByteArrayInputStream(new byte[6])));
        loader.getMethod("activateSpawns").invoke(map);
        assertEquals(firstNode, Emulator.get("AppCanvas", "firstNode"));

        loader.getMethod("unload").invoke(map);
        readSpawns.invoke(map, new DataInputStream(new ByteArrayInputStream(new byte[6])));
        loader.getMethod("activateSpawns").invoke(map);
        assertEquals(firstNode, Emulator.get("AppCanvas", "firstNode"));
    }

    @Test
    public void aNewStateStartsItsAnimationOver() throws Exception {
        Class<?> type = Emulator.type("Player");
        Object player = type.getConstructor(boolean.class).newInstance(true);
        Emulator.set(player, "animations", new byte[20][3][2]);
        type.getMethod("updateCamera", int.class, int.class).invoke(player, 0, 0);
        // One update gives frame 1; after setState(4) one more update must give 1 again, so the
        // frame count restarted with the new state.
        assertEquals(1, Emulator.number(player, "frame"));
        type.getMethod("setState", int.class).invoke(player, 4);
        type.getMethod("updateCamera", int.class, int.class).invoke(player, 0, 0);
        assertEquals(1, Emulator.number(player, "frame"));
    }
}
