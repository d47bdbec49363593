package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** Save and load of the whole game state through RMS (in memory). */
public class SaveTest {
    /**
     * Name the slot list shows for a slot with no record. A fresh in-memory store shows it in all
     * three slots.
     */
    private static final String EMPTY = "没有存档";
    private Host host;

    @After
    public void stop() {
        // Stays null when the test failed before Host.start returned.
        if (host != null) {
            host.stop();
        }
    }

    private Object game() throws Exception {
        return host.get("GameScreen", "game");
    }

    private Object scene() throws Exception {
        return host.get(game(), "scene");
    }

    /** Waits until no load is pending and the game runs a map scene in its free state (1). */
    private void waitForMap() throws Exception {
        host.waitFor("the map", new Host.Check() {
            public boolean ok() throws Exception {
                Object game = game();
                // State 3 with scene state 1 is the free map. A set nextScreen or loadRequested
                // means the scene is about to be replaced, so those must be clear too.
                return host.getInt("GameScreen", "state") == 3 && game != null && host.get(game, "scene") != null
                        && host.getInt(host.get(game, "scene"), "state") == 1 && host.get("GameScreen", "nextScreen") == null
                        && !(Boolean) host.get("GameScreen", "loadRequested");
            }
        });
    }

    /** A new game on map 5, its opening film marked as seen so the map stays free. */
    private void newGame() throws Exception {
        // Reuses a host that mainMenu already started, so the same MIDlet goes from the menu into
        // a game.
        if (host == null) {
            host = Host.start();
        }
        host.set("GameScreen", "loadKind", 1);
        host.call("GameScreen", "changeState", 2);
        // Set after changeState so the new game's film state is the one marked.
        host.set(host.get("Character", "filmState"), "highest", 1);
        waitForMap();
    }

