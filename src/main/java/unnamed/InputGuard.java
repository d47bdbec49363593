package unnamed;

/**
 * 按键锁: GameScreen 把每个按下与松开先交给 pass。
 * setBlocked(true) 时若有键按着, 按键作废直到它们都松开 (新回合不吃进上回合按着的键);
 * lock(n) 吞掉接下来的 n 次按下, mode 2 时吞所有键, 否则只吞确认与软键 (17, 18, 19)。
 */
public final class InputGuard {
    public static int mode;
    private static int count, down;
    private static boolean blocked;

    public static final void lock(int n) {
        count = n;
    }

    public static final void setBlocked(boolean b) {
        // Blocking takes effect only while some key is held. Otherwise it is cleared at once.
        blocked = b && down > 0;
    }

    /** 按键 key (released 为松开) 可以送达时返回 true */
    public static final boolean pass(int key, boolean released) {
        // Key -2 never changes down. down is clamped at 0, so an extra release can't make it
        // negative.
        if (key != -2) {
            down = Math.max(0, down + (released ? -1 : 1));
        }
        if (blocked) {
            // Stays blocked until every key is up. The final release is swallowed as well.
            blocked = down > 0;
            return false;
        }
        // Only presses are swallowed. Releases always pass, so held keys still get their release.
        if (!released && count > 0 && (mode == 2 || key >= 17 && key <= 19)) {
            count--;
            return false;
        }
        return true;
    }
}
