package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主菜单前的开场：GameContext.showLogo 时播放动画标志到最后一帧，否则显示游戏标志 2 秒；
 * 确定键或左软键跳过。结束时 done 为 true。
 */
public final class IntroScreen {
    public boolean done;
    private AnimatedLogo logo;
    private Image title;
    /**
     * The 2 s title time counts from construction of this screen.
     */
    private long startTime = System.currentTimeMillis();

    public IntroScreen() {
        if (GameContext.showLogo) {
            logo = new AnimatedLogo("/res/menu/logo.sprite", "/res/menu/logo.png");
            // Centre of the 240x320 screen, (120, 160).
            logo.setPosition(240 >> 1, 320 >> 1);
        } else {
            title = GameUtil.loadImage("/bin/gameLogo.png");
        }
    }

    public final void update() {
        if (logo != null) {
            logo.nextFrame();
            // The intro ends on the last frame, frameCount - 1.
            if (logo.currentFrame >= logo.frameCount() - 1) {
                finish();
            }
        } else if (System.currentTimeMillis() - startTime > 2000L) {
            finish();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (logo != null) {
            logo.paint(g);
        } else if (title != null) {
            // Shift binds looser than minus, so this is (240 - width) / 2. A 200 px image is drawn
            // at x 20.
            g.drawImage(title, 240 - title.getWidth() >> 1, 320 - title.getHeight() >> 1, 0);
        }
    }

    public final void keyPressed(int key) {
        if (key == 17 || key == 19) {
            finish();
        }
    }

    /**
     * Drops the images. done stays true after this.
     */
    private final void finish() {
        done = true;
        logo = null;
        title = null;
    }
}
