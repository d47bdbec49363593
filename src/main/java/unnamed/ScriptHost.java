package unnamed;

/**
 * SequencePlayer 的监听者：对话结束、取消或选择时回调
 */
public interface ScriptHost {
    /**
     * proceed ends normally, cancel aborts, choose reports a selection.
     */
    public void proceed();
    public void cancel();
    public void choose(int value, int index);
}
