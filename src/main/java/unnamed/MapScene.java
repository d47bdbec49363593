/*
 * Runs the field map for the map numbered currentMapId: runLoadPhase builds the map, hero, NPCs,
 * storehouses, enemies, switch points and doors over four calls; then update and paint run once
 * per frame and keys arrive through keyPressed and keyReleased. The state field picks the mode: 1
 * walks the map, 2 shows a Tools menu, and 3 plays a FilmManager film. A tip dialog
 * (SequencePlayer) or a talk (TalkManager) can lie over any state and gets keys first. Camera,
 * saved hero position, map images and fly mode are static, so they outlive a single scene and
 * carry over to the next one. The FilmInfo checks such as isInArea, hasGold and canTakeMission
 * each test one condition of a film against the current game.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene implements Screen, Updatable, ScriptHost {
   /**
    * Top-left corner of the 240x320 view, in map pixels. It is negative when the map is smaller
    * than the screen on that axis, which centres the map.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Hero position and direction kept for the next entry into a map. A savedX of 0 means nothing
    * is saved, and restorePlayerPosition then leaves the hero alone.
    */
   public static int savedX;
   public static int savedY;
   public static int savedDirection;
   /**
    * 1 is the map, 2 a menu run by uiManager and 3 a film run by filmManager. update, paint and
    * both key handlers switch on this value.
    */
   public int state = 1;
   /**
    * True while dialogManager shows a dialog. That dialog takes every key and is painted over all
    * else.
    */
   public boolean tipShowing;
   /**
    * True while talkManager shows a talk. Keys reach it only when no tip dialog is up.
    */
   public boolean talkShowing;
   public static boolean showMapName = true;
   public GameMap map;
   /**
    * Cache of loaded maps, indexed by currentMapId - 1 and filled lazily in phase 1. A map already
    * in the cache is reused on re-entry, so exitMap must take the sprites off it.
    */
   private GameMap[] maps = null;
   public Log game;
   /**
    * Map ids start at 1: the maps cache and mapFlags both index with currentMapId - 1.
    */
   public static int currentMapId = 5;
   public Storehouse[] storehouses;
   public HeroSprite player;
   public SwitchPoint[] switchPoints;
   public ActorSprite[] npcs;
   public Enemy[] enemies;
   private MapEventHandler mapEventHandler;
   private FilmManager filmManager;
   private TalkManager talkManager;
   public static int unusedCount;
   /**
    * Sum of every amount passed to addRestTime.
    */
   public int restTime = 0;
   /**
    * Counts from 0 to 500 and wraps. Those 501 values divide by 3, so NPC ticks keep a steady
    * three-frame beat across the wrap (498, then 0).
    */
   private int tickCounter;
   private Door[] doors;
   /**
    * Picks one of the three patterns in drawTransition and is set again on each load.
    */
   private int transitionType;
   /**
    * While true, update raises transitionStep each frame and drawTransition draws the pattern. It
    * begins true so the first frames play a transition.
    */
   private boolean transitionPending = true;
   private int transitionStep;
   /**
    * Shared by every scene and loaded once by loadMapImages. Index 7 is never loaded and stays
    * null.
    */
   public static Image[] mapImages = null;
   private Image mapPointImage = null;
   public Tools uiManager = null;
   /**
    * Set by the key 12 handler before startFlyMode runs, and cleared only by endFlyMode. While
    * true, flyMode stands in for the hero for moves, touches and area checks.
    */
   public static boolean flying;
   public static FlyMode flyMode;
   public LayerManager mapLayer;
   public SequencePlayer dialogManager;
   public int lastState = -1;
   public Image bottomImage;
   public Image menuWordsImage;
   /**
    * Raised only by drawTransition. Frames 1 to 9 are black, and paint holds back a talk until the
    * count passes 16.
    */
   public int animFrame;
   /**
    * Indexed by a map's background flag. Only nonzero flags are used, so entries 1 and 2 are the
    * real paths.
    */
   private String[] fightBackPaths = new String[]{"", "/res/fight/data/fightBack", "/res/fight/data/fight_back2"};
   /**
    * One flag per map, read from the map info file by loadMapInfo the first time it is needed.
    */
   private static int[] mapFlags = null;

   public MapScene(Log game) {
      this.game = game;
   }

   /**
    * Only takes effect when a position was saved. It also puts the hero in state 4, the state
    * stopTalk and onPause use.
    */
   public final void restorePlayerPosition() {
      if(savedX != 0) {
         this.player.setPosition(savedX, savedY);
         this.player.setDirection(savedDirection);
         this.player.setState((byte)4);
      }

   }

   /**
    * Centres the view on the target, then clamps it to the map; an inactive target leaves the
    * camera as it is. The second pass re-centres when the clamped view would cut off the target
    * and clamps again, so the map edge always wins. Example: a 480-wide map with a 16-wide target
    * at x 470 gives 350, which clamps to 240; 486 > 480 re-centres to 350, and that clamps back to
    * 240.
    */
   public final void centerCameraOn(HeroSprite target) {
      if(target.active) {
         cameraX = target.mapX - 120;
         cameraY = target.mapY - 160;
         if(target.mapX + target.getWidth() > cameraX + 240) {
            cameraX = target.mapX - 120;
         }

         if(target.mapY + target.getHeight() > cameraY + 320) {
            cameraY = target.mapY - 160;
         }

         // A map narrower than the screen is centred with a negative offset: width 200 gives (200
         // - 240) >> 1 = -20.
         if(240 > this.map.pixelWidth) {
            cameraX = -240 + this.map.pixelWidth >> 1;
         } else {
            if(cameraX < 0) {
               cameraX = 0;
            }

            if(cameraX + 240 > this.map.pixelWidth) {
               cameraX = this.map.pixelWidth - 240;
            }
         }

         if(320 > this.map.pixelHeight) {
            cameraY = -320 + this.map.pixelHeight >> 1;
         } else {
            if(cameraY < 0) {
               cameraY = 0;
            }

            if(cameraY + 320 > this.map.pixelHeight) {
               cameraY = this.map.pixelHeight - 320;
            }
         }

         if(target.mapX + target.getWidth() > cameraX + 240) {
            cameraX = target.mapX - 120;
         }

         if(target.mapY + target.getHeight() > cameraY + 320) {
            cameraY = target.mapY - 160;
         }

         if(240 > this.map.pixelWidth) {
            cameraX = -240 + this.map.pixelWidth >> 1;
         } else {
            if(cameraX < 0) {
               cameraX = 0;
            }

            if(cameraX + 240 > this.map.pixelWidth) {
               cameraX = this.map.pixelWidth - 240;
            }
         }

         if(320 > this.map.pixelHeight) {
            cameraY = -320 + this.map.pixelHeight >> 1;
         } else {
            if(cameraY < 0) {
               cameraY = 0;
            }

            if(cameraY + 320 > this.map.pixelHeight) {
               cameraY = this.map.pixelHeight - 320;
            }
         }
      }
   }

   /**
    * Clamps each axis only when the map is larger than the screen on it. A smaller or exactly
    * screen-sized map keeps the value given, as centerCameraOn's centring needs.
    */
   public final void setCamera(int x, int y) {
      cameraX = x;
      if(x < 0 && this.map.pixelWidth - 240 > 0) {
         cameraX = 0;
      }

      if(x > this.map.pixelWidth - 240 && this.map.pixelWidth - 240 > 0) {
         cameraX = this.map.pixelWidth - 240;
      }

      cameraY = y;
      if(y < 0 && this.map.pixelHeight - 320 > 0) {
         cameraY = 0;
      }

      if(y > this.map.pixelHeight - 320 && this.map.pixelHeight - 320 > 0) {
         cameraY = this.map.pixelHeight - 320;
      }

   }

   /**
    * A positive move is allowed only while the view is left of or above its far limit, and a
    * negative move stops at 0. setCamera then trims any overshoot: a 480-wide map, cameraX 230 and
    * dx 20 give 250, which becomes 240.
    */
   public final void moveCamera(int dx, int dy) {
      if(cameraX < this.map.pixelWidth - 240 || dx < 0) {
         cameraX += dx;
         if(cameraX < 0) {
            cameraX = 0;
         }
      }

      if(cameraY < this.map.pixelHeight - 320 || dy < 0) {
         cameraY += dy;
         if(cameraY < 0) {
            cameraY = 0;
         }
      }

      this.setCamera(cameraX, cameraY);
   }

   /**
    * Loaded only once for all scenes. Entries 23 and 25 are mirror copies of 22 and 24, made with
    * transform 2 (TRANS_MIRROR).
    */
   private final void loadMapImages() {
      if(mapImages == null) {
         mapImages = new Image[27];
         mapImages[0] = GameUtil.loadImage("/res/ui/pSel.png");
         mapImages[1] = GameUtil.loadImage("/res/ui/roleProperty/roleName.png");
         mapImages[2] = GameUtil.loadImage("/res/ui/blood.png");
         mapImages[3] = GameUtil.loadImage("/res/ui/num4.png");
         mapImages[4] = GameUtil.loadImage("/res/ui/item.png");
         mapImages[5] = GameUtil.loadImage("/res/ui/roleProperty/propertyB.png");
         mapImages[6] = GameUtil.loadImage("/res/ui/hp.png");
         mapImages[8] = GameUtil.loadImage("/res/ui/exp.png");
         mapImages[9] = GameUtil.loadImage("/res/ui/blood_blue.png");
         mapImages[10] = GameUtil.loadImage("/res/ui/exp_red.png");
         mapImages[11] = GameUtil.loadImage("/res/ui/blood_frame.png");
         mapImages[12] = GameUtil.loadImage("/res/ui/blood_green_d.png");
         mapImages[13] = GameUtil.loadImage("/res/ui/blood_green.png");
         mapImages[14] = GameUtil.loadImage("/res/ui/blood_greenF.png");
         mapImages[15] = GameUtil.loadImage("/res/ui/num1.png");
         mapImages[16] = GameUtil.loadImage("/res/ui/lingli.png");
         mapImages[17] = GameUtil.loadImage("/res/ui/shuzi3.png");
         mapImages[18] = GameUtil.loadImage("/res/ui/shuzi1.png");
         mapImages[19] = GameUtil.loadImage("/res/ui/item1.png");
         mapImages[20] = GameUtil.loadImage("/res/ui/exp_red_b.png");
         mapImages[21] = GameUtil.loadImage("/res/ui/exp_di.png");
         mapImages[22] = GameUtil.loadImage("/res/ui/frame/shading/topShading_R.png");
         mapImages[23] = Image.createImage(mapImages[22], 0, 0, mapImages[22].getWidth(), mapImages[22].getHeight(), 2);
         mapImages[24] = GameUtil.loadImage("/res/ui/frame/shading/topShading_R2.png");
         mapImages[25] = Image.createImage(mapImages[24], 0, 0, mapImages[24].getWidth(), mapImages[24].getHeight(), 2);
         mapImages[26] = GameUtil.loadImage("/res/ui/frame/shading/headTitile.png");
      }

   }

   /**
    * Must be called with 0, 1, 2 and 3 in order, and returns true only for 3 or higher. Phase 1
    * needs the hero from phase 0, phase 2 needs the map from phase 1, and phase 3 needs the layer
    * manager built in phase 1.
    */
   public final boolean runLoadPhase(int phase) {
      int i;
      switch(phase) {
      case 0:
         // A scene coming back from elsewhere is entered and marked restored, which makes exitMap
         // later save the hero position rather than clear it. Any other scene replaces the current
         // screen.
         if(Log.returning) {
            this.game.enter(this);
            Log.restored = true;
            Log.returning = false;
         } else {
            this.game.replace(this);
         }

         this.player = Log.roster.acquire();
         this.player.map = this;
         // Runs after the hero is bound to this scene, so a saved position overrides the acquired
         // one.
         this.restorePlayerPosition();
         this.npcs = ActorSprite.create(this, currentMapId);
         this.mapEventHandler = new MapEventHandler();
         this.mapEventHandler.scene = this;
         return false;
      case 1:
         this.mapLayer = new LayerManager();
         if(this.maps == null) {
            this.maps = new GameMap[GameMap.getMapCount()];
         }

         System.out.println("------" + GameMap.getMapName(currentMapId) + "----currentMapID ---" + currentMapId);
         if(this.maps[currentMapId - 1] == null) {
            this.maps[currentMapId - 1] = GameMap.loadMap(currentMapId);
         }

         this.map = this.maps[currentMapId - 1];
         // Loads the battle background for this map and its storehouses before the camera is
         // centred, which needs both the hero and the map.
         this.loadMapInfo();
         this.loadStorehouses(currentMapId);
         this.centerCameraOn(this.player);
         // Fly mode already on from an earlier scene is re-entered here, once mapLayer exists to
         // take the sprite.
         if(flying) {
            this.startFlyMode();
         }

         return false;
      case 2:
         loadMapImages();
         this.map.addSprite(this.player);
         if(this.npcs != null) {
            for(i = 0; i < this.npcs.length; ++i) {
               this.map.addSprite(this.npcs[i]);
            }
         }

         if(this.storehouses != null) {
            for(i = 0; i < this.storehouses.length; ++i) {
               this.map.addSprite(this.storehouses[i]);
            }
         }

         // Enemies already beaten (enemy flag 1) are left off the map.
         this.enemies = Enemy.loadEnemies(this, currentMapId);
         for(i = 0; this.enemies != null && i < this.enemies.length; ++i) {
            if(this.game.enemyFlags[this.enemies[i].index] != 1) {
               this.map.addSprite(this.enemies[i]);
            }
         }

         return false;
      case 3:
         // Map 34 loads its switch points without the shared point image. Every other map shares
         // one cached image.
         if(currentMapId != 34) {
            if(this.mapPointImage == null) {
               this.mapPointImage = SwitchPoint.loadCachedImage("/res/map/misc/point.png");
            }

            this.switchPoints = SwitchPoint.loadSwitchPointsWithImage(this, this.mapPointImage, currentMapId);
         } else {
            this.switchPoints = SwitchPoint.loadSwitchPoints(this, currentMapId);
         }

         if(this.switchPoints != null) {
            for(i = 0; i < this.switchPoints.length; ++i) {
               this.map.addSprite(this.switchPoints[i]);
            }
         }

         this.doors = Door.createAll(this, currentMapId);
         if(this.doors != null) {
            for(i = 0; i < this.doors.length; ++i) {
               // A door whose role flag is 1 starts shut. update checks that flag again every
               // frame.
               if(this.game.roleFlags[this.doors[i].index] == 1) {
                  this.doors[i].setOpen(false);
               }

               this.mapLayer.append(this.doors[i]);
            }
         }

         // The map goes in at index 0 after the doors (and any fly mode sprite) have been
         // appended.
         this.mapLayer.insert(this.map, 0);
         // The switch in drawTransition handles the values 0, 1 and 2.
         this.transitionType = GameUtil.randomInt(3);
         // Runs the map's events once before the first frame.
         if(this.mapEventHandler != null) {
            this.mapEventHandler.update();
         }

         return true;
      default:
         return true;
      }
   }

   /**
    * Each line of the map's storehouse file is one storehouse with comma-separated fields. Field 2
    * is passed first, then fields 0 and 1, then an optional field 3 that defaults to 0. Example:
    * "10,20,3" gives create(this, 3, 10, 20, 0). With no file, storehouses is null and every loop
    * over it is skipped.
    */
   private final void loadStorehouses(int mapId) {
      String[] lines;
      if((lines = ConfigFile.readLines("/res/data/storehouse/" + mapId + ".txt")) == null) {
         this.storehouses = null;
      } else {
         this.storehouses = new Storehouse[lines.length];

         for(int i = 0; i < this.storehouses.length; ++i) {
            String[] fields = GameUtil.split(lines[i], ",");
            this.storehouses[i] = Storehouse.create(this, GameUtil.parseInt(fields[2]), GameUtil.parseInt(fields[0]), GameUtil.parseInt(fields[1]), fields.length > 3?GameUtil.parseInt(fields[3]):0);
         }

      }
   }

   /**
    * The fly mode sprite is static and created once, then reused on every entry into fly mode.
    */
   public final void startFlyMode() {
      if(flyMode == null) {
         flyMode = new FlyMode(this, this.player);
      }

      // The shared sprite is bound again to this scene and hero, because it outlives the scene
      // that made it. The caller must set flying itself, since this method does not.
      flyMode.enter(this, this.player);
      // endFlyMode removes it from the same layer manager.
      this.mapLayer.append(flyMode);
   }

   /**
    * Does nothing unless fly mode is on, so calling it twice is harmless.
    */
   public final void endFlyMode() {
      if(flying) {
         // The sprite is taken off the layer before it is released, so paint never draws a
         // released sprite.
         this.mapLayer.remove(flyMode);
         flyMode.release();
         flying = false;
         System.gc();
      }

   }

   /**
    * Keys go in a fixed order: tip dialog, then talk, then the current state. A talk flag with no
    * talk manager falls through to the state handling. In state 1 the result is true only for key
    * 17, a storehouse, an NPC or a switch point; a key the hero or fly mode takes returns false.
    */
   public final boolean onKeyPressed(int key) {
      if(this.tipShowing) {
         System.out.println("响应Tip按键");
         return this.dialogManager.handleKey(key);
      } else {
         if(this.talkShowing) {
            System.out.println("响应talk按键");
            if(this.talkManager != null) {
               return this.talkManager.onKeyPressed(key);
            }
         }

         switch(this.state) {
         case 1:
            switch(key) {
            // Lists the main missions (list 0) in one dialog, each as "#" + name + "$:" + id. Two
            // missions A (1) and B (2) give "#A$:1#B$:2".
            case 8:
               String text = "";
               Mission[] quests;
               if((quests = this.game.missions.getMissions(0)) != null) {
                  for(int i = 0; i < quests.length; ++i) {
                     text = text + "#" + quests[i].name + "$:" + quests[i].id;
                  }
               } else {
                  text = "当前没有接主线任务！";
               }

               this.showMessage(new String[]{text}, (byte)1);
               break;
            case 12:
               if(Log.flyUnlocked) {
                  // Key 12 toggles fly mode except on map 34. While flying, the toggle is
                  // refused when cannotLand(map, 1, 3) reports true, and fly mode stays on.
                  if(currentMapId != 34) {
                     if(flying) {
                        if(flyMode.cannotLand(this.map, 1, 3)) {
                           break;
                        }

                        this.endFlyMode();
                        break;
                     }

                     flying = true;
                     this.startFlyMode();
                     break;
                  }
               } else {
                  // Shows the not-unlocked message with the single choice 4.
                  this.showMessage(new String[]{"御剑飞行功能还未获得，按右软键返回游戏！"}, (byte)6);
                  this.dialogManager.setChoices(new int[]{4});
               }
               break;
            case 17:
               // Opens the default page of menu 0 in state 2.
               this.switchState(2, 0, -1);
               return true;
            default:
               int i;
               // The first handler that consumes the key wins. In fly mode the fly mode sprite
               // goes first, otherwise the player and then the storehouses. NPCs and map points
               // are tried last.
               if(flying) {
                  if(flyMode.onKeyPressed(key)) {
                     break;
                  }
               } else {
                  if(this.player.onKeyPressed(key)) {
                     Log.log("state" + this.state);
                     break;
                  }

                  if(this.storehouses != null) {
                     for(i = 0; i < this.storehouses.length; ++i) {
                        if(this.storehouses[i].onKeyPressed(key)) {
                           return true;
                        }
                     }
                  }
               }

               if(this.npcs != null) {
                  for(i = 0; i < this.npcs.length; ++i) {
                     if(this.npcs[i] != null && this.npcs[i].active && this.npcs[i].onKeyPressed(key)) {
                        return true;
                     }
                  }
               }

               if(this.switchPoints != null) {
                  for(i = 0; i < this.switchPoints.length; ++i) {
                     if(this.switchPoints[i] != null && this.switchPoints[i].active) {
                        // A flying scene tests the fly mode sprite against each point, and a
                        // walking one tests the hero.
                        if(flying) {
                           if(this.switchPoints[i].handleAction(key, flyMode)) {
                              return true;
                           }
                        } else if(this.switchPoints[i].handleAction(key, this.player)) {
                           return true;
                        }
                     }
                  }
               }
            }
            break;
         case 2:
            this.uiManager.onKeyPressed(key);
            break;
         case 3:
            // A film takes every key in state 3. The map sprites get none.
            this.filmManager.handleKey(key);
         }

         return false;
      }
   }

   /**
    * The result is always false, whether or not a handler took the key.
    */
   public final boolean onKeyReleased(int key) {
      switch(this.state) {
      case 1:
         if(flying) {
            if(flyMode.onKeyReleased(key)) {
               return false;
            }
         } else if(this.player.onKeyReleased(key)) {
            return false;
         }
         break;
      case 2:
         if(this.uiManager != null) {
            this.uiManager.onKeyReleased(key);
         }
      }

      return false;
   }

   public final void update() {
      if(this.tickCounter >= 500) {
         this.tickCounter = 0;
      } else {
         ++this.tickCounter;
      }

      int i;
      // NPC ticks run every third frame, and updates run every frame.
      if(this.npcs != null) {
         for(i = 0; i < this.npcs.length; ++i) {
            if(this.tickCounter % 3 == 0) {
               this.npcs[i].tick();
            }
         }
      }

      // Exactly one of the fly mode sprite and the hero moves each frame.
      if(flying) {
         if(flyMode != null) {
            flyMode.update();
         }
      } else if(this.player != null) {
         this.player.update();
      }

      if(this.npcs != null) {
         for(i = 0; i < this.npcs.length; ++i) {
            if(this.npcs[i] != null && this.npcs[i].active) {
               this.npcs[i].update();
            }
         }
      }

      if(this.tipShowing) {
         this.dialogManager.update();
      } else if(CameraTarget.target != null) {
         this.centerCameraOn(CameraTarget.target);
         CameraTarget.target = null;
      }

      switch(this.state) {
      case 1:
         // A missing part of the event handler only prints its stack trace, so the rest of the
         // frame still runs.
         try {
            this.mapEventHandler.update();
         } catch (NullPointerException e) {
            e.printStackTrace();
         }

         if(this.transitionPending) {
            ++this.transitionStep;
         }

         // Beaten enemies (flag 1) are neither drawn nor updated.
         for(i = 0; this.enemies != null && i < this.enemies.length; ++i) {
            if(this.game.enemyFlags[this.enemies[i].index] != 1) {
               this.enemies[i].update();
            }
         }

         if(this.switchPoints != null) {
            for(i = 0; i < this.switchPoints.length; ++i) {
               if(flying) {
                  // The first switch point that reports a touch ends this frame's update, so
                  // storehouses and doors skip a frame while a switch is under way.
                  if(this.switchPoints[i].handleTouch(flyMode)) {
                     return;
                  }
               } else if(this.switchPoints[i].handleTouch(this.player)) {
                  return;
               }
            }
         }

         if(this.storehouses != null) {
            for(i = 0; i < this.storehouses.length; ++i) {
               if(this.storehouses[i] != null) {
                  this.storehouses[i].update(this.player);
               }
            }
         }

         // Door state follows the role flags only while no dialog or talk is up. Flag 1 keeps a
         // door shut, and any other value opens and refreshes it.
         if(this.doors != null && !this.tipShowing && !this.talkShowing) {
            for(i = 0; i < this.doors.length; ++i) {
               if(this.game.roleFlags[this.doors[i].index] == 1) {
                  this.doors[i].setOpen(false);
               } else {
                  this.doors[i].setOpen(true);
                  this.doors[i].refresh();
               }
            }

            return;
         }
         break;
      case 2:
      default:
         break;
      case 3:
         // While a film plays, switch points only animate and every door is held shut.
         for(i = 0; this.switchPoints != null && i < this.switchPoints.length; ++i) {
            this.switchPoints[i].nextFrame();
         }

         if(this.doors != null) {
            for(i = 0; i < this.doors.length; ++i) {
               this.doors[i].setOpen(false);
            }
         }

         if(this.transitionPending) {
            ++this.transitionStep;
         }

         this.filmManager.update();
      }

   }

   /**
    * Clears to black, draws the state's layers, then draws an open tip dialog or talk on top. The
    * bottom bar shows only in state 1, and the transition only in states 1 and 3.
    */
   public final void paint(Graphics g) {
      GameUtil.fillBackground(g, 0);
      switch(this.state) {
      case 1:
         this.drawMap(g);
         this.drawMapName(g);
         this.drawBottomBar(g, true, false);
         this.drawTransition(g);
         break;
      case 2:
         this.drawMap(g);
         if(this.uiManager != null) {
            this.uiManager.paint(g);
         }
         break;
      case 3:
         this.drawMap(g);
         this.drawMapName(g);
         if(this.filmManager != null) {
            this.filmManager.paint(g);
         }

         this.drawTransition(g);
      }

      if(this.tipShowing) {
         this.dialogManager.paint(g);
      } else if(this.talkShowing && this.animFrame > 16 && this.talkManager != null) {
         this.talkManager.paint(g);
      }

   }

   private final void drawMapName(Graphics g) {
      if(showMapName) {
         // Right-aligns the map name so it ends 10 pixels from the right edge of the screen.
         Log.painter.drawText(g, this.map.getName(), 230 - GameUtil.font.stringWidth(this.map.getName()), 0, 4034798);
      }

   }

   private final void drawMap(Graphics g) {
      // The layer manager is offset by the camera, so layers draw in screen space.
      this.mapLayer.setOffset(cameraX, cameraY);
      this.mapLayer.paint(g);
      if(this.switchPoints != null) {
         for(int i = 0; i < this.switchPoints.length; ++i) {
            // Level markers, NPCs and then the hero are drawn over the layers, so the hero is on
            // top.
            this.switchPoints[i].paintLevelIndicator(g);
         }
      }

      if(this.npcs != null) {
         for(int i = 0; i < this.npcs.length; ++i) {
            this.npcs[i].paint(g);
         }
      }

      if(this.player != null) {
         this.player.paint(g);
      }

   }

   public final int getMapWidth() {
      return this.map.pixelWidth;
   }

   public final int getMapHeight() {
      return this.map.pixelHeight;
   }

   /**
    * Always leaves the scene in state 1 with no dialog or talk. A restored scene keeps the hero
    * position when GameScreen is not in S_GAME; any other exit clears the saved position and the
    * camera. The sprites are removed because the map stays cached in maps and would keep them on
    * the next load.
    */
   public final void exitMap() {
      this.state = 1;
      if(this.talkShowing) {
         this.stopTalk();
      }

      if(this.tipShowing) {
         this.closeDialog();
      }

      if(!Log.restored) {
         savedY = 0;
         savedX = 0;
         savedDirection = 0;
         cameraY = 0;
         cameraX = 0;
      } else if(GameScreen.state != GameScreen.S_GAME) {
         savedX = this.player.mapX;
         savedY = this.player.mapY;
         savedDirection = this.player.direction;
      }

      this.map.removeSprite(this.player);
      if(this.switchPoints != null) {
         for(int i = 0; i < this.switchPoints.length; ++i) {
            this.map.removeSprite(this.switchPoints[i]);
         }
      }

      this.switchPoints = null;
      if(this.storehouses != null) {
         for(int i = 0; i < this.storehouses.length; ++i) {
            this.map.removeSprite(this.storehouses[i]);
         }
      }

      if(this.npcs != null) {
         for(int i = 0; i < this.npcs.length; ++i) {
            this.map.removeSprite(this.npcs[i]);
         }
      }

      this.npcs = null;
      for(int i = 0; this.enemies != null && i < this.enemies.length; ++i) {
         this.map.removeSprite(this.enemies[i]);
      }

      this.enemies = null;
      if(this.uiManager != null) {
         this.uiManager.release();
      }

      System.gc();
   }

   public final void goBack() {
      this.game.exit();
   }

   /**
    * A new player is made for each dialog. Setting this scene as listener sends proceed, cancel
    * and choose back here, and all three close the dialog.
    */
   public final void showDialog(DialogRequest request) {
      this.dialogManager = new SequencePlayer();
      this.dialogManager.start(request);
      this.dialogManager.listener = this;
      this.tipShowing = true;
   }

   public final void showMessage(String[] lines) {
      DialogRequest request = new DialogRequest();
      request.lines = lines;
      this.showDialog(request);
   }

   public final void onResume() {
      this.closeDialog();
   }

   /**
    * Ignored in menu state 2. Id 1000, or the hero's own NPC id, means the hero. Otherwise every
    * matching active NPC is set to state 7 and shows the face, not just the first. In state 3 the
    * film's sprites, then its heroes, are also searched, and the first match stops the search. The
    * film sprite list must hold only ActorSprite objects, because each one is cast.
    */
   public final void setNpcFaceVisible(int npcId, int face) {
      if(this.state != 2) {
         if(npcId == 1000) {
            this.player.setFace(true, face);
         } else if(this.player.getNpcId() == npcId) {
            this.player.setFace(true, face);
         } else {
            int i;
            if(this.npcs != null) {
               for(i = 0; i < this.npcs.length; ++i) {
                  if(this.npcs[i] != null && this.npcs[i].active && this.npcs[i].getNpcId() == npcId) {
                     this.npcs[i].setState((byte)7);
                     this.npcs[i].setFace(true, face);
                  }
               }
            }

            if(this.state != 3) {
               ;
            } else if(this.filmManager == null) {
               ;
            } else {
               Vector actors = this.filmManager.runner.sprites;
               HeroSprite[] heroes = this.filmManager.runner.heroes;

               for(i = 0; i < actors.size(); ++i) {
                  if(((ActorSprite)actors.elementAt(i)).getNpcId() == npcId) {
                     ((ActorSprite)actors.elementAt(i)).setFace(true, face);
                     return;
                  }
               }

               for(i = 0; i < heroes.length; ++i) {
                  if(heroes[i] != null && heroes[i].getNpcId() == npcId) {
                     heroes[i].setFace(true, face);
                     return;
                  }
               }

            }
         }
      }
   }

   /**
    * Unlike setNpcFaceVisible, this stops at the first matching NPC and leaves its state alone.
    * The film search in state 3 runs even when the hero matched.
    */
   public final void clearNpcFace(int npcId) {
      if(this.state != 2) {
         if(npcId == 1000) {
            this.player.setFace(false, 0);
         } else {
            int i;
            if(this.player.getNpcId() == npcId) {
               this.player.setFace(false, 0);
            } else if(this.npcs != null) {
               for(i = 0; i < this.npcs.length; ++i) {
                  if(this.npcs[i] != null && this.npcs[i].active && this.npcs[i].getNpcId() == npcId) {
                     Log.log("npcID" + npcId + "npc[i].setIsFace(false, 0);");
                     this.npcs[i].setFace(false, 0);
                     return;
                  }
               }
            }

            if(this.state != 3) {
               ;
            } else if(this.filmManager != null) {
               Vector actors = this.filmManager.runner.sprites;
               HeroSprite[] heroes = this.filmManager.runner.heroes;

               for(i = 0; i < actors.size(); ++i) {
                  if(((ActorSprite)actors.elementAt(i)).getNpcId() == npcId) {
                     ((ActorSprite)actors.elementAt(i)).setFace(false, 0);
                     return;
                  }
               }

               for(i = 0; i < heroes.length; ++i) {
                  if(heroes[i] != null && heroes[i].getNpcId() == npcId) {
                     heroes[i].setFace(false, 0);
                     return;
                  }
               }

            }
         }
      }
   }

   /**
    * Scene id 0 means any map. A null info never matches.
    */
   public final boolean matchesMapId(FilmInfo info) {
      if(info != null && currentMapId == info.sceneId) {
         return true;
      } else if(info != null && info.sceneId == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The rect is {left, top, right, bottom} with strict bounds, so a point exactly on an edge is
    * outside. A null rect matches anywhere. In fly mode the fly mode sprite's position is tested
    * instead of the player's.
    */
   public final boolean isInArea(FilmInfo info) {
      if(info != null) {
         if(info.rect == null) {
            return true;
         } else if(!flying) {
            if((this.player.mapX > info.rect[0]) & (this.player.mapX < info.rect[2]) & (this.player.mapY > info.rect[1]) & (this.player.mapY < info.rect[3])) {
               return true;
            } else {
               return false;
            }
         } else if((flyMode.mapX > info.rect[0]) & (flyMode.mapX < info.rect[2]) & (flyMode.mapY > info.rect[1]) & (flyMode.mapY < info.rect[3])) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * level is the gold needed, with 0 meaning none. Example: level 50 and 49 gold give false.
    */
   public final boolean hasGold(FilmInfo info) {
      if(info != null) {
         if(info.level == 0) {
            return true;
         } else if(this.game.inventory.gold < info.level) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Trick id 0 means no skill is needed. Otherwise the skill must be found in the inventory.
    */
   public final boolean hasTrick(FilmInfo info) {
      if(info != null) {
         if(info.trickId == 0) {
            return true;
         } else {
            return Inventory.findSkill(info.trickId) != null;
         }
      } else {
         return false;
      }
   }

   /**
    * info must not be null here. A goods array longer than 3 must hold 7 values: six are passed to
    * countEquipment() and the seventh is the minimum. A shorter array must hold 3:
    * countGoods(second, first) must reach the third.
    */
   public final boolean hasGoods(FilmInfo info) {
      if(info.goods == null) {
         return true;
      } else if(info.goods.length > 3) {
         return this.game.inventory.countEquipment(info.goods[0], info.goods[1], info.goods[2], info.goods[3], info.goods[4], info.goods[5]) >= info.goods[6];
      } else {
         return this.game.inventory.countGoods(info.goods[1], info.goods[0]) >= info.goods[2];
      }
   }

   /**
    * Mission id 0 means no condition. Otherwise the mission must be acceptable and neither active
    * nor completed.
    */
   public final boolean canTakeMission(FilmInfo info) {
      if(info != null) {
         if(info.missionId == 0) {
            return true;
         } else {
            if(this.game.missions.canAccept(info.missionId)) {
               if(this.game.missions.isActive(info.missionId)) {
                  return false;
               }

               if(this.game.missions.isCompleted(info.missionId)) {
                  return false;
               }

               return true;
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * A completeId of 0 or less means no condition. A null info gives false.
    */
   public final boolean hasCompleted(FilmInfo info) {
      if(info != null) {
         if(info.completeId <= 0) {
            return true;
         }

         if(this.game.missions.isCompleted(info.completeId)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Drops the menu and returns to map state 1 with the map name shown again.
    */
   public final void resetToMainState() {
      if(this.uiManager != null) {
         this.uiManager.release();
      }

      showMapName = true;
      this.switchState(1, -1, -1);
      GameScreen.setFrozen(true);
      Runtime.getRuntime().gc();
   }

   /**
    * Only state 2 has setup: it builds a new Tools menu each time, opening the given page when
    * page >= 0 and the menu's default page otherwise. It then falls through, so every state ends
    * up stored in state.
    */
   public final void switchState(int newState, int menu, int page) {
      switch(newState) {
      case 2:
         this.uiManager = new Tools(this);
         System.out.println("new UIManager after" + System.currentTimeMillis());
         if(page >= 0) {
            this.uiManager.open(menu, page, 0);
         } else {
            this.uiManager.openDefault(menu);
         }

         System.out.println(" UIManager intiUI after" + System.currentTimeMillis());
         GameScreen.setFrozen(true);
      default:
         this.state = newState;
      }
   }

   /**
    * Any talk already running is stopped first. The type picks the folder, and an unknown type
    * leaves the folder empty. Example: id 12 and type 1 load "/res/data/filmTalk/talk12.bin". An
    * open tip dialog is closed, so only one overlay is ever shown.
    */
   public final void startTalk(int talkId, int talkType) {
      this.stopTalk();
      this.talkManager = new TalkManager();
      this.talkManager.mapScene = this;
      String folder = "";
      switch(talkType) {
      case 0:
         folder = "/res/data/talk/";
         break;
      case 1:
         folder = "/res/data/filmTalk/";
         break;
      case 2:
         folder = "/res/data/fightTalk/";
      }

      this.talkManager.start(TalkLoader.load(folder + "talk" + talkId + ".bin"), this.state, talkId);
      this.talkShowing = true;
      if(this.tipShowing) {
         this.tipShowing = false;
         if(this.dialogManager != null) {
            this.dialogManager.reset();
            this.dialogManager = null;
         }
      }

   }

   /**
    * Stops any talk and records the previous state before switching. Entering state 2 from a film
    * releases the film before switchState builds the menu. Other states change only the state
    * field.
    */
   public final void changeState(int newState, int menu, int page) {
      this.stopTalk();
      this.lastState = this.state;
      this.state = newState;
      switch(newState) {
      case 2:
         if(this.lastState == 3 && this.filmManager != null) {
            this.filmManager.release();
         }

         this.switchState(newState, menu, page);
      case 3:
      default:
      }
   }

   /**
    * Needs a hero, because the hero is always reset to state 4 here.
    */
   public final void stopTalk() {
      if(this.talkManager != null) {
         this.talkManager.release();
         this.talkManager = null;
      }

      this.talkShowing = false;
      this.player.setState((byte)4);
   }

   public final void createFilmManager(FilmInfo info) {
      this.filmManager = new FilmManager(this, info);
   }

   /**
    * A scene still in its film state returns to state 1 (a menu that replaced the film stays)
    * before the film is released and all NPCs are set idle again.
    */
   public final void destroyFilmManager() {
      Log.log("destoryFilmManager");
      if(this.state == 3) {
         this.switchState(1, -1, -1);
      }
      // filmManager is used without a null check, so this must only run while a film exists.
      this.filmManager.release();
      this.filmManager = null;
      if(this.npcs != null) {
         for(int i = 0; i < this.npcs.length; ++i) {
            this.npcs[i].setIdle(true);
         }
      }

      System.gc();
   }

   /**
    * Returns the first NPC with the id, or null. Every entry must be non-null when npcs is set.
    */
   public final ActorSprite findNpc(int npcId) {
      if(this.npcs == null) {
         return null;
      } else {
         for(int i = 0; i < this.npcs.length; ++i) {
            if(this.npcs[i].getNpcId() == npcId) {
               return this.npcs[i];
            }
         }

         return null;
      }
   }

   /**
    * The bar image is anchored bottom-left (36 = BOTTOM|LEFT) or bottom-right (40 = BOTTOM|RIGHT).
    * The words image is six equal rows, and one row is centred in the bar. Example: a 30-high bar
    * and a 120-high words image give 20-high rows at y = 320 - 30 + ((30 - 20) >> 1) = 295.
    */
   private final void drawBottomBar(Graphics g, boolean showLeft, boolean showRight) {
      g.setClip(0, 0, 240, 320);
      if(this.bottomImage == null) {
         this.bottomImage = ActorSprite.loadImage("/res/ui/bottom.png");
      }

      if(this.menuWordsImage == null) {
         this.menuWordsImage = ActorSprite.loadImage("/res/ui/menuWords.png");
      }

      if(showLeft) {
         g.drawImage(this.bottomImage, 0, 320, 36);
         GameUtil.drawRegion(g, this.menuWordsImage, this.bottomImage.getWidth() - this.menuWordsImage.getWidth() >> 1, 320 - this.bottomImage.getHeight() + (-this.menuWordsImage.getHeight() / 6 + this.bottomImage.getHeight() >> 1), this.menuWordsImage.getWidth(), this.menuWordsImage.getHeight() / 6, 0, 0);
      }

      if(showRight) {
         g.drawImage(this.bottomImage, 240, 320, 40);
         GameUtil.drawRegion(g, this.menuWordsImage, 240 - this.bottomImage.getWidth() + (-this.menuWordsImage.getWidth() + this.bottomImage.getWidth() >> 1), 320 - this.bottomImage.getHeight() + (-this.menuWordsImage.getHeight() / 6 + this.bottomImage.getHeight() >> 1), this.menuWordsImage.getWidth(), this.menuWordsImage.getHeight() / 6, 1, 0);
      }

   }

   public final void closeDialog() {
      this.tipShowing = false;
      if(this.dialogManager != null) {
         this.dialogManager.reset();
         this.dialogManager = null;
      }

      Runtime.getRuntime().gc();
   }

   public final void showMessage(String[] lines, byte mode) {
      DialogRequest request = new DialogRequest();
      request.lines = lines;
      request.mode = mode;
      this.showDialog(request);
   }

   /**
    * Called once per painted frame. transitionStep is raised in update, not here. Frames 1 to 9
    * are filled black. Frames 10 to 12 set the transition pending again, so a pattern that
    * finished during the black frames starts over from step 0.
    */
   public final void drawTransition(Graphics g) {
      int frame = ++this.animFrame;
      int color = g.getColor();
      if(frame >= 10) {
         if(frame < 13) {
            this.transitionPending = true;
         }
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(color);
      }

      g.setColor(0);
      switch(this.transitionType) {
      case 0:
         if(this.transitionPending) {
            // A 16-column by 21-row grid of 16-pixel cells covers 256x336, more than the screen.
            // Each cell's black square is inset by the step on every side, so at step 3 it starts
            // 3 pixels in and is 10 wide. At step 8 the size reaches 0 and the pattern ends.
            for(int row = 20; row >= 0; --row) {
               for(int column = 15; column >= 0; --column) {
                  g.fillRect(column * 16 + this.transitionStep, row * 16 + this.transitionStep, 16 - (this.transitionStep << 1), 16 - (this.transitionStep << 1));
               }
            }

            if(this.transitionStep << 1 >= 16) {
               this.transitionStep = 0;
               this.transitionPending = false;
            }
            break;
         }
         break;
      case 1:
         if(this.transitionPending) {
            for(int row = 20; row >= 0; --row) {
               for(int column = 15; column >= 0; --column) {
                  // Black full-height strips, one per column, narrowing by twice the step.
                  g.fillRect(column * 16 + this.transitionStep, row * 16, 16 - (this.transitionStep << 1), 320);
               }
            }

            if(this.transitionStep << 1 >= 16) {
               this.transitionStep = 0;
               this.transitionPending = false;
            }
            break;
         }
         break;
      case 2:
         if(this.transitionPending) {
            for(int row = 20; row >= 0; --row) {
               for(int column = 15; column >= 0; --column) {
                  // Black full-width bands, one per row, thinning by twice the step.
                  g.fillRect(column * 16, row * 16 + this.transitionStep, 240, 16 - (this.transitionStep << 1));
               }
            }

            if(this.transitionStep << 1 >= 16) {
               this.transitionStep = 0;
               this.transitionPending = false;
            }
         }
      }

   }

   /**
    * The per-map flags from keys f1..fN are read once and then shared by every scene. A nonzero
    * flag for the current map is an index into fightBackPaths, so only 1 and 2 name a file.
    */
   public final void loadMapInfo() {
      if(mapFlags == null) {
         mapFlags = new int[GameMap.getMapCount()];
         ConfigFile config = ConfigFile.load("/res/data/mapinfo.txt");

         for(int i = 0; i < mapFlags.length; ++i) {
            mapFlags[i] = config.getInt("f" + (i + 1));
         }
      }

      int backgroundType;
      // Flag 0 leaves the battle stage unchanged.
      if((backgroundType = mapFlags[currentMapId - 1]) != 0) {
         BattleScene.setStage(backgroundType, this.fightBackPaths[backgroundType]);
      }

   }

   public final void addRestTime(int amount) {
      this.restTime += amount;
      Log.log("this.restTime" + this.restTime);
   }

   /**
    * The interface entry points forward to the handlers above.
    */
   public final boolean keyPressed(int key) {
      return this.onKeyPressed(key);
   }

   public final boolean keyReleased(int key) {
      return this.onKeyReleased(key);
   }

   /**
    * No menu actions are handled here.
    */
   public final boolean onMenuAction(int index) {
      return false;
   }

   /** On pause the hero stops walking. */
   public final void onPause() {
      if(this.player != null) {
         this.player.setState((byte)4);
      }

   }

   /** Leaving the scene: exits the map and drops the film and the dialogs. */
   public final void release() {
      if(this.filmManager != null) {
         this.filmManager.release();
         this.filmManager = null;
      }

      // exitMap needs both the hero and the map, which exist only once phase 1 has run.
      if(this.map != null && this.player != null) {
         this.exitMap();
      }

      this.mapLayer = null;
      this.doors = null;
      this.storehouses = null;
   }

   public final void proceed() {
      this.onResume();
   }

   public final void cancel() {
      this.closeDialog();
   }

   /**
    * Only logs the choice and then closes the dialog.
    */
   public final void choose(int value, int index) {
      Log.log("choose " + value + " at " + index);
      this.closeDialog();
   }

   /** The NPC or shut door that blocks the rectangle: its coordinates, or null when none does. */
   public final int[] findObstacle(int l, int t, int w, int h) {
      int i;
      // NPCs are checked before doors, so an NPC wins when both block. The NPC test uses its
      // collision box, but the result is its x and y. A door gives back the queried corner
      // instead.
      for(i = 0; this.npcs != null && i < this.npcs.length; ++i) {
         ActorSprite n = this.npcs[i];
         if(n != null && n.active && n.visible && n.collidable && GameUtil.intersects(l, t, w, h, n.getX(0), n.getBoxTop(0), n.getBoxWidth(0), n.getBoxHeight(0))) {
            return new int[]{n.x, n.y};
         }
      }

      for(i = 0; this.doors != null && i < this.doors.length; ++i) {
         if(this.doors[i].blocks(l, t, w, h)) {
            return new int[]{l, t};
         }
      }

      return null;
   }
}
