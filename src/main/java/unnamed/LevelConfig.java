/*
 * Plain holder of public level data that other code fills in; only indexA and indexB start at a
 * non-default value, -1, while every other field starts at 0 or null.
 */
package unnamed;

public final class LevelConfig
{

    public int indexA;
    public int indexB;
    public int[][] dataA;
    public int[][] dataB;
    public int countA;
    public int countB;
    public String[][] texts;
    public int[][] dataC;
    public int[][] dataD;
    public int flag;
    public String[][][] textTable;    

    public LevelConfig()
    {
        indexA = -1;
        indexB = -1;
    }
}
