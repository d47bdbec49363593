package unnamed;

/**
 * 可分步加载的界面：LoadingScreen 逐步调用 runLoadPhase 直到返回 true，离开时调用 release
 */
public interface Updatable {
    /**
     * Called again while it returns false; true ends loading.
     */
    public boolean runLoadPhase(int phase);
    public void release();
}
