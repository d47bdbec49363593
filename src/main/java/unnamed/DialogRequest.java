/*
 * Holds one dialogue sequence's lines and display settings for SequencePlayer.start.
 */
package unnamed;

/**
 * 对话请求配置
 */
public final class DialogRequest {
    /** 文本内容列表 */
    public String[] lines;
    
    public int[] options;
    
    /** 对话框类型 */
    public byte style = 2;
    
    /** 显示时长 */
    public int duration = 1000;
    
    public byte mode = 1;
}
