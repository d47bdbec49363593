package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 界面底板画法: 面板、边框、选中条、状态栏、半透明遮罩和居中的消息/菜单框.
 */
public final class Backdrop {
    /** drawPanel(…, color, style) 的边框样式: 0 无边, 1 细边, 2 双线框 */
    public static int panelStyle = 1;
    /** 半透明遮罩的不透明度(0-255) */
    public static int maskAlpha = 0xA0;
    private static final int FILL = 0xFFF4D8, EDGE = 0x8B5A2B, INNER = 0xD8B070, BAR = 0xFFD27F;
    private Image alphaImage;
    private int alphaKey = -1, alphaW;

    /** 黑屏: 铺满当前可见区域(与平移无关) */
    public static void drawBackdrop(Graphics g) {
        g.setColor(0);
        // Using the clip rectangle covers what is visible whatever translation is in effect.
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public void drawArea(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
    }

    /** color 以 alpha(0-255) 的不透明度盖在 x,y,w,h 上; 用一条 w x 8 的半透明图纵向平铺 */
    public void drawAreaAlpha(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        // Alpha goes in the top byte: alpha 0xA0 over 0x101828 gives 0xA0101828.
        int key = (alpha & 0xFF) << 24 | color & 0xFFFFFF;
        // The strip is rebuilt only for a new colour or alpha, or a wider area. A narrower area
        // reuses the wider strip, cut by the clip.
        if (alphaImage == null || key != alphaKey || w > alphaW) {
            int[] rgb = new int[w * 8];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = key;
            }
            alphaImage = Image.createRGBImage(rgb, w, 8, true);
            alphaKey = key;
            alphaW = w;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Intersecting the clip keeps the 8-row strips inside w by h, and the last strip may be
        // cut short.
        g.clipRect(x, y, w, h);
        for (int j = y; j < y + h; j += 8) {
            g.drawImage(alphaImage, x, j, 20);
        }
        // Restores the caller's clip.
        g.setClip(cx, cy, cw, ch);
    }

    /** 角色信息条的半透明深色底 */
    public void fillBackdrop(Graphics g, int x, int y, int w, int h) {
        drawAreaAlpha(g, x, y, w, h, 0x101828, maskAlpha);
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h, true, true, true, true);
    }

    /** 底色面板, 只画指定的边(上, 下, 左, 右) */
    public void drawPanel(Graphics g, int x, int y, int w, int h, boolean top, boolean bottom, boolean left, boolean right) {
        g.setColor(FILL);
        g.fillRect(x, y, w, h);
        g.setColor(EDGE);
        if (top) {
            // The -1 keeps every edge inside the w by h area.
            g.drawLine(x, y, x + w - 1, y);
        }
        if (bottom) {
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
        if (left) {
            g.drawLine(x, y, x, y + h - 1);
        }
        if (right) {
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        }
    }

    /** 指定底色的面板, style 见 panelStyle */
    public void drawPanel(Graphics g, int x, int y, int w, int h, int color, int style) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (style > 0) {
            g.setColor(EDGE);
            g.drawRect(x, y, w - 1, h - 1);
        }
        if (style > 1) {
            g.setColor(INNER);
            // The inner line is inset by 2 px, so w-5 spans x+2 to x+w-3.
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        }
    }

    public void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawFrame(g, x, y, w, h, true, true, true, true);
    }

    /** 带双线边框的底板, 边的顺序同 drawPanel */
    public void drawFrame(Graphics g, int x, int y, int w, int h, boolean top, boolean bottom, boolean left, boolean right) {
        drawPanel(g, x, y, w, h, top, bottom, left, right);
        g.setColor(INNER);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        g.setColor(EDGE);
        g.drawRect(x + 3, y + 3, w - 7, h - 7);
    }

    /** 选中条 */
    public void drawBar(Graphics g, int x, int y, int w, int h) {
        g.setColor(BAR);
        g.fillRect(x, y, w, h);
        g.setColor(EDGE);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** 战斗状态栏 */
    public void drawBox(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h, 0x202840, 2);
    }

    /** 带深色阴影的一行字 */
    public void drawText(Graphics g, String s, int x, int y, int color) {
        g.setFont(GameUtil.font);
        g.setColor(0);
        // The shadow is drawn first, 1 px down and right, so the text lies on top.
        g.drawString(s, x + 1, y + 1, 20);
        g.setColor(color);
        g.drawString(s, x, y, 20);
    }

    /** 以 cx,cy 为中心、宽 w 的黑底面板里显示折行文字 */
    public void drawMessage(Graphics g, String text, int cx, int cy, int w, int color) {
        // The first call's return value, plus 8 px padding above and below, sets the panel height.
        int h = GameUtil.drawText(g, text, 0, 0, w - 16, 0, color, GameUtil.lineGap, 0) + 16;
        int x = cx - w / 2, y = cy - h / 2;
        drawPanel(g, x, y, w, h, 0, 2);
        GameUtil.drawText(g, text, x + 8, y + 8, w - 16, h - 16, color, GameUtil.lineGap, 0);
    }

    /** 以 cx,cy 为中心的黑底选项框, 可带标题, 第 cursor 项画选中条 */
    public void drawMenu(Graphics g, String title, String[] items, int cx, int cy, int color, int cursor) {
        int rows = items.length + (title != null ? 1 : 0);
        int w = 0;
        for (int i = 0; i < items.length; i++) {
            w = Math.max(w, GameUtil.stringWidth(items[i]));
        }
        if (title != null) {
            w = Math.max(w, GameUtil.stringWidth(title));
        }
        // Adds a 12 px margin on each side of the widest line.
        w += 24;
        int h = rows * GameUtil.lineHeight + 12;
        // The panel starts 6 px above the first line.
        int x = cx - w / 2, y = cy - h / 2 + 6;
        drawPanel(g, x, y - 6, w, h, 0, 2);
        g.setFont(GameUtil.font);
        if (title != null) {
            g.setColor(INNER);
            g.drawString(title, cx, y, Graphics.HCENTER | Graphics.TOP);
            y += GameUtil.lineHeight;
        }
        for (int i = 0; i < items.length; i++, y += GameUtil.lineHeight) {
            if (i == cursor) {
                drawBar(g, x + 6, y - 1, w - 12, GameUtil.lineHeight);
            }
            g.setColor(color);
            g.drawString(items[i], cx, y, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
