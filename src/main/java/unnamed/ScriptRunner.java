/*
 * Runs a cutscene script one command at a time through three public entry points: update reads and
 * runs commands, draw paints overlays and drives timed sequences, and onKey closes dialogs and the
 * cartoon. setCommand maps each keyword from ScriptReader to a numeric cmd. The fields phase, cmd,
 * step and subState together form the state machine. Phase 0 fetches the next line; phase 1 runs
 * the command, or a movement step through runStep, on every update until it sets phase back to 0;
 * phase 2 waits while draw or onKey finishes the work that subState selects. The shared counter is
 * reset on every fetch and times delays, camera moves and effect sequences, while script actors
 * live in the sprites vector and are looked up by id.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The script interpreter used for cutscenes, dialogues, and cinematics.
public final class ScriptRunner {
    // Black screen overlay flag (1 = draw the flash overlay)
    public static int blackScreen;
    
    // Script file reader
    private ScriptReader reader;
    
    // Map scene this runner is attached to
    private MapScene scene;
    
    // Active sprites (NPCs, effects, etc.)
    public Vector sprites;
    
    // Hero sprite list (party members in scenes)
    public HeroSprite[] heroes;
    
    // Hero count
    private int heroCount;
    
    // Execution phase (0=idle, 1=process script, 2=wait)
    private int phase;
    
    // Wait sub-state
    private int subState;
    
    // Current command ID
    private int cmd;
    
    // Set to 1 when the reader yields no command
    public int endFlag;
    
    // Sequence step within current command
    public int step;
    
    // Frame counter
    private int counter;
    
    // Main film ID
    private static int mainFilmId;
    
    // Active hero for movement commands
    private HeroSprite activeHero;
    
    // Two NPC sprites used in paired movement
    private ActorSprite[] actors;
    
    // Walk start tile coordinates
    private int tileX, tileY;
    
    // Movement waypoints
    private int[][] points;
    /**
     * Waypoints of the second actor in a paired walk (npcs_walk). points holds the first actor's
     * path, and moveTwoActors walks both at the same time.
     */
    private int[][] points2;
    
    // Dialogue/tip box
    private DialogBox dialog;
    
    // Box sprite (used for scene objects)
    public AnimatedLogo box;
    
    // Particle effect sprite
    private EffectSprite effect;
    
    // Skill effect animation
    private AnimatedLogo xianqiSprite;
    
    // Film event sprites
    private Vector filmSprites;
    /**
     * Runs parallel to filmSprites: entry i is {eventType, targetId} for flash i. Both vectors
     * must be added to and removed from at the same index, as addFilmAction and updateFilmSprites
     * do.
     */
    private Vector filmTargets;
    
    // Cartoon screen image
    private Image cartoonImage;
    
    // Special effect sprites (longs and fire)
    private ActorSprite longSprite;
    /**
     * Second blade of the do_sp_1 sequence (sprite id 101). startLongXiao creates it lazily beside
     * longSprite, and only updateLongXiao draws it, because it is never added to sprites.
     */
    private ActorSprite secondSprite;
    /**
     * Fire effect of do_sp_5. Unlike the blade sprites it is put on the sprites list, and
     * updateFire takes it off again and sets it to null when its animation ends.
     */
    private ActorSprite fireSprite;

    /**
     * Runs the moveNpc command. Each argument is 'type&id' with optional '&x&y', where absent
     * coordinates become 0, and each argument queues one flash through addFilmAction. For example
     * '2&7&100&50' moves actor 7, if it exists, to (100, 50), hides it and queues a flash at its
     * bottom-right corner. A field that is not a number throws NumberFormatException.
     */
    private final void addFilmEvents(String[] args) {
        String[] data;

        int eventType = 0;

        for (int i = 0; i < args.length; i++) {
             data = GameUtil.split(args[i], "&");
             eventType = Integer.parseInt(data[0]);
             int targetId = Integer.parseInt(data[1]);
             int posX = data.length > 2 ? Integer.parseInt(data[2]) : 0;
             int posY = data.length > 3 ? Integer.parseInt(data[3]) : 0;
             addFilmAction(eventType, targetId, posX, posY);
        }
    }
    
    // Creates a film action sprite based on the event type
    private final void addFilmAction(int eventType, int targetId, int posX, int posY) {
        // Each handled event type builds a fresh flash from the same shan sprite sheet at frame 0
        // and records it in the two parallel vectors; only the flash placement and what gets
        // hidden differ per type. Types other than 0, 1 and 2 add nothing.
        ActorSprite target = null;

        switch (eventType) {

            // Type 2 teleports its target under the flash. Ids 1000 and 1 mean the player: it is
            // moved to (posX, posY), hidden and covered by a flash offset by half the flash size.
            // updateFilmSprites shows it again when the flash ends.
            case 2: 
                AnimatedLogo sprite = new AnimatedLogo("/res/film/shan.sprite", "/res/film/shan.png");
                sprite.setFrame(0);
                
                if (targetId == 1000 || targetId == 1) {
                    scene.player.setPosition(posX, posY);
                    scene.player.setVisible(false);
                    sprite.setPosition(
                            scene.player.getX() + sprite.getWidth() / 2,
                            scene.player.getY() + sprite.getHeight() / 2);
                } else {
                    // Other: move specific NPC
                    ActorSprite src = findActor(targetId);
                    // Any other id is a script actor: it is moved and hidden, and the flash goes
                    // to its bottom-right corner. If no actor has the id, the flash is still
                    // queued without a position being set here.
                    if (src != null) {
                        src.setPosition(posX, posY);
                        sprite.setPosition(
                                src.getX() + src.getWidth(),
                                src.getY() + src.getHeight());
                        src.setVisible(false);
                    }
                }
                filmSprites.addElement(sprite);
                filmTargets.addElement(new int[]{eventType, targetId});
                return;
                
            // Type 1 hides its target, with the flash centred horizontally on it.
            // updateFilmSprites restores only types 0 and 2, so this target stays hidden after the
            // flash. Script actors are searched first, the player is used only for id 1000, and
            // posX and posY are not used.
            case 1:
                sprite = new AnimatedLogo("/res/film/shan.sprite",
                            "/res/film/shan.png");
                sprite.setFrame(0);
                target = null;
                target = findActor(targetId);
                
                if (target != null) {
                    // Hide target actor
                    sprite.setPosition(target.getX() + sprite.getWidth() / 2,
                            target.getY());
                    target.setVisible(false);
                } else if (targetId == 1000) {
                    // Hide player
                    sprite.setPosition(
                            scene.player.getX() + sprite.getWidth() / 2,
                            scene.player.getY() + sprite.getHeight() / 2);
                    scene.player.setVisible(false);
                }
                filmSprites.addElement(sprite);
                filmTargets.addElement(new int[]{eventType, targetId});
                return;
            // Type 0 plays the flash beside the target without hiding or moving it. For an actor
            // it sits at the actor's right edge, one flash height down; for id 1000 it sits at the
            // player's position, shifted by one flash width and one and a half flash heights.
            case 0:
                sprite = new AnimatedLogo("/res/film/shan.sprite",
                        "/res/film/shan.png");

                sprite.setFrame(0);
                target = null;
                target = findActor(targetId);
                
                if (target != null) {
                    sprite.setPosition(
                            target.getX() + target.getWidth(),
                            target.getY() + sprite.getHeight());
                } else if (targetId == 1000) {
                    sprite.setPosition(
                            scene.player.getX() + sprite.getWidth(),
                            scene.player.getY() + sprite.getHeight() + sprite.getHeight() / 2);
                }
                filmSprites.addElement(sprite);
                filmTargets.addElement(new int[]{eventType, targetId});
                return;
        }
    }
    
    // Updates all active film sprites and removes completed ones.
    private final boolean updateFilmSprites(Graphics g) {
        // Draws each flash, advances it one frame, and removes it once it reaches its last frame,
        // making types 0 and 2 visible again. count grows on every pass, including passes that
        // remove a flash, so it is zero only when filmSprites was already empty on entry.
        // Completion is therefore reported on the draw after the last flash ends.
        AnimatedLogo sprite;
        int count = 0;

        for (int i = 0; i < filmSprites.size(); i++) {
            sprite = (AnimatedLogo) filmSprites.elementAt(i);
            sprite.draw(g);
            sprite.nextFrame();
            // The flash ends once frameIndex reaches the last frame index; for a 6-frame sheet
            // that is index 5.
            if (sprite.frameIndex >= sprite.getFrameCount() - 1) {
                sprite.setVisible(false);
                ActorSprite src;
                // filmSprites loses element i before filmTargets.elementAt(i) is read. This still
                // pairs correctly because filmTargets is trimmed only after its entry has been
                // used.
                filmSprites.removeElementAt(i);
                int[] evt = (int[]) filmTargets.elementAt(i);
                
                switch (evt[0]) {
                    case 0:
                    case 2:
                        // Types 0 and 2 make the hidden actor, or the player for ids 1000 and 1,
                        // visible again when their flash ends; an id that is no actor was not hidden.
                        if (evt[1] == 1000 || evt[1] == 1) {
                            scene.player.setVisible(true);
                        } else {
                            src = findActor(evt[1]);
                            if (src != null) {
                                src.setVisible(true);
                            }
                        }
                        break;
                    default:
                        break;
                }
                
                filmTargets.removeElementAt(i);
                // Steps back so the next pass examines the element that slid into slot i after the
                // removal.
                i--;
            }
            count++;
        }
        if (count == 0) {
            return true;
        }
        return false;
    }
    
    // Creates a skill effect sprite
    private final void createXianqi(int id, int x, int y) {
        // Loads /res/film/xianqi<id>.png with a frame size equal to the whole image, places it at
        // (x, y) and sets xianqiFlags[id] to 1 in the inventory. drawFilm then draws and advances
        // it on every draw until clearXianqi runs. An id outside xianqiFlags throws
        // ArrayIndexOutOfBoundsException after the image has loaded.
        Image image = GameUtil.loadImage("/res/film/xianqi" + id + ".png");
        xianqiSprite = new AnimatedLogo(image, image.getWidth(), image.getHeight());
        xianqiSprite.setPosition(x, y);
        counter = 0;
        scene.game.inventory.xianqiFlags[id] = 1;
    }
    
    // Clears skill effect sprite
    private final void clearXianqi() {
        // Setting the reference to null is what ends the effect, because drawFilm skips a null
        // xianqiSprite. System.gc() then asks the VM to reclaim the image.
        xianqiSprite = null;
        System.gc();
    }
    
    // open the box
    private final void openBox() {
        // Switches the box made by createBox with type 0 from frame 0 to frame 1. The box must
        // already exist, or this throws NullPointerException.
        box.setFrame(1);
    }
    
    // Creates a box/object sprite in the scene
    private final void createBox(int type, int x, int y) {
        // Type 0 builds a box with 22x27-pixel frames; any other type builds a timed EffectSprite
        // from shi.png with duration 80. Both are handed to the map layer through addPending. Each
        // call replaces the previous box or effect reference, so openBox and hideBox act only on
        // the latest one.
        if (type == 0) {
           box = new AnimatedLogo(GameUtil.loadImage("/res/map/misc/box.png"), 22, 27);
            box.setPosition(x, y);
            box.setFrame(0);
            scene.mapLayer.addPending(this.box);
        } else {
            effect = new EffectSprite(GameUtil.loadImage("/res/film/shi.png"), 8, 0, -1);
            effect.duration = 80;
            effect.start();
            effect.setPosition(x, y);
            scene.mapLayer.addPending(effect);
        }
        return;
    }
    
    // Hides the box (type 0) or the effect sprite
    private final void hideBox(int type) {
        // Type 0 hides the latest box; any other type hides the latest effect, which createBox
        // must have made with a non-zero type. Neither is taken off the map layer.
        if (type == 0) {
            box.setVisible(false);
            return;
        }
        effect.setVisible(false);
    }
    
    // Removes all script actors from the map
    public final void clearActors() {
        // loadBoss calls this before a battle. Each script actor is removed from the GameMap, then
        // the list is emptied so later id lookups find nothing.
        if (sprites != null) {
            for (int i = 0; i < sprites.size(); i++) {
                ActorSprite actor = (ActorSprite) sprites.elementAt(i);
                scene.map.removeSprite(actor);
            }
        }
        sprites.removeAllElements();
    }

    // Creates a script runner tied to a map scene and script ID
    public ScriptRunner(MapScene mapScene, int id) {
        // Starts idle in phase 0 with no command. The reader is opened on the script id; heroes
        // has three slots filled by addHero, and actors has two slots used by the single and
        // paired NPC walks.
        phase = 0;
        subState = 0;
        cmd = 0;
        endFlag = 0;
        step = 0;
        scene = mapScene;
        reader = new ScriptReader(id);
        sprites = new Vector();
        heroes = new HeroSprite[3];
        actors = new ActorSprite[2];
        
        filmSprites = new Vector();
        filmTargets = new Vector();
        cartoonImage = null;
        longSprite = null;
        secondSprite = null;
        fireSprite = null;
    }
    
    // Main update — processes commands line by line from the script file.
    public final void update()
            throws IOException {
        // tickAll runs before the pause checks. Actors and heroes therefore keep animating, and
        // counter keeps rising, while the scene shows a talk or tip; only command processing
        // waits.
        tickAll();
        if (scene.talkShowing) {
            return;
        }
        if (scene.tipShowing) {
            return;
        }
        // Phase 0 fetches a line. Phase 1 runs cmd, or the current movement step, on every update
        // until one of them sets phase to 0. Phase 2 leaves the work to draw and onKey, while
        // updateWait only ticks the counter.
        switch (phase) {
            case 0:
                // Each fetch resets counter to 0, so commands timed by counter start from zero.
                // The first phase-1 update then sees 1, because tickAll increments it first.
                resetCounter();
                if (reader.isAvailable()) {

                    // For known keywords setCommand sets phase 1, or phase 2 for
                    // draw_flash_screen, so the command starts on the next update. Unknown
                    // keywords leave phase at 0.
                    if (reader.hasKeyword()) {
                        setCommand(reader.keyword);
                    } else {
                        // A line with no keyword sets endFlag and moves the reader on without
                        // running anything.
                        endFlag = 1;
                        reader.advance();
                    }
                } else {
                    endFlag = 1;
                    reader.advance();
                }
                break;
            case 1:
                // runStep does nothing while step is 0. Commands such as player_walk_to set step
                // and clear cmd, so from the next update on only the step runs, until it finishes
                // and returns phase to 0.
                runStep();

                // Every listed case falls through to default, so this switch acts as one chain of
                // ifs. A cmd of 0, which step and wait commands leave behind, matches none of them
                // and simply returns. Commands that do not set phase to 0 themselves (move_window,
                // shake_window, see_around, delay) run again on every update until their own test
                // ends them.
                switch (cmd) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13: 
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18: 
                    case 19:
                    case 20:
                    case 21:
            	    case 22:
            	    case 23:
            	    case 24:
            	    case 25:
            	    case 26:
            	    case 27:
            	    case 28:
                	case 31:
                	case 32:
            	    case 35:
                	case 36:
            	    case 37:
            	    case 38: 
                	case 39:
            	    case 40:
            	    case 42:
            	    case 47:
            	    case 48:
            	    case 49:
            	    case 50:
            	    case 51:
            	    case 52:
            	    case 53:
            	    case 54:
            	    case 55:
            	    case 56:
            	    case 57:
            	    case 58:
            	    case 59:
            	    case 60:
            	    case 61:
            	    case 62:
            	    case 63:
            	    case 64:
            	    case 65:
            	    case 66:
            	    case 69:
            	    case 70:
            	    case 71:
            	    case 72:
            	    case 76:
            	    case 77:
            	    case 78:
            	    case 79:
            	    case 81:
            	    case 82:
            	    case 83:
            	    case 84:
            	    case 85:
            	    case 86:
            	    case 87:
            	    case 88:
                	case 89:
            	    case 90:
            	    case 91:
                	case 100:
            	    case 101:
            	    case 102:
            	    case 103:
            	    case 260:
                    default:
                        if (cmd == 1) {

                            // loadPath stores the waypoints and sets step 1, so moveHeroStep walks
                            // the player on the updates that follow.
                            loadPath();
							return;
                        }

                        if (cmd == 2) {
                            // add_npc takes eight arguments: type, id, x, y, animation id, image
                            // spec, frame width and frame height. A line with fewer throws
                            // ArrayIndexOutOfBoundsException.
                            addActor(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]), Integer.parseInt(reader.args[2]), Integer.parseInt(reader.args[3]), Integer.parseInt(reader.args[4]), reader.args[5], Integer.parseInt(reader.args[6]), Integer.parseInt(reader.args[7]));
                            return;
                        }

                        if (cmd == 3) {

                            stopSprite(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]));
                            return;
                        }

                        if (cmd == 4) {

                            showRequest(reader.args);
                            return;
                        }

                        if (cmd == 5) {

                            // move_window takes target x, target y, speed and a direction code,
                            // and moves the camera one step per update until handleCamera ends it.
                            handleCamera(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]), Integer.parseInt(reader.args[2]), Integer.parseInt(reader.args[3]));
                            return;
                        }

						if (cmd == 6) {
                            // shake_window takes amplitude, speed and repeat count; panCamera does
                            // the timing.
                            panCamera(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]), Integer.parseInt(reader.args[2]));
                            return ;
                        }
						
                        if (cmd == 7) {
                            updateFace(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]));
                            return;
                        }

                        if (cmd == 8) {
                            setSpriteFace(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]));
                            return;
                        }

                        if (cmd == 9) {
                            // player_walk_to_dest records the player's current tile now. The
                            // destination is taken from this line's first two arguments, which
                            // walkStep parses again on every update.
                            captureHeroTile();
                            return;
                        }

                        if (cmd == 10) {
                            // bind_film replaces the film data that all HeroSprite instances
                            // share.
                            loadFilm(Integer.parseInt(reader.args[0]));
                            return;
                        }

                        if (cmd == 11) {
                            // add_fellow takes hero id, x, y and facing. Only three fellows fit at
                            // once; a fourth without a remove_fellow in between throws
                            // ArrayIndexOutOfBoundsException.
                            addHero(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]), Integer.parseInt(reader.args[2]), Integer.parseInt(reader.args[3]));
                            return;
                        }

                        if (cmd == 12) {
                            removeHero(Integer.parseInt(reader.args[0]));
                            return;
                        }

                        if (cmd == 13) {
                            // who_player_walk always selects the hero with role id 21 and walks it
                            // along the fixed path in moveActiveHero. Script arguments are not
                            // read.
                            selectHero(21);
                            return;
                        }

                        if (cmd == 14) {
                            selectHeroTile(21);
                            // continues into the set_face handling below
                            cmd = 15;
                        }

                        // set_face passes its three arguments (sprite id, sprite type, value) to
                        // moveSprite, which calls setMoving on the matching sprite. Phase 2 with
                        // subState 3 then makes draw call endWait, which stops every moving sprite
                        // once counter exceeds 10.
                        if (cmd == 15) {
                            moveSprite(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]), Integer.parseInt(reader.args[2]));
                            cmd = 0;
                            phase = 2;
                            step = 17;
                            subState = 3;
                            return;
                        }

                        if (cmd == 16) {
                            // set_talk stops every sprite before the talk opens. While
                            // scene.talkShowing is true, update returns early and the script
                            // waits.
                            setTalk(Integer.parseInt(reader.args[0]));
                            return;
                        }

                        if (cmd == 17) {
                            goToScene(Integer.parseInt(reader.args[0]));
                            return;
                        }

                        if (cmd == 18) {
                            // go_to_fight 编号|等级,...: the monsters of the fight
                            for (int i = 0; i < reader.args.length; i++) {
                                // GameUtil.splitInts must yield at least two values for each
                                // argument; any values after the second are ignored.
                                int[] m = GameUtil.splitInts(reader.args[i], "|");
                                BattleScene.addPendingMonster(m[0], m[1]);
                            }
                            scene.game.enterBattle();
                            phase = 0;
                            return;
                        }

                        if (cmd == 19) {
                            clearFilm();
                            return;
                        }

                        if (cmd == 20) {
                            // set_interluder turns '|' into line breaks. 'Hello|World' is shown as
                            // 'Hello', 'World', each followed by a newline, while text without '|'
                            // is passed through unchanged. showTip then waits in phase 2 for the
                            // close key.
                            String s = "";
                            // trim() runs before the split, so spaces around the whole text are
                            // dropped, but spaces around each part are kept.
                            String[] parts = GameUtil.split(reader.args[0].trim(), "|");
                            if (parts.length == 1) {
                                showTip(parts[0]);
                                return;
                            }
                            for (int i = 0; i < parts.length; i++) {
                                s = s + parts[i] + "\n";
                            }
                            showTip(s);
                            return;
                        }

                        if (cmd == 21) {
                            loadNpcGroup(Integer.parseInt(reader.args[0]));
                            return;
                        }

                        if (cmd == 22) {
                            scene.game.missions.acceptMission(Integer.parseInt(reader.args[0]), 0);
                            phase = 0;
                            return;
                        }

                        if (cmd == 23) {
                            // npc_walk takes an actor id followed by 'x|y' waypoints;
                            // prepareMoveNpc sets step 5.
                            prepareMoveNpc(Integer.parseInt(reader.args[0]));
                            return;
                        }

                        if (cmd == 24) {
                            // do_sp_1 to do_sp_5, do_sp_10 and do_sp_11 each set up an effect and
                            // enter phase 2. Their per-frame work then runs in draw, in the
                            // handler their subState selects.
                            startLongXiao();
                            return;
                        }

                        if (cmd == 25) {
                            startSpin();
                            return;
                        }

                        if (cmd == 26) {
                            startSpecial();
                            return;
                        }

                        if (cmd == 27) {
                            startShake();
                            return;
                        }

                        if (cmd == 28) {
                            startFire();
                            return;
                        }

                        if (cmd == 31) {
                            MapScene.showMapName = false;
                            phase = 0;
                            return;
                        }

                        if (cmd == 32) {
                            MapScene.showMapName = true;
                            phase = 0;
                            return;
                        }

                        if (cmd == 35) {
                            hideSprite(Integer.parseInt(reader.args[0]));
                            return;
                        }

                        if (cmd == 36) {
                            // set_window clamps only the right and bottom edges, so that a 240x320
                            // view fits the map. With map width 800 and x 700, cameraX becomes 800
                            // - 240 = 560. Values below 0 are kept as given.
                            MapScene.cameraX = Integer.parseInt(reader.args[0]);
                            MapScene.cameraY = Integer.parseInt(reader.args[1]);
                            if (MapScene.cameraX + 240 > scene.getMapWidth()) {
                                MapScene.cameraX = -240 + scene.getMapWidth();
                            }
                            if (MapScene.cameraY + 320 > scene.getMapHeight()) {
                                MapScene.cameraY =  -320 + scene.getMapHeight();
                            }
                            phase = 0;
                            return;
                        }

                        if (cmd == 37) {
                            // do_sp_10 and do_sp_11 enter fly mode and leave the rest to draw:
                            // fightSequence for the first, endFightWait for the second.
                            startBossFight();
                            return;
                        }

                        if (cmd == 38) {
                            // Sets the static flag that makes drawFilm paint the backdrop first on
                            // every draw. No code in this class sets it back to 0.
                            blackScreen = 1;
                            phase = 0;
                            return;
                        }
                        
                        if (cmd == 39) {
                            startSkillFight();
                            return;
                        }

                        if (cmd == 40) {
                            // hide_all_role treats every argument as an id to hide among scene
                            // NPCs and script actors; the player and heroes are not searched.
                            int[] is = new int[reader.args.length];
                            for (int i = 0; i < is.length; i++) {
                                is[i] = Integer.parseInt(reader.args[i]);
                            }
                            hideSprites(is);
                            return;
                        }

                        if (cmd == 42) {
                            String[] args;
                            String[] args2;
                            // set_all_face takes up to three '|' fields per argument (sprite id,
                            // sprite type, value) for moveSprite. Absent fields stay 0, and a
                            // fourth field throws ArrayIndexOutOfBoundsException. All moves start
                            // together, then the same endWait phase as set_face stops them.
                            int[][] moves = new int[(args = reader.args).length][3];
                            for (int i = 0; i < args.length; i++) {
                                args2 = GameUtil.split(args[i], "|");
                                for (int j = 0; j < args2.length; j++) {
                                    moves[i][j] = Integer.parseInt(args2[j]);
                                }
                            }
                            moveSprites(moves);
                            cmd = 0;
                            phase = 2;
                            step = 17;
                            subState = 3;
                            return;
                        }

                        if (cmd == 47) {
                            // set_player_pos shows the player at (x, y); set_player_pos_ex further
                            // down places it the same way but hides it.
                            scene.player.setVisible(true);
                            scene.player.setPosition(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 48) {
                            // delay N ends on the first update where counter exceeds N. counter is
                            // 0 after the fetch and 1 on the first phase-1 update, so delay 3 ends
                            // on the fourth update. countTick wraps after 1000, so an N of 1000 or
                            // more is never exceeded.
                            if (counter > Integer.parseInt(reader.args[0])) {
                                phase = 0;
                                return;
                            }
                            return;
                        }

                        if (cmd == 49) {
                            scene.game.missions.completeMission(Integer.parseInt(reader.args[0]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 50) {
                            // npcs_walk reads both paths and sets step 20; moveTwoActors then
                            // walks the pair.
                            setupSpriteTargets();
                            return;
                        }

                        if (cmd == 51) {
                            String[] args = reader.args;
                            String[] pair;
                            for (int i = 0; i < args.length; i++) {
                                pair = GameUtil.split(args[i], "|");
                                // roles_turn takes 'id|face' per argument, applied through
                                // setSpriteFace, which also sets phase 0 on each call.
                                setSpriteFace(Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
                            }
                            phase = 0;
                            return;
                        }

                        if (cmd == 52) {
                            MapScene.flying = true;
                            scene.startFlyMode();
                            phase = 0;
                            return;
                        }

                        if (cmd == 53) {
                            scene.animFrame = 0;
                            phase = 0;
                            return;
                        }

                        if (cmd == 54) {
                            setActorPositions();
                            return;
                        }

                        if (cmd == 55) {
                            showNpcList();
                            return;
                        }

                        if (cmd == 56) {
                            scene.player.setVisible(false);
                            scene.player.setPosition(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 57) {
                            Log.roster.addToTeam(Integer.parseInt(reader.args[0]), scene);
                            phase = 0;
                            return;
                        }

                        if (cmd == 58) {
                            scene.endFlyMode();
                            phase = 0;
                            return;
                        }

                        if (cmd == 59) {
                            scene.changeState(2, 0, -1);
                            phase = 0;
                            return;
                        }

                        if (cmd == 60) {
                            scene.player.roleData.setPoint(Integer.parseInt(reader.args[0]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 61) {
                            // add_eq passes six numbers straight to the inventory: id, grade,
                            // prefix id, level, wrought and count.
                            addEquip(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]), Integer.parseInt(reader.args[2]), Integer.parseInt(reader.args[3]), Integer.parseInt(reader.args[4]), Integer.parseInt(reader.args[5]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 62) {
                            addThings(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]), Integer.parseInt(reader.args[2]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 63) {
                            // fight_boss loads /res/boss<arg>.txt, enters battle and takes all
                            // script actors off the map.
                            loadBoss(reader.args[0]);
                            phase = 0;
                            return;
                        }

                        // close_weather, open_weather and set_weather only finish, so scripts
                        // using them move straight on.
                        if (cmd == 64) {
                            phase = 0;
                            return;
                        }

                        if (cmd == 65) {
                            phase = 0;
                            return;
                        }

                        if (cmd == 66) {

                            phase = 0;
                            return;
                        }

                        if (cmd == 69) {
                            // in_fight_team_sp takes a hero id, then '|'-separated equipment ids
                            // that addHeroFromTeam equips at level 0.
                            String[] args = GameUtil.split(reader.args[1], "|");
                            int[] is = new int[args.length];
                            for (int i = 0; i < is.length;
                                    i++) {
                                is[i] = Integer.parseInt(args[i]);
                            }
                            addHeroFromTeam(Integer.parseInt(reader.args[0]), is);
                            return;
                        }

                        if (cmd == 70) {
                            removeFromFight(Integer.parseInt(reader.args[0]));
                            return;
                        }

                        if (cmd == 71) {
                            Log.roster.removeFromTeam(Integer.parseInt(reader.args[0]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 72) {

                            Log.roster.addToFight(Integer.parseInt(reader.args[0]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 76) {
                            Log.flyUnlocked = true;
                            phase = 0;
                            return;
                        }

                        if (cmd == 77) {
                            InputGuard.mode = 2;
                            InputGuard.lock(1);
                            phase = 0;
                            return;
                        }

                        if (cmd == 78) {
                            scene.game.inventory.addMoney(Integer.parseInt(reader.args[0]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 79) {
                            // Each '&' part of the first argument becomes one line of the timed
                            // request.
                            showTimedRequest(GameUtil.split(reader.args[0], "&"));
                            return;
                        }

                        if (cmd == 81) {
                            if (scene.npcs != null) {
                                // Hides every scene NPC; each entry of scene.npcs must be
                                // non-null.
                                for (int i = 0; i < scene.npcs.length; i++) {
                                    scene.npcs[i].setVisible(false);
                                }
                            }
                            phase = 0;
                            return;
                        }

                        if (cmd == 82) {
                            // learnSkill takes a role id, then '|'-separated skill ids, each
                            // passed to unlock on that role.
                            String[] skillIds = GameUtil.split(reader.args[1], "|");
                            RoleData role = Log.roster.getRole(Integer.parseInt(reader.args[0]));
                            for (int i = 0; i < skillIds.length; i++) {
                                role.unlock(Integer.parseInt(skillIds[i]));
                            }
                            phase = 0;
                            return;
                        }

                        if (cmd == 83) {
                            // addBox takes type, x and y; createBox decides what each type builds.
                            createBox(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]), Integer.parseInt(reader.args[2]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 84) {
                            openBox();
                            phase = 0;
                            return;
                        }

                        if (cmd == 85) {
                            // addXianQi takes an effect id and a position; from then on the effect
                            // is drawn by drawFilm.
                            createXianqi(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]), Integer.parseInt(reader.args[2]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 86) {
                            clearXianqi();
                            phase = 0;
                            return;
                        }

                        if (cmd == 87) {
                            hideBox(Integer.parseInt(reader.args[0]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 88) {
                            removeGoods(Integer.parseInt(reader.args[0]), Integer.parseInt(reader.args[1]), Integer.parseInt(reader.args[2]));
                            phase = 0;
                            return;
                        }

                        if (cmd == 89) {
                            // moveNpc queues the flashes and waits in subState 12. There draw runs
                            // updateFilmSprites each frame and resets the state once every flash
                            // has ended.
                            addFilmEvents(reader.args);
                            phase = 2;
                            subState = 12;
                            cmd = 0;
                            step = 0;
                            return;
                        }

                        if (cmd == 90) {
                            // addYuanSheng accepts role ids 1 to 4; any other id only prints a
                            // message. The next two arguments go to setLevel on that role's
                            // battleInfo.
                            int i = Integer.parseInt(reader.args[0]);
                            RoleData role;
                            if (i > 0 && i < 5) {
                                role = Log.roster.getRole(i);
                                role.battleInfo.setLevel(role, Integer.parseInt(reader.args[1]), Integer.parseInt(reader.args[2]));
                            } else {
                                System.out.println("Role id  > role team length");
                            }
                            phase = 0;
                            return;
                        }

                        if (cmd == 91) {
                            String text = reader.args[0];
                            // blankTipEx shows its dialog over a black screen, which draw paints
                            // in subState 91; onKey closes it with key 18.
                            dialog = new DialogBox();
                            dialog.show(text, GameUtil.dialogLeft, 40, 160 - GameUtil.dialogOffset, 160, 280);
							phase = 2;
                            cmd = 0;
                            subState = 91;
                            return;
                        }

                        if (cmd == 100) {
                            int i = Integer.parseInt(reader.args[0]);
                            int j = Integer.parseInt(reader.args[1]);
                            // set_action gives the first actor with the id the chosen animation,
                            // from frame 0 and in state 4. Later actors with the same id are left
                            // alone.
                            for (int k = 0; k < sprites.size(); k++) {
                                ActorSprite actor;
                                if ((actor = (ActorSprite) sprites.elementAt(k)).getId() == i) {
                                    actor.setAnim(j);
                                    actor.setFrame(0);
                                    actor.setState((byte) 4);
                                    break;
                                }
                            }
                            phase = 0;
                            return;
                        }

                        if (cmd == 101) {
                            // bind_mainFilm loads the id last passed to setMainFilmId. That field
                            // is static and so shared by all runners.
                            loadFilm(mainFilmId);
                            return;
                        }

                        if (cmd == 102) {
                            String s = "";
                            String[] parts = GameUtil.split(reader.args[0].trim(), "|");
                            if (parts.length == 1) {
                                showTip(parts[0]);
                            } else {
                                for (int i = 0; i < parts.length; i++) {
                                    s = s + parts[i] + "\n";
                                }
                                showTip(s);
                            }
                            // Overrides the subState 2 that showTip set, so draw uses
                            // drawSkipFlash, which draws the backdrop through drawAreaAlpha
                            // instead of drawArea. onKey treats 13 the same as 2.
                            subState = 13;
                            return;
                        }

                        if (cmd == 103) {
                            int i = Integer.parseInt(reader.args[0]);
                            if (i > 0 && i < 5) {
                                RoleData role = Log.roster.getRole(i);
                                // add_YS_Point sets the role's battle points directly, for ids 1
                                // to 4 only.
                                role.battleInfo.points = Integer.parseInt(reader.args[1]);
                            } else {
                                System.out.println("Role id  > role team length");
                            }
                            phase = 0;
                            return;
                        }

                        if (cmd == 260) {
                            // do_sp_26: on success loadCartoon enters phase 2 with subState 260.
                            // If the image fails to load, the command stays current and is tried
                            // again on the next update.
                            loadCartoon();
                            return;
                        }
                        return;
                }

            case 2:
                // Only ticks the counter; the waiting work itself happens in draw and onKey.
                updateWait();
        }
    }
    
    // Draws the runner overlay (skip indicator, bars, dialog)
    public final void draw(Graphics g) {
        String[] args;
        // drawFilm runs on every draw before the subState switch, so the backdrop, script actors
        // and skill effect lie under any overlay drawn below.
        drawFilm(g);
        switch (subState) {
            // subState picks the per-frame handler for phase 2 commands; 0 and unknown values draw
            // nothing more. Several handlers end their command from inside draw by resetting
            // phase, cmd, subState and step, so these sequences advance only as often as draw is
            // called.
            case 2: 
                drawSkip(g);
                return;
            case 13:
                drawSkipFlash(g);
                return;
            case 91:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("跳过", 230, 310, 40);
                dialog.draw(g, 0xffffff);
                return;
                
            case 10:
                fightSequence(g);
                return;
            case 11: 
                endFightWait(g);
                return;
				
            case 1:
                // draw_flash_screen's three arguments are the two bar colours and the period. The
                // test for the end is an equality at 50: in phase 2 counter rises by two per
                // update from 0 (once in tickAll, once in updateWait), so it takes even values.
                args = reader.args;
                drawFrameBars(g, GameUtil.parseInt(args[0]), GameUtil.parseInt(args[1]), GameUtil.parseInt(args[2]));
                if (counter == 50) {
                    phase = 0;
                    return;
                }
                break;

            case 3:
                endWait(g);
                return;

            case 4:
                updateLongXiao(g);
                return;

            case 5:
                updateSpin(g);
                return;

            case 6:
                updateShake(g);
                return;

            case 7:
                updateFire(g);
                break;

			case 9:
                updateSpecial(g);
                return;
				
            case 12:
                // Once updateFilmSprites reports the list empty, the target list is cleared and
                // the runner returns to fetching lines.
                if (updateFilmSprites(g)) {
                    filmTargets.removeAllElements();
                    phase = 0;
                    cmd = 0;
                    subState = 0;
                    step = 0;
                }
                break;

            case 260:
                drawCartoon(g);
                return;
        }
        
    }
    
    // Sets the current command based on keyword from reader
    private final void setCommand(String key) {
        // Every keyword starts its command in phase 1 with subState cleared, and the branches
        // below only choose cmd. The numbers are matched by the dispatch in update, so a keyword
        // and its number must change in both places together.
        subState = 0;
        phase = 1;
        // draw_flash_screen is the one keyword that skips phase 1: it goes straight to the
        // subState 1 frame-bar wait in draw.
        if (key.equals("draw_flash_screen")) {
            subState = 1;
            phase = 2;
            cmd = 0;
            return;
        }
        if (key.equals("set_interluder")) {
            cmd = 20;
            return;
        }
        if (key.equals("player_walk_to")) {
            cmd = 1;
            return;
        }
        if (key.equals("add_npc")) {
            cmd = 2;
            return;
        }
        if (key.equals("role_stop")) {
            cmd = 3;
            return;
        }
		if (key.equals("tip")) {
            cmd = 4;
            return;
        }

		if (key.equals("blankTip")) {
            cmd = 102;
            return;
        }

		if (key.equals("blankTipEx")) {
            cmd = 91;
            return;
        }		

		if (key.equals("move_window")) {
            cmd = 5;
            return;
        }
		if (key.equals("shake_window")) {
            cmd = 6;
            return;
        }
		if (key.equals("see_around"))
        {
		        cmd = 7;
		        return;
        }
		if (key.equals("role_turn")) {
            cmd = 8;
            return;
        }
        if (key.equals("player_walk_to_dest")) {
            cmd = 9;
            return;
        }
        if (key.equals("bind_film")) {
            cmd = 10;
            return;
        }
        if (key.equals("bind_mainFilm")) {
            cmd = 101;
            return;
        }
        if (key.equals("add_fellow")) {
            cmd = 11;
            return;
        }
        if (key.equals("remove_fellow")) {
            cmd = 12;
            return;
        }
		if (key.equals("who_player_walk")) {
            cmd = 13;
            return;
        }
        if (key.equals("who_player_walk_dest")) {
            cmd = 14;
            return;
        }
		if (key.equals("set_face")) {
            cmd = 15;
            return;
        }
		if (key.equals("set_talk")) {
            cmd = 16;
            return;
        }
		if (key.equals("go_to_sence")) {
            cmd = 17;
            return;
        }
		if (key.equals("release_film")) {
            cmd = 19;
            return;
        }
		if (key.equals("add_all_npc")) {
            cmd = 21;
            return;
        }
		if (key.equals("accept_main_mission")) {
            cmd = 22;
            return;
        }
		if (key.equals("npc_walk")) {
            cmd = 23;
            return;
        }
		if (key.equals("do_sp_1")) {
            cmd = 24;
            return;
        }

		if (key.equals("do_sp_26")) {
            cmd = 260;
            return;
        }		
		
		if ( key.equals("do_sp_2"))
        {
		        cmd = 25;
		        return;
        }
		if ( key.equals("do_sp_3"))
        {
		        cmd = 26;
		        return;
        }
		if ( key.equals("do_sp_4"))
        {
		        cmd = 27;
		        return;
        }
		if ( key.equals("do_sp_5"))
        {
		        cmd = 28;
		        return;
        }
		if ( key.equals("close_map_name"))
        {
		        cmd = 31;
		        return;
        }
		if ( key.equals("open_map_name"))
        {
		        cmd = 32;
		        return;
        }
		if ( key.equals("hide_role"))
        {
		        cmd = 35;
		        return;
        }
		if ( key.equals("set_window"))
        {
		        cmd = 36;
		        return;
        }
		if ( key.equals("do_sp_10"))
        {
		        cmd = 37;
		        return;
        }
		if ( key.equals("black_screen"))
        {
		        cmd = 38;
		        return;
        }

		if ( key.equals("do_sp_11"))
        {
		        cmd = 39;
		        return;
        }
		if ( key.equals("hide_all_role"))
        {
		        cmd = 40;
		        return;
        }
		if ( key.equals("hide_all_mapNpc"))
        {
		        cmd = 81;
		        return;
        }		
		if ( key.equals("learnSkill"))
        {
		        cmd = 82;
		        return;
        }

		if ( key.equals("addBox"))
        {
		        cmd = 83;
		        return;
        }
		if ( key.equals("openBox"))
        {
		        cmd = 84;
		        return;
        }
		if ( key.equals("addXianQi"))
        {
		        cmd = 85;
		        return;
        }
		if ( key.equals("removeBox"))
        {
		        cmd = 87;
		        return;
        }
		if ( key.equals("removeGoods"))
        {
		        cmd = 88;
		        return;
        }		
		if ( key.equals("moveNpc"))
        {
		        cmd = 89;
		        return;
        }		
		
		if ( key.equals("addYuanSheng"))
        {
		        cmd = 90;
		        return;
        }

		if ( key.equals("add_YS_Point"))
        {
		        cmd = 103;
		        return;
        }		
		
		if ( key.equals("set_all_face"))
        {
		        cmd = 42;
		        return;
        }
		if ( key.equals("set_player_pos"))
        {
		        cmd = 47;
		        return;
        }
		if ( key.equals("delay"))
        {
		        cmd = 48;
		        return;
        }
				
		if ( key.equals("over_mission"))
        {
		        cmd = 49;
		        return;
        }

		if ( key.equals("npcs_walk"))
        {
		        cmd = 50;
		        return;
        }		
		if ( key.equals("roles_turn"))
        {
		        cmd = 51;
		        return;
        }
		if ( key.equals("load_pet"))
        {
		        cmd = 52;
		        return;
        }
		if ( key.equals("repaint_black"))
        {
		        cmd = 53;
		        return;
        }
		if ( key.equals("set_npcs_pos"))
        {
		        cmd = 54;
		        return;
        }
		if ( key.equals("show_npcs"))
        {
		        cmd = 55;
		        return;
        }
		if ( key.equals("set_player_pos_ex"))
        {
		        cmd = 56;
		        return;
        }
		if ( key.equals("in_team"))
        {
		        cmd = 57;
		        return;
        }
		if ( key.equals("release_pet"))
        {
		        cmd = 58;
		        return;
        }
		if ( key.equals("go_to_fight"))
        {
		        cmd = 18;
		        return;
        }
		if ( key.equals("go_to_ui"))
        {
		        cmd = 59;
		        return;
        }
		if ( key.equals("set_point"))
        {
		        cmd = 60;
		        return;
        }
		if ( key.equals("add_eq"))
        {
		        cmd = 61;
		        return;
        }		
		if ( key.equals("add_things"))
        {
		        cmd = 62;
		        return;
        }
		if ( key.equals("fight_boss"))
        {
		        cmd = 63;
		        return;
        }
		if ( key.equals("close_weather"))
        {
		        cmd = 64;
		        return;
        }
		if ( key.equals("open_weather"))
        {
		        cmd = 65;
		        return;
        }
		if ( key.equals("set_weather"))
        {
		        cmd = 66;
		        return;
        }
		if ( key.equals("in_fight_team_sp"))
        {
		        cmd = 69;
		        return;
        }
		if ( key.equals("out_fight_team"))
        {
		        cmd = 70;
		        return;
        }
		if ( key.equals("out_team"))
        {
		        cmd = 71;
		        return;
        }		
		if ( key.equals("in_fight_team"))
        {
		        cmd = 72;
		        return;
        }		
		if ( key.equals("open_pet"))
        {
		        cmd = 76;
		        return;
        }
		if ( key.equals("back_menu"))
        {
		        cmd = 77;
		        return;
        }
		if ( key.equals("add_money"))
        {
		        cmd = 78;
		        return;
        }		
		if ( key.equals("set_action"))
        {
		        cmd = 100;
		        return;
        }		
        // An unknown keyword is printed and dropped. phase goes back to 0 and cmd keeps its old
        // value, which phase 0 never reads.
        System.out.println("-************************");
		System.out.println("-*******Error Key --" + key + "*******");
		System.out.println("-***********************");
		
        phase = 0;
    }
    
    // Increments the frame counter (wraps at 1000)
private final void countTick() {
        // Wraps to 0 once it passes 1000, so counter stays between 0 and 1000 and timed tests
        // above 1000 are never met.
        counter++;
        if (counter > 1000) {
            counter = 0;
        }
    }
    
    // Resets the frame counter
    private final void resetCounter() {
        counter = 0;
    }
    
    // Runs the current movement sub-step (path walking, pair movement, etc.)
    private final void runStep() {
        // Step codes: 1 player waypoints (player_walk_to), 2 player tile walk
        // (player_walk_to_dest), 3 fixed hero path, 4 hero tile walk, 5 single actor waypoints
        // (npc_walk), 20 paired actors (npcs_walk). Each ends by setting step and phase to 0. Any
        // other step, including the 17 set by set_face, does nothing.
        switch (step) {
            case 1:
                moveHeroStep();
                return;
            case 2:
                walkStep();
                return;
            case 3:
                moveActiveHero();
                return;
            case 4:
                activeHeroStep();
                return;
            case 5:
                moveNpcStep();
                return;
            case 20:
                moveTwoActors();
                return;
        }
    return;
    }
    
    // Advances the counter and animates actors and heroes
private final void tickAll() {
        countTick();
        // Actors advance one animation frame every update whatever the phase, so they keep moving
        // during talks and waits.
        animateSprites();
        updateHeroes();
    }
    
    // Updates the runner during wait phases (dialog, move, etc.)
private final void updateWait() {
        // tickAll already ticked once this update, so in phase 2 counter rises by two per update.
        // With step 6 it would rise by three, but no command in this class sets step 6.
        tick();
        switch (step) {
            case 6:
            counter++;
        }
    }
    
    // Alternate counter tick (same logic as countTick)
private final void tick() {
        countTick();
    }
    
    // Steps animation on all registered sprites
private final void animateSprites() {
        if (sprites.isEmpty()) {
            return;
        }
        // The fire effect is on this list while it plays, so it is advanced here as well as drawn
        // by updateFire.
        for (int i = 0; i < sprites.size(); i++) {
            ((ActorSprite) sprites.elementAt(i)).nextFrame();
        }
    }
    
    // Updates all active hero sprites (path walking, animation)
private final void updateHeroes() {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] != null) {
                heroes[i].update();
            }
        }
    }
    
    // Step 1: move player along pre-defined waypoint path.
private final void moveHeroStep() {
        // The player's update runs before its state is forced to 5 on each update. moveAlong
        // returns true once the last waypoint is reached; then state 4 is set and the runner goes
        // back to fetching lines.
        scene.player.update();
        scene.player.setState((byte) 5);
        if (scene.player.moveAlong(points)) {
            scene.player.setState((byte) 4);
            phase = 0;
            step = 0;
        }
    }
    
    // Step 2: move player toward a target tile position.
private final void walkStep() {
        // The destination is parsed from the current line on every update, so reader.args must
        // still belong to player_walk_to_dest while this step runs. walkTo gets mode 0 when
        // canMoveTo(tileX, tileY, x, y) succeeds, otherwise mode 1, and either way the step ends
        // when walkTo returns true.
        int x = Integer.parseInt(reader.args[0]);
        int y = Integer.parseInt(reader.args[1]);
        scene.player.update();
        scene.player.setState((byte) 5);
        if (scene.player.canMoveTo(tileX, tileY, x, y)) {
            if (scene.player.walkTo(tileX, tileY, x, y, 0)) {
                phase = 0;
                step = 0;
                return;
            }
        } else if (scene.player.walkTo(tileX, tileY, x, y, 1)) {
            phase = 0;
            step = 0;
        }
    }
    
    // Waits until a timeout (counter > 10), then stops all sprites
private final void endWait(Graphics g) {
        // Gives moves started by set_face or set_all_face until counter exceeds 10. Then it stops
        // the player, every hero and every script actor still moving, and resets the whole state.
        // counter is not reset when these commands start, so the wait is measured from the fetch
        // of the line.
        if (counter > 10) {
            if (scene.player.moving) {
                scene.player.setMoving(false, -1);
            }

            int i = 0;

            for (i = 0; i < heroes.length; i++) {
                if (heroes[i] != null && heroes[i].moving) {
                    heroes[i].setMoving(false, -1);
                }
            }

            for (i = 0; i < sprites.size(); i++) {
                if (((ActorSprite) sprites.elementAt(i)).moving) {
                    ((ActorSprite) sprites.elementAt(i)).setMoving(false, -1);
                }
            }

            
            cmd = 0;
            phase = 0;
            subState = 0;
            step = 0;
        }
        
    }
    
    // Handles keyboard input while the runner is waiting for dialog input.
    public final void onKey(int key) {
        // Keys matter only in phase 2. In the dialog waits (subStates 2, 13 and 91), only key code
        // 18 closes the dialog and resumes the script. In the cartoon (260), any key code from 1
        // to 19 ends it and resets the state.
        switch (phase) {
            case 2:
                switch (subState) {
                    case 2:
                    case 13:
                    case 91:
                        if (key == 18) 
                        {
                            dialog.close();
                            phase = 0;
                            return;
                        } 
						return;
                    case 260:
                        if ((key >= 1 && key <= 19)) {
                            phase = 0;
                            cmd = 0;
                            subState = 0;
                            step = 0;
                        } 
						return;
                }

				return ;
        }
        
    }
    
    // Adds an actor/sprite to the scene from parsed parameters
    private final void addActor(int type, int id, int x, int y, int animId, String imgPath, int frameW, int frameH) {
        // The type selects how the sprite is built and where its images come from. Types 0 and 10
        // use /res/npc/<image> with the given frame size, and type 10 starts hidden with kind 1.
        // Types 1 and 5 take 'image|sprite' full paths, types 2 and 20 take 'image|sprite' names
        // under /res/npc/, types 3 and 4 load /res/fight/hero/<name>.png and .sprite, and type 30
        // loads a skill sprite. Only types 0 and 10 use frameW and frameH.
        ActorSprite sprite = null;
        
        switch (type) {
            case 0:
            sprite = new ActorSprite(scene, id, x, y, animId, 0,
                ActorSprite.loadImage("/res/npc/" + imgPath),
                frameW, frameH,
                null, null, 
                0, 0, 
                null);
                if(imgPath.equals("npc106.png")||imgPath.equals("npc109.png"))
                {
                    sprite.collidable=false;
                }
                break;
        case 1:
            // Type 1 expects 'image|sprite' with full paths; a spec without '|' throws
            // ArrayIndexOutOfBoundsException on parts[1].
            String[] parts = GameUtil.split(imgPath, "|");
            sprite = new ActorSprite(scene, id, x, y, animId, 0,
                ActorSprite.loadImage(parts[0]),
                parts[1],
                null, null, 
                0, 
                0,
                null);
            break;
                
            case 2:
                String[] files = GameUtil.split(imgPath, "|");
                sprite = new ActorSprite(scene, id,
                    x, y, animId,
                    ActorSprite.loadImage("/res/npc/" + files[0]),
                    "/res/npc/" + files[1]);
                break;
            case 3:
            	// 添加战斗的角色
                String name = imgPath;
                // For fight roles, these ids load the NPCf007 image, and ids 44, 50 and 79 load
                // the NPCf010 sprite file, instead of the names given. Id 44 takes both
                // substitutions, while id 45 takes only the image and keeps the script's sprite
                // file.
                if(id==44||	id==45||id==46||id==53||id==104||id==105||id==62||id==63||id==78)	
              	{
	        		name="NPCf007";
			}
                String spriteName = imgPath;
                if(id==44||id==50||id==79)	
              	{
	        		spriteName="NPCf010";
        		}
                sprite = new ActorSprite(scene, id,
                    x, y,
                    ActorSprite.loadImage("/res/fight/hero/" + name + ".png"),
                    "/res/fight/hero/" + spriteName + ".sprite");
                sprite.setAnim(animId);
                sprite.fightStyle = true;
                
                if(imgPath.equals("NPCf012"))
                {
                    sprite.collidable=false;
                }
                break;
            case 4: 
                sprite = new ActorSprite(scene, id,
                    x, y, ActorSprite.loadImage("/res/fight/hero/" + imgPath + ".png"),
                    "/res/fight/hero/" + imgPath + ".sprite");
                sprite.setAnim(animId);
                sprite.fightStyle = true;
                // Type 4 fight sprites start hidden with kind 1; show_npcs can make them visible.
                sprite.setVisible(false);
                sprite.kind=1;
                break;
        
                case 5:
            parts = GameUtil.split(imgPath, "|");
            sprite = new ActorSprite(scene, id,
                x, y, animId, ActorSprite.loadImage(parts[0]), parts[1]);
            sprite.setAnim(0);
            sprite.setVisible(false);
                break;
            case 10:
                sprite = new ActorSprite(scene, id,
                    x, y, animId, 0,
                    ActorSprite.loadImage("/res/npc/" + imgPath),
                    frameW, frameH, 
                    null, null, 
                    0,
                    0, 
                    null);
                sprite.setVisible(false);
                sprite.kind=1;
                break;
		case 20:
                    files = GameUtil.split(imgPath, "|");
                    sprite = new ActorSprite(scene, id,
                            x, y, animId,
                            ActorSprite.loadImage("/res/npc/" + files[0]),
                            "/res/npc/" + files[1]);
                    sprite.setAnim(animId);
                break;
            case 30:
                sprite = new ActorSprite(scene, id,
                    x, y, 	
                    ActorSprite.loadImage("/res/fight/skill/" + imgPath + ".png"),
                    "/res/fight/skill/" + imgPath + ".sprite");
                sprite.setAnim(0);
                sprite.setFrame(3);
                sprite.collidable=false;
                break;
        }
        // Register sprite on map and in actor list
        scene.map.addSprite(sprite);
        sprites.addElement(sprite);
        phase = 0;
    }
    
    // Stops the player, heroes and script actors before a talk starts
private final void stopAllSprites() {
        // Puts every figure into state 4 before a talk. Fight-style actors are set back to frame 0
        // instead of having their state changed.
        if (scene.player != null) {
            scene.player.setState((byte) 4);
        }
        int i;
        for (i = 0; i < heroes.length; i++) {
            if (heroes[i] != null) {
                heroes[i].setState((byte) 4);
            }
        }
        for (i = 0; i < sprites.size(); i++) {
            if (sprites.elementAt(i) != null) {
                ActorSprite sprite;
                if (!(sprite = (ActorSprite) sprites.elementAt(i)).fightStyle) {
                    
                    sprite.setState((byte) 4);
                } else {
                    sprite.setFrame(0);
                }
            }
        }
    }
    
    // Stops a sprite; group 0 is player/heroes, group 1 is script actors
private final void stopSprite(int group, int spriteId) {
        // In group 0, id 10 is the player; any other id stops every hero with that role id. Group
        // 1 stops every script actor with the id, not just the first. Other groups only finish the
        // command.
        switch (group) {
            case 0:
                if (spriteId == 10) {
                    scene.player.setState((byte) 4);
                    break;
                }
                for (int i = 0; i < heroes.length; i++) {
                    if (heroes[i] != null && heroes[i].getRoleId() == spriteId) {
                        heroes[i].setState((byte) 4);
                    }
                }
                break;
            case 1:
                for (int i = 0; i < sprites.size(); i++) {
                    if (((ActorSprite) sprites.elementAt(i)).getId() == spriteId) {
                        ((ActorSprite) sprites.elementAt(i)).setState((byte) 4);
                    }
                }
                break;
        }
        phase = 0;
    }
    
    // Shows a script request (dialog) on the scene
private final void showRequest(String[] args) {
        // tip: every argument becomes one line of the request, shown with mode 1 and style 2.
        DialogRequest request;
        (request = new DialogRequest()).lines = args;
        request.mode = 1;
        request.style = 2;
        scene.showDialog(request);
        phase = 0;
    }
    
    // Shows a timed script request on the scene
private final void showTimedRequest(String[] args) {
        DialogRequest request;
        (request = new DialogRequest()).lines = args;
        // Same as showRequest, but with mode 5, style 1 and a duration of 2000 set on the request.
        request.mode = 5;
        request.style = 1;
        request.duration = 2000;
        scene.showDialog(request);
        phase = 0;
    }
    
    // Reads the player's waypoint path from the script arguments
    private final void loadPath() {
        // Each argument is 'x|y' read by GameUtil.splitInts; arguments '120|80' and '200|80' give
        // points {{120, 80}, {200, 80}}. cmd is cleared so the dispatch stops running, and step 1
        // drives moveHeroStep on later updates.
        int[][] points;
        String[] args;
        points = new int[(args = reader.args).length][];
        for (int i = 0; i < args.length; i++) {
            points[i] = GameUtil.splitInts(args[i], "|");
        }
        this.points = points;
        
        step = 1;
        cmd = 0;
    }

    // Draws the backdrop, the skip label and the dialog text
private final boolean drawSkip(Graphics g) {
        
        Log.painter.drawArea(g, 0, 0, 240, 320);
        g.setColor(0xffffff);
        g.drawString("跳过", 230, 310, 40);
        // Returns what DialogBox.draw reports; draw does not use the result.
        return dialog.draw(g, 0xffffff);
    }

/**
 * Like drawSkip, but the backdrop is drawn with drawAreaAlpha using Backdrop.maskAlpha; it serves
 * blankTip in subState 13.
 */
private final boolean drawSkipFlash(Graphics g) {
        
        Log.painter.drawAreaAlpha(g, 0, 0, 240, 320,0,Backdrop.maskAlpha);

        g.setColor(0xffffff);
        g.drawString("跳过", 230, 310, 40);
        return dialog.draw(g, 0xffffff);
    }

    // Draws animated frame bar effects (scrolling strips)
private final void drawFrameBars(Graphics g, int color1, int color2, int speed) {
        // The previous colour is restored at the end, so later drawing is unaffected. speed must
        // be non-zero, because counter % speed chooses the pattern.
        int origColor = g.getColor();
        
        // When counter is divisible by speed, a full frame is drawn in color1: 40-pixel bars at
        // top and bottom and 30-pixel bars at the sides. Otherwise the bars use color2 and change
        // with counter. At counter 26 the top bar is 20 + 6 = 26 high, the bottom bar starts at y
        // 294, the left bar is 15 + 11 = 26 wide and the right bar starts at x 214.
        if (counter % speed == 0) {
            g.setColor(color1);
            g.fillRect(0, 0, 240, 40);
            g.fillRect(0, 280, 240, 40);
            g.fillRect(0, 0, 30, 320);
            g.fillRect(210, 0, 30, 320);
        } else {
            g.setColor(color2);
            g.fillRect(0, 0, 240, 20 + counter % 20);
            g.fillRect(0, 300 - counter % 20, 240, 40);
            g.fillRect(0, 0, 15 + counter % 15, 320);
            g.fillRect(225 - counter % 15, 0, 30, 320);
        }
        g.setColor(origColor);
    }
    
    // Handles camera scrolling (left/right/up/down/diagonal)
private final void handleCamera(int targetX, int targetY, int speed, int direction) {
        // Direction codes: 1 x increases, 3 x decreases, 2 y increases, 4 y decreases, 5 both
        // increase, 6 x increases and y decreases, 7 x decreases and y increases, 8 both decrease.
        // Each call makes one moveCamera step of speed, and the command ends once the camera has
        // reached or passed the target; diagonal moves end as soon as either axis gets there. Any
        // other code does nothing, so the command repeats.
        switch (direction) {
        case 1:
            if (MapScene.cameraX < targetX) {
                scene.moveCamera(speed, 0);
                // Moves toward larger x or y also stop at the map's far edge, where the 240x320
                // view would leave the map, even if the target lies further on.
                if ((MapScene.cameraX) >= ((scene.getMapWidth()) - 240)) {
                    phase = 0;
                    return;
                }
                break;
            }
            phase = 0;
            return;
        case 3:
            if (MapScene.cameraX > targetX) {
                scene.moveCamera(-speed, 0);
                return;
            }
            phase = 0;
            return;
        case 2:
            if (MapScene.cameraY < targetY) {
                scene.moveCamera(0, speed);
                if ((MapScene.cameraY) >= ((scene.getMapHeight()) - 320)) {
                    phase = 0;
                    return;
                }
                break;
            }
            phase = 0;
            return;
        case 4:
            if (MapScene.cameraY > targetY) {
                scene.moveCamera(0, -speed);
                return;
            } else {
                phase = 0;
            }
            return;
        case 5:
            if (MapScene.cameraX < targetX && MapScene.cameraY < targetY) {
                scene.moveCamera(speed, speed);
                return;
            } else {
                phase = 0;
            }
            return;
        case 6:
            if (MapScene.cameraX < targetX && MapScene.cameraY > targetY) {
                scene.moveCamera(speed, -speed);
                return;
            } else {
                phase = 0;
            }
            return;
        case 7:
            if (MapScene.cameraX > targetX && MapScene.cameraY < targetY) {
                scene.moveCamera(-speed, speed);
                return;
            }
            phase = 0;
            break;
        case 8:
            if (MapScene.cameraX > targetX && MapScene.cameraY > targetY) 
            {
                scene.moveCamera(-speed, -speed);
                return;
            }
            else 
            {
                phase = 0;
            }
            return;
        }
    return;
    }
    
    // Pans camera left/right in a zigzag pattern
private final void panCamera(int amplitude, int speed, int repeat) {
        // Passes twice speed to moveCamera, to the right when counter is divisible by amplitude
        // and to the left otherwise; with amplitude 2 the moves alternate. The command ends when
        // counter equals repeat * amplitude exactly. counter rises by one per phase-1 update, so
        // amplitude 4 and repeat 5 end at counter 20. amplitude must be non-zero.
        if ((counter %amplitude) == 0) {
            scene.moveCamera(speed * 2, 0);
        } else {
            scene.moveCamera(-speed * 2, 0);
        }
        if ((counter) == (repeat * amplitude))  {
            phase = 0;
        }
    }
    
    // Turns the player around in steps (see_around)
private final void updateFace(int roleId, int mode) {
        // Only mode 0 is handled. For role id 10 the player turns through faces 3, 1, 2 and 0 at
        // counters 10, 20, 30 and 40; any other id just waits. The command ends from counter 41.
        switch (mode) {
            case 0:
                if (roleId == 10) {
                    switch (counter) {
                        case 10:
                            scene.player.setFace(3);
                            break;
                        case 20:
                            scene.player.setFace(1);
                            break;
                        case 30:
                            scene.player.setFace(2);
                            break;
                        case 40:
                            scene.player.setFace(0);
                            break;
                    }
                }
                if (counter >= 41) {
                    phase = 0;
                }
                break;
        }
    }
    
    // Sets facing direction on a sprite
private final void setSpriteFace(int spriteId, int face) {
        // The player matches by its role id or by 1000. Otherwise a scene NPC with the id takes
        // precedence over script actors. For a script actor, fight-style sprites take the face
        // value as an animation index and others use setFace, and only the first match changes. An
        // id found nowhere changes nothing.
        if (scene.player.getRoleId() == spriteId || spriteId == 1000) {
            scene.player.setFace(face);
        } else if (scene.findNpc(spriteId) == null) {
            for (int i = 0; i < sprites.size(); i++) {
                ActorSprite sprite;
                if ((sprite = (ActorSprite) sprites.elementAt(i)).getId() == spriteId) {
                if (sprite.fightStyle) {
                        sprite.setAnim(face);

                    } else {
                     sprite.setFace(face);
                    }
                    break;
                }
            }
        } else {
            scene.findNpc(spriteId).setFace(face);
        }
    phase = 0;
    }
    
    // Stores the player's tile as the walk start
    private final void captureHeroTile() {
        tileX = scene.player.getTileX();
        tileY = scene.player.getTileY();

            // Step 2 makes walkStep walk from this tile to the destination read from the same
            // line.
            step = 2;
            cmd = 0;
    }
    
    // Loads the film data with the given ID
    private final void loadFilm(int filmId) {
        // HeroSprite.film is static, so every hero sprite sees the new film. The previous one is
        // dropped before System.gc() runs.
        HeroSprite.film = FilmInfo.load(filmId);
          phase = 0;
        System.gc();
    }
    
/**
 * Fills the slot at heroCount and then increments it, so heroes stay packed from index 0;
 * removeHero recomputes heroCount after compacting. The hero's RoleData is loaded fresh for
 * heroId, and the sprite is added to the GameMap.
 */
private final void addHero(int heroId, int x, int y, int face) {
        (heroes[heroCount] = new HeroSprite(scene, heroId)).roleData=RoleData.load(heroId);
        heroes[heroCount].setPosition(x, y);
        heroes[heroCount].setFace(face);
        heroCount++;
        scene.map.addSprite(heroes[heroCount - 1]);
        phase = 0;

        return;
    }
    
/**
 * The id must belong to a hero in heroes; with no match, hero stays null and release() throws
 * NullPointerException.
 */
private final void removeHero(int heroId) {
        int i, j;
        HeroSprite hero = null;
        for (i = 0; i < heroes.length; i++) {
            if (heroes[i] != null && heroes[i].getRoleId() == heroId) {
                hero = heroes[i];
                heroes[i] = null;
            }
        }
        hero.release();
        scene.map.removeSprite(hero);
        // Each inner pass walks down from the top and swaps any non-null entry with the slot below
        // it. After three passes the remaining heroes sit at the front, though not always in their
        // old order: [A, null, C] ends as [C, A, null].
        for (i = heroes.length - 1; i >= 0; i--) {
            for (j = heroes.length - 1; j > 0; j--) {
                if (heroes[j] != null) {
                    hero = heroes[j];
                    heroes[j] = heroes[j - 1];
                    heroes[j - 1] = hero;
                }
            }
        }
        // The scan runs downward and the last assignment wins, so heroCount becomes the lowest
        // empty index: 2 for [C, A, null].
        for (i = heroes.length - 1; i >= 0; i--) {
            if (heroes[i] == null) {
                heroCount = i;
            }
        }
        
        phase = 0;
    }
    
    // Selects the hero that walks the fixed path
    private final void selectHero(int heroId) {
        // The last hero with the role id becomes activeHero; if none matches, activeHero keeps its
        // previous value. Step 3 then walks it.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] != null && heroes[i].getRoleId() == heroId) {
                activeHero = heroes[i];
            }
        }
        step = 3;
        cmd = 0;
    }
    
    // Walks the active hero along a fixed path
    private final void moveActiveHero() {
        // The path is fixed at (130, 100) then (200, 100). Like moveHeroStep, it forces state 5 on
        // each update and finishes when moveAlong reports the end.
        activeHero.update();
        activeHero.setState((byte) 5);
        if (activeHero.moveAlong(new int[][]{{130, 100}, {200, 100}})) {
            step = 0;
            phase = 0;
        }
    }
    
    // Selects a hero and stores its tile as the walk start
    private final void selectHeroTile(int heroId) {
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i] != null && heroes[i].getRoleId() == heroId) {
                    activeHero = heroes[i];
                }
            }
        // activeHero must be set, either by this search or by an earlier selection, before its
        // tile is read.
        tileX = activeHero.getTileX();
        tileY = activeHero.getTileY();
        step = 4;
        cmd = 0;
    }
    
    // Walks the active hero toward its destination tile
    private final void activeHeroStep() {
        activeHero.update();
        activeHero.setState((byte) 5);
        // The destination is fixed: tile (10, 10) with mode 0 when canMoveTo allows it, otherwise
        // tile (15, 10) with mode 1.
        if (activeHero.canMoveTo( tileX,tileY, 10, 10)) {
            if (activeHero.walkTo( tileX,tileY, 10, 10, 0)) {
                phase = 0;
                step = 0;
            }
        } else if (activeHero.walkTo(tileX,tileY, 15, 10, 1)) {
            phase = 0;
            step = 0;
            
        }
    }
    
    // Triggers a walking animation on actor sprites from script parameters
    private final void moveSprite(int spriteId, int spriteType, int targetTile) {
        // Sprite type 0 addresses the party: id 1 means the player, and any other id the last hero
        // with that role id, so activeHero must then be non-null. Type 1 addresses every script
        // actor with the id. The third value goes to setMoving unchanged.
        switch (spriteType) {
            case 0:
                if (spriteId == 1) {
                    scene.player.setMoving(true, targetTile);
                } else {
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i] != null && heroes[i].getRoleId() == spriteId) {
                            activeHero = heroes[i];
                        }
                    }
                    activeHero.setMoving(true, targetTile);
                }
                return;
            case 1:
                for (int i = 0; i < sprites.size(); i++) {
                    if (((ActorSprite) sprites.elementAt(i)).getId() == spriteId) {
                        ((ActorSprite)sprites.elementAt(i)).setMoving(true, targetTile);
                    }
                }
        }
        return;
    }
    
    // Sets movement target for multiple sprites at once
    private final void moveSprites(int[][] moves) {
        // Each row is {sprite id, sprite type, value}, applied in order.
        for (int i = 0; i < moves.length; i++) {
            moveSprite(moves[i][0], moves[i][1], moves[i][2]);
        }
    }
    
    // Transitions to another map scene
    private final void goToScene(int sceneId) {
        // The map id is static on MapScene, so reloadScene picks up the new map; switchState(1,
        // -1, -1) then changes the scene state.
        MapScene.currentMapId = sceneId;
        scene.game.reloadScene();
        scene.switchState( 1, -1, -1);
        phase = 0;
    }
    
    // Clears all film data from runner memory
    private final void clearFilm() {
        // Drops the film shared by all hero sprites; System.gc() asks the VM to reclaim it.
        HeroSprite.film = null;
        phase = 0;
        System.gc();
    }
    
    // Stops all sprites and starts the given talk
    private final void setTalk(int dialogId) {
        // Sprites are stopped first so nothing keeps walking under the talk. update then pauses
        // for as long as scene.talkShowing is true.
        stopAllSprites();
        scene.startTalk(dialogId, 1);
        phase = 0;
    }
    
    // Shows a dialog box with the given text
    private final void showTip(String text) {
        // A new DialogBox is made for each tip. subState 2 makes draw show it through drawSkip
        // until onKey receives key 18.
        dialog = new DialogBox();

        // The only difference from blankTipEx's call to show is the fourth argument: 20 here,
        // against 160 minus GameUtil.dialogOffset there.
        dialog.show(text, GameUtil.dialogLeft,40, 20, 160, 280);
        phase = 2;
        subState = 2;
        cmd = 0;
    }
    
    // Draws the black screen overlay if set, then all script actors and the skill effect
    private final void drawFilm(Graphics g) {
        if (blackScreen == 1) {
             Backdrop.drawBackdrop(g);
        }

        for (int i = 0; i < sprites.size(); i++) {
            ((ActorSprite) sprites.elementAt(i)).paint(g);
        }
        // The skill effect advances one frame per draw, while script actors advance once per
        // update in tickAll.
        if (xianqiSprite != null) {
            xianqiSprite.draw(g);
            xianqiSprite.nextFrame();
        }
		
    }
    
    // Loads a group of NPC sprites and adds them to the scene
    private final void loadNpcGroup(int groupId) {
        // Each NPC of the group joins sprites, so id lookups, animation and drawFilm all reach it.
        ActorSprite[] npcs = ActorSprite.loadGroup(scene,groupId);
        for (int i = 0; i < npcs.length; i++) {
            sprites.addElement(npcs[i]);
            // The GameMap draws and sorts the body (the map layer would draw only the face bubble)
            scene.map.addSprite(npcs[i]);
        }
        
        phase = 0;
    }
    
    // Finds a registered sprite by ID in the sprite list.
private final ActorSprite findActor(int id) {
        // Returns the first match; later actors with the same id are never returned.
        for (int i = 0; i < sprites.size(); i++) {
            if (((ActorSprite) sprites.elementAt(i)).getId() == id) {
                return (ActorSprite) sprites.elementAt(i);
            }
        }
        return null;
    }
    
    // Selects an actor and reads its waypoint path (npc_walk)
    private final void prepareMoveNpc(int spriteId) {
        // The last actor with the id becomes actors[0]; if none matches, actors[0] keeps whatever
        // an earlier walk left there.
        int i;
        int[][] newPoints;
        for (i = 0; i < sprites.size(); i++) {
            if (((ActorSprite) sprites.elementAt(i)).getId() == spriteId) {
                actors[0] = (ActorSprite) sprites.elementAt(i);
            }
        }
        // args[0] is the actor id; point i - 1 comes from args[i].
        newPoints = new int[reader.args.length - 1][2];
        for (i = 1; i < reader.args.length; i++) {
            String[] s = GameUtil.split(reader.args[i], "|");
            for (int j = 0; j < s.length; j++) {
                newPoints[i - 1][j] = Integer.parseInt(s[j]);
            }
        }
        this.points = newPoints;
        step = 5;
        cmd = 0;
    }
    
/**
 * Walks actors[0] along points on each update, calling prepareMove and forcing state 5. The step
 * ends when moveAlong reports the last waypoint reached.
 */
private final void moveNpcStep() {
        actors[0].prepareMove();
        actors[0].setState((byte) 5);
        if (actors[0].moveAlong(points)) {
            step = 0;
            phase = 0;
        }
    }
    
private final void hideSprite(int spriteId) {
        int i;
        
        // Id 1000, or the player's role id, hides only the player. Any other id hides the first
        // match among scene NPCs, heroes and script actors each, so one id can hide up to three
        // sprites.
        if (spriteId != 1000 &&scene.player.getRoleId() != spriteId) {
            
            if (scene.npcs != null) {
                for (i = 0; i < scene.npcs.length; i++) {
                    if (scene.npcs[i].getId() == spriteId) {
                        scene.npcs[i].setVisible(false);
                        break;
                    }
                }
            }

            for (i = 0; i < heroes.length; i++) {
                if (heroes[i] != null && heroes[i].getRoleId() == spriteId) {
                    heroes[i].setVisible(false);
                    break;
                }
            }

            for (i = 0; i < sprites.size(); i++) {
                if (((ActorSprite) sprites.elementAt(i)).getId() == spriteId) {
                    ((ActorSprite) sprites.elementAt(i)).setVisible(false);
                    break;
                }
            }
        } else {
            scene.player.setVisible(false);
        }
        phase = 0;
    }
    
private final void hideSprites(int[] spriteIds) {
        int i;
        int j;
        
        // Unlike hideSprite, every match for each id is hidden, and the player and heroes are not
        // searched.
        if (scene.npcs != null) {
            for (i = 0; i < spriteIds.length; i++) {
                for (j = 0; j < scene.npcs.length; j++) {
                    if (scene.npcs[j].getId() == spriteIds[i]) {
                        scene.npcs[j].setVisible(false);
                    }
                }
            }
        }
        
        if (sprites.size() != 0) {
            for (i = 0; i < spriteIds.length; i++) {
                for (j = 0; j < sprites.size(); j++) {
                    if (((ActorSprite) sprites.elementAt(j)).getId() == spriteIds[i]) {
                        ((ActorSprite) sprites.elementAt(j)).setVisible(false);
                    }
                }
            }
        }
        
        phase = 0;
    }
    
/**
 * Enters fly mode and restarts counter from zero, so fightSequence in draw can time its four
 * action phases.
 */
private final void startBossFight() {
        scene.startFlyMode();
        MapScene.flying = true;
        counter = 0;
        subState = 10;

        phase = 2;
        cmd = 0;
        step = 0;
    }
	
/**
 * Same setup as startBossFight, but draw runs endFightWait. That keeps showing fly action 13 while
 * the player's posX is above 160, and ends fly mode once it is not.
 */
private final void startSkillFight() {
        scene.startFlyMode();
        MapScene.flying = true;
        counter = 0;
        subState = 11;

        phase = 2;
        cmd = 0;
        step = 0;
    }	
	
private final void endFightWait(Graphics g) {
	
        System.out.println(counter);
        if(scene.player.posX>160)
        	{
                MapScene.flyMode.showAction(13);
                return ;
        }
        
        scene.endFlyMode();

        phase = 0;
        cmd = 0;
        subState = 0;
        step = 0;
}

private final void fightSequence(Graphics g) {
	
        System.out.println(counter);
        // Four 20-tick phases of fly actions 16, 13, 15 and 14; fly mode ends at counter 80.
        if(counter<20)
            {
            MapScene.flyMode.showAction(16);
            return ;
        }
        else if(counter>=20&&counter<40)
            {
            MapScene.flyMode.showAction(13);
            return ;
        }
        else if(counter>=40&&counter<60)
            {
            MapScene.flyMode.showAction(15);
            return ;
        }
        else if(counter>=60&&counter<80)
            {
            MapScene.flyMode.showAction(14);
            return ;
        }
        // From counter 80 on, fly mode ends and the runner resets. With counter rising by two per
        // update in phase 2, that is about 40 updates.
        scene.endFlyMode();

        phase = 0;
        cmd = 0;
        subState = 0;
        step = 0;
}

private final void loadCartoon() {
        try {
            // The image is kept in cartoonImage for drawCartoon; the state changes only after
            // createImage succeeds.
            cartoonImage = Image.createImage("/res/film/cartoon.png");
            subState = 260;
            phase = 2;
            cmd = 0;
            step = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
/**
 * Both blades are created once and reused on later calls. They stay hidden and off the sprites
 * list, so only updateLongXiao draws them. counter is reset so the timing in draw starts from
 * zero.
 */
private final void startLongXiao() {
        if (longSprite == null) {
            longSprite = new ActorSprite(scene, "/res/fight/skill/longs.sprite",
                ActorSprite.loadImage("/res/fight/skill/dao.png"),
                100);
            longSprite.setPosition(570, 130);
            longSprite.setAnim(0);
            longSprite.setVisible(false);
            longSprite.collidable=false;
        }
        if (secondSprite == null) {
            secondSprite = new ActorSprite(scene, "/res/fight/skill/longs.sprite",
                ActorSprite.loadImage("/res/fight/skill/dao.png"),
                101);
            secondSprite.setPosition(570, 200);
            secondSprite.setAnim(0);
            secondSprite.setVisible(false);
            secondSprite.collidable=false;
        }
        counter = 0;
        subState = 4;
        phase = 2;
        cmd = 0;
        step = 0;
    }
    
private final void drawCartoon(Graphics g) {
        // Clears the screen, then centres the image vertically: a 200-pixel-high image is drawn at
        // y (320 - 200) / 2 = 60.
        g.setColor(-16777216);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(cartoonImage, 0, (320 - cartoonImage.getHeight()) / 2, 0);
    }
    
/**
 * Timeline by counter. cameraY drops by 5 when counter % 5 is 0 or 1 and rises by 5 when it is 2
 * or 3, which cancels out over any five consecutive values. At 20 the blades are shown. After 30
 * they advance and are drawn until the first blade's last frame. After 40 the first blade is
 * hidden, kind 81 and 82 actors switch to animation 4, and the command ends once checkActorsDone
 * reports them finished.
 */
private final void updateLongXiao(Graphics g) {

        if ((counter %5) == 2 || (counter %5) == 3) {
            MapScene.cameraY = MapScene.cameraY + 5;
        }
        if ((counter %5) == 0 || (counter %5) == 1) {
            MapScene.cameraY = MapScene.cameraY - 5;
        }
        
        if (counter > 10) {
            
            if (counter == 20) {
                if(!longSprite.started){
                    longSprite.setVisible(true);
                    secondSprite.setVisible(true);
                    secondSprite.setRepeat(2);
                }
                return;
		} else {
                    // Frames advance only when counter is divisible by 3. At two counts per update
                    // that happens at multiples of 6, so the blades step every third update.
                    if (counter > 30 &&longSprite.frameIndex < longSprite.getFrameCount() - 1) {
                        if ((counter %3) == 0) {
                            longSprite.nextFrame();
                            secondSprite.nextFrame();
                            secondSprite.setRepeat(2);
				}
                        longSprite.drawFrame(g);
                        secondSprite.drawFrame(g);
			return;
                    } else if (counter > 40) {
			
                        if (longSprite.started) {
                             longSprite.setVisible(false);
                             hideLongXiaoTargets();
                    	System.out.println("---longXiao setVisable is false!--time : " + counter);
                        }
                       // The command stays in subState 4 until checkActorsDone returns true, so at
                       // least one kind 81 or 82 actor must be on the list for the sequence to
                       // end.
                       if (!checkActorsDone(4, 11)) {
                        return;
                       }

                         System.out.println("end time : " + counter);
                         phase = 0;
	             cmd = 0;
	             subState = 0;
                         step = 0;
					 }	
                }
        }
    }
    
/**
 * Switches every script actor of kind 81 or 82 to animation 4; checkActorsDone later examines the
 * same kinds.
 */
private final void hideLongXiaoTargets() {
        int i;
        for (i = 0; i < sprites.size(); i++) {

            ActorSprite actor = (ActorSprite) sprites.elementAt(i);
            if (actor.kindId == 81 ||actor.kindId == 82) {
                actor.setAnim( 4);
            }
        }
    }
    
/**
 * Moves each kind 81 or 82 actor that has reached its last frame on to animation anim. The result
 * reflects only the last such actor in the list, and is false when there is none.
 */
private final boolean checkActorsDone(int id, int anim) {
        boolean result = false;
        for (int i = 0; i < sprites.size(); i++) {

			ActorSprite actor = (ActorSprite) sprites.elementAt(i);
			if (actor.kindId == 81 || actor.kindId == 82) {
				if (actor.frameIndex >= actor.getFrameCount() - 1) {
					actor.setAnim(anim);
					result = true;
				} else {
					result = false;
				}
			}
		}

                return result;
    }
    
/**
 * Resets counter; updateSpin then plays in draw until counter passes 100.
 */
private final void startSpin() {
        counter = 0;
        subState = 5;

        phase = 2;
        cmd = 0;
        step = 0;
    }
    
/**
 * Camera bob with period 10: cameraY drops by 5 at counter % 10 of 0 or 1 and rises by 5 at 5 or
 * 6. Up to counter 10, actor 47 is kept on animation 11. After 50, finished kind 81 and 82 actors
 * move to animation 9; at 80, actor 47 switches to animation 9; after 100 the command ends.
 */
private final void updateSpin(Graphics g) {

        if ((counter %10) == 5 || (counter %10) == 6) {
            MapScene.cameraY = MapScene.cameraY + 5;
        }
        if ((counter %10) == 0 || (counter %10) == 1) {
            MapScene.cameraY = MapScene.cameraY - 5;
        }

        if (counter > 10) {
            if (counter == 50) {
                return;
            }
            if (counter > 50) {
                checkActorsDone(11, 9);
                if (counter == 80) {
                    ActorSprite actor = findActor(47);
                    if (actor != null) {
                        actor.setAnim(9);
                    }
                    return;
                }

                if (counter > 100) {
                    phase = 0;
                    cmd = 0;
                    subState = 0;
                    step = 0;
                    return;
                }
            }
        } else {
            ActorSprite actor = findActor(47);
            if (actor != null) {
                actor.setAnim(11);
            }
        }
    }
    
/**
 * longSprite is built with the spLongX sprite only when it is null, and updateSpecial sets it back
 * to null at the end. Position, animation 1, repeat 2 and frame 0 are applied on every start.
 */
private final void startSpecial() {
        if (sprites == null) {
            sprites = new Vector();
        }
        if (longSprite == null) {
            longSprite = new ActorSprite(scene, "/res/fight/skill/spLongX.sprite",
                ActorSprite.loadImage("/res/fight/skill/dao.png"),
                102);
            longSprite.setVisible(false);
            longSprite.collidable = false;
        }
        longSprite.setPosition(110, 255);
        longSprite.setAnim(1);
        longSprite.setRepeat(2);
        longSprite.setFrame(0);
        
        counter = 0;

                phase = 2;
        cmd = 0;
        step = 0;
        subState = 9;
    }
    
/**
 * The camera shakes 6 pixels each way with period 4 throughout, and the blade advances on every
 * third count. For the first 10 counts the blade is shown and actor 17 is on animation 1. Once the
 * blade's last frame is reached, kind 81 and 82 actors switch to animation 4, the blade hides and
 * actor 17 returns to animation 0. After counter 130 the blade is released and the runner resets.
 */
private final void updateSpecial(Graphics g) {

        if (counter % 4 < 2) {
            scene.moveCamera( 0,-6);
            } else {
           scene.moveCamera(0,  6);
    }
        if (counter %3 == 0) {
            longSprite.nextFrame();
        }
        longSprite.drawFrame(g);
        ActorSprite target;
        if (counter < 10) {
            longSprite.setVisible(true);
            target = findActor(17);
            if (target != null) {
                target.setAnim( 1);
            }
        } else if ((longSprite.frameIndex >= longSprite.getFrameCount() - 1)) {
            hideLongXiaoTargets();

            longSprite.setVisible(false);
            target = findActor(17);
            if (target != null) {
                target.setAnim( 0);
            }
        }
        
        checkActorsDone(12, 9);
        
        if (counter > 130) {
            longSprite = null;
            System.gc();

			phase = 0;
            cmd = 0;
            subState = 0;
            step = 0;
		}
    }
	
/**
 * counter is not reset here, so the shake length is measured from the fetch of the line;
 * updateShake ends it after counter 80.
 */
private final void startShake() {
        if (sprites == null) {
            sprites = new Vector();
        }
        
        phase = 2;
        cmd = 0;
        step = 0;
        subState = 6;
    }
    
private final void updateShake(Graphics g) {

        // Besides the shake, finished kind 81 and 82 actors are moved on to animation 9 on every
        // draw.
        if (counter % 4 < 2) {
            scene.moveCamera(0, -6);
        } else {
            scene.moveCamera( 0,6);
    }

        checkActorsDone(11, 9);
        if (counter > 80) {

            System.gc();

            phase = 0;

            cmd = 0;
            subState = 0;

            step = 0;
}

    }
    
 /**
  * fireSprite is built once at (160, 225) and put on sprites, so drawFilm paints it and tickAll
  * advances it on each update while it plays.
  */
 private final void startFire() {
        if (sprites == null) {
            sprites = new Vector();
        }
        if (fireSprite == null) {
            fireSprite = new ActorSprite(scene, "/res/fight/skill/fire.sprite",
                ActorSprite.loadImage("/res/fight/skill/dao.png"),
                104);
            fireSprite.setAnim(0);
            fireSprite.setPosition(160, 225);
            fireSprite.collidable=false;
            sprites.addElement(fireSprite);
        }
        
        phase = 2;
        cmd = 0;
        step = 0;
        subState = 7;
    }
    
/**
 * The effect ends when frameIndex reaches the last frame index. The sprite is then removed from
 * sprites, so neither drawFilm nor actor lookups see it any longer.
 */
private final void updateFire(Graphics g) {
        fireSprite.drawFrame(g);
        if (fireSprite.frameIndex >= fireSprite.getFrameCount() - 1) {
            sprites.removeElement(fireSprite);
            fireSprite = null;

            System.gc();

            phase = 0;
            cmd = 0;
            subState = 0;
            step = 0;
        }
    }
    
    // Creates a hero with the given equipment and adds it to the team
private final void addHeroFromTeam(int heroId, int[] equipIds) {
        // Builds a hero outside this runner's heroes array. Each equipment id is looked up in
        // Inventory and added at level 0 before load() runs, then the hero is handed to the
        // roster. A null equipIds adds no equipment.
        int i;
        HeroSprite hero = new HeroSprite(scene, heroId);
        hero.roleData=RoleData.load(heroId);
        if (equipIds != null) {
            for (i = 0; i < equipIds.length; i++) {
                // Inventory.getItem must return an item for every id, because withLevel is called
                // on its result.
                hero.roleData.addEquip(Inventory.getItem(equipIds[i]).withLevel(0));
            }
        }
        
        hero.load();
        Log.roster.addHero(hero);
        phase = 0;
    }
    
    // Removes a role from the fight team
private final void removeFromFight(int roleId) {
        Log.roster.removeFromFight(roleId);
        phase = 0;
    }
    
    // Reads waypoint paths for two actors (npcs_walk)
private final void setupSpriteTargets() {
        // Each of the two arguments is 'id#x|y#x|y...'. For example, '5#10|20#30|20' gives actor 5
        // the points {{10, 20}, {30, 20}}. Every point needs both fields; any further fields are
        // ignored.
        String[] s = GameUtil.split(reader.args[0], "#");
        String[] s2 = GameUtil.split(reader.args[1], "#");
        String[] pair;
        int i = 0;
        int j = 0;
        i = Integer.parseInt(s[0]);
        j = Integer.parseInt(s2[0]);
        int[][] newPoints2;
        int[][] newPoints;
        // Each path has one point fewer than it has '#' fields, because field 0 is the id; a
        // string holding only the id gives an empty path.
        newPoints = new int[s.length - 1][2];
        newPoints2 = new int[s2.length - 1][2];
        for (int k = 1; k < s.length; k++) {
            pair = GameUtil.split(s[k], "|");
            newPoints[k - 1][0] = Integer.parseInt(pair[0]);
            newPoints[k - 1][1] = Integer.parseInt(pair[1]);
        }
        for (int k = 1; k < s2.length; k++) {
            pair = GameUtil.split(s2[k], "|");
            newPoints2[k - 1][0] = Integer.parseInt(pair[0]);
            newPoints2[k - 1][1] = Integer.parseInt(pair[1]);
        }
        // The first id is tested before the second, so if both ids are equal only actors[0] is
        // assigned. A slot whose id matches no actor keeps the sprite from an earlier walk.
        for (int k = 0; k < sprites.size(); k++) {
            if (((ActorSprite) sprites.elementAt(k)).getId() == i) {
                actors[0] = (ActorSprite) sprites.elementAt(k);
            } else if (((ActorSprite) sprites.elementAt(k)).getId() == j) {
                actors[1] = (ActorSprite) sprites.elementAt(k);
            }
        }
        this.points = newPoints;
        points2 = newPoints2;
        step = 20;
        cmd = 0;
    }
    
private final void moveTwoActors() {
        // prepareMove and state 5 are applied again to both actors on every update, as moveNpcStep
        // does for one actor.
        actors[0].prepareMove();
        actors[1].prepareMove();
        actors[0].setState((byte) 5);
        actors[1].setState((byte) 5);
        // The non-short-circuit & makes both actors step on every update, even after one has
        // arrived. With && the second actor would not advance whenever the first returned false.
        // paused is cleared only once both have finished.
        if (actors[0].moveAlong(points) & actors[1].moveAlong(points2)) {
            actors[0].paused = false;
            actors[1].paused = false;

			step = 0;

			phase = 0;
        }
    }
    
private final void setActorPositions() {

        int i;
        String[] args;
        args = reader.args;
        
        // Each argument is 'id|x|y'; every script actor with that id moves there, and ids with no
        // actor are ignored.
        for (i = 0; i < args.length; i++) {
            String[] s = GameUtil.split(args[i], "|");
            for (int j = 0; j < sprites.size(); j++) {
                if (((ActorSprite) sprites.elementAt(j)).getId() == Integer.parseInt(s[0])) {
                    ((ActorSprite) sprites.elementAt(j)).setPosition(Integer.parseInt(s[1]), Integer.parseInt(s[2]));
                }
            }
        }
        phase = 0;
    }
    
private final void showNpcList() {

        String[] ids = reader.args;
        for (int i = 0; i < ids.length; i++) {
            for (int j = 0; j < sprites.size(); j++) {
                if (((ActorSprite) sprites.elementAt(j)).getId() == Integer.parseInt(ids[i])) {
                    ((ActorSprite) sprites.elementAt(j)).setVisible(true);
                    
                    phase = 0;

                    return ;
                }
            }

            if (scene.npcs != null && scene.npcs.length > 0) {

                if (scene.npcs[0].getId() == Integer.parseInt(ids[i])) {
                    scene.npcs[0].setVisible(true);
                }

                phase = 0;

                return ;
            }
        }

        phase = 0;
    }
    
private final void addEquip(int id, int grade, int prefixId, int level, int wrought, int count) {
        // Passes the values straight to the inventory; the dispatch in update sets phase 0
        // afterwards, as it does for addThings and removeGoods.
        scene.game.inventory.addEquip(id, grade, prefixId, level, wrought, count);
    }
    
private final void addThings(int kind, int id, int count) {
        scene.game.inventory.addThings(kind, id, count);
    }
    
private final void removeGoods(int kind, int id, int count) {
        scene.game.inventory.removeGoods(kind, id, count);
    }
    
private final void loadBoss(String fileName) {
        // fileName is appended as it stands, so '3' loads /res/boss3.txt. Script actors are taken
        // off the map after the battle has been entered.
        BattleScene.load("/res/boss" + fileName + ".txt");
        scene.game.enterBattle();
        clearActors();
    }
    
    // Sets the film ID loaded by bind_mainFilm.
public static final void setMainFilmId(int filmId) {
        // Static, so the id is shared by every runner and kept until the next call.
        mainFilmId = filmId;
    }
}
