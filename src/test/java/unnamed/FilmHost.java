package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;

/** The game in the host with what the film tests read and press. */
public abstract class FilmHost {
    protected Host host;
    protected Object map;

    @Before
    public void start() throws Exception {
        // Each test gets a fresh MIDlet, so no game state carries over between tests.
        host = Host.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    protected Object game() throws Exception {
        return host.get("GameScreen", "game");
    }

    protected Object runner() throws Exception {
        Object fm = host.get(map, "filmManager");
        return fm == null ? null : host.get(fm, "runner");
    }

    protected int state() throws Exception {
        return host.getInt(map, "state");
    }

    /** Main menu entry 0 (new game): waits for the first map, where the opening film has started. */
    protected void newGame() throws Exception {
        // In screen state 0 the main menu (state 1) appears only after the left soft key.
        if (host.getInt("GameScreen", "state") == 0) {
            host.key(Host.SOFT_LEFT);
        }
        host.waitFor("the main menu", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt("GameScreen", "state") == 1;
            }
        });
        host.set("MenuScreen", "state", 2);
        host.set("GameScreen", "frameDelay", 25); // shorter frames keep the films short
        waitMap();
        // Film state is 3, the map being free is 1 and the menu is 2.
        assertEquals("the opening film plays at once", 3, state());
    }

    /** From the opening film's first tip on, the film runs these lines instead of the rest of its script. */
    protected void script(String... lines) throws Exception {
        newGame();
        host.waitFor("the first tip", new Host.Check() {
            public boolean ok() throws Exception {
                return "tip".equals(blocker());
            }
        });
        // Swaps the reader's lines while the tip holds the film, so the next line read is
        // lines[0].
        Object reader = host.get(runner(), "reader");
        host.set(reader, "lines", lines);
        host.set(reader, "pos", 0);
        // The first tip has two lines, so it takes two fire taps to close.
        tap(Host.FIRE);
        tap(Host.FIRE);
    }

    /** Waits for a map scene (a new one, or the same one holding another GameMap) to run. */
    protected void waitMap() throws Exception {
        // Both the scene and its GameMap are kept, so that a map change inside the same MapScene
        // also counts.
        final Object old = map, oldMap = map == null ? null : host.get(map, "map");
        host.waitFor("a map scene", new Host.Check() {
            public boolean ok() throws Exception {
                Object s = game() == null ? null : host.get(game(), "scene");
                return host.getInt("GameScreen", "state") == 3 && host.type("MapScene").isInstance(s)
                        && (s != old || host.get(s, "map") != oldMap);
            }
        });
        map = host.get(game(), "scene");
    }

    /** What the film waits on: "tip", "talk", "dialog" (the runner's own box, closed by the right soft key) or null. */
    protected String blocker() throws Exception {
        // Checked in this order, so a tip wins over a talk, and a talk wins over the runner's own
        // box.
        if ((Boolean) host.get(map, "tipShowing")) {
            return "tip";
        }
        if ((Boolean) host.get(map, "talkShowing")) {
            return "talk";
        }
        Object r = runner();
        if (r != null && host.getInt(r, "phase") == 2) {
            int sub = host.getInt(r, "subState");
            if (sub == 2 || sub == 13 || sub == 91) {
                return "dialog";
            }
        }
        return null;
    }

    protected String[] args() throws Exception {
        return (String[]) host.get(host.get(runner(), "reader"), "args");
    }

    /**
     * Plays the film, closing each tip and talk with fire and each dialog with the right soft key, until
     * it waits on a box whose first argument starts with text (null: until the film has ended).
     */
    protected void play(String text) throws Exception {
        // The loop also ends when the film does, meaning the state is no longer 3.
        long end = System.currentTimeMillis() + 20000;
        while (state() == 3 && System.currentTimeMillis() < end) {
            String b = blocker();
            if (b == null) {
                Thread.sleep(30);
            } else if (text != null && args()[0].startsWith(text)) {
                return;
            } else {
                tap(b.equals("dialog") ? Host.SOFT_RIGHT : Host.FIRE);
            }
        }
        // Running out the 20 seconds fails here when text was given, and on the next line when it
        // was null.
        assertNull("film still waiting at " + text, text);
        assertEquals("the film has ended", 1, state());
    }

    /** A key pressed and released within a frame or two. */
    protected void tap(int key) throws Exception {
        host.press(key);
        host.release(key);
        // Gives the game loop time to handle the key before the next blocker check.
        Thread.sleep(100);
    }

    protected Object inventory() throws Exception {
        return host.get(game(), "inventory");
    }

    protected int count(int kind, int id) throws Exception {
        return (Integer) host.call(inventory(), "countGoods", kind, id);
    }

    protected Object actor(int id) throws Exception {
        Vector v = (Vector) host.get(runner(), "sprites");
        for (Object a : v) {
            if ((Integer) host.call(a, "getId") == id) {
                return a;
            }
        }
        return null;
    }

    /** Whether the GameMap (which draws and sorts the bodies) holds the sprite. */
    protected boolean onMap(Object sprite) throws Exception {
        Object gm = host.get(map, "map");
        Object[] s = (Object[]) host.get(gm, "sprites");
        // Only the first spriteCount entries count; slots past them can hold stale sprites.
        for (int i = host.getInt(gm, "spriteCount") - 1; i >= 0; i--) {
            if (s[i] == sprite) {
                return true;
            }
        }
        return false;
    }

    protected boolean visible(Object o) throws Exception {
        return (Boolean) host.get(o, "visible");
    }

    protected Object topScene() throws Exception {
        // lastElement throws on an empty scene stack.
        return ((Vector) host.get(game(), "scenes")).lastElement();
    }

    /** Waits until the battle scene runs. */
    protected void fightRuns() throws Exception {
        host.waitFor("the fight", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt("GameScreen", "state") == 3 && host.type("BattleScene").isInstance(host.get(game(), "scene"));
            }
        });
    }

    /** Leaves the running fight as its end does, and waits for the map under it. */
    protected void leaveFight() throws Exception {
        fightRuns();
        host.call(game(), "finishBattle");
        host.waitFor("the map again", new Host.Check() {
            public boolean ok() throws Exception {
                // The scene running again as the top of the stack means the battle has been taken
                // off.
                return host.getInt("GameScreen", "state") == 3 && host.get(game(), "scene") == topScene();
            }
        });
    }

    /** Whether a near-white pixel lies in the rectangle. */
    protected static boolean white(Image img, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, x, y, w, h);
        for (int p : px) {
            // Each colour channel must be at least 0xf0, and alpha is ignored. For example
            // 0xfff0f5f0 passes but 0xffefffff fails.
            if ((p & 0xf0f0f0) == 0xf0f0f0) {
                return true;
            }
        }
        return false;
    }
}
