package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Battles from an enemy, a film or a boss film, the seven commands, victory and defeat. */
public class BattleTest {
    private Host host;
    /**
     * log is set again by waitScene on every poll.
     */
    private Object log, map, b, fm, ui;

    @Before
    public void start() throws Exception {
        host = Host.start();
        host.set("GameScreen", "loadKind", 1);
        host.call("GameScreen", "changeState", 2);
        // skip the opening film (new Log() clears the progress); the party is heroes 1 and 2
        host.set(host.get("Character", "filmState"), "highest", 1);
        map = waitScene("MapScene");
        // Hero 2 joins the team, so every fight here has two heroes.
        host.call(host.get("Log", "roster"), "addToTeam", 2, map);
    }

    @After
    public void stop() {
        host.stop();
    }

    private Object waitScene(final String name) throws Exception {
        host.waitFor(name, new Host.Check() {
            public boolean ok() throws Exception {
                log = host.get("GameScreen", "game");
                Object s = log == null ? null : host.get(log, "scene");
                // The game is read again on every poll, so log is the game showing the scene once
                // this passes; only state 3 counts.
                return host.getInt("GameScreen", "state") == 3 && s != null && s.getClass().getSimpleName().equals(name);
            }
        });
        return host.get(log, "scene");
    }

    /** A fight against monsters of the given ids (level 1), as a film's go_to_fight starts it. */
    private void fight(int... ids) throws Exception {
        for (int id : ids) {
            // Monsters are queued at level 1 before enterBattle starts the fight.
            host.call("BattleScene", "addPendingMonster", id, 1);
        }
        host.call(log, "enterBattle");
        battle();
    }

    private void battle() throws Exception {
        b = waitScene("BattleScene");
        fm = host.get(b, "fightManager");
        ui = host.get(b, "dialog");
    }

    private Object[] units(int side) throws Exception {
        return (Object[]) host.call(fm, "getUnitsByType", side);
    }

    private Object stats(Object role) throws Exception {
        return host.get(role, "stats");
    }

    private int mode() throws Exception {
        return host.getInt(ui, "mode");
    }

    /** Waits for a message box, dismisses it line by line and returns its lines. */
    private String[] say() throws Exception {
        host.waitFor("a message", new Host.Check() {
            public boolean ok() throws Exception {
                return (Boolean) host.get(b, "sequenceActive");
            }
        });
        String[] lines = (String[]) host.get(host.get(host.get(b, "sequencePlayer"), "request"), "lines");
        // One FIRE per line dismisses the whole box.
        for (int i = 0; i < lines.length; i++) {
            host.key(Host.FIRE);
        }
        return lines;
    }

