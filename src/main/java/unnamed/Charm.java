package unnamed;

/**
 * 符咒（kind 2）：战斗中使用，施放其技能攻击敌人
 */
public final class Charm extends Consumable {
}
