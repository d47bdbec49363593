package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 剧情文字框: 文字逐字显示在 x,y,w,h 里, 超出高度时向上卷动.
 */
public final class DialogBox {
    private String text;
    private int x, y, w, h, charDelay, offset;
    private long start;

    /** charDelay: 每个字出现的毫秒数 */
    public void show(String text, int x, int charDelay, int y, int w, int h) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.charDelay = charDelay;
        offset = 0;
        start = System.currentTimeMillis();
    }

    /** 画出已出现的字, 全部出现后(或已关闭)返回 true */
    public boolean draw(Graphics g, int color) {
        if (text == null) {
            return true;
        }
        // A charDelay of 0 or less shows all the text at once; e.g. 1000 ms elapsed at 50 ms per
        // character gives 20 characters.
        int n = charDelay > 0 ? (int) ((System.currentTimeMillis() - start) / charDelay) : text.length();
        if (n > text.length()) {
            n = text.length();
        }
        int height = GameUtil.drawText(g, text.substring(0, n), x, y, w, h, color, GameUtil.lineGap, offset);
        // Scrolls so the newest lines stay in view; it is 0 while the text still fits in h.
        offset = height > h ? height - h : 0;
        return n == text.length();
    }

    public void close() {
        text = null;
    }
}
