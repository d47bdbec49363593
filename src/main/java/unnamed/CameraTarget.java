package unnamed;

/**
 * 相机的跟随目标: 主角(或坐骑带着主角)移动后设置, MapScene.update 把相机居中后清空
 */
public final class CameraTarget {
    /**
     * One shared target; null means no recentring is pending.
     */
    public static HeroSprite target;
}
