package unnamed;

/**
 * 角色携带的法宝，state 是它的状态值
 */
public final class Slot extends Equip {
    /**
     * Other fields come from Equip.
     */
    public int state;
}
