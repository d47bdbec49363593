package unnamed;

/**
 * 绘制设置
 */
public final class Config {
    /** 1 时 LayerManager 在每个 kind 为 1 的图层前先画背景（Backdrop.drawBackdrop），0 时不画 */
    public static int renderMode = 0;
}
