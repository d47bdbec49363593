package unnamed;

/**
 * Called when a boss stage script (BattleScene.scriptSource) is done. A "monster" list (with its
 * "level" list) adds those enemies; otherwise every enemy picks its action, weighted by "skill"
 * (or "skill" + its slot) with a "rate" percent chance of a skill. "jieduan" becomes the stage,
 * and the text lines are shown.
 */
public class FightListener {
    protected FightManager manager;

    public FightListener(FightManager manager) {
        this.manager = manager;
    }

    public void done(Template t) {
        int[] ids = t.getInts("monster");
        if (ids != null) {
            // Row 0 holds the monster ids and row 1 their levels, matched by position.
            manager.addMonsters((byte) 2, new int[][] { ids, t.getInts("level") });
        } else {
            Role[] units = manager.getUnitsByType(2);
            for (int i = 0; i < units.length; i++) {
                // A per-slot list such as "skill" + slot overrides the shared "skill" list for
                // that unit.
                int[] masks = t.getInts("skill" + units[i].slot);
                manager.chooseAction(units[i], masks != null ? masks : t.getInts("skill"), t.getInt("rate", 50));
            }
        }
        // Without "jieduan" the stage stays as it was.
        manager.stage = t.getInt("jieduan", manager.stage);
        String[] text = t.getText();
        if (text.length > 0) {
            manager.game.startDialogLines(text);
        }
    }
}
