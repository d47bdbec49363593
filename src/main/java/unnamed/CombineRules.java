/*
 * Crafting operations on items: each try method checks its inputs by kind, id, type and level, and
 * on success builds a new item, adds it to the Inventory, deducts actionCost gold and returns it;
 * any failed check returns null and adds nothing to the inventory. An item of kind 1 is cast to
 * Weapon and one of kind 3 to Gem. The try methods do not check gold themselves; canAfford is a
 * separate test against the same shared static actionCost.
 */
package unnamed;

public final class CombineRules {
   /**
    * Shared by every instance and by canAfford; each successful craft subtracts it once through
    * addMoney(-actionCost).
    */
   public static int actionCost = 500;
   /**
    * Cap on weapon.level for embedding: tryEmbed refuses a weapon at 9 or more, so repeated embeds
    * of one element take the level from 1 up to 9.
    */
   private int maxEmbedLevel = 9;

   /**
    * 检查玩家金币是否足够进行合成
    */
   public static final boolean canAfford(Inventory inventory) {
      // Equality passes: with actionCost at 500, a gold of exactly 500 is enough.
      return inventory.gold >= actionCost;
   }

   /**
    * 尝试合成宝石三合成（三颗相同宝石合成更高级）
    */
   public final Equip tryMergeTriple(Equip item1, Equip item2, Equip item3, Inventory inventory) {
      if(item1 != null && item2 != null) {
         // The level check only reads item1, so the other two just need the same id; their
         // kind is not checked.
         if(item3 != null && item2.id == item1.id && item3.id == item1.id && item1.kind == 3 && item1.level != Gem.maxLevel) {
            // The product id is item1.id + 3, so three gems of id 4 give a gem of id 7; one copy
            // is added before the gold is charged.
            Gem result = (Gem)Inventory.createItem(3, item1.id + 3);
            inventory.addItem(result, 1);
            inventory.addMoney(-actionCost);
            return result;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * 尝试合成武器前缀（两把武器合并出新前缀）
    */
   public final Equip tryCombinePrefix(Equip item1, Equip item2, Inventory inventory) {
      if(item1 != null && item2 != null) {
         // Both items must be weapons (kind 1) sharing one id before they are cast to Weapon
         // below.
         if(item1.id != item2.id || item1.kind != 1 || item2.kind != 1) {
            return null;
         }

         // A row matches an ordered (first prefix, second prefix) pair, so the pair is tried as
         // given and then swapped; the first matching row wins.
         int index = this.findPrefixIndex((Weapon)item1, (Weapon)item2);
         if(index == -1) {
            index = this.findPrefixIndex((Weapon)item2, (Weapon)item1);
         }

         if(index >= 0) {
            // base is the same object as item1, so the caller's first weapon is itself reset to
            // grade 1 and level 0 before the copy is made.
            Weapon base = (Weapon)item1;
            base.grade = 1;
            base.level = 0;
            // The new prefix is the row's third entry offset by the table length; with 10 rows and
            // a third entry of 2 the result gets prefix 12.
            Weapon newWeapon = base.copyWith(base.grade, Weapon.PREFIX_RULES[index][2] + Weapon.PREFIX_RULES.length, base.level, base.wrought);
            inventory.addItem(newWeapon, 0);
            inventory.addMoney(-actionCost);
            return newWeapon;
         }
      }

      return null;
   }

   /**
    * 在前缀规则表中查找匹配的规则索引
    * @return 规则索引，未找到返回-1
    */
   private final int findPrefixIndex(Weapon w1, Weapon w2) {
      int[][] rules = Weapon.PREFIX_RULES;
      for(int i = 0; i < rules.length; ++i) {
         // Only columns 0 and 1 are compared; column 2 is the result that tryCombinePrefix reads.
         if(w1.prefixId == rules[i][0] && w2.prefixId == rules[i][1]) {
            return i;
         }
      }
      return -1;
   }

   /**
    * 尝试精炼武器品阶（提升武器等级）
    * @param weapon 武器
    * @param gem1 第一颗宝石
    * @param gem2 第二颗宝石
    * @return 精炼后的更高品阶武器，失败返回null
    */
   public final Equip tryRefine(Equip weapon, Equip gem1, Equip gem2, Inventory inventory) {
      if(weapon != null && weapon.kind == 1) {
         if(gem1 != null && gem2 != null) {
            Weapon w = (Weapon)weapon;
            // Both gems must be gems (kind 3) before the casts below.
            if(gem1.kind == 3 && gem2.kind == 3) {
               return this.tryRefineByType(w, (Gem)gem1, (Gem)gem2, inventory);
            } else {
               return null;
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * 根据不同武器类型和宝石属性尝试精炼
    * 不同武器类型需要不同宝石组合
    * @return 精炼成功返回新武器，失败返回null
    */
   private final Equip tryRefineByType(Weapon weapon, Gem gem1, Gem gem2, Inventory inventory) {
      // The gems must share a level and the weapon must be below grade 5; success adds one grade,
      // so 5 is the highest grade a refine can produce.
      if(gem1.level == gem2.level && weapon.grade < 5) {
         boolean qualified = false;
         // Accepted (gem1, gem2) type pairs: for weapon types 2 and 3, (6, 7) and (7, 6); for
         // other weapon types except 4, (5, 6) and (6, 5). Weapon type 4 and any other gem1 type
         // never qualify, and the cases that fall through reach empty labels that leave qualified
         // as it was.
         switch(gem1.type) {
         case 5:
            switch(weapon.type) {
            case 2:
            case 3:
               break;
            default:
               if(gem2.type == 6) {
                  qualified = true;
               }
            case 4:
            }
            break;
         case 6:
            switch(weapon.type) {
            case 2:
            case 3:
               if(gem2.type == 7) {
                  qualified = true;
               }
               break;
            default:
               if(gem2.type == 5) {
                  qualified = true;
               }
            case 4:
            }
            break;
         case 7:
            switch(weapon.type) {
            case 2:
            case 3:
               if(gem2.type == 6) {
                  qualified = true;
               }
               break;
            default:
               qualified = false;
            case 0:
            case 1:
            case 4:
            }
         }

         if(qualified) {
            // Prefix and level are kept; only the grade rises by one, so grade 2 becomes 3, and
            // the wrought value is taken from gem1's power.
            Weapon result = weapon.copyWith(weapon.grade + 1, weapon.prefixId, weapon.level, gem1.power);
            inventory.addItem(result, 0);
            inventory.addMoney(-actionCost);
            return result;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * 尝试将元素宝石镶嵌到武器上
    */
   public final Equip tryEmbedBonus(Equip weapon, Equip gem, Inventory inventory) {
      if(weapon != null && gem != null) {
         return weapon.kind == 1 && gem.kind == 3?this.tryEmbed((Weapon)weapon, (Gem)gem, inventory):null;
      } else {
         return null;
      }
   }

   private final Equip tryEmbed(Weapon weapon, Gem gem, Inventory inventory) {
      // Only gems of type 8 or above embed, and only on weapons whose prefixId is at most
      // PREFIX_TYPES.length - 1.
      if(gem.type >= 8 && weapon.prefixId <= Weapon.PREFIX_TYPES.length - 1) {
         if(weapon.level >= this.maxEmbedLevel) {
            return null;
         }

         // A gem of a different element replaces the prefix with the one for the gem's type and
         // restarts the level at 0, so the copy below starts at level 1; a matching gem just adds
         // one level. The passed weapon is changed as well.
         if(gem.type != Weapon.typeOfPrefix(weapon.prefixId)) {
            weapon.prefixId = Weapon.prefixForType(gem.type);
            weapon.level = 0;
         }

         Weapon result = weapon.copyWith(weapon.grade, weapon.prefixId, weapon.level + 1, gem.power);
         System.out.println("\n嵌入出id " + result.id + " type " + result.type + " wrGrade " + result.grade + " prefixID " + result.prefixId + " preLev " + result.level + " wrought " + result.wrought);
         inventory.addItem(result, 0);
         inventory.addMoney(-actionCost);
         return result;
      } else {
         return null;
      }
   }

   /**
    * 所有物品均为指定宝石时合成特殊物品
    * @return 合成成功的特殊物品，失败返回null
    */
   public final Equip tryCreateSpecial(Equip[] gems, Inventory inventory) {
      // An empty array makes nothing; a null element throws.
      if(gems.length == 0) {
         return null;
      }

      for(int i = 0; i < gems.length; ++i) {
         // Every gem must be kind 3, type 3 and id 10; the first mismatch returns null.
         if(gems[i].kind != 3 || gems[i].type != 3) {
            return null;
         }

         if(gems[i].id != 10) {
            return null;
         }
      }

      // The result is always item kind 2 with id 1, however many gems were given.
      Charm result = (Charm)Inventory.createItem(2, 1);
      inventory.addMoney(-actionCost);
      inventory.addItem(result, 1);
      return result;
   }

   /**
    * 尝试多合一宝石合成（相同宝石多颗合并更高级宝石）
    * @return 合成成功返回更高级宝石，失败返回null
    */
   public final Equip tryMergeGroup(Equip[] gems, Inventory inventory) {
      if(gems == null || gems.length < 3) {
         return null;
      } else {
         for(int i = 0; i < gems.length; ++i) {
            if(gems[i] == null || gems[i].kind != 3 || gems[i].type != 4) {
               return null;
            }
         }

         // Reads indices 0 to 2 directly, so fewer than three gems return null above; extra gems
         // are checked for type but not id.
         if(gems[0].id == gems[1].id && gems[0].id == gems[2].id) {
            // One step up by id: three type-4 gems of id 5 give a gem of id 6.
            Gem result = (Gem)Inventory.createItem(3, gems[0].id + 1);
            inventory.addMoney(-actionCost);
            inventory.addItem(result, 1);
            return result;
         } else {
            return null;
         }
      }
   }
}
