/*
 * Shows a loading screen. First a black wipe covers the display, then a random tip appears above a
 * sprite that slides right while a line-image progress bar is revealed behind it. The first paint
 * after the wipe finishes starts a background thread. The thread releases the current screen and
 * calls runLoadPhase on the next screen with a rising counter until that screen reports done.
 * update moves the sprite, snaps it to the right edge once the thread sets finished, then on the
 * next call ends loading and resets all flags so the instance can be reused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LoadingScreen implements Screen {

   /**
    * 特效动画
    */
   private Sprite wipeSprite = null;

   /**
    * 特效图片
    */
   private static Image effectImage = null;

   /**
    * 进度条线条图片
    */
   private static Image lineImage = null;

   /**
    * Tip提示框
    */
   private String[] tips = {
       "随时#保存进度$，是一个好习惯。可以防止杯具发生。",
       "装备可以#锻造$，#嵌入$，增加人物属性，#威力强大$。",
       "三个相同的低品级的材料可以#合成$成一个高品级材料，用来与装备锻造效果更强。",
       "角色升级会获得属性点，赶快加到角色身上吧！",
       "按“7”键可以快速浏览任务", "套装是必须装备五件相同前缀并且等级时才算是套装",
       "根据角色等级的提升可以获得新技能，不过新技能想升级就必须要多次的使用。",
       "#技能$升级之后，威力翻天覆地。#使用越多次，升级越快$。", "轻流萤#上丹田$提升到10级可以练成技能【净衣咒】",
       "铁未销#下丹田$提升到10级可以练成技能【闪魂】", "独孤残雪#大周天$提升到10级可以练成技能【龙啸九天】",
       "更多的提高独孤残雪的内功，会使战斗更加容易。", "铁未销使用物理攻击，才会激发闪魂效果。",
       "轻流萤抢先攻击，才能更好的掌握局势。", "#草药$很不容易发现，要小心注意地面，不要错过了。",
       "#符咒$只有在打高级怪时机率掉落，威力巨大，十分珍贵"};

   /**
    * 当前Tip
    */
   private int tipIndex = 0;

   /**
    * 特效类型
    */
   private int effectType;

   /**
    * 加载线程是否完成
    */
   private boolean finished;

   /**
    * 特效效果是否完成
    */
   private boolean fadeDone;

   /**
    * 当前加载步骤
    */
   private int counter;

   /**
    * 进度条显示的宽度
    */
   private int clipWidth;

   /**
    * 进度条的总的块数量
    */
   private int tileCount;

   /**
    * 渐变步骤
    */
   private int fadeStep;

   /**
    * loading是否开始
    */
   private boolean started = false;

   /**
    * 当前特效是否完成
    */
   public boolean ready;


   public LoadingScreen() {
      effectType = GameUtil.randomInt(3);
      tipIndex = GameUtil.randomInt(0, tips.length - 1);
      // The images are static, so they are loaded by the first instance and shared by later ones.
      if (effectImage == null) {
         effectImage = GameUtil.loadImage(
             "/res/map/eff/effect2.png");
      }
      if (lineImage == null) {
         lineImage = GameUtil.loadImage("/res/ui/frame/line.png");
      }
      // The extra tile makes sure the tiles reach the 240-pixel width; with a 50-pixel line image,
      // 240 / 50 + 1 = 5 tiles cover 250 pixels.
      tileCount = 240 / lineImage.getWidth() + 1;
      if (wipeSprite == null) {
         // The image holds four frames side by side, so each frame is a quarter of its width, and
         // the sequence cycles through them in order.
         wipeSprite = new Sprite(effectImage, effectImage.getWidth() >> 2,
                                 effectImage.getHeight());
         wipeSprite.setFrameSequence(new int[] {
                                     0, 1, 2, 3});
      }
      wipeSprite.setPosition(0,
                             320 - wipeSprite.getHeight() * 2 - 10);
   }

   /**
    * 启动Loading
    * @param loadId int 未使用
    * @return boolean 是否启动了加载线程
    */
   public final boolean startLoading(final int loadId) {
      // paint calls this on every frame once the wipe is done, so this guard keeps a second
      // loading thread from starting.
      if (started) {
         return false;
      }
      started = true;
      new Thread() {
         public final void run() {
            GameScreen.beginLoading();
            if (GameScreen.currentScreen != null) {
               GameScreen.currentScreen.release();
            }
            GameScreen.currentScreen = null;
            System.gc();
            switch (GameScreen.loadKind) {
               case 1:
                  counter = 0;
                  break;
               case 2:
                  GameScreen.menuScreen = null;
                  break;
            }
            // 逐步加载，直到目标界面报告加载完成
            while (!GameScreen.nextScreen.runLoadPhase(counter)) {
               counter++;
            }
            // update polls this flag to finish the progress animation.
            finished = true;
         }
      }.
          start();
      return true;
   }

   /* 更新loading动画 */
   public final void update() {
      wipeSprite.nextFrame();
      // The sprite advances 4 pixels per frame and widens the revealed bar by the same amount,
      // stopping at the right edge.
      if (wipeSprite.getX() < 240 - wipeSprite.getWidth()) {
         wipeSprite.move(4, 0);
         clipWidth = clipWidth + 4;
      }

      if (finished) {
         if (wipeSprite.getX() < 240 - wipeSprite.getWidth()) {
            // The sprite jumps straight to the edge. For example, with a 30-pixel sprite at x 204
            // the limit is 210, so gap is 6 and the bar grows by 6.
            int gap = 240 - wipeSprite.getWidth() - wipeSprite.getX();
            wipeSprite.move(gap, 0);
            clipWidth = clipWidth + gap;
         }
         else {
            // This runs on the call after the snap, once the sprite already sits at the edge.
            GameScreen.endLoading();
            reset();
         }
      }
   }

   /* 绘制loading动画 */
   public final void paint(Graphics g) {
      if (!ready) {
         renderWipe(g);
      }
      else {
         // The black colour set by renderWipe is still current here.
         g.fillRect(0, 0, 240, 320);
         GameUtil.drawText(g, tips[tipIndex], 10, 50, 230, 320, 16777215, 1, 0);
         wipeSprite.paint(g);
         // Only the part of the bar left of the sprite's travelled distance is drawn.
         g.setClip(0, wipeSprite.getY(), clipWidth, wipeSprite.getHeight());
         for (int i = 0; i < tileCount; i++) {
            g.drawImage(lineImage,
                        i * lineImage.getWidth(),
                        wipeSprite.getY() + wipeSprite.getHeight() - 5,
                        0);
         }

         g.setClip(0, 0, 240, 320);

         // After the first call the started flag turns the later calls into no-ops.
         startLoading(0);
      }
   }

   /**
    * 重置Loading效果的数据
    */
   public final void reset() {
      effectType = GameUtil.randomInt(3);
      tipIndex = GameUtil.randomInt(7);
      wipeSprite.setPosition(0,
                             320 - wipeSprite.getHeight() * 2 - 10);
      counter = 0;
      clipWidth = 0;
      finished = false;
      // Clearing started and ready makes the next paint replay the wipe before loading can start
      // again.
      started = false;
      fadeDone = false;
      ready = false;
   }

   public final boolean keyPressed(int keyCode) {
      return false;
   }

   public final boolean keyReleased(int keyCode) {
      return false;
   }

   /** 同 startLoading */
   public final boolean onMenuAction(int loadId) {
      return startLoading(loadId);
   }

   /** 暂停后画面可能已丢失：加载线程还没开始时渐变效果从头再来 */
   public final void onPause() {
      // Once the thread has started, the fade state is left alone so loading is not restarted.
      if (!started) {
         fadeStep = 0;
         fadeDone = false;
         ready = false;
      }
   }

   /**
    * 绘制Loading效果
    * @param g Graphics 用于绘制
    */
   public final void renderWipe(Graphics g) {
      g.setColor(0);
      if (!fadeDone) {
         // Each call grows the shapes by one pixel on every side.
         fadeStep++;
      }
      int i;
      int j;
      switch (effectType) {
         case 0:
            if (!fadeDone) {
               // The 16 by 21 grid of 16-pixel cells, centred at i*16+8 and j*16+8, covers 256 by
               // 336 pixels, more than the 240 by 320 screen.
               for (j = 20; j >= 0; j--) {
                  for (i = 15; i >= 0; i--) {
                     g.fillRect(i * 16 + 8 - fadeStep,
                                j * 16 + 8 - fadeStep, fadeStep << 1,
                                fadeStep << 1);
                  }
               }

               // At fadeStep 8 each square is 16 pixels wide and fills its cell, so after eight
               // calls the whole screen is black.
               if (fadeStep << 1 >= 16) {
                  fadeStep = 0;
                  fadeDone = true;
                  ready = true;
               }
            }
            break;
         case 1:

            if (!fadeDone) {
               for (j = 20; j >= 0; j--) {
                  for (i = 15; i >= 0; i--) {
                     // Here each cell grows a column 320 pixels tall, so only the width has to
                     // grow to cover the screen.
                     g.fillRect(i * 16 + 8 - fadeStep,
                                j * 16 + 8 - fadeStep, fadeStep << 1, 320);
                  }
               }

               if (fadeStep << 1 >= 16) {
                  fadeStep = 0;
                  fadeDone = true;
                  ready = true;
               }
            }
            break;
         case 2:

            if (!fadeDone) {
               for (j = 20; j >= 0; j--) {
                  for (i = 15; i >= 0; i--) {
                     // Here each cell grows a row 480 pixels wide, so only the height has to grow.
                     g.fillRect(i * 16 + 8 - fadeStep,
                                j * 16 + 8 - fadeStep, 480, fadeStep << 1);
                  }
               }

               if (fadeStep << 1 >= 16) {
                  fadeStep = 0;
                  fadeDone = true;
                  ready = true;
               }
            }
            break;
      }

      // This is reached in the same call that completes the fade, because fadeDone is set inside
      // the switch.
      if (fadeDone) {
         GameScreen.setFadeFinished(true);
      }
   }
}
