package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The opening film of a new game, and the keys a film takes. */
public class FilmTest extends FilmHost {
    @Test
    public void openingFilmRunsToItsEndWithItsEffects() throws Exception {
        newGame();
        // Kept before play, because the map drops its filmManager once the film ends.
        Object opening = runner();
        play(null);
        assertNull(host.get(map, "filmManager"));
        // the hero stands where player_walk_to ended
        final Object player = host.get(map, "player");
        assertEquals(200, host.getInt(player, "mapX"));
        assertEquals(120, host.getInt(player, "mapY"));
        assertEquals(4, host.getInt(player, "state"));
        assertEquals("next film bound", 2, host.getInt(host.get("HeroSprite", "film"), "filmId"));
        assertEquals(1, host.getInt(host.get("Character", "filmState"), "highest"));
        assertTrue("film actors left the map", ((Vector) host.get(opening, "sprites")).isEmpty());
        assertEquals(200, host.getInt(inventory(), "gold"));
        assertEquals(3, count(0, 1));
        assertEquals(1, count(0, 5));
        Object roster = host.get("Log", "roster");
        assertArrayEquals("hero 2 joined", new int[] {1, 2}, (int[]) host.get(roster, "team"));
        // the quest under the "7" key
        host.key(Host.NUM7);
        assertTrue((Boolean) host.get(map, "tipShowing"));
        String[] lines = (String[]) host.get(host.get(host.get(map, "dialogManager"), "request"), "lines");
        assertTrue(lines[0], lines[0].contains("初入江湖"));
        host.key(Host.FIRE);
        assertFalse((Boolean) host.get(map, "tipShowing"));
        // the player walks again
        final int x = host.getInt(player, "mapX");
        host.press(Host.RIGHT);
        host.waitFor("the player to walk", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt(player, "mapX") > x + 8;
            }
        });
        host.release(Host.RIGHT);
        // a second new game (after the main menu) plays the opening film again
        host.call("GameScreen", "changeState", 1);
        newGame();
        // The second game starts over: gold is 0, not the 200 the first film gave.
        assertEquals(1, host.getInt(host.get("Character", "filmState"), "current"));
        assertEquals(0, host.getInt(inventory(), "gold"));
    }

    @Test
    public void filmBoxesCloseOnTheirKeys() throws Exception {
        newGame();
        // a tip of two lines: fire steps through them, the right soft key does nothing
        host.waitFor("the first tip", new Host.Check() {
            public boolean ok() throws Exception {
                return "tip".equals(blocker());
            }
        });
        // The right soft key must leave the tip alone, so only the two fire presses move past its
        // two lines.
        host.key(Host.SOFT_RIGHT);
        host.key(Host.FIRE);
        assertEquals("tip", blocker());
        host.key(Host.FIRE);
        assertNotEquals("tip", blocker());
        play("父亲留下的玉佩");
        // the film's own box: fire does nothing, "跳过" is drawn bottom right, the right soft key closes it
        Object r = runner();
        // Fire must leave the runner's own box open.
        host.key(Host.FIRE);
        assertEquals("dialog", blocker());
        Image img = Image.createImage(240, 320);
        host.call(r, "draw", img.getGraphics());
        // The rectangle 180,290 to 240,320 is the bottom-right corner of the 240 x 320 screen, and
        // the second check uses the bottom-left corner.
        assertTrue("跳过 drawn at the bottom right", white(img, 180, 290, 60, 30));
        assertFalse(white(img, 0, 290, 60, 30));
        host.key(Host.SOFT_RIGHT);
        assertNotEquals("dialog", blocker());
        assertEquals("the film goes on", 3, state());
    }


    private Object film(int scene, int[] rect, int level, int mission, int complete, int[] goods) throws Exception {
        // Only the scene, rect, level, mission, complete and goods arguments vary between tests;
        // the others stay fixed.
        return host.type("FilmInfo").getConstructors()[0].newInstance(0, 1, 0, scene, mission, complete, rect, level, 9,
                goods, 0, 0);
    }

    private boolean holds(String rule, Object info) throws Exception {
        return (Boolean) host.call(map, rule, info);
    }

    @Test
    public void filmConditionsFollowTheirRules() throws Exception {
        newGame();
        // the opening holds at its first tip, its player standing still
        host.waitFor("the first tip", new Host.Check() {
            public boolean ok() throws Exception {
                return "tip".equals(blocker());
            }
        });
        Object player = host.get(map, "player");
        // Read while the tip holds the film, so the player does not move between the checks.
        int x = host.getInt(player, "mapX"), y = host.getInt(player, "mapY"), here = host.getInt("MapScene", "currentMapId");
        // the map: this one or 0 (any); no film never matches
        assertTrue(holds("matchesMapId", film(here, null, 0, 0, 0, null)));
        assertTrue(holds("matchesMapId", film(0, null, 0, 0, 0, null)));
        assertFalse(holds("matchesMapId", film(here + 1, null, 0, 0, 0, null)));
        assertFalse(holds("matchesMapId", null));
        // the area: no rect is anywhere, its edges are outside
        assertTrue(holds("isInArea", film(0, null, 0, 0, 0, null)));
        // The rect is x1,y1,x2,y2 with strict bounds: x is inside x-1..x+1, but on the left edge
        // when x1 equals x.
        assertTrue(holds("isInArea", film(0, new int[] {x - 1, y - 1, x + 1, y + 1}, 0, 0, 0, null)));
        assertFalse(holds("isInArea", film(0, new int[] {x, y - 1, x + 1, y + 1}, 0, 0, 0, null)));
        // money: level is the least gold
        Object info = film(0, null, 50, 0, 0, null);
        assertFalse(holds("hasGold", info));
        host.call(inventory(), "addMoney", 50);
        assertTrue(holds("hasGold", info));
        // goods id,kind,count
        info = film(0, null, 0, 0, 0, new int[] {2, 0, 2});
        host.call(inventory(), "addThings", 0, 2, 1);
        assertFalse(holds("hasGoods", info));
        host.call(inventory(), "addThings", 0, 2, 1);
        assertTrue(holds("hasGoods", info));
        // a mission: open once its previous one is done, closed once taken; a completed mission
        Object missions = host.get(game(), "missions");
        // Mission 2 opens once mission 1 is done, and complete 1 asks for mission 1 itself.
        info = film(0, null, 0, 2, 1, null);
        assertFalse(holds("canTakeMission", info));
        assertFalse(holds("hasCompleted", info));
        host.call(missions, "completeMission", 1);
        assertTrue(holds("canTakeMission", info));
        assertTrue(holds("hasCompleted", info));
        // Once mission 2 is accepted it can no longer be taken.
        host.call(missions, "acceptMission", 2, 0);
        assertFalse(holds("canTakeMission", info));
    }
}
