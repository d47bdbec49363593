package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The map scene on the shipped maps 5 and 4 (player box = x+4, y+24, 16 x 8). */
public class WorldTest extends FilmHost {
    /**
     * Set by enter and refreshed by waitScene whenever a scene is built.
     */
    private Object game, scene, player;

    /**
     * A new game (menu entry 0) on map 5 with the player at x, y. While the loading screen fades in (before the map
     * loads), the new game is set as the opening film leaves it (FilmManager: filmState reached 1, no film bound);
     * without enemy, its enemy counts as beaten.
     */
    private void enter(int x, int y, boolean enemy) throws Throwable {
        // Set before changeState so the new game places the player there.
        host.set("MapScene", "savedX", x);
        host.set("MapScene", "savedY", y);
        host.set("GameScreen", "loadKind", 1);
        host.call("GameScreen", "changeState", 2);
        game = host.get("GameScreen", "game");
        // Done while the loading screen fades in, before the map loads and reads the film state.
        host.call(host.get("Character", "filmState"), "reach", 1);
        if (!enemy) {
            // Map 5 has one enemy, index 0.
            flags("enemyFlags")[0] = 1;
        }
        waitScene(5);
        Thread.sleep(150);
    }

    private void waitScene(final int mapId) throws Exception {
        host.waitFor("map " + mapId, new Host.Check() {
            public boolean ok() throws Exception {
                Object s = host.get(host.get("GameScreen", "game"), "scene");
                // Checks the scene's type and map id, because the old scene or a scene of another
                // map can still be current while this waits.
                return host.getInt("GameScreen", "state") == 3 && s != null && s.getClass().getSimpleName().equals("MapScene")
                        && host.get(s, "map") != null
                        && host.getInt(host.get(s, "map"), "mapId") == mapId;
            }
        });
        // A reload builds a new scene and player, so both fields are read again.
        scene = host.get(host.get("GameScreen", "game"), "scene");
        player = host.get(scene, "player");
    }

    private int[] flags(String name) throws Exception {
        return (int[]) host.get(game, name);
    }

    private int px() throws Exception {
        return host.getInt(player, "x");
    }

    private int py() throws Exception {
        return host.getInt(player, "y");
    }

    private boolean is(Object o, String field) throws Exception {
        return (Boolean) host.get(o, field);
    }

    /** Holds a key until the check holds (or it stops changing), then lets it go. */
    private void hold(int key, Host.Check until) throws Exception {
        host.press(key);
        try {
            host.waitFor("the walk", until);
        } finally {
            host.release(key);
            Thread.sleep(150);
        }
    }

    private String tip() throws Exception {
        assertTrue("a message is shown", is(scene, "tipShowing"));
        return ((String[]) host.get(host.get(host.get(scene, "dialogManager"), "request"), "lines"))[0];
    }

    private void closeTip(int key) throws Exception {
        host.key(key);
        host.waitFor("the message to close", new Host.Check() {
            public boolean ok() throws Exception {
                return !is(scene, "tipShowing");
            }
        });
    }