    /** Waits until the heroes pick commands again (wheel shown, phase 1). */
    private void nextRound() throws Exception {
        host.waitFor("the next round", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt(b, "phase") == 1 && mode() == 210 && !(Boolean) host.get(b, "sequenceActive");
            }
        });
    }

    /**
     * Seeds the game's random numbers (GameUtil.rand) so that its next draws, each taken % want[i][0],
     * fall in [want[i][1], want[i][2]].
     */
    private void seed(int[]... want) throws Exception {
        // Tries seeds 0, 1, 2 and on until one gives every wanted draw, then sets it on
        // GameUtil.rand so the game replays those draws; if none fits, this never returns.
        for (long s = 0;; s++) {
            Random r = new Random(s);
            int i = 0;
            // >>> 1 makes each draw non-negative before the modulus.
            while (i < want.length && between((r.nextInt() >>> 1) % want[i][0], want[i][1], want[i][2])) {
                i++;
            }
            if (i == want.length) {
                host.call(host.get("GameUtil", "rand"), "setSeed", s);
                return;
            }
        }
    }

    private static boolean between(int v, int min, int max) {
        return v >= min && v <= max;
    }

    /** Draws for GameUtil.roll(pct): true succeeds, false fails. */
    private static int[][] rolls(int pct, boolean... ok) {
        int[][] w = new int[ok.length][];
        for (int i = 0; i < ok.length; i++) {
            // With pct 40, a draw % 100 in 0..39 succeeds and one in 40..99 fails.
            w[i] = ok[i] ? new int[] { 100, 0, pct - 1 } : new int[] { 100, pct, 99 };
        }
        return w;
    }

    /** Experience gathered since level 1 (each level needs level * level * 20 + 80). */
    private int totalExp(Object hero) throws Exception {
        // E.g. level 3 with exp 10: 10 + 100 + 160 = 270.
        int t = host.getInt(hero, "exp");
        for (int l = 1; l < host.getInt(hero, "level"); l++) {
            t += l * l * 20 + 80;
        }
        return t;
    }

    private void freezeEnemies() throws Exception {
        for (Object m : units(2)) {
            ((int[]) host.get(m, "effects"))[1] = -1;
        }
    }

    @Test
    public void wheelMovesAsHandleMenuKeySaysAndFireAppliesTheEntry() throws Exception {
        fight(1);
        assertEquals(210, mode());
        int[] keys = { Host.UP, Host.UP, Host.UP, Host.LEFT, Host.LEFT, Host.LEFT, Host.DOWN, Host.RIGHT, Host.RIGHT };
        // Each entry is the selection after the key at the same index.
        int[] seen = { 1, 3, 0, 2, 4, 0, 3, 4, 2 };
        for (int i = 0; i < keys.length; i++) {
            host.key(keys[i]);
            assertEquals("after key " + i, seen[i], host.getInt(ui, "selection"));
        }
        host.key(Host.FIRE);
        assertEquals("entry 2 opens the skill list", 202, mode());
        host.key(Host.SOFT_RIGHT);
        assertEquals(210, mode());
        assertEquals(2, host.getInt(ui, "selection"));
    }

    @Test
    public void attackPicksLivingTargetsUndoesAndTheRoundRunsBySpeed() throws Exception {
        fight(1, 4, 1);
        Object[] foes = units(2), heroes = units(1);
        // Defeated before commands are picked, so choosing a target skips it.
        host.call(foes[1], "defeat");
        host.key(Host.FIRE);
        assertEquals(211, mode());
        assertEquals(0, host.getInt(ui, "activeIndex"));
        host.key(Host.DOWN);
        assertEquals("the dead enemy is skipped", 2, host.getInt(ui, "activeIndex"));
        host.key(Host.UP);
        assertEquals(0, host.getInt(ui, "activeIndex"));
        host.key(Host.FIRE);
        assertEquals("hero 2 picks next", 1, host.getInt(ui, "activeIndex"));
        // effects[3] is 1 once hero 1 has a command and 0 again after undo.
        assertEquals(1, ((int[]) host.get(heroes[0], "effects"))[3]);
        host.key(Host.SOFT_RIGHT);
        assertEquals("undo goes back to hero 1", 0, host.getInt(ui, "activeIndex"));
        assertEquals(210, mode());
        assertEquals(0, ((int[]) host.get(heroes[0], "effects"))[3]);
        assertNull(host.get(heroes[0], "args"));
        int hp = host.getInt(stats(foes[0]), "hp");
        int expect = 0;
        for (Object h : heroes) {
            // Both heroes will hit foes[0], each for power minus half its defense.
            expect += (Integer) host.call(stats(h), "getPower") - (Integer) host.call(stats(foes[0]), "getDefense") / 2;
        }
        // Attack and target for hero 1, then for hero 2.
        host.key(Host.FIRE);
        host.key(Host.FIRE);
        host.key(Host.FIRE);
        host.key(Host.FIRE);
        assertEquals("all picked: the fight runs", 0, host.getInt(b, "phase"));
        int[][] queue = (int[][]) host.get(fm, "turnQueue");
        // Two heroes and three foes, the defeated one included.
        assertEquals(5, queue.length);
        for (int i = 1; i < queue.length; i++) {
            assertTrue("turn order by speed", queue[i - 1][1] >= queue[i][1]);
        }
        for (Object m : foes) {
            assertNotNull("each enemy chose", host.get(m, "args"));
        }
        final List<Object> acted = new ArrayList<Object>();
        final boolean[] numbers = { false };
        host.waitFor("the round", new Host.Check() {
            public boolean ok() throws Exception {
                for (Object u : (Object[]) host.get(fm, "monsters")) {
                    if (host.getInt(u, "state") == 1 && !acted.contains(u)) {
                        acted.add(u);
                    }
                }
                numbers[0] |= host.get(b, "damageNumbers") != null;
                return host.getInt(b, "phase") == 1 && mode() == 210;
            }
        });
        assertTrue("damage numbers shown", numbers[0]);
        // The two heroes and the two living foes; the defeated foe does not act.
        assertEquals("the living four acted", 4, acted.size());
        for (int i = 1; i < acted.size(); i++) {
            assertTrue("acting by speed", (Integer) host.call(stats(acted.get(i - 1)), "getSpeed") >= (Integer) host.call(stats(acted.get(i)), "getSpeed"));
        }
        int lost = hp - host.getInt(stats(foes[0]), "hp");
        // Within 10 % plus 1 either way: expect 30 allows 26..34.
        assertTrue("damage " + lost + " near " + expect, lost >= expect * 9 / 10 - 1 && lost <= expect * 11 / 10 + 1);
        // foes[2] was never targeted.
        assertEquals(60, host.getInt(stats(foes[2]), "hp"));
        assertEquals(4, host.getInt(foes[1], "state"));
    }

    @Test
    public void skillNeedsMpAndHeals() throws Exception {
        fight(1);
        Object[] heroes = units(1);
        Object hero = stats(heroes[0]), other = stats(heroes[1]);
        // Too little MP for the first skill.
        host.set(hero, "mp", 5);
        host.key(Host.LEFT);
        host.key(Host.FIRE);
        assertEquals(202, mode());
        host.key(Host.FIRE);
        assertEquals("灵力值不足！", say()[0]);
        assertEquals(202, mode());
        host.set(hero, "mp", 80);
        host.set(other, "hp", 50);
        host.key(Host.FIRE);
        assertEquals("回春术 picks a hero", 211, mode());
        host.key(Host.DOWN);
        assertEquals(1, host.getInt(ui, "activeIndex"));
        host.key(Host.FIRE);
        freezeEnemies();
        // hero 2 attacks
        host.key(Host.FIRE);
        host.key(Host.FIRE);
        nextRound();
        // 50 + 100 + 5 = 155.
        assertEquals("heal = value * level + power / 4", 50 + 100 + 20 / 4, host.getInt(other, "hp"));
        // 80 minus a cost of 10.
        assertEquals("the skill's MP is spent", 70, host.getInt(hero, "mp"));
    }

    @Test
    public void itemIsTakenOnUseReturnedOnUndoAndOthersRefused() throws Exception {
        Object bag = host.get(log, "inventory");
        // Two of goods 1, which can be used, and one of goods 5, which is refused.
        host.call(bag, "addThings", 0, 1, 2);
        host.call(bag, "addThings", 0, 5, 1);
        fight(1);
        host.key(Host.UP);
        host.key(Host.FIRE);
        assertEquals(201, mode());
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals("无法在战斗场景使用此物品!", say()[0]);
        host.key(Host.UP);
        host.key(Host.FIRE);
        // Picking the item takes it from the bag at once.
        assertEquals(1, host.call(bag, "countGoods", 0, 1));
        assertEquals(211, mode());
        host.key(Host.FIRE);
        assertEquals(1, host.getInt(ui, "activeIndex"));
        host.key(Host.SOFT_RIGHT);
        assertEquals("undo puts the item back", 2, host.call(bag, "countGoods", 0, 1));
        assertEquals(0, host.getInt(ui, "activeIndex"));
        Object hero = stats(units(1)[0]);
        host.set(hero, "hp", 100);
        host.key(Host.FIRE);
        host.key(Host.FIRE);
        host.key(Host.FIRE);
        freezeEnemies();
        host.key(Host.FIRE);
        host.key(Host.FIRE);
        nextRound();
        assertEquals("used up in the round", 1, host.call(bag, "countGoods", 0, 1));
        // Healed from 100 by 100 + 20 / 4 = 105.
        assertEquals(100 + 100 + 20 / 4, host.getInt(hero, "hp"));
    }

    @Test
    public void shopBuysACountWithItsMessages() throws Exception {
        Object bag = host.get(log, "inventory");
        host.call(bag, "addThings", 0, 4, 1);
        host.set(bag, "gold", 50);
        fight(1);
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        assertEquals(203, mode());
        host.key(Host.FIRE);
        for (int i = 0; i < 3; i++) {
            host.key(Host.RIGHT);
        }
        // 50 / 20 = 2, so the third RIGHT does not go past two.
        assertEquals("50 gold buys two at 20", 2, host.getInt(ui, "itemCount"));
        host.key(Host.FIRE);
        assertEquals("成功购买 ", say()[0]);
        assertEquals(3, host.call(bag, "countGoods", 0, 4));
        // 50 - 2 * 20 = 10.
        assertEquals(10, host.getInt(bag, "gold"));
        host.set(bag, "gold", 40);
        host.key(Host.FIRE);
        host.key(Host.RIGHT);
        host.set(bag, "gold", 10);
        host.key(Host.FIRE);
        assertEquals("操作失败！金额不足！", say()[0]);
        // 3 + 96 = 99, so one more is refused and the gold stays 40.
        host.call(bag, "addThings", 0, 4, 96);
        host.set(bag, "gold", 40);
        host.key(Host.FIRE);
        host.key(Host.RIGHT);
        host.key(Host.FIRE);
        assertEquals("操作失败！背包已满！", say()[0]);
        assertEquals(99, host.call(bag, "countGoods", 0, 4));
        assertEquals(40, host.getInt(bag, "gold"));
        // 20 at 50 % is 10.
        assertEquals("a 50 % price", 10, host.call("CombatRules", "calcPrice", 20, false, 0, 50));
    }

    @Test
    public void escapeIsAFortyPercentChanceButNotFromABoss() throws Exception {
        fight(1);
        host.key(Host.RIGHT);
        // A draw in 40..99 makes the escape fail.
        seed(rolls(40, false));
        host.key(Host.FIRE);
        assertEquals("逃跑失败！", say()[0]);
        assertEquals("the next hero picks", 1, host.getInt(ui, "activeIndex"));
        // Hero 2 turns the wheel to entry 4, escape.
        while (host.getInt(ui, "selection") != 4) {
            host.key(Host.RIGHT);
        }
        seed(rolls(40, true));
        host.key(Host.FIRE);
        assertEquals("逃跑成功！", say()[0]);
        map = waitScene("MapScene");
        // film 4 (a tip, then fight_boss yaowang) starts the boss fight
        host.call(map, "createFilmManager", host.call("FilmInfo", "load", 4));
        host.call(map, "switchState", 3, -1, -1);
        host.waitFor("the film's tip", new Host.Check() {
            public boolean ok() throws Exception {
                return (Boolean) host.get(map, "tipShowing");
            }
        });
        host.key(Host.FIRE);
        battle();
        assertTrue((Boolean) host.get(fm, "bossFight"));
        assertEquals("妖王", host.get(stats(units(2)[0]), "name"));
        assertEquals("妖王：凡人，竟敢闯入此地！", say()[0]);
        host.key(Host.RIGHT);
        host.key(Host.FIRE);
        assertEquals("不能逃跑！", say()[0]);
        assertEquals("BattleScene", host.get(log, "scene").getClass().getSimpleName());
    }

    @Test
    public void victoryGivesRewardsAndDropsThenTheEnemyIsGone() throws Exception {
        Object player = host.get(map, "player");
        final Object enemy = ((Object[]) host.get(map, "enemies"))[0];
        host.set(enemy, "state", 1);
        // the enemy leaves three monsters (randomRange(1, 3)) of ids {1, 4}: 蛇妖, 山贼, 山贼
        seed(new int[] { 3, 2, 2 }, new int[] { 2, 1, 1 }, new int[] { 2, 0, 0 }, new int[] { 2, 0, 0 });
        // Moving the enemy onto the player starts the battle.
        host.call(enemy, "setPosition", host.get(player, "x"), host.get(player, "y"));
        battle();
        Object bag = host.get(log, "inventory");
        final Object[] foes = units(2);
        assertEquals(3, foes.length);
        host.call(foes[0], "defeat");
        host.call(foes[1], "defeat");
        host.set(stats(foes[2]), "hp", 1);
        // levels high, low, middle
        for (int i = 0; i < 3; i++) {
            host.set(foes[i], "level", new int[] { 3, 1, 2 }[i]);
        }
        int p = (Integer) host.call(stats(foes[0]), "getPower");
        Object hero = stats(units(1)[0]);
        int gold = host.getInt(bag, "gold"), exp = totalExp(hero);
        for (int i = 0; i < 4; i++) {
            host.key(Host.FIRE);
        }
        host.waitFor("the last enemy falls", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt(foes[2], "state") == 4;
            }
        });
        // drops: 蛇妖 {5} yes; 山贼 {1, 3} yes, no; 山贼 {1, 3} yes, yes
        seed(rolls(50, true, true, false, true, true));
        String[] lines = say();
        assertEquals("战斗胜利！", lines[0]);
        // hort.txt with the highest level mt = 3 (蛇妖), its power mg, mn = 3, exptime = moneytime = 1
        int gotExp = (3 * 10 + p / 2) * 3 * 2, money = (3 * 5 + p / 4) * 3 * 2;
        assertEquals("获得经验" + gotExp, lines[1]);
        assertEquals("获得金钱" + money, lines[2]);
        assertEquals(gold + money, host.getInt(bag, "gold"));
        assertEquals(exp + gotExp, totalExp(hero));
        String all = Arrays.toString(lines);
        assertTrue(all, all.endsWith("获得护身符X1, 获得七星剑X2, 获得布衣X1]"));
        assertEquals(2, host.call(bag, "countGoods", 1, 1));
        assertEquals(1, host.call(bag, "countGoods", 1, 3));
        map = waitScene("MapScene");
        int index = host.getInt(enemy, "index");
        // The beaten enemy's flag is 1.
        assertEquals(1, ((int[]) host.get(log, "enemyFlags"))[index]);
        for (Object s : (Object[]) host.get(host.get(map, "map"), "sprites")) {
            assertTrue("the enemy is gone", s == null || !s.getClass().getSimpleName().equals("Enemy"));
        }
    }

    @Test
    public void defeatShowsItsMessageAndReturnsToTheMap() throws Exception {
        fight(1, 1);
        Object[] heroes = units(1);
        host.call(heroes[1], "defeat");
        host.set(stats(heroes[0]), "hp", 1);
        for (Object m : units(2)) {
            host.set(stats(m), "hp", 999);
        }
        host.key(Host.FIRE);
        // both enemies aim at the fallen hero 2 (randomInt(0, 1) = 1): their blows go to a living hero
        seed(new int[] { 2, 1, 1 }, new int[] { 2, 1, 1 });
        host.key(Host.FIRE);
        for (Object m : units(2)) {
            // Target 1 is hero 2, already down.
            assertEquals(1, ((int[]) host.get(m, "args"))[0]);
        }
        assertEquals("战斗失败！", say()[0]);
        waitScene("MapScene");
        assertEquals("heroes stand up with 1 HP", 1, host.getInt(stats(heroes[1]), "hp"));
    }
}
