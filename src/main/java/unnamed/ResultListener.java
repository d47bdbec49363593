package unnamed;

import java.util.Vector;

/**
 * Called when the result template (/res/hort.txt) is done: the living heroes get "exp", the party
 * gets "money", and the text lines (and level-ups) are added to the victory lines.
 */
public final class ResultListener extends FightListener {
    private Vector lines;

    public ResultListener(FightManager manager, Vector lines) {
        super(manager);
        this.lines = lines;
    }

    public final void done(Template t) {
        String[] text = t.getText();
        for (int i = 0; i < text.length; i++) {
            lines.addElement(text[i]);
        }
        // A template with no "money" variable adds 0.
        manager.game.canvas.inventory.addMoney(t.getInt("money", 0));
        // Only living type-1 units get exp, and the loop allows a null result.
        Role[] heroes = manager.getAliveUnits(manager.getUnitsByType(1));
        for (int i = 0; heroes != null && i < heroes.length; i++) {
            // Every living hero gets the full exp, not a share. A hero who gains several levels
            // still gets only one line.
            if (heroes[i].stats.addExp(t.getInt("exp", 0)) > 0) {
                lines.addElement(heroes[i].stats.name + "升到" + heroes[i].stats.level + "级！");
            }
        }
    }
}
