package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

/** The main menu entries that leave it: new game, go online, exit and more games. */
public class MenuExitTest {
    /** The address MenuScreen opens for going online and for more games. */
    private static final String URL = "http://portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID";
    /**
     * Every test starts here on the main menu, state 1, with entry 0 selected.
     */
    private Host host;

    @Before
    public void start() throws Exception {
        // The right soft key answers the sound prompt, which starts the logo animation.
        host = Host.start();
        Object splash = host.get("GameScreen", "splash");
        host.key(Host.SOFT_RIGHT);
        host.waitFor("the logo animation", () -> host.get(splash, "animating") == Boolean.TRUE);
        // finished is set only once the animation runs, which cuts it short; the left soft key
        // then skips the intro.
        host.set(splash, "finished", true);
        menuState(8);
        host.key(Host.SOFT_LEFT);
        menuState(1);
    }

    @After
    public void stop() {
        host.stop();
    }

    private void menuState(final int state) throws Exception {
        host.waitFor("menu state " + state, () -> host.getInt("MenuScreen", "state") == state);
    }

    /** Presses a key that leaves the game and checks that the MIDlet left after the requests made. */
    private void leave(int key, String... requests) throws Exception {
        host.press(key);
        // Leaving is detected when the current MIDlet is no longer com.MainMIDlet.
        host.waitFor("the MIDlet to leave", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.MainMIDlet"));
        // The requests must match exactly and in order; with no requests given, none may have been
        // made.
        assertArrayEquals(requests, host.requests.toArray());
        assertNull("the loop stopped", host.get("GameScreen", "thread"));
    }

    /** New game goes through the loading state (wipe, tip, bar) to the first map. */
    @Test
    public void newGameLoadsTheFirstMap() throws Exception {
        host.key(Host.FIRE);
        final boolean[] barShown = new boolean[1];
        host.waitFor("the game", () -> {
            // The loading state with its bar ready passes quickly, so it is sampled on every poll
            // and ORed in. A single check after reaching state 3 would miss it.
            barShown[0] |= host.getInt("GameScreen", "state") == 2 && host.get(host.get("GameScreen", "loading"), "ready") == Boolean.TRUE;
            return host.getInt("GameScreen", "state") == 3;
        });
        assertTrue("the tip and the bar were shown", barShown[0]);
        Object game = host.get("GameScreen", "game");
        Object scene = host.get("GameScreen", "currentScreen");
        assertEquals("MapScene", scene.getClass().getSimpleName());
        assertSame(scene, host.get(game, "scene"));
        assertSame(game, host.get("GameScreen", "screen"));
        assertEquals(5, host.getInt(host.get(scene, "map"), "mapId"));
    }

    /** The go-online screen's right soft key returns, its left soft key opens the address and leaves. */
    @Test
    public void goOnlineMakesThePlatformRequestAndLeaves() throws Exception {
        // Two presses move from entry 0 to go online, entry 2.
        host.key(Host.DOWN);
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        menuState(12);
        host.key(Host.SOFT_RIGHT);
        menuState(1);
        host.key(Host.FIRE);
        leave(Host.SOFT_LEFT, URL);
    }

    /** Exit confirmation: 否 returns, 是 shows more games, whose 确认 opens the address and leaves. */
    @Test
    public void exitConfirmationThenMoreGamesConfirmLeaves() throws Exception {
        // Up from entry 0 wraps to the last entry, exit.
        host.key(Host.UP);
        host.key(Host.FIRE);
        menuState(10);
        host.key(Host.SOFT_LEFT);
        menuState(1);
        host.key(Host.FIRE);
        // On the exit confirmation the right soft key is 是.
        host.key(Host.SOFT_RIGHT);
        menuState(11);
        leave(Host.SOFT_LEFT, URL);
    }

    /** The more-games screen's 退出 leaves without a request. */
    @Test
    public void moreGamesExitLeavesWithoutRequest() throws Exception {
        host.key(Host.UP);
        host.key(Host.FIRE);
        host.key(Host.SOFT_RIGHT);
        // No requests are passed, so the recorded list must be empty.
        leave(Host.SOFT_RIGHT);
    }
}
