package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-game menu's pages (Tools) on the map, and the rules behind them. */
public class MenuPagesTest {
    private Host host;
    private Object scene, inv, hero;

    @Before
    public void start() throws Throwable {
        // Setting loadKind 1 and changing state straight to 2 loads onto the map without going
        // through the menus.
        host = Host.start();
        host.set("GameScreen", "loadKind", 1);
        host.call("GameScreen", "changeState", 2);
        host.waitFor("the map", new Host.Check() {
            public boolean ok() throws Exception {
                Object log = host.get("GameScreen", "game");
                return host.getInt("GameScreen", "state") == 3 && host.get(log, "scene") != null
                        && host.get(log, "scene").getClass().getSimpleName().equals("MapScene");
            }
        });
        Object log = host.get("GameScreen", "game");
        scene = host.get(log, "scene");
        inv = host.get(log, "inventory");
        hero = host.call(host.get("Log", "roster"), "getRole", 1);
        // the opening film is not this issue's: end it as its script does (clearFilm), with the game loop paused
        pause();
        host.call(scene, "closeDialog");
        Object film = host.get(scene, "filmManager");
        if (film != null) {
            host.call(host.get(film, "runner"), "clearFilm");
            host.call(scene, "destroyFilmManager");
        }
        // This restarts the loop that pause() stopped, so every test begins with it running.
        host.call("GameScreen", "resume");
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Stops the game loop (as hideNotify does) so that game state can be changed without racing it. */
    private void pause() throws Throwable {
        // The thread is read before pausing; join then waits until no tick can still be running.
        Thread loop = (Thread) host.get("GameScreen", "thread");
        host.call("GameScreen", "pause");
        loop.join();
    }

    /** The menu opened on a page as a talk or film does it (MapScene.changeState). */
    private Object openOnPage(int menu, int page) throws Throwable {
        pause();
        // State 2 with a menu and a page is what a talk or film passes; the assert below checks
        // that the menu page was set.
        host.call(scene, "changeState", 2, menu, page);
        host.call("GameScreen", "resume");
        Object tools = host.get(scene, "uiManager");
        assertEquals(menu, host.getInt(tools, "page"));
        return tools;
    }

    /** Left soft key on the map, then the page chosen on the main list with up/down and fire. */
    private Object open(int page) throws Throwable {
        host.key(Host.SOFT_LEFT);
        assertEquals(2, host.getInt(scene, "state"));
        Object tools = host.get(scene, "uiManager");
        // Pages 0 to 5 are reached going down from the top, and pages 6 to 9 going up with a wrap.
        // For example, page 9 takes 1 up and page 7 takes 3 up, so the list has ten entries.
        for (int i = 0; i < (page < 6 ? page : 10 - page); i++) {
            host.key(page < 6 ? Host.DOWN : Host.UP);
        }
        host.key(Host.FIRE);
        assertEquals(page, host.getInt(tools, "page"));
        return tools;
    }


    /** An Equip[] of the game's class loader. */
    private Object equips(Object... items) throws Throwable {
        // The array's element class comes from the game's class loader, so reflection matches the
        // method that takes Equip[].
        Object a = Array.newInstance(host.type("Equip"), items.length);
        for (int i = 0; i < items.length; i++) {
            Array.set(a, i, items[i]);
        }
        return a;
    }

    private void keys(int key, int n) throws Throwable {
        for (int i = 0; i < n; i++) {
            host.key(key);
        }
    }

    /** The message the menu shows; fire closes it. */
    private String message() throws Throwable {
        host.waitFor("a message", new Host.Check() {
            public boolean ok() throws Exception {
                return (Boolean) host.get(scene, "tipShowing");
            }
        });
        // Only the first line of the dialog request is returned.
        String s = ((String[]) host.get(host.get(host.get(scene, "dialogManager"), "request"), "lines"))[0];
        host.key(Host.FIRE);
        assertFalse((Boolean) host.get(scene, "tipShowing"));
        return s;
    }

    private String info(Object tools) throws Throwable {
        return (String) host.get(host.get(tools, "list"), "infoText");
    }

    private int count(int kind, int id) throws Throwable {
        return (Integer) host.call(inv, "countGoods", kind, id);
    }

    private int stat(String getter) throws Throwable {
        return (Integer) host.call(hero, getter);
    }

    private Object item(int kind, int id) throws Throwable {
        return host.call("Inventory", "createItem", kind, id);
    }

    @Test
    public void itemsPageUsesAPotionOnTheHero() throws Throwable {
        Object tools = open(0);
        // An empty bag shows this text; the right soft key closes that list before the potions are
        // added.
        assertEquals("背包中没有此类物品！", info(tools));
        host.key(Host.SOFT_RIGHT);
        host.call(inv, "addThings", 0, 1, 2);
        host.set(hero, "hp", 10);
        // The first fire picks the potion and the second uses it. The hp going from 10 to 110 and
        // the stack from 2 to 1 show one potion heals 100.
        host.key(Host.FIRE);
        host.key(Host.FIRE);
        assertEquals("林风使用了金创药", message());
        assertEquals(110, host.getInt(hero, "hp"));
        assertEquals(1, count(0, 1));
    }

    @Test
    public void itemUseLimits() throws Throwable {
        host.call(inv, "addThings", 0, 3, 1);
        host.call(inv, "addThings", 0, 5, 1);
        host.call(inv, "addThings", 2, 1, 1);
        // The hero is 30 hp short with no mp, so a restoring item can be told apart from one that
        // is refused.
        host.set(hero, "hp", stat("getMaxHp") - 30);
        host.set(hero, "mp", 0);
        Object tools = open(0);
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals("无法在此使用此物品！", message());
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals("无法在此使用此物品！", message());
        assertEquals(1, count(0, 5));
        assertEquals(1, count(2, 1));
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals("林风使用了九转还魂丹", message());
        assertEquals(stat("getMaxHp"), host.getInt(hero, "hp"));
        assertEquals(80, host.getInt(hero, "mp"));
        // Using the last one removes its row, so the list is one entry shorter.
        assertEquals(0, count(0, 3));
        assertEquals(2, ((Object[]) host.get(host.get(tools, "list"), "items")).length);
        host.call(inv, "addThings", 0, 4, 150);
        // Adding 150 caps the stack at 99, and checkLimit reports true for the full stack.
        assertEquals(99, count(0, 4));
        assertTrue((Boolean) host.call(inv, "checkLimit", item(0, 4), 1));
    }

    @Test
    public void equipmentPageEquipsSwapsAndTakesOff() throws Throwable {
        int power = stat("getPower"), defense = stat("getDefense");
        host.call(inv, "addThings", 1, 1, 1);
        host.call(inv, "addThings", 1, 2, 1);
        host.call(inv, "addThings", 1, 3, 1);
        open(1);
        host.key(Host.FIRE);
        assertEquals("林风装备了七星剑", message());
        assertEquals(power + 20, stat("getPower"));
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals("林风装备了青锋剑", message());
        assertEquals(power + 45, stat("getPower"));
        // Equipping the second sword returns the first one to the bag.
        assertEquals(1, count(1, 1));
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals("林风装备了布衣", message());
        assertEquals(defense + 10, stat("getDefense"));
        host.key(Host.FIRE);
        // Fire on the worn sword takes it off. Its power bonus goes away and the sword goes back
        // to the bag, while the worn 布衣 stays out of it.
        assertEquals("林风卸下了青锋剑", message());
        assertEquals(power, stat("getPower"));
        assertNull(((Object[]) host.get(hero, "equips"))[0]);
        assertEquals(1, count(1, 2));
        assertEquals(0, count(1, 3));
    }

    @Test
    public void statusPageSpendsAttributePoints() throws Throwable {
        host.call(hero, "addExp", 100);
        // 100 exp gives 4 attribute points.
        assertEquals(4, host.getInt(hero, "points"));
        int power = stat("getPower"), hp = stat("getMaxHp"), defense = stat("getDefense");
        open(2);
        host.key(Host.FIRE);
        assertEquals(power + 2, stat("getPower"));
        host.key(Host.UP);
        // Three points on the entry above raise max hp by 30 and defense by 3 in all.
        keys(Host.FIRE, 3);
        assertEquals(hp + 30, stat("getMaxHp"));
        assertEquals(defense + 3, stat("getDefense"));
        assertEquals(0, host.getInt(hero, "points"));
        host.key(Host.FIRE);
        assertEquals("没有属性点！", message());
        host.call(hero, "addExp", 1000);
        // Each level past 2 adds 4 power on its own. At level 5 that is base + 2 + 12.
        assertEquals(power + 2 + 4 * (stat("getLevel") - 2), stat("getPower"));
    }

    @Test
    public void skillsPageListsTheHerosSkills() throws Throwable {
        Object tools = open(3);
        assertEquals(2, ((Object[]) host.get(host.get(tools, "list"), "items")).length);
        assertEquals("回复我方一人的生命", info(tools));
        host.key(Host.DOWN);
        assertEquals("以火焰攻击敌方一人", info(tools));
        // a list opened first on a 25-pixel sheet takes the skills' 24-pixel icons next
        Object view = host.type("ItemListView").newInstance();
        host.call(view, "open", null, 0, 0, 0);
        host.call(view, "open", host.call(hero, "getItems"), 100, 100, 0);
        // The row height is the second sheet's 24-pixel icon plus 10, not the 25 of the first
        // open.
        assertEquals(24 + 10, host.getInt(view, "rowHeight"));
        // a list's scroll bar draws its arrows left of its x (the blank art made opaque white here)
        host.set("ScrollBar", "scrollPointImage", Image.createImage(12, 24));
        host.set("ScrollBar", "barImage", Image.createImage(12, 16));
        host.set("ScrollBar", "optionBarImage", Image.createImage(8, 16));
        Object bar = host.type("ScrollBar").newInstance();
        host.call(bar, "setBounds", 100, 0, 200);
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        host.call(bar, "paint", g);
        int[] arrow = new int[12 * 12];
        // The 12x12 block read at x 88 is the one just left of the bar's x of 100, that is 100 -
        // 12.
        img.getRGB(arrow, 0, 12, 88, 0, 12, 12);
        assertEquals("the top arrow", 0xffffff, arrow[0] & 0xffffff);
    }

    @Test
    public void yuanshenPageUpgradesTheChosenSkill() throws Throwable {
        host.call(hero, "setPoint", 150);
        int hp = stat("getMaxHp");
        open(4);
        // The first upgrade costs 100 of the 150 points, leaving 50, and adds 200 to max hp.
        host.key(Host.FIRE);
        assertEquals("升级成功！", message());
        Object set = host.get(hero, "battleInfo");
        assertEquals(1, host.call(set, "getLevel", 0));
        assertEquals(50, host.getInt(set, "points"));
        assertEquals(hp + 200, stat("getMaxHp"));
        keys(Host.DOWN, 2);
        // The third skill at level 0 also needs 100, more than the 50 left, so it is refused.
        host.key(Host.FIRE);
        assertEquals("不能升级，修为不够！", message());
        assertEquals(0, host.call(set, "getLevel", 2));
    }

    @Test
    public void skillSetCostCapAndClassSkill() throws Throwable {
        Object set = host.get(hero, "battleInfo");
        // Levels 0 to 9 cost 25·lv² + 100 each, 25·285 + 10·100 = 8125 in all, so exactly 100
        // points remain.
        host.call(hero, "setPoint", 8125 + 100);
        String last = null;
        for (int lv = 0; lv < 10; lv++) {
            assertEquals(25 * lv * lv + 100, host.call(set, "costOf", 2));
            last = (String) host.call(set, "upgradeSkill", hero, 2);
        }
        // Only the tenth upgrade of skill 2 grants skill 84.
        assertEquals("升级成功！恭喜获得技能：龙啸九天", last);
        assertNotNull(host.call(hero, "findSkill", 84));
        assertEquals(100, host.getInt(set, "points"));
        // At the maximum level the upgrade is refused and no points are taken.
        assertEquals("不能升级，已到达等级最大", host.call(set, "upgradeSkill", hero, 2));
        assertEquals(100, host.getInt(set, "points"));
        host.call(hero, "setPoint", 8125);
        for (int lv = 0; lv < 10; lv++) {
            last = (String) host.call(set, "upgradeSkill", hero, 0);
        }
        assertEquals("升级成功！", last);
        // Skill 0 at its maximum grants no skill 105. Its 8125 points are used up, so skill 1 is
        // refused.
        assertNull(host.call(hero, "findSkill", 105));
        assertEquals("不能升级，修为不够！", host.call(set, "upgradeSkill", hero, 1));
        assertEquals(0, host.call(set, "getLevel", 1));
    }

    @Test
    public void questsPageListsAcceptedQuests() throws Throwable {
        // The quests page is opened here the way a talk or film opens it.
        Object tools = openOnPage(5, 0);
        assertEquals("没有接任务！", info(tools));
        host.key(Host.SOFT_RIGHT);
        Object missions = host.get(host.get("GameScreen", "game"), "missions");
        host.call(missions, "acceptMission", 101, 1);
        host.call(missions, "acceptMission", 1, 0);
        host.call(missions, "completeMission", 1);
        host.key(Host.FIRE);
        // A completed quest is still listed beside an accepted one.
        assertEquals("离开家乡，前往山下的小镇打听消息", info(tools));
        host.key(Host.DOWN);
        assertEquals("替药铺老板采集三株草药", info(tools));
    }

    @Test
    public void forgePageMergesPicksAndRefuses() throws Throwable {
        host.call(inv, "addThings", 3, 1, 3);
        Object tools = openOnPage(6, 3);
        keys(Host.FIRE, 2);
        // Fire twice with nothing picked is refused; the right soft key then clears the picks to
        // null.
        assertEquals("请先选择装备！", message());
        host.key(Host.SOFT_RIGHT);
        assertNull(host.get(tools, "picks"));
        keys(Host.UP, 3);
        keys(Host.FIRE, 4);
        // With no gold the merge is refused and all three ore stay.
        assertEquals("金钱不足！需要500", message());
        assertEquals(3, count(3, 1));
        host.call(inv, "addMoney", 600);
        keys(Host.FIRE, 4);
        assertEquals("成功！获得大块的矿石", message());
        assertEquals(0, count(3, 1));
        assertEquals(1, count(3, 4));
        // The merge cost 500 of the 600 and used all three ore, so a repeat lacks the quantity.
        assertEquals(100, host.getInt(inv, "gold"));
        keys(Host.FIRE, 3);
        assertEquals("数量不足！", message());
    }

    @Test
    public void forgedAndEmbeddedEquipmentRaiseTheHero() throws Throwable {
        int power = stat("getPower"), mp = stat("getMaxMp");
        host.call(inv, "addMoney", 1000);
        for (int[] k : new int[][] {{1, 1}, {1, 3}, {3, 1}, {3, 2}, {3, 15}}) {
            host.call(inv, "addThings", k[0], k[1], 1);
        }
        openOnPage(6, 3);
        keys(Host.FIRE, 2);
        keys(Host.DOWN, 2);
        host.key(Host.FIRE);
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals("成功！获得七星剑", message());
        host.key(Host.DOWN);
        keys(Host.FIRE, 2);
        keys(Host.DOWN, 2);
        host.key(Host.FIRE);
        assertEquals("成功！获得空灵布衣+1", message());
        host.key(Host.SOFT_RIGHT);
        keys(Host.UP, 5);
        keys(Host.FIRE, 2);
        message();
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        message();
        // a plain 七星剑 gives 20; forged once with 破碎的 material it gives 5 % more; 空灵 +1 adds 5 to 灵力
        assertEquals(power + 21, stat("getPower"));
        assertEquals(mp + 5, stat("getMaxMp"));
    }

    @Test
    public void combineRulesAndRefusals() throws Throwable {
        Object rules = host.type("CombineRules").newInstance();
        host.call(inv, "addMoney", 100000);
        Object ore = item(3, 1), spar = item(3, 2), scale = item(3, 3), rune = item(3, 10), bead = item(3, 11);
        // three of a gem make the next size; whole gems, mixed gems and equipment refuse
        assertEquals("大块的矿石", host.get(host.call(rules, "tryMergeTriple", ore, ore, ore, inv), "name"));
        assertNull(host.call(rules, "tryMergeTriple", item(3, 7), item(3, 7), item(3, 7), inv));
        assertNull(host.call(rules, "tryMergeTriple", ore, ore, spar, inv));
        assertEquals("灵珠", host.get(host.call(rules, "tryMergeGroup", equips(bead, bead, bead), inv), "name"));
        assertNull(host.call(rules, "tryMergeGroup", equips(ore, ore, ore), inv));
        assertNull(host.call(rules, "tryMergeGroup", equips(bead, bead, item(3, 12)), inv));
        assertNull(host.call(rules, "tryMergeGroup", equips(bead, bead), inv));
        assertEquals("天雷符", host.get(host.call(rules, "tryCreateSpecial", equips(rune, rune, rune), inv), "name"));
        assertNull(host.call(rules, "tryCreateSpecial", equips(rune, bead, rune), inv));
        // prefixes: two embedded swords of one kind combine in either order
        Object sword = item(1, 1);
        Object jade = host.call(sword, "copyWith", 0, 1, 3, 5), wind = host.call(sword, "copyWith", 0, 3, 2, 5);
        assertEquals("风润七星剑", host.call(host.call(rules, "tryCombinePrefix", wind, jade, inv), "getName"));
        assertNull(host.call(rules, "tryCombinePrefix", jade, host.call(sword, "copyWith", 0, 1, 1, 5), inv));
        assertNull(host.call(rules, "tryCombinePrefix", jade, host.call(item(1, 2), "copyWith", 0, 3, 1, 5), inv));
        assertNull(host.call(rules, "tryCombinePrefix", sword, ore, inv));
        // forging: weapons take ore and spar, armour spar and scale, accessories nothing; sizes must match, grade stops at 5
        Object refined = host.call(rules, "tryRefine", sword, ore, spar, inv);
        assertEquals(1, host.get(refined, "grade"));
        assertEquals(5, host.get(refined, "wrought"));
        assertNotNull(host.call(rules, "tryRefine", item(1, 3), scale, spar, inv));
        assertNull(host.call(rules, "tryRefine", sword, scale, spar, inv));
        assertNull(host.call(rules, "tryRefine", item(1, 5), ore, spar, inv));
        assertNull(host.call(rules, "tryRefine", sword, ore, item(3, 5), inv));
        assertNull(host.call(rules, "tryRefine", sword, ore, sword, inv));
        assertNull(host.call(rules, "tryRefine", host.call(sword, "copyWith", 5, 0, 0, 0), ore, spar, inv));
        // embedding: one element raises the level up to 9, another restarts it, plain gems and combined prefixes refuse
        Object jadeGem = item(3, 14);
        Object once = host.call(rules, "tryEmbedBonus", sword, jadeGem, inv);
        assertEquals("温润七星剑+2", host.call(host.call(rules, "tryEmbedBonus", once, jadeGem, inv), "getName"));
        assertEquals("空灵七星剑+1", host.call(host.call(rules, "tryEmbedBonus", once, item(3, 15), inv), "getName"));
        assertNull(host.call(rules, "tryEmbedBonus", host.call(sword, "copyWith", 0, 1, 9, 5), jadeGem, inv));
        assertNull(host.call(rules, "tryEmbedBonus", sword, ore, inv));
        assertNull(host.call(rules, "tryEmbedBonus", host.call(sword, "copyWith", 0, 6, 1, 5), jadeGem, inv));
        // every success cost 500, and the menu asks canAfford first
        assertEquals(100000 - 9 * 500, host.getInt(inv, "gold"));
        host.call(inv, "addMoney", -99999);
        assertFalse((Boolean) host.call("CombineRules", "canAfford", inv));
    }

    @Test
    public void saveAndLoadPagesOpenTheSlotList() throws Throwable {
        Object tools = open(7);
        // Page 7 opens the slot list in mode 0; page 8, one entry below, opens it in mode 1.
        assertEquals(0, host.getInt(host.get(tools, "saveMenu"), "mode"));
        host.key(Host.SOFT_RIGHT);
        assertNull(host.get(tools, "saveMenu"));
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals(1, host.getInt(host.get(tools, "saveMenu"), "mode"));
    }

    @Test
    public void helpPageAndClosing() throws Throwable {
        Object tools = open(9);
        Object help = host.get(tools, "help");
        // Down turns the help page.
        assertEquals(2, host.getInt(help, "mode"));
        host.key(Host.DOWN);
        assertEquals(1, host.getInt(help, "pageIndex"));
        host.key(Host.SOFT_RIGHT);
        // The first right soft key only leaves the page (page -1). The second closes the menu,
        // back to map state 1, and drops the help.
        assertEquals(-1, host.getInt(tools, "page"));
        host.key(Host.SOFT_RIGHT);
        assertEquals(1, host.getInt(scene, "state"));
        assertNull(host.get(tools, "help"));
    }
}