    @Test
    public void enterFirstMap() throws Throwable {
        enter(150, 100, true);
        assertEquals(1, host.getInt(scene, "state"));
        Object map = host.get(scene, "map");
        assertEquals(5, host.getInt(map, "mapId"));
        assertEquals("沉香谷2", host.call(map, "getName"));
        assertEquals(150, px());
        assertEquals(100, py());
        assertSame(scene, host.get(player, "map"));
        assertEquals(2, ((Object[]) host.get(scene, "npcs")).length);
        assertEquals(2, ((Object[]) host.get(scene, "storehouses")).length);
        assertEquals(2, ((Object[]) host.get(scene, "switchPoints")).length);
        assertEquals(1, ((Object[]) host.get(scene, "doors")).length);
        assertEquals(1, ((Object[]) host.get(scene, "enemies")).length);
        // map 5 is 320 x 416: the camera centres on the player, clamped at the top
        assertEquals(30, host.getInt("MapScene", "cameraX"));
        assertEquals(0, host.getInt("MapScene", "cameraY"));
        Object layer = host.get(scene, "mapLayer");
        assertSame(map, ((Object[]) host.get(layer, "layers"))[0]);
        // the wipe runs over the first painted frames and ends; the bottom bar is drawn
        host.waitFor("the wipe to end", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt(scene, "animFrame") > 13 && !is(scene, "transitionPending");
            }
        });
        assertNotNull(host.get(scene, "bottomImage"));
        // a cell's upper 5 bits name its tile image: image 16 sets the top bit of the stored short
        int[][] grid = (int[][]) host.call("GameMap", "readTileGrid",
                new DataInputStream(new ByteArrayInputStream(new byte[] {(byte) 0x80, 3})), 1, 1);
        // The bytes form the short 0x8003: 0x8003 >>> 11 = 16 and the low 11 bits are 3.
        assertEquals(16, grid[0][0] >>> 11);
        assertEquals(3, grid[0][0] & 0x7ff);
    }

    @Test
    public void walkMovesHeroAndCameraAndSortsMapSprites() throws Throwable {
        enter(150, 100, false);
        hold(Host.RIGHT, new Host.Check() {
            public boolean ok() throws Exception {
                return px() >= 200;
            }
        });
        assertEquals(3, host.getInt(player, "direction"));
        // Walking may overshoot 200, so the camera may be up to 12 off 80.
        assertEquals(200 - 120, host.getInt("MapScene", "cameraX"), 12);
        int x = px();
        Thread.sleep(200);
        assertEquals("release stops the walk", x, px());
        // 4 is the standing pose after release; 5 below is the walking pose.
        assertEquals(4, host.getInt(player, "state"));
        host.press(Host.DOWN);
        Thread.sleep(150);
        assertEquals("walking pose", 5, host.getInt(player, "state"));
        host.release(Host.DOWN);
        // the map's two MapEvent trees are on the map, painted in bottom-edge order with the player
        Object map = host.get(scene, "map");
        Object[] sprites = (Object[]) host.get(map, "sprites");
        // bottom starts at the minimum so the first sprite always passes.
        int count = host.getInt(map, "spriteCount"), trees = 0, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            Object s = sprites[i];
            if (s.getClass().getSimpleName().equals("MapEvent")) {
                trees++;
            }
            int b = (Integer) host.call(s, "getY") + (Integer) host.call(s, "getHeight");
            assertTrue("sorted by bottom edge", b >= bottom);
            bottom = b;
        }
        assertEquals(2, trees);
    }

    @Test
    public void talkToNpc() throws Throwable {
        // Stands just below NPC 0; collisionMapEdgesAndCameraClamp shows that NPC blocks upward
        // moves from here.
        enter(96, 74, false);
        Object npc = ((Object[]) host.get(scene, "npcs"))[0];
        host.key(Host.FIRE);
        assertTrue(is(scene, "talkShowing"));
        assertTrue("the speaker's face bubble", is(npc, "showFace"));
        host.key(Host.FIRE);
        assertTrue(is(player, "showFace"));
        assertFalse(is(npc, "showFace"));
        host.key(Host.FIRE);
        assertTrue(is(scene, "talkShowing"));
        host.key(Host.FIRE);
        assertFalse("the last line closes the talk", is(scene, "talkShowing"));
        assertNull(host.get(scene, "talkManager"));
        // a narration (mode 5) adds its lines one by one, centred: the second one lies below the middle
        host.call(scene, "showMessage", new String[] {"一", "二"}, (byte) 5);
        host.key(Host.FIRE);
        Image img = Image.createImage(240, 320);
        host.call(scene, "paint", img.getGraphics());
        assertTrue("the newest line is drawn", white(img, 0, 136, 240, 40));
    }

    @Test
    public void chestOpensOncePerGame() throws Throwable {
        enter(160, 40, false);
        Object bag = host.get(game, "inventory");
        int gold = host.getInt(bag, "gold");
        Object chest = ((Object[]) host.get(scene, "storehouses"))[0];
        host.key(Host.FIRE);
        assertEquals("打开宝箱，获得#100金钱$！", tip());
        assertEquals(gold + 100, host.getInt(bag, "gold"));
        // Frame 1 is the opened chest. A second FIRE on it below gives neither a message nor gold.
        assertEquals(1, host.getInt(chest, "currentFrame"));
        closeTip(Host.FIRE);
        host.key(Host.FIRE);
        assertFalse(is(scene, "tipShowing"));
        assertEquals(gold + 100, host.getInt(bag, "gold"));
        // the second chest holds goods 1
        int count = (Integer) host.call(bag, "countGoods", 0, 1);
        // Next to the second chest.
        host.call(player, "setPosition", 200, 128);
        Thread.sleep(150);
        host.key(Host.FIRE);
        assertEquals("打开宝箱，获得#金创药$！", tip());
        assertEquals(count + 1, host.call(bag, "countGoods", 0, 1));
        closeTip(Host.FIRE);
        // the map entered again keeps the chests open and empty
        host.call(game, "reloadScene");
        // The old scene is also on map 5, so this waits for the loading state first, or waitScene
        // would accept the old scene.
        host.waitFor("the loading", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt("GameScreen", "state") == 2;
            }
        });
        waitScene(5);
        // The reload built new chest objects.
        chest = ((Object[]) host.get(scene, "storehouses"))[0];
        assertEquals(1, host.getInt(chest, "currentFrame"));
        assertEquals(1, host.getInt(((Object[]) host.get(scene, "storehouses"))[1], "currentFrame"));
        host.call(player, "setPosition", 160, 40);
        Thread.sleep(150);
        host.key(Host.FIRE);
        assertFalse(is(scene, "tipShowing"));
        assertEquals(gold + 100, host.getInt(bag, "gold"));
        // a new game (here started while flying) has its chests closed again and starts on foot
        host.set("Log", "flyUnlocked", true);
        host.key(Host.STAR);
        assertTrue(is("MapScene", "flying"));
        enter(160, 40, false);
        assertEquals(0, host.getInt(((Object[]) host.get(scene, "storehouses"))[0], "currentFrame"));
        assertFalse(is("MapScene", "flying"));
    }

    @Test
    public void closedDoorBlocksTheGap() throws Throwable {
        enter(130, 140, false);
        // roleFlags[1] set shuts the door.
        flags("roleFlags")[1] = 1;
        Thread.sleep(150);
        walkToStop(Host.DOWN);
        // Box bottom 158 + 24 + 8 = 190, above the door row at 192.
        assertEquals("feet stop above the shut door (y 192)", 158, py());
        flags("roleFlags")[1] = 0;
        hold(Host.DOWN, new Host.Check() {
            public boolean ok() throws Exception {
                return py() > 200;
            }
        });
    }

    @Test
    public void switchPointLoadsTargetMapAtTargetSpot() throws Throwable {
        // Just above the switch point to map 4. Holding DOWN walks onto it.
        enter(140, 330, false);
        host.press(Host.DOWN);
        waitScene(4);
        host.release(Host.DOWN);
        Thread.sleep(300);
        assertEquals(144, px());
        assertEquals(40, py());
        // The camera clamps at the right edge: 256 - 240 = 16.
        assertEquals("map 4 is 256 wide", 256 - 240, host.getInt("MapScene", "cameraX"));
        assertEquals(4, host.getInt(host.get(scene, "map"), "mapId"));
        assertEquals(1, host.getInt(scene, "state"));
    }

    @Test
    public void switchPointRequirementRefusesThenPasses() throws Throwable {
        enter(12, 330, false);
        hold(Host.DOWN, new Host.Check() {
            public boolean ok() throws Exception {
                return is(scene, "tipShowing");
            }
        });
        assertEquals("未完成任务：上山求道，不能进入", tip());
        // Box bottom at 378..386 overlaps the point, then the player is set back 8 to 346.
        assertEquals("touched at y 354 (feet 378..386), pushed back 8 off the point (y 384)", 346, py());
        assertEquals(5, host.getInt("MapScene", "currentMapId"));
        assertEquals("clamped at the bottom of map 5 (416)", 416 - 320, host.getInt("MapScene", "cameraY"));
        closeTip(Host.FIRE);
        // Meets the point's requirement, so the same walk now passes.
        host.call(host.get(game, "missions"), "completeMission", 4);
        host.press(Host.DOWN);
        host.waitFor("the point to let the player through", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt("MapScene", "currentMapId") == 4;
            }
        });
        host.release(Host.DOWN);
        assertEquals(32, host.getInt("MapScene", "savedX"));
    }

    @Test
    public void key7ListsMainQuests() throws Throwable {
        enter(150, 100, false);
        host.key(Host.NUM7);
        assertEquals("当前没有接主线任务！", tip());
        closeTip(Host.FIRE);
        // Accepted as type 0, which key 7 lists.
        host.call(host.get(game, "missions"), "acceptMission", 1, 0);
        host.key(Host.NUM7);
        assertEquals("#初入江湖$:1", tip());
    }

    @Test
    public void starKeyRefusesThenFlies() throws Throwable {
        enter(180, 180, false);
        host.key(Host.STAR);
        assertEquals("御剑飞行功能还未获得，按右软键返回游戏！", tip());
        closeTip(Host.SOFT_RIGHT);
        assertFalse(is("MapScene", "flying"));
        // film 3 runs open_pet (and walks the hero) and ends in a fight; leaving it brings the map back. It plays
        // as on a map with no switch points.
        map = scene;
        host.set(scene, "switchPoints", null);
        host.call(scene, "createFilmManager", host.call("FilmInfo", "load", 3));
        host.call(scene, "switchState", 3, -1, -1);
        play(null);
        assertTrue(is("Log", "flyUnlocked"));
        leaveFight();
        waitScene(5);
        host.call(player, "setPosition", 180, 180);
        host.key(Host.STAR);
        assertTrue(is("MapScene", "flying"));
        final Object fly = host.get("MapScene", "flyMode");
        // the sword's middle is over free ground (y 212) but the hero's feet (y 204..211) are on the wall row 192..207
        host.key(Host.STAR);
        assertTrue("no landing on a wall", is("MapScene", "flying"));
        final int y = host.getInt(fly, "y");
        hold(Host.UP, new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt(fly, "y") <= y - 20;
            }
        });
        // The hero is drawn 20 above the sword: sword y 200 puts the hero at 180.
        assertEquals("the hero rides along", host.getInt(fly, "y") + 12 - 32, py());
        host.key(Host.STAR);
        assertFalse("landed", is("MapScene", "flying"));
        final int x = px();
        hold(Host.LEFT, new Host.Check() {
            public boolean ok() throws Exception {
                return px() < x;
            }
        });
    }

    @Test
    public void enemyPatrolsChasesAndStartsBattle() throws Throwable {
        enter(150, 100, true);
        final Object enemy = ((Object[]) host.get(scene, "enemies"))[0];
        // Start values any real position replaces.
        int minX = 999, maxX = -999, minY = 999, maxY = -999;
        for (int i = 0; i < 20; i++) {
            int ex = host.getInt(enemy, "x"), ey = host.getInt(enemy, "y");
            minX = Math.min(minX, ex);
            maxX = Math.max(maxX, ex);
            minY = Math.min(minY, ey);
            maxY = Math.max(maxY, ey);
            Thread.sleep(50);
        }
        assertEquals("patrolling", 0, host.getInt(enemy, "state"));
        assertTrue("moves", maxX > minX || maxY > minY);
        // Home is 260,100, and a patrol stays within 13 of it on both axes.
        assertTrue("near its home", minX >= 260 - 13 && maxX <= 260 + 13 && minY >= 100 - 13 && maxY <= 100 + 13);
        hold(Host.RIGHT, new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt(enemy, "state") > 0;
            }
        });
        // The switch may already have finished, so either the pending screen or the current scene
        // is accepted.
        host.waitFor("the battle scene loading or running", new Host.Check() {
            public boolean ok() throws Exception {
                return String.valueOf(host.get("GameScreen", "nextScreen")).contains("BattleScene")
                        || String.valueOf(host.get(game, "scene")).contains("BattleScene");
            }
        });
        assertEquals(2, host.getInt(enemy, "state"));
        // Starting the battle marks the enemy as beaten.
        assertEquals(1, flags("enemyFlags")[0]);
    }

    /** Holds a key until the player stops moving (a wall, an edge or an NPC), then lets it go. */
    private void walkToStop(int key) throws Exception {
        host.press(key);
        try {
            // x starts at the minimum so the first sample always runs. The loop ends when 200 ms
            // pass without a move, or after 40 samples.
            int x = Integer.MIN_VALUE, y = 0;
            for (int i = 0; i < 40 && (x != px() || y != py()); i++) {
                x = px();
                y = py();
                Thread.sleep(200);
            }
        } finally {
            host.release(key);
            Thread.sleep(150);
        }
    }

    @Test
    public void collisionMapEdgesAndCameraClamp() throws Throwable {
        enter(280, 10, false);
        walkToStop(Host.RIGHT);
        // Box right edge is x + 4 + 16 = x + 20.
        assertTrue("box right edge within a step of the map's (320)", px() + 20 <= 320 && px() + 20 > 320 - 6);
        assertEquals(320 - 240, host.getInt("MapScene", "cameraX"));
        walkToStop(Host.UP);
        // Box top y + 24 = 10 gives y = -14.
        assertEquals("box top stops 10 below the top edge", -14, py());
        assertEquals(0, host.getInt("MapScene", "cameraY"));
        walkToStop(Host.DOWN);
        // 160 + 24 + 8 = 192, the wall row.
        assertEquals("box bottom on the wall row (y 192)", 160, py());
        host.call(player, "setPosition", 10, 160);
        walkToStop(Host.LEFT);
        // Box left edge is x + 4.
        assertTrue("box left edge within a step of the map's", px() + 4 >= 0 && px() + 4 < 6);
        assertEquals(0, host.getInt("MapScene", "cameraX"));
        host.call(player, "setPosition", 96, 74);
        walkToStop(Host.UP);
        assertEquals("the NPC above blocks", 74, py());
    }
}
