package unnamed;

/**
 * 列表条目：说明文字、图标帧和文字颜色
 */
public abstract class ItemBase extends GameObject {
    public String description = "";
    public int iconFrame;
    /**
     * Mission entries replace this with white, then grey once completed.
     */
    public int textColor = 0x3d90ee;
}