    /** Past the sound prompt and the intro to the main menu. */
    private void mainMenu() throws Exception {
        host = Host.start();
        // Answers the sound prompt.
        keys(Host.SOFT_LEFT);
        host.waitFor("the main menu", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt("GameScreen", "state") == 1 && host.getInt("MenuScreen", "state") == 1;
            }
        });
    }

    /** From the main menu's second item (continue): the slot names it lists. */
    private String[] continueList() throws Exception {
        // From item 0 down to item 1, continue.
        keys(Host.DOWN, Host.FIRE);
        host.waitFor("the slot list", new Host.Check() {
            public boolean ok() throws Exception {
                return host.get(host.get("GameScreen", "menuScreen"), "subScreen") != null;
            }
        });
        return (String[]) host.get(host.get(host.get("GameScreen", "menuScreen"), "subScreen"), "saveNames");
    }

    private void keys(int... codes) throws Exception {
        for (int c : codes) {
            host.key(c);
        }
    }

    /** Sets every part of the state the save holds to values that depend on k. */
    private void change(int k) throws Exception {
        Object game = game(), scene = scene(), player = host.get(scene, "player");
        // Depends on k so both runs differ: k 1 puts the player at 120,70, k 2 at 140,80.
        host.call(player, "setPosition", 100 + 20 * k, 60 + 10 * k);
        host.call(player, "setDirection", k);
        // fly mode: on for k 1 (the hero then follows the flying sword), off again for k 2
        host.set("Log", "flyUnlocked", true);
        keys(Host.STAR);
        // change(2) expects change(1) to have left flying on, so the second STAR turns it off.
        assertEquals(k == 1, host.get("MapScene", "flying"));
        // Leaves the unlock itself different between k 1 and k 2, so the snapshot shows whether
        // load restored it.
        host.set("Log", "flyUnlocked", k == 1);
        Object fs = host.get("Character", "filmState");
        host.set(fs, "current", k + 1);
        host.set(fs, "highest", k + 1);
        // snapshot prints film id 0 when no film is bound.
        host.set("HeroSprite", "film", k == 1 ? host.call("FilmInfo", "load", 2) : null);
        ((int[]) host.get(game, "roleFlags"))[2] = k;
        ((int[]) host.get(game, "enemyFlags"))[3 + k] = 1;
        ((Hashtable) host.get("Storehouse", "opened")).put("5,1," + k, "5,1," + k);
        Object inv = host.get(game, "inventory");
        host.call(inv, "addMoney", 1000 * k);
        host.call(inv, "addThings", 0, k, 2 * k);
        host.call(inv, "addEquip", 2 + k, k, k, k, 10 * k, 1);
        ((int[]) host.get(inv, "xianqiFlags"))[k] = 1;
        Object missions = host.get(game, "missions");
        host.call(missions, "acceptMission", k, 0);
        host.call(missions, "acceptMission", 100 + k, 1);
        host.call(missions, "completeMission", 100 + k);
        Object roster = host.get("Log", "roster");
        // k 1 puts role 2 in the team but out of the fight; k 2 drops it from the team, so team
        // and defaultParty differ.
        if (k == 1) {
            host.call(roster, "addToTeam", 2, scene);
            host.call(roster, "removeFromFight", 2);
        } else {
            host.call(roster, "removeFromTeam", 2);
        }
        Object role = host.call(roster, "getRole", 1);
        host.call(role, "addExp", 200 * k);
        host.call(role, "train", k);
        host.set(role, "taoId", k);
        host.call(role, "unlock", 3 + k);
        host.call(role, "addEquip", host.call(host.call("Inventory", "getItem", k), "copyWith", k, k, k, 5 * k));
        // armour and accessory: all three slots
        host.call(role, "addEquip", host.call("Inventory", "getItem", 2 + k));
        host.call(role, "addEquip", host.call("Inventory", "getItem", 5));
        Object skills = host.get(role, "battleInfo");
        host.set(skills, "points", 100 * k);
        // k 1 sets skill 0 to level 1; k 2 sets skill 1 to level 2.
        host.call(skills, "setLevel", role, k - 1, k);
        host.set(role, "hp", 10 * k);
        host.set(role, "mp", 3 * k);
    }

    private String item(Object e) throws Exception {
        // Weapons also print grade, prefix, level and wrought, so those fields take part in the
        // comparison.
        String s = " " + host.get(e, "kind") + "/" + host.get(e, "id") + "x" + host.get(e, "count");
        return host.type("Weapon").isInstance(e) ? s + "/" + host.get(e, "grade") + "/" + host.get(e, "prefixId") + "/"
                + host.get(e, "level") + "/" + host.get(e, "wrought") : s;
    }

    /**
     * Lists only non-zero entries with their index: {0, 0, 1} gives " 2=1".
     */
    private String ones(int[] flags) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < flags.length; i++) {
            b.append(flags[i] != 0 ? " " + i + "=" + flags[i] : "");
        }
        return b.toString();
    }

    /** Every part of the state the save holds, as text. */
    private String snapshot() throws Exception {
        Object game = game(), player = host.get(scene(), "player"), film = host.get("HeroSprite", "film");
        Object fs = host.get("Character", "filmState");
        // The chest keys go through a TreeSet so Hashtable order cannot change the text.
        StringBuilder b = new StringBuilder("map " + host.get("MapScene", "currentMapId") + " at " + host.get(player, "mapX")
                + "," + host.get(player, "mapY") + " dir " + host.get(player, "direction") + " fly " + host.get("MapScene",
                "flying") + host.get("Log", "flyUnlocked")
                + " film " + host.get(fs, "current") + "/" + host.get(fs, "highest") + "/"
                + (film == null ? 0 : host.get(film, "filmId")) + "\nroles" + ones((int[]) host.get(game, "roleFlags"))
                + " enemies" + ones((int[]) host.get(game, "enemyFlags")) + " boxes "
                + new TreeSet<Object>(((Hashtable) host.get("Storehouse", "opened")).keySet()));
        Object inv = host.get(game, "inventory");
        b.append("\ngold " + host.get(inv, "gold") + Arrays.toString((int[]) host.get(inv, "xianqiFlags")));
        for (Object e : (Vector) host.get(inv, "goods")) {
            b.append(item(e));
        }
        b.append("\nquests");
        for (Object m : (Vector) host.get(host.get(game, "missions"), "log")) {
            b.append(" " + host.get(m, "id") + "/" + host.get(m, "type") + "/" + host.get(m, "state"));
        }
        Object roster = host.get("Log", "roster");
        int[] team = (int[]) host.get(roster, "team");
        Object[] roles = (Object[]) host.get(roster, "roles"), sprites = (Object[]) host.get(roster, "sprites");
        b.append("\nteam " + Arrays.toString(team) + Arrays.toString((int[]) host.get(roster, "defaultParty")));
        // Team ids start at 1. Each member needs a sprite whose attribute is the very role object
        // in roles (compared by identity), not an equal copy.
        for (int id : team) {
            b.append(sprites[id - 1] == null ? " no sprite " + id : host.get(sprites[id - 1], "attribute") != roles[id - 1]
                    ? " other data " + id : "");
        }
        // Roles not yet created are null.
        for (Object r : roles) {
            if (r == null) {
                continue;
            }
            b.append("\nrole " + host.get(r, "roleId") + " lv " + host.get(r, "level") + " exp " + host.get(r, "exp")
                    + " hp " + host.get(r, "hp") + " mp " + host.get(r, "mp") + " tao " + host.get(r, "taoId") + " pts "
                    + host.get(r, "points") + Arrays.toString((int[]) host.get(r, "trained")) + " "
                    + Arrays.deepToString((int[][]) host.get(r, "values")) + " skills");
            for (Object s : (Object[]) host.get(r, "skills")) {
                b.append(" " + host.get(s, "id"));
            }
            for (Object e : (Object[]) host.get(r, "equips")) {
                b.append(e == null ? " -" : item(e));
            }
            Object set = host.get(r, "battleInfo");
            b.append(" points " + host.get(set, "points") + Arrays.toString((int[]) host.get(set, "skillLevels"))
                    + Arrays.toString((int[]) host.get(set, "stats")));
        }
        return b.toString();
    }

    /** In the game menu: the save page (from menu item 0 up three to 7), down to the slot, fire. */
    private void saveByKeys(int slot) throws Exception {
        // SOFT_LEFT opens the game menu. Three UPs wrap from item 0 to item 7, and FIRE opens the
        // save page on slot 0.
        keys(Host.SOFT_LEFT, Host.UP, Host.UP, Host.UP, Host.FIRE);
        for (int i = 0; i < slot; i++) {
            keys(Host.DOWN);
        }
        keys(Host.FIRE);
        host.waitFor("the save message", new Host.Check() {
            public boolean ok() throws Exception {
                return (Boolean) host.get(scene(), "tipShowing");
            }
        });
    }

    @Test
    public void saveFromGameMenuWritesTheSlotAndItsName() throws Exception {
        newGame();
        change(1);
        String name = (String) host.call("GameUtil", "defaultSaveName");
        saveByKeys(1);
        // The default name is read before and after the save, and either value is accepted for
        // slot 1.
        String name2 = (String) host.call("GameUtil", "defaultSaveName");
        assertEquals("保存成功", ((String[]) host.get(host.get(host.get(scene(), "dialogManager"), "request"), "lines"))[0]);
        String[] names = (String[]) host.call("RecordStoreUtil", "loadSaveNames");
        assertEquals(EMPTY, names[0]);
        assertTrue(names[1], names[1].equals(name) || names[1].equals(name2));
        assertEquals(EMPTY, names[2]);
        assertNull("slot 0 stays empty", host.call("RecordStoreUtil", "loadGame", 0));
        // Kept to tell when the second save has rewritten slot 1.
        final byte[] first = (byte[]) host.call("RecordStoreUtil", "loadGame", 1);
        // the message closes, the slot list stays on slot 1: saving again overwrites that record
        keys(Host.FIRE);
        // Makes the second record differ from the first, or the wait below would never end.
        host.call(host.get(game(), "inventory"), "addMoney", 5);
        keys(Host.FIRE);
        host.waitFor("slot 1 saved again", new Host.Check() {
            public boolean ok() throws Exception {
                return !Arrays.equals(first, (byte[]) host.call("RecordStoreUtil", "loadGame", 1));
            }
        });
        // Only slot 1 was ever written.
        assertNull(host.call("RecordStoreUtil", "loadGame", 0));
        assertNull(host.call("RecordStoreUtil", "loadGame", 2));
    }

    @Test
    public void loadInGameBringsBackEveryPart() throws Exception {
        newGame();
        change(1);
        String saved = snapshot();
        saveByKeys(0);
        // Closes the message and backs out to the free map, where change(2)'s STAR press is
        // handled.
        keys(Host.FIRE, Host.SOFT_RIGHT, Host.SOFT_RIGHT);
        // change every part again and leave for map 4 as a switch point does
        change(2);
        host.set("MapScene", "currentMapId", 4);
        host.set("MapScene", "savedX", 144);
        host.set("MapScene", "savedY", 340);
        // Leaves the map as a switch point does, so the save is loaded from a different map.
        host.call(game(), "exit");
        final Object player = host.get(scene(), "player");
        // The old player object is placed at the saved spot before the new map runs.
        host.waitFor("map 4", new Host.Check() {
            public boolean ok() throws Exception {
                return host.getInt(player, "mapY") == 340;
            }
        });
        waitForMap();
        String changed = snapshot();
        // Without a difference the final equality would not show that anything was loaded.
        assertNotEquals(saved, changed);
        // Two UPs from item 0 reach item 6, one item above the save page. The two FIREs open it
        // and load slot 0.
        keys(Host.SOFT_LEFT, Host.UP, Host.UP, Host.FIRE, Host.FIRE);
        host.waitFor("the loaded player", new Host.Check() {
            public boolean ok() throws Exception {
                // A load builds a new player, so the wait keys on the object changing.
                return host.get(scene(), "player") != player;
            }
        });
        waitForMap();
        assertEquals(saved, snapshot());
        assertFalse((Boolean) host.get("Log", "loadPending"));
    }

    @Test
    public void continueAfterRestartLoadsTheSlotNamedInTheMenu() throws Exception {
        newGame();
        change(1);
        saveByKeys(2);
        // Taken after the save, which must not change the state.
        String saved = snapshot();
        String[] names = (String[]) host.call("RecordStoreUtil", "loadSaveNames");
        // Kept across the restart and set on the new emulator, so the new MIDlet reads the records
        // the old one wrote.
        RecordStoreManager rms = MIDletBridge.getRecordStoreManager();
        host.stop();
        // a new MIDlet (new classes, so new statics) on the same memory RMS
        mainMenu();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(rms);
        assertArrayEquals(names, continueList());
        // Down to slot 2, the one saved above.
        keys(Host.DOWN, Host.DOWN, Host.FIRE);
        waitForMap();
        assertEquals(saved, snapshot());
    }

    @Test
    public void emptySlotDoesNothing() throws Exception {
        mainMenu();
        assertArrayEquals(new String[] {EMPTY, EMPTY, EMPTY}, continueList());
        // Slot 0 is empty. Nothing changes to wait for, so a fixed pause gives any load time to
        // start.
        keys(Host.FIRE);
        Thread.sleep(300);
        assertEquals("main menu's continue stays in the slot list", 1, host.getInt("GameScreen", "state"));
        assertNull(host.get("GameScreen", "game"));
        assertFalse((Boolean) host.get("Log", "loadPending"));
        newGame();
        String before = snapshot();
        // The same keys that load slot 0 in a running game.
        keys(Host.SOFT_LEFT, Host.UP, Host.UP, Host.FIRE, Host.FIRE);
        Thread.sleep(300);
        assertEquals(3, host.getInt("GameScreen", "state"));
        assertEquals("still in the menu", 2, host.getInt(scene(), "state"));
        assertFalse((Boolean) host.get("Log", "loadPending"));
        // Loading an empty slot reports false and leaves the state as it was.
        assertFalse((Boolean) host.call(game(), "load", 1));
        assertEquals(before, snapshot());
    }

    @Test
    public void dataCodecKeepsNullAndEmptyArraysApart() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        DataCodec.writeIntArray(out, null);
        DataCodec.writeIntArray(out, new int[0]);
        DataCodec.writeIntArray(out, new int[] {-1, 7});
        DataCodec.writeIntMatrix(out, null);
        DataCodec.writeIntMatrix(out, new int[0][]);
        DataCodec.writeIntMatrix(out, new int[][] {{}, {3}});
        // A trailing value shows the readers took exactly the bytes the writers wrote.
        out.writeInt(42);
        // the stream hands the payloads over at most 3 bytes a read
        DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Forces short reads, so each reader has to keep reading until its payload is
                // complete.
                return super.read(b, off, Math.min(len, 3));
            }
        });
        assertNull(DataCodec.readIntArray(in));
        assertEquals(0, DataCodec.readIntArray(in).length);
        assertArrayEquals(new int[] {-1, 7}, DataCodec.readIntArray(in));
        assertNull(DataCodec.readIntMatrix(in));
        assertEquals(0, DataCodec.readIntMatrix(in).length);
        assertEquals("[[], [3]]", Arrays.deepToString(DataCodec.readIntMatrix(in)));
        assertEquals("stream still in step", 42, in.readInt());
        assertArrayEquals(new String[0], DataCodec.decodeStrings(DataCodec.encodeStrings(new String[0])));
        assertNull(DataCodec.encodeStrings(null));
    }
}
