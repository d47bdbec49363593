package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The sound prompt, the main menu and the entries that stay in the game, driven by keys from com.MainMIDlet. */
public class MenuTest {
    private Host host;
    private Object menu, graphics;

    @Before
    public void start() throws Exception {
        host = Host.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Waits until a field of a game object (or a static field, by class name) holds the value. */
    private void expect(final Object target, final String field, final Object value) throws Exception {
        // value.equals comes first, so a null field never matches and boxed values compare by
        // value.
        host.waitFor(field + " " + value, () -> value.equals(host.get(target, field)));
    }

    private void menuState(int state) throws Exception {
        expect("MenuScreen", "state", state);
    }

    /** Answers the sound prompt, cuts the logo animation short (leftSoftKeyTurnsSoundOnThenLogoIntroAndMenuSlideIn runs it whole), skips the intro with the left soft key. */
    private void toMenu(int soundKey) throws Exception {
        Object splash = host.get("GameScreen", "splash");
        host.key(soundKey);
        expect(splash, "animating", true);
        host.set(splash, "finished", true);
        menuState(8);
        host.key(Host.SOFT_LEFT);
        menuState(1);
        menu = host.get("GameScreen", "menuScreen");
    }

    private void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            host.key(key);
        }
    }

    /** Paints the menu into an off-screen image, so that a fault in the screen shown fails the test. */
    private void paint() throws Exception {
        if (graphics == null) {
            graphics = host.call(host.call("javax.microedition.lcdui.Image", "createImage", 240, 320), "getGraphics");
        }
        host.call(menu, "paint", graphics);
    }

    /** Left soft key turns sound on (the unplayable s.mp3 is caught), the logo animation runs, then the intro and the sliding menu. */
    @Test
    public void leftSoftKeyTurnsSoundOnThenLogoIntroAndMenuSlideIn() throws Exception {
        final Object splash = host.get("GameScreen", "splash");
        long pressed = System.currentTimeMillis();
        host.key(Host.SOFT_LEFT);
        // pressed is taken before the key, so a startTime left from before the press cannot pass.
        host.waitFor("the key handled past the failed play", () -> (Long) host.get(splash, "startTime") >= pressed);
        assertTrue(host.get("GameContext", "soundOn") == Boolean.TRUE);
        host.waitFor("the logo animation", () -> host.get(splash, "animating") == Boolean.TRUE);
        // Frame 33 is the last logo frame; menu state 8 follows it.
        host.waitFor("the last logo frame", () -> host.getInt("SplashScreen", "frameIndex") == 33);
        menuState(8);
        assertTrue(host.get(splash, "finished") == Boolean.TRUE);
        assertEquals("menu.mid", host.get("GameContext", "musicName"));
        Object intro = host.get(host.get("GameScreen", "menuScreen"), "intro");
        Object logo = host.get(intro, "logo");
        int last = (Integer) host.call(logo, "frameCount") - 1;
        assertTrue("the logo has frames", last > 0);
        menuState(1);
        assertTrue(host.get(intro, "done") == Boolean.TRUE);
        expect(logo, "currentFrame", last);
        menu = host.get("GameScreen", "menuScreen");
        host.waitFor("the slide-in", () -> host.get(menu, "titleActive") == Boolean.FALSE);
        // The slide-in ends at offset 60 with the sprite at its target.
        expect(menu, "slideOffset", 60);
        assertEquals(host.getInt(menu, "slideTarget"), host.getInt(menu, "spriteX"));
        paint();
    }

    /** Up and down (also the 2 and 8 keys) move over the seven entries and wrap at both ends. */
    @Test
    public void upAndDownWrapOverSevenEntries() throws Exception {
        // The right soft key turns sound off, so no music plays during these tests.
        toMenu(Host.SOFT_RIGHT);
        host.key(Host.UP);
        // Up from entry 0 wraps to 6 and down from 6 wraps to 0; '8' and '2' act as down and up.
        expect(menu, "selection", 6);
        host.key(Host.DOWN);
        expect(menu, "selection", 0);
        host.key('8');
        expect(menu, "selection", 1);
        host.key('2');
        expect(menu, "selection", 0);
    }

    /** Continue lists three empty slots; fire on an empty slot loads nothing; right soft key returns. */
    @Test
    public void continueListsThreeEmptySlotsAndRightSoftKeyReturns() throws Exception {
        toMenu(Host.SOFT_RIGHT);
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        menuState(6);
        Object slots = host.get(menu, "subScreen");
        // A fresh store shows all three slots empty.
        assertArrayEquals(new String[] {"没有存档", "没有存档", "没有存档"}, (String[]) host.get(slots, "saveNames"));
        paint();
        host.key(Host.UP);
        // Up from slot 0 wraps to slot 2.
        expect(slots, "selected", 2);
        host.key(Host.DOWN);
        expect(slots, "selected", 0);
        host.key(Host.FIRE);
        host.key(Host.SOFT_RIGHT);
        menuState(1);
        // Fire on an empty slot sets no load and leaves GameScreen in state 1.
        assertFalse(host.get("Log", "loadPending") == Boolean.TRUE);
        assertEquals(1, host.getInt("GameScreen", "state"));
        assertNull(host.get(menu, "subScreen"));
    }

    /** Help pages turn both ways and wrap at both ends; right soft key returns. */
    @Test
    public void helpPagesTurnBothWaysAndWrap() throws Exception {
        toMenu(Host.SOFT_RIGHT);
        keys(Host.DOWN, 3);
        host.key(Host.FIRE);
        menuState(4);
        Object pager = host.get(menu, "pageView");
        // Left turns forward and right turns back. Up wraps from page 0 to the last page, and down
        // wraps from the last page to 0.
        host.key(Host.LEFT);
        expect(pager, "pageIndex", 1);
        int pages = host.getInt(pager, "totalPages");
        assertTrue("several pages", pages > 2);
        paint();
        host.key(Host.RIGHT);
        host.key(Host.UP);
        expect(pager, "pageIndex", pages - 1);
        paint();
        host.key(Host.DOWN);
        expect(pager, "pageIndex", 0);
        host.key(Host.SOFT_RIGHT);
        menuState(1);
    }

    /** About shows the credits (TextPager mode 0); right soft key returns. */
    @Test
    public void aboutShowsCreditsAndRightSoftKeyReturns() throws Exception {
        toMenu(Host.SOFT_RIGHT);
        keys(Host.DOWN, 4);
        host.key(Host.FIRE);
        menuState(3);
        expect(host.get(menu, "pageView"), "creditsMode", 1);
        paint();
        host.key(Host.SOFT_RIGHT);
        menuState(1);
    }

    /** The about screen's scrolling: text longer than the area scrolls by its overflow height, text that fits does not. */
    @Test
    public void wrappedTextReportsItsOverflowHeight() throws Exception {
        Object g = host.call(host.call("javax.microedition.lcdui.Image", "createImage", 240, 320), "getGraphics");
        Object font = host.get("GameUtil", "font");
        host.call(g, "setFont", font);
        int h = (Integer) host.call(font, "getHeight");
        // Three lines with a trailing newline fit in 3 lines of height and give 0.
        assertEquals(0, host.call("TextPager", "drawWrappedText", g, "a\nb\nc\n", 5, 20, 235, 3 * h, 0, 0));
        // Four lines give 4·h, the whole text's height, not the one line of excess.
        assertEquals(4 * h, host.call("TextPager", "drawWrappedText", g, "a\nb\nc\nd", 5, 20, 235, 3 * h, 0, 0));
        StringBuffer wide = new StringBuffer();
        while (wide.length() < 200) {
            wide.append("mmmmmmmmmm");
        }
        // 200 'm's in a width of 100 wrap past three lines.
        assertTrue((Integer) host.call("TextPager", "drawWrappedText", g, wide.toString(), 5, 20, 100, 3 * h, 0, 0) > 3 * h);
    }

    /** Right soft key at the prompt: sound off; options toggle "音乐：开" / "音乐：关" and the sound. */
    @Test
    public void rightSoftKeyTurnsSoundOffAndOptionsToggleIt() throws Exception {
        toMenu(Host.SOFT_RIGHT);
        assertFalse(host.get("GameContext", "soundOn") == Boolean.TRUE);
        keys(Host.DOWN, 5);
        host.key(Host.FIRE);
        menuState(5);
        paint();
        String[] labels = ((String[][]) host.get(menu, "optionLabels"))[0];
        // soundChoice indexes row 0 of the labels.
        assertEquals("音乐：关", labels[host.getInt("MenuScreen", "soundChoice")]);
        host.key(Host.FIRE);
        host.waitFor("the music", () -> host.get("GameContext", "music") != null);
        assertEquals("音乐：开", labels[host.getInt("MenuScreen", "soundChoice")]);
        assertTrue(host.get("GameContext", "soundOn") == Boolean.TRUE);
        host.key(Host.SOFT_LEFT);
        host.waitFor("no music", () -> host.get("GameContext", "music") == null);
        assertEquals("音乐：关", labels[host.getInt("MenuScreen", "soundChoice")]);
        assertFalse(host.get("GameContext", "soundOn") == Boolean.TRUE);
        host.key(Host.SOFT_RIGHT);
        menuState(1);
    }

    /** pauseApp stops the loop; startApp runs it again from where it was. */
    @Test
    public void pauseStopsTheLoopAndResumeGoesOn() throws Exception {
        toMenu(Host.SOFT_RIGHT);
        keys(Host.DOWN, 3);
        host.key(Host.FIRE);
        host.key(Host.LEFT);
        Object pager = host.get(menu, "pageView");
        expect(pager, "pageIndex", 1);
        Thread loop = (Thread) host.get("GameScreen", "thread");
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        // The 2000 ms cap makes a loop that never stops fail the assert instead of hanging.
        loop.join(2000);
        assertFalse("the loop stopped", loop.isAlive());
        access.startApp();
        Thread again = (Thread) host.get("GameScreen", "thread");
        // startApp starts a new thread, and the help page kept by the pager shows the state
        // survived.
        assertTrue(again != loop && again.isAlive());
        menuState(4);
        expect(pager, "pageIndex", 1);
        host.key(Host.LEFT);
        expect(pager, "pageIndex", 2);
    }
}
