package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 逐句显示一段对话: 说话者头上显示气泡, 确定键或软键翻到下一页/下一句, 说完后结束对话
 */
public final class TalkManager {
    public MapScene mapScene;
    private TalkLoader talk;
    private int line;
    /** 当前句折行后的文字和显示到的首行 */
    private String[] rows;
    private int page;

    public final void start(TalkLoader talk, int state, int talkId) {
        Log.log("talk" + talkId + " state" + state);
        this.talk = talk;
        line = -1;
        next();
    }

    private final int count() {
        return talk == null ? 0 : talk.lines.length;
    }

    private final void next() {
        if (line >= 0 && line < count()) {
            // Hides the face of the speaker who just finished.
            mapScene.clearNpcFace(talk.speakers[line]);
        }
        line++;
        rows = null;
        page = 0;
        if (line < count()) {
            // Negative speakers, such as -1 for narration, show no face.
            if (talk.speakers[line] >= 0) {
                mapScene.setNpcFaceVisible(talk.speakers[line], 0);
            }
            // 216 px fits inside the 232 px box drawn from x = 4, with text starting at x = 12.
            rows = wrap(talk.lines[line], 216);
        }
    }

    /** 对话期间所有按键都归对话 */
    public final boolean onKeyPressed(int key) {
        if (key == 19 || key == 17 || key == 18) {
            // Three rows per page. Remaining pages are shown before moving to the next line.
            if (rows != null && page + 3 < rows.length) {
                page += 3;
            } else {
                next();
                if (line >= count()) {
                    mapScene.stopTalk();
                }
            }
        }
        // Returns true for every key, so nothing reaches the map while talking.
        return true;
    }

    public final void paint(Graphics g) {
        if (rows == null) {
            return;
        }
        Font f = GameUtil.font;
        int h = f.getHeight();
        // Example: h = 16 gives top 264, and the box spans 260..320.
        int top = 312 - h * 3;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(4, top - 4, 232, h * 3 + 12);
        g.setColor(0xFFFFFF);
        g.drawRect(4, top - 4, 231, h * 3 + 11);
        g.setFont(f);
        for (int i = page; i < rows.length && i < page + 3; i++) {
            g.drawString(rows[i], 12, top + (i - page) * h, 20);
        }
    }

    /** 按像素宽度折行 */
    private static final String[] wrap(String s, int width) {
        Vector v = new Vector();
        int start = 0;
        for (int i = 1; i <= s.length(); i++) {
            // Measures characters start..i. A row is cut before character i once it would exceed
            // width, so every row has at least one character.
            if (i == s.length() || GameUtil.font.substringWidth(s, start, i - start + 1) > width) {
                v.addElement(s.substring(start, i));
                start = i;
            }
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    public final void release() {
        // Clears the face of an unfinished line when the talk is released early.
        if (line >= 0 && line < count()) {
            mapScene.clearNpcFace(talk.speakers[line]);
        }
        talk = null;
        rows = null;
    }
}
