/*
 * Tracks three upgradable skills, each capped at level 10, with a point pool that pays for
 * upgrades. Each upgrade adds fixed increments to a 12-entry stats array. Reaching level 10 in the
 * skill that matches the class type unlocks an extra skill on the given Attribute. writeTo and
 * readFrom store points, levels and stats in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SkillSet {
    private int classType = 0;
    public int points = 0;
    private int[] skillLevels = new int[3];
    /**
     * In this class only entries 2, 3, 7, 8, 9 and 11 are changed by upgrades. Entries 4, 5, 6 and
     * 10 change only when readFrom replaces the array.
     */
    private int[] stats = null;

    public SkillSet() {
        this.stats = new int[12];
    }

    /**
     * The no-argument constructor leaves classType 0, which matches none of the level-10 unlock
     * branches.
     */
    public static final SkillSet create(int classType) {
        SkillSet skillSet = new SkillSet();
        skillSet.classType = classType;
        return skillSet;
    }

    /**
     * Returns a message string in every case. A level-10 skill or too few points returns a refusal
     * with nothing changed. Otherwise points are spent and the level and gains are applied before
     * the success text is built.
     */
    public final String upgradeSkill(Attribute attribute, int skill) {
        if (this.skillLevels[skill] == 10) {
            return "不能升级，已到达等级最大";
        } else {
            int cost;
            if (this.points < (cost = this.costOf(skill))) {
                return "不能升级，修为不够！";
            } else {
                this.points -= cost;
                ++this.skillLevels[skill];
                this.applyGains(attribute, skill);
                Skill learned = null;
                // Each unlock applies only to one skill and class pair: skill 0 with class 3,
                // skill 1 with class 2, skill 2 with class 1.
                if (this.skillLevels[skill] == 10) {
                    switch(skill) {
                        case 0:
                            if (this.classType == 3) {
                                attribute.unlock(105);
                                learned = Inventory.findSkill(105);
                            }
                            break;
                        case 1:
                            if (this.classType == 2) {
                                attribute.unlock(95);
                                learned = Inventory.findSkill(95);
                            }
                            break;
                        case 2:
                            if (this.classType == 1) {
                                attribute.unlock(84);
                                learned = Inventory.findSkill(84);
                            }
                    }
                }

                return new StringBuffer("升级成功！").append(learned != null ? "恭喜获得技能：" + learned.name : "").toString();
            }
        }
    }

    /**
     * Gains accumulate: every call adds the same amount again. Example: three upgrades of skill 0
     * add 600 to stats[2] and 3 to stats[9]. The Attribute is unlocked only while the stats
     * change.
     */
    private final void applyGains(Attribute attribute, int skill) {
        attribute.setLocked(false);
        switch(skill) {
            case 0:
                this.stats[2] += 200;
                ++this.stats[9];
                break;
            case 1:
                this.stats[3] += 200;
                ++this.stats[11];
                break;
            case 2:
                this.stats[7] += 55;
                ++this.stats[8];
        }

        attribute.setLocked(true);
    }

    public final int getLevel(int skill) {
        return this.skillLevels[skill];
    }

    /**
     * Cost grows with the square of the current level. Example: level 3 costs 3*3*25 + 100 = 325,
     * and level 0 costs 100.
     */
    public final int costOf(int skill) {
        return this.skillLevels[skill] * this.skillLevels[skill] * 25 + 100;
    }

    /**
     * stats (the gains, which setLevel adds per call whatever the level) follows the levels in the
     * stream. A failed read only prints, and fields read before the failure keep their new values.
     */
    public static final void readFrom(DataInputStream stream, SkillSet skillSet) {
        try {
            skillSet.points = stream.readShort();
            skillSet.skillLevels = DataCodec.readIntArray(stream);
            skillSet.stats = DataCodec.readIntArray(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The write order must match readFrom. A failure only prints, so the stream may be left partly
     * written.
     */
    public static final void writeTo(DataOutputStream stream, SkillSet skillSet) {
        try {
            // points is written as a 16-bit short, so values outside -32768 to 32767 read back
            // wrapped. Example: 40000 reads back as -25536.
            stream.writeShort(skillSet.points);
            DataCodec.writeIntArray(stream, skillSet.skillLevels);
            DataCodec.writeIntArray(stream, skillSet.stats);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final int getHpGain() {
        return this.stats[2];
    }

    public final int getMpGain() {
        return this.stats[3];
    }

    public final int getSkillCount11() {
        return this.stats[11];
    }

    public final int getAttackGain() {
        return this.stats[7];
    }

    public final int getUpgrades8() {
        return this.stats[8];
    }

    public final int getUpgrades9() {
        return this.stats[9];
    }

    public final int getStat4() {
        return this.stats[4];
    }

    public final int getStat5() {
        return this.stats[5];
    }

    public final int getStat10() {
        return this.stats[10];
    }

    public final int getStat6() {
        return this.stats[6];
    }

    /**
     * Levels above 10 are only reported and change nothing. Any other level is stored directly,
     * with no points spent and no unlock check.
     */
    public final void setLevel(Attribute attribute, int skill, int level) {
        if (level > 10) {
            System.out.println(new StringBuffer("无法达到的等级 ").append(level).append(" , 最大等级为").append(10).toString());
        } else {
            this.skillLevels[skill] = level;
            this.applyGains(attribute, skill);
        }
    }
}
