package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗中的物品/技能列表: 上下选, 确认键 (17, 19) 选中。
 * lastIndex 选中项, topRow 首行, savedCount 记下时的项数 (项数变了就从头选)。
 */
public final class FightMenu {
    public int x, y, width, height;
    public int selectedIndex, lastIndex, topRow, savedCount;
    /** 技能菜单的施放者: 灵力不够的技能显示为灰色 */
    public RoleData hero;
    private Item[] items;
    /** 右栏 (数量或灵力消耗) 的横向位置, 0 不画 */
    private int column;

    public static final FightMenu create(int mode) {
        return new FightMenu();
    }

    public final void setBounds(int px, int py, int w, int h) {
        x = px;
        y = py;
        width = w;
        height = h;
    }

    public final void setItems(Item[] list, int col) {
        items = list;
        column = col;
        savedCount = count();
    }

    private final int count() {
        return items == null ? 0 : items.length;
    }

    private final int rows() {
        // There is always at least one row; 6 pixels go to the top and bottom margins.
        return Math.max(1, (height - 6) / GameUtil.lineHeight);
    }

    /** 恢复上次的位置 */
    public final void setValues(int a, int b, int c) {
        // Restores only when the item count is unchanged and the index is in range; otherwise the
        // current position stays.
        if (c == count() && a < c) {
            selectedIndex = lastIndex = a;
            topRow = b;
        }
    }

    /** 选中时返回所选项, 否则 -1 */
    public final int handleKey(int key) {
        int n = count();
        if (n == 0) {
            return -1;
        }
        switch (key) {
        case 13:
            // Adding n before subtracting keeps the result non-negative, so up from 0 wraps to
            // n-1.
            selectedIndex = (selectedIndex + n - 1) % n;
            break;
        case 14:
            selectedIndex = (selectedIndex + 1) % n;
            break;
        case 17:
        case 19:
            return selectedIndex;
        default:
            return -1;
        }
        // Keeps the selection inside the visible window; e.g. with 5 rows, selecting 7 sets topRow
        // to 3.
        if (selectedIndex < topRow) {
            topRow = selectedIndex;
        } else if (selectedIndex >= topRow + rows()) {
            topRow = selectedIndex - rows() + 1;
        }
        lastIndex = selectedIndex;
        return -1;
    }

    public final void render(Graphics g) {
        g.setFont(GameUtil.font);
        for (int i = topRow; i < count() && i < topRow + rows(); i++) {
            Item it = items[i];
            // A 3 pixel top margin, half of the 6 taken off in rows().
            int ty = y + 3 + (i - topRow) * GameUtil.lineHeight;
            if (i == selectedIndex) {
                g.setColor(GameUtil.highlightColor);
                g.fillRect(x + 2, ty - 1, width - 4, GameUtil.lineHeight);
            }
            // Items show their count in the right column; skills show their cost instead.
            int right = it.count;
            int color = 0xffffff;
            if (it instanceof Skill) {
                right = ((Skill) it).cost;
                // Greyed skills are only drawn grey; handleKey still returns them when chosen.
                if (hero != null && right > hero.mp) {
                    color = 0x808080;
                }
            }
            g.setColor(color);
            g.drawString(it.getName(), x + 6, ty, 20);
            if (column > 0) {
                g.drawString(Integer.toString(right), x + column, ty, 20);
            }
        }
    }

    /** 选中项的说明 */
    public final void drawItems(Graphics g, int px, int py, int w, int h) {
        // setItems leaves selectedIndex unchanged, so it may lie past a shorter list; hence the
        // bound check.
        if (selectedIndex < count()) {
            GameUtil.drawText(g, items[selectedIndex].description, px, py, w - 20, h - 10, 0xffffff, GameUtil.lineGap, 0);
        }
    }
}
