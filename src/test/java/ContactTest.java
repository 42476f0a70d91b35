/*
 * Plays contact scenes in the running game: the game starts once per class and a fresh stage
 * before each test, so health, counters and entity states start from their stage values. Each test
 * finds an entity of one type in the canvas's linked list through reflection, places the player
 * next to it or above it, and waits for the frame loop to change fields. Waits time out after 10
 * s, which fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContactTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Before
    public void startStage() throws Exception {
        Emulator.startStage();
    }

    /** The list node of the entity of the given type. */
    private static Object entity(int type) throws Exception {
        // Walks from firstNode along next and returns the first match; the list is newest first,
        // so this is the last-added entity of that type.
        for (Object node = Emulator.get("AppCanvas", "firstNode"); node != null; node = Emulator.get(node, "next")) {
            if (Emulator.number(node, "type") == type) {
                return node;
            }
        }
        // A stage without that type fails the test here instead of with a null value later.
        throw new AssertionError("no entity of type " + type);
    }

    private static int sum(String field) throws Exception {
        int total = 0;
        // Reads the static array again on each call, so a reassigned array is seen.
        for (int count : (int[]) Emulator.get("AppCanvas", field)) {
            total += count;
        }
        return total;
    }

    @Test
    public void stompingATypeZeroEntityFromAboveChangesItsStateAndCounts() throws Exception {
        Object railbot = Emulator.get(entity(0), "sprite");
        // Drops the player from 90 px above the ground foot line, straight over the entity.
        Emulator.placePlayer(Emulator.number(railbot, "posX"), Emulator.GROUND - 90, true);
        Emulator.waitFor(() -> Emulator.number(railbot, "state") == 1);
        // A stomp on a type 0 entity is counted in slot 3, and the player loses no health.
        assertEquals(1, ((int[]) Emulator.get("AppCanvas", "stompCounts"))[3]);
        assertEquals(3, Emulator.number(Emulator.player(), "health"));
    }

    @Test
    public void aHurtingEntityCostsHealthKnocksBackAndHurtsAgainAfterTheTimer() throws Exception {
        int spinnerX = Emulator.number(Emulator.get(entity(4), "sprite"), "posX");
        // 16 px to the left of the spinner, on the ground, so contact comes from the side.
        Emulator.placePlayer(spinnerX - 16, Emulator.GROUND, false);
        Emulator.waitFor(() -> Emulator.number(Emulator.player(), "health") == 2);
        // About three frames, enough for the knockback to move the player.
        Thread.sleep(200);
        assertTrue(Emulator.number(Emulator.player(), "posX") < spinnerX - 16);
        assertTrue((Boolean) Emulator.get(Emulator.player(), "invulnerable"));
        Emulator.waitFor(() -> !(Boolean) Emulator.get(Emulator.player(), "invulnerable"));
        // After invulnerability ends, walking right for 400 ms brings the player back into contact
        // for a second hit.
        Emulator.hold(Emulator.RIGHT, 400);
        Emulator.waitFor(() -> Emulator.number(Emulator.player(), "health") == 1);
    }

    @Test
    public void thePlayerStandsOnATypeElevenEntity() throws Exception {
        Object venus = Emulator.get(entity(11), "sprite");
        Emulator.placePlayer(Emulator.number(venus, "posX"), Emulator.GROUND - 90, true);
        Emulator.waitFor(() -> (Boolean) Emulator.get(Emulator.player(), "holding"));
        Thread.sleep(300);
        assertFalse((Boolean) Emulator.get(Emulator.player(), "airborne"));
        // Resting height expected on a type 11 entity: 32 px above the ground line, plus 5.
        assertEquals(Emulator.GROUND - 32 + 5, Emulator.number(Emulator.player(), "posY"));
    }

    @Test
    public void aPickUpChangesState() throws Exception {
        Object crate = Emulator.get(entity(22), "sprite");
        Emulator.placePlayer(Emulator.number(crate, "posX"), Emulator.GROUND, false);
        // Walking onto the crate on the ground changes its state to 2.
        Emulator.waitFor(() -> Emulator.number(crate, "state") == 2);
    }

    @Test
    public void aMessageShowsOnceAndKeyFiveClosesIt() throws Exception {
        Object sign = entity(15);
        Emulator.placePlayer(Emulator.number(Emulator.get(sign, "sprite"), "posX"), Emulator.GROUND, false);
        Emulator.waitFor(() -> (Boolean) Emulator.get("AppCanvas", "showingMessage"));
        assertEquals("1", Emulator.get("AppCanvas", "messageText"));
        // Key '5' sets bit 0x20, which closes the message in playFrame.
        Emulator.tap('5');
        Thread.sleep(300);
        assertFalse((Boolean) Emulator.get("AppCanvas", "showingMessage"));
        // The sign's state 1 is what keeps it from showing again.
        assertEquals(1, Emulator.number(sign, "state"));
    }

    @Test
    public void healthZeroOpensTheUploadFormWithTheScoreAndTheMenuStartsAFreshGame() throws Exception {
        Object railbot = Emulator.get(entity(0), "sprite");
        Emulator.placePlayer(Emulator.number(railbot, "posX"), Emulator.GROUND - 90, true);
        Emulator.waitFor(() -> sum("stompCounts") == 1);
        // Health 1 means the next hit ends the game.
        Emulator.set(Emulator.player(), "health", 1);
        int spinnerX = Emulator.number(Emulator.get(entity(4), "sprite"), "posX");
        Emulator.placePlayer(spinnerX - 16, Emulator.GROUND, false);
        Emulator.waitFor(() -> Emulator.get("AppCanvas", "screenState").equals(7));
        // The score passed on at game over is the sum of the stomp counts, here 1.
        assertEquals(1, Emulator.get("RankingScreen", "score"));
        assertEquals((byte) 1, Emulator.get("RankingScreen", "pageState"));

        // Right soft leaves the ranking screen for the menu, value 6.
        Emulator.tap(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> Emulator.get("AppCanvas", "screenState").equals(6));
        // menuIndex is still 0 from startStage, so FIRE starts a new stage.
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.get("AppCanvas", "screenState").equals(0));
        assertEquals(3, Emulator.number(Emulator.player(), "health"));
        assertEquals(0, sum("stompCounts"));
        assertEquals(0, Emulator.number(Emulator.get(entity(0), "sprite"), "state"));
    }
}
