package unnamed;

/**
 * 列表可显示的对象的根：编号和名称
 */
public abstract class GameObject {
    public int id;
    /**
     * Empty rather than null, so lists can draw the name without a check.
     */
    public String name = "";

    public String getName() {
        return name;
    }
}
