/*
 * Runs the start-up sequence: a logo screen with a sound prompt, then a scripted logo animation,
 * then finished. update advances the state each tick, paint draws whichever state is current, and
 * onKey answers the sound prompt. showingMessage, showingLogo and animating are tested in that
 * order, and finished turns true once the animation's final hold ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
    /**
     * Set by onKey when sound is turned off, or by update once sound is on. Cleared when the final
     * hold ends.
     */
    public boolean animating;
    public boolean showingMessage = false;
    public boolean showingLogo = true;
    public Image gameLogo;
    public Image bg1Image;
    public Image soundAskImage;
    public int screenWidth = 240;
    public int screenHeight = 320;
    private AudioPlayer music;
    public long startTime;
    public boolean finished;
    public long lastFrameTime = 0L;
    /**
     * The minimum time between animation frames, also used as most rows' delay.
     */
    public static int frameDelay = 40;
    public Image logo51Image = null;
    public Image logo52Image = null;
    public Image bgImage = null;
    public Image[] logoImages;
    /**
     * Static, so the position in the script is shared by all instances and is not reset by the
     * constructor.
     */
    public static int frameIndex = 0;
    /**
     * The x positions of the three logo slots in the translated drawing space.
     */
    public int[] xPositions = new int[]{35, 88, 140};
    public int[] stepValues = new int[]{16, 14, 5, 1, -3, -2, 2};
    public int[] yOffsets;
    // Each row: three (image, offset) pairs, the frame delay, and optionally one extra value
    public int[][] frameScript;

    public SplashScreen() {
        int[] initialOffsets = new int[]{16, 12, 2, -8, -12};
        this.yOffsets = new int[]{18, 15, -2, 0};
        // Column 6 holds each row's delay in milliseconds. The first row holds for 500 ms and the
        // last for 1000 ms.
        this.frameScript = new int[][]{{2, this.stepValues[6], 0, this.stepValues[6], 1, this.stepValues[6], 500}, {2, this.stepValues[2], 0, this.stepValues[2], 1, this.stepValues[2], frameDelay}, {2, this.stepValues[1], 0, this.stepValues[1], 1, this.stepValues[1], frameDelay}, {2, this.stepValues[0], 0, this.stepValues[0], 1, this.stepValues[0], frameDelay, 2}, {-1, this.yOffsets[0], -1, this.yOffsets[0], -1, this.yOffsets[0], frameDelay}, {-1, this.yOffsets[0], 5, this.yOffsets[0], -1, this.yOffsets[0], frameDelay}, {-1, this.yOffsets[0], 5, this.yOffsets[1], -1, this.yOffsets[0], frameDelay}, {-1, this.yOffsets[0], 5, this.yOffsets[2], -1, this.yOffsets[0], frameDelay}, {-1, this.yOffsets[0], 5, this.yOffsets[3], -1, this.yOffsets[0], frameDelay}, {-1, this.yOffsets[0], 5, this.yOffsets[0], -1, this.yOffsets[0], frameDelay}, {-1, this.yOffsets[0], 5, this.yOffsets[1], 5, this.yOffsets[0], frameDelay, 1}, {-1, this.yOffsets[0], 5, this.yOffsets[2], 5, this.yOffsets[1], frameDelay}, {5, this.yOffsets[0], 5, this.yOffsets[3], 5, this.yOffsets[2], frameDelay}, {5, this.yOffsets[1], 5, this.yOffsets[0], 5, this.yOffsets[3], frameDelay}, {5, this.yOffsets[2], 5, this.yOffsets[1], 5, this.yOffsets[0], frameDelay}, {5, this.yOffsets[3], 5, this.yOffsets[2], 5, this.yOffsets[1], frameDelay}, {5, this.yOffsets[0], 5, this.yOffsets[3], 5, this.yOffsets[2], frameDelay}, {5, this.yOffsets[1], 5, this.yOffsets[0], 5, this.yOffsets[3], frameDelay}, {5, this.yOffsets[2], 2, this.stepValues[0], 5, this.yOffsets[0], frameDelay}, {5, this.yOffsets[3], 2, this.stepValues[1], 5, this.yOffsets[1], frameDelay}, {5, this.yOffsets[0], 2, this.stepValues[2], 5, this.yOffsets[2], frameDelay}, {5, this.yOffsets[1], 2, this.stepValues[3], 5, this.yOffsets[3], frameDelay}, {5, this.yOffsets[2], 2, this.stepValues[4], 5, this.yOffsets[0], frameDelay}, {5, this.yOffsets[3], 2, this.stepValues[5], 5, this.yOffsets[1], frameDelay}, {3, this.stepValues[0], 2, this.stepValues[6], 5, this.yOffsets[2], frameDelay}, {3, this.stepValues[1], 2, this.stepValues[6], 5, this.yOffsets[3], frameDelay}, {3, this.stepValues[2], 2, this.stepValues[6], 5, this.yOffsets[0], frameDelay}, {3, this.stepValues[3], 2, this.stepValues[6], 5, this.yOffsets[1], frameDelay}, {3, this.stepValues[4], 2, this.stepValues[6], 5, this.yOffsets[2], frameDelay}, {3, this.stepValues[5], 2, this.stepValues[6], 5, this.yOffsets[3], frameDelay}, {4, this.stepValues[0], 2, this.stepValues[6], 3, this.stepValues[6], frameDelay}, {4, this.stepValues[1], 2, this.stepValues[6], 3, this.stepValues[6], frameDelay}, {4, this.stepValues[2], 2, this.stepValues[6], 3, this.stepValues[6], frameDelay}, {4, this.stepValues[6], 2, this.stepValues[6], 3, this.stepValues[6], 1000}};
        this.loadImages();
    }

    /**
     * The order of the checks decides which state wins when several flags are set.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.showingMessage) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.gameLogo, (this.screenWidth - this.gameLogo.getWidth()) / 2, (this.screenHeight - this.gameLogo.getHeight()) / 2, 0);
        } else if (this.showingLogo) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.gameLogo, (this.screenWidth - this.gameLogo.getWidth()) / 2, (this.screenHeight - this.gameLogo.getHeight()) / 2, 0);
            g.drawImage(this.soundAskImage, 0, this.screenHeight - this.soundAskImage.getHeight(), 0);
        } else if (this.animating) {
            this.paintAnimation(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }

    }

    /**
     * startTime begins here, before anything loads. If any load throws, the message is printed and
     * every later field stays null.
     */
    private final void loadImages() {
        this.startTime = System.currentTimeMillis();

        try {
            this.music = new AudioPlayer("/bin/s.mp3", "audio/mpeg", 1);
            this.gameLogo = Image.createImage("/bin/gameLogo.png");
            this.soundAskImage = Image.createImage("/bin/soundAsk.png");
            this.bgImage = Image.createImage("/bin/bg.png");
            this.bg1Image = Image.createImage("/bin/bg1.png");
            this.logoImages = new Image[6];

            for(int index = 0; index < 6; ++index) {
                this.logoImages[index] = Image.createImage("/bin/logo" + index + ".png");
            }

            this.logo51Image = Image.createImage("/bin/logo51.png");
            this.logo52Image = Image.createImage("/bin/logo52.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }

    }

    /**
     * Fills the screen, tiles bg1 across it, then moves the origin to (32, 30). Each of the three
     * slots is drawn from the current frameScript row.
     */
    public final void paintAnimation(Graphics g) {
        g.translate(0, 0);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(1776411);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        // One extra tile covers a screen width that is not a multiple of the tile width.
        for(int tile = 0; tile < this.screenWidth / this.bg1Image.getWidth() + 1; ++tile) {
            g.drawImage(this.bg1Image, tile * this.bg1Image.getWidth(), 30, 0);
        }

        g.translate(32, 30);
        g.drawImage(this.bgImage, 0, 0, 0);

        for(int slot = 0; slot < 3; ++slot) {
            // An image index of -1 leaves that slot empty for the row.
            if (this.frameScript[frameIndex][slot * 2] != -1) {
                int posX = this.xPositions[slot];
                // Index 3 draws at slot 0's x and index 4 at slot 2's x, whichever slot holds it.
                // Anchor 3 centers the image on the point.
                if (this.frameScript[frameIndex][slot * 2] == 3) {
                    posX = this.xPositions[0];
                } else if (this.frameScript[frameIndex][slot * 2] == 4) {
                    posX = this.xPositions[2];
                }

                // For index 5 the offset column picks the image instead of the height: yOffsets[0]
                // draws logo51, yOffsets[1] draws logoImages[5], yOffsets[2] draws logo52, and
                // yOffsets[3] draws nothing. Anchor 17 is TOP|HCENTER.
                if (this.frameScript[frameIndex][slot * 2] == 5) {
                    int[] shifts = new int[]{0, -1, -1};
                    if (this.frameScript[frameIndex][slot * 2 + 1] == this.yOffsets[0]) {
                        g.drawImage(this.logo51Image, posX + shifts[slot], 73, 17);
                    } else if (this.frameScript[frameIndex][slot * 2 + 1] == this.yOffsets[1]) {
                        g.drawImage(this.logoImages[this.frameScript[frameIndex][slot * 2]], posX, 100, 3);
                    } else if (this.frameScript[frameIndex][slot * 2 + 1] == this.yOffsets[2]) {
                        g.drawImage(this.logo52Image, posX + shifts[slot], 72, 17);
                    }
                } else {
                    g.drawImage(this.logoImages[this.frameScript[frameIndex][slot * 2]], posX, this.frameScript[frameIndex][slot * 2 + 1] + 100, 3);
                }
            }
        }

    }

    /**
     * Called once per tick. In the animating state it blocks the calling thread for the row's
     * delay, and possibly longer.
     */
    public final void update() {
        // Sound can only be on after onKey 17, so this leaves the logo screen on the tick after
        // that key.
        if (this.showingLogo && GameContext.soundOn) {
            this.animating = true;
            this.showingLogo = false;
        } else if (this.showingMessage) {
            if (System.currentTimeMillis() - this.startTime >= 2000L) {
                this.showingMessage = false;
                this.showingLogo = true;
                this.startTime = 0L;
            }

        } else if (this.animating) {
            try {
                // Sleeps for the current row's delay before advancing. Example: the first row
                // holds 500 ms.
                Thread.sleep(this.frameScript[frameIndex][6]);
                ++frameIndex;
                if (this.lastFrameTime == 0L) {
                    this.lastFrameTime = System.currentTimeMillis();
                } else {
                    long elapsed;
                    // Pads the gap since the previous frame up to frameDelay. Example: if 25 ms
                    // have passed, it sleeps 15 ms more.
                    if ((elapsed = System.currentTimeMillis() - this.lastFrameTime) < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - elapsed);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    this.lastFrameTime = System.currentTimeMillis();
                }

                // The index is clamped to the last row so painting keeps showing it.
                if (frameIndex >= this.frameScript.length) {
                    frameIndex = this.frameScript.length - 1;
                    // A zero startTime starts a 2-second hold here. Otherwise the animation ends
                    // once more than 2000 ms have passed since the existing startTime, which onKey
                    // 17 or loadImages set.
                    if (this.startTime == 0L) {
                        this.startTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - this.startTime > 2000L) {
                        this.animating = false;
                        this.music.stop();
                        this.music = null;
                        this.finished = true;
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Key 17 turns sound on and starts the music, and update then moves on to the animation. Key
     * 18 turns sound off and moves straight to the animation. Other keys do nothing.
     */
    public final void onKey(int keyCode) {
        switch(keyCode) {
            case 17:
                // This leaves 0 as 0 and sets any other value to 1.
                if (MenuScreen.soundChoice == 0) {
                    MenuScreen.soundChoice = 0;
                } else {
                    MenuScreen.soundChoice = 1;
                }

                GameContext.soundOn = true;
                this.music.play();
                this.startTime = System.currentTimeMillis();
                break;
            // Both branches make the same state change and only flip soundChoice between 0 and 1.
            case 18:
                if (MenuScreen.soundChoice == 0) {
                    MenuScreen.soundChoice = 1;
                    GameContext.soundOn = false;
                    this.animating = true;
                    this.showingLogo = false;
                } else {
                    MenuScreen.soundChoice = 0;
                    GameContext.soundOn = false;
                    this.animating = true;
                    this.showingLogo = false;
                }
        }

    }
}
