/*
 * Prices, buys and sells items against an Inventory. calcPrice turns a base price into a unit
 * price for the given mode and percent, and multiply scales it by the count. buy and sell return a
 * byte status: 0 for success and a non-zero code when they refuse, in which case nothing in the
 * inventory changes.
 */
package unnamed;

public final class CombatRules {
    private CombatRules() {
    }

    /**
     * Returns 1 when inventory.checkLimit accepts the item and count, 2 when gold is below the
     * total cost, and 0 after paying. Money is taken before the items are added.
     */
    public static final byte buy(Item item, int count, Inventory inventory, int mode, int percent) {
        if (inventory.checkLimit(item, count)) {
            return 1;
        } else {
            // Example: basePrice 120, mode 0, percent 50 and count 3 give a unit price of 60 and a
            // cost of 180.
            int cost = multiply(calcPrice(item.basePrice, false, mode, percent), count);
            if (inventory.gold >= cost) {
                inventory.addMoney(-cost);
                // useType 1 adds the item once per unit through addItem(item, 0); every other
                // useType adds the whole count in one call.
                switch(item.useType) {
                    case 1:
                        for(int added = 0; added < count; ++added) {
                            inventory.addItem(item, 0);
                        }

                        return 0;
                    default:
                        inventory.addItem(item, count);
                        return 0;
                }
            } else {
                return 2;
            }
        }
    }

    /**
     * Only categories 0, 1, 4 and 5 can be sold, and other categories return 1 with no change. The
     * percent passed is ignored when selling.
     */
    public static final byte sell(Item item, int count, Inventory inventory, int mode) {
        switch(item.category) {
            case 0:
            case 1:
            case 4:
            case 5:
                // Money is credited before consume removes the items, at the half-price sell rate
                // times the count.
                inventory.addMoney(multiply(calcPrice(item.basePrice, true, mode, 100), count));
                inventory.consume(item, count);
                return 0;
            case 2:
            case 3:
            default:
                return 1;
        }
    }

    /**
     * In mode 0 buying costs price * percent / 100, so 50 gives half price. Selling is always
     * half price, e.g. 75 gives 37.
     */
    public static final int calcPrice(int price, boolean selling, int mode, int percent) {
        switch(mode) {
            case 0:
                if (selling) {
                    return price * 50 / 100;
                }

                return price * 1 * percent / 100;
            // The buy price here multiplies by 0, so buying in mode 1 always costs 0, while
            // selling still pays half.
            case 1:
                if (selling) {
                    return price * 50 / 100;
                }

                return price * 0 * (percent / 100);
            // Mode 2 and any unknown mode price both buying and selling at 0.
            case 2:
            default:
                return 0;
        }
    }

    public static final int multiply(int left, int right) {
        return left * right;
    }
}
