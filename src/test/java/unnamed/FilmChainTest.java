package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The command groups: films gated by their conditions, and a script touching each group. */
public class FilmChainTest extends FilmHost {
    /**
     * Film 2 is gated by an area and film 3 by the pendant, so each is first shown not starting
     * and then starting once its condition is met.
     */
    @Test
    public void gatedFilmsStartOnlyWhenTheirConditionHolds() throws Exception {
        newGame();
        // Ends the opening film, which leaves one pendant (item 0,5) in the inventory.
        play(null);
        // film 2 waits for the area 0,224-320,416 of map 5
        Thread.sleep(500);
        // State 1 half a second on means film 2 did not start while the hero is outside its area.
        assertEquals(1, state());
        // Takes the pendant from the opening film away so that film 3's condition starts out
        // false.
        host.call(inventory(), "removeGoods", 0, 5, 1);
        // The hero walks in with DOWN held, and DOWN is let go during the film
        final Object player = host.get(map, "player");
        // At y 200 the hero stands just above the area, which begins at y 224, so walking down
        // enters it.
        host.call(player, "setPosition", 150, 200);
        host.press(Host.DOWN);
        host.waitFor("film 2 in its area", new Host.Check() {
            public boolean ok() throws Exception {
                return state() == 3;
            }
        });
        host.release(Host.DOWN);
        play(null);
        // go_to_sence 4: map 4, where film 3 waits for the jade pendant (item 0,5)
        waitMap();
        assertEquals(4, host.getInt("MapScene", "currentMapId"));
        assertEquals(3, host.getInt(host.get("HeroSprite", "film"), "filmId"));
        // Half a second on map 4 without the pendant must leave the map in state 1.
        Thread.sleep(500);
        assertEquals("no pendant, no film", 1, state());
        // The hero walking here shows that the map takes keys while no film is running.
        final int y = host.getInt(player, "mapY");
        host.press(Host.DOWN);
        host.waitFor("one press of DOWN walks the hero", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt(player, "mapY") > y;
            }
        });
        host.release(Host.DOWN);
        // The pendant alone must start film 3, since the hero does not move again.
        host.call(inventory(), "addThings", 0, 5, 1);
        host.waitFor("film 3 with the pendant", new Host.Check() {
            public boolean ok() throws Exception {
                return state() == 3;
            }
        });
        play(null);
        // go_to_fight: the battle scene goes on top of the map; film 4 is bound
        assertTrue(host.type("BattleScene").isInstance(topScene()));
        assertEquals(4, host.getInt(host.get("HeroSprite", "film"), "filmId"));
        leaveFight();
        // film 4 waits for the area 0,224-256,320 of map 4 and ends in fight_boss
        Thread.sleep(500);
        assertEquals(1, state());
        // The point 120,260 lies inside 0,224-256,320, so film 4 starts without any walking.
        host.call(host.get(map, "player"), "setPosition", 120, 260);
        host.waitFor("film 4 in its area", new Host.Check() {
            public boolean ok() throws Exception {
                return state() == 3;
            }
        });
        play(null);
        // Film 4 binds no further film.
        assertNull(host.get("HeroSprite", "film"));
        fightRuns();
        assertTrue((Boolean) host.get(host.get(topScene(), "fightManager"), "bossFight"));
    }

    @Test
    public void scriptTouchesEachGroupOfCommands() throws Exception {
        newGame();
        play(null);
        // film 3 started as MapEventHandler starts a film
        host.call(map, "createFilmManager", host.call("FilmInfo", "load", 3));
        host.call(map, "switchState", 3, -1, -1);
        // actors: a group loaded onto the GameMap, placed, walked, hidden and shown
        play("第一章");
        final Object a31 = actor(31), a32 = actor(32);
        assertTrue(onMap(a31) && onMap(a32));
        assertEquals(130, host.getInt(a31, "x"));
        assertEquals(90, host.getInt(a31, "y"));
        assertEquals(190, host.getInt(a32, "x"));
        assertTrue(visible(a31));
        assertFalse(visible(a32));
        // talk and tips: the interlude dialog, a tip, a full-screen dialog, a film talk
        play("风中似乎");
        // Sub-state 91 is one of the runner's own boxes (2, 13 and 91 in blocker).
        assertEquals(91, host.getInt(runner(), "subState"));
        play("3");
        assertTrue((Boolean) host.get(map, "talkShowing"));
        String[] talk = (String[]) host.get(host.get(host.get(map, "talkManager"), "talk"), "lines");
        assertTrue(talk[0], talk[0].contains("怪风"));
        // camera
        play("玉佩忽然");
        assertEquals(96, host.getInt("MapScene", "cameraY"));
        // party: a fellow on the map, a role learns skills and gains points
        play("苏婉领悟");
        Object hero = ((Object[]) host.get(runner(), "heroes"))[0];
        assertEquals(2, host.call(hero, "getRoleId"));
        assertTrue(onMap(hero));
        // The camera offset of 96 has been reset to 0 by this box.
        assertEquals(0, host.getInt("MapScene", "cameraY"));
        Object roster = host.get("Log", "roster");
        Object role2 = host.call(roster, "getRole", 2);
        assertNotNull(host.call(role2, "findSkill", 3));
        assertNotNull(host.call(role2, "findSkill", 4));
        assertEquals(50, host.getInt(host.get(host.call(roster, "getRole", 1), "battleInfo"), "points"));
        // goods and quests
        play("得到金钱100");
        assertFalse(onMap(hero));
        // The opening film left 200 gold, and the 100 named in this tip is already added: 200 +
        // 100 = 300.
        assertEquals(300, host.getInt(inventory(), "gold"));
        assertEquals(1, count(0, 4));
        assertEquals(1, count(1, 1));
        Object missions = host.get(game(), "missions");
        assertTrue((Boolean) host.call(missions, "isCompleted", 1));
        assertTrue((Boolean) host.call(missions, "isActive", 2));
        Object box = host.get(runner(), "box");
        assertEquals("box opened", 1, host.getInt(box, "frameIndex"));
        // effects: the box removed, actor 31 flashed to a new spot, fire, the black screen
        play("黑影一闪");
        assertFalse(visible(box));
        assertEquals(120, host.getInt(a31, "x"));
        assertEquals(100, host.getInt(a31, "y"));
        assertTrue(visible(a31));
        assertNull(host.get(runner(), "fireSprite"));
        assertEquals(1, host.getInt("ScriptRunner", "blackScreen"));
        // scene change: go_to_fight puts the battle on top; leaving the map ends the film
        play(null);
        assertTrue(host.type("BattleScene").isInstance(topScene()));
        // Polled, because the film is released only after the battle scene is on top.
        host.waitFor("the film released", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt("ScriptRunner", "blackScreen") == 0 && !onMap(a31);
            }
        });
    }

    @Test
    public void fellowsAndFlashesOfAScript() throws Exception {
        // A flash on an id that is no film actor, then one on actor 21; a fellow leaves
        script("moveNpc 0&99,2&21&10&10", "add_fellow 1,100,100,0", "add_fellow 2,120,100,0", "remove_fellow 1",
                "add_fellow 1,140,100,0", "tip 完");
        play("完");
        assertTrue("actor 21 shown after its flash", visible(actor(21)));
        // Slot 1 filled shows that fellow 2 and the re-added fellow 1 closed the gap left by
        // remove_fellow 1.
        assertNotNull("no gap after the fellow that left", ((Object[]) host.get(runner(), "heroes"))[1]);
        // The effect addXianQi makes is drawn and animated with the film
        Image img = Image.createImage(240, 320), cells = Image.createRGBImage(new int[128], 16, 8, false);
        final Object fx = host.type("AnimatedLogo").getConstructor(Image.class, int.class, int.class).newInstance(cells, 8, 8);
        host.call(fx, "setPosition", 50, 60);
        host.set(runner(), "xianqiSprite", fx);
        host.call(runner(), "draw", img.getGraphics());
        int[] px = new int[1];
        // Point 54,64 lies inside the 8 x 8 cell placed at 50,60, so black there means the runner
        // drew the effect.
        img.getRGB(px, 0, 1, 54, 64, 1, 1);
        assertEquals(0xff000000, px[0]);
        host.waitFor("the effect to animate", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt(fx, "frameIndex") == 1;
            }
        });
    }

    @Test
    public void goToUiLeavesTheFilmForTheMenu() throws Exception {
        // go_to_ui hands the map to the menu (release_film keeps the opening film from starting again)
        script("release_film", "go_to_ui");
        host.waitFor("the film to give way to the menu", new Host.Check() {
            public boolean ok() throws Exception {
                return host.get(map, "filmManager") == null;
            }
        });
        assertEquals("the menu is shown", 2, state());
        assertNotNull(host.get(map, "uiManager"));
        host.key(Host.SOFT_RIGHT);
        assertEquals("closed, the map is free", 1, state());
    }
}
