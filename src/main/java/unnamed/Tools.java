package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 地图上的游戏菜单（MapScene 状态 2）。主表每项一页：物品、装备、状态、技能、元神、任务、锻造、
 * 存档、读档、帮助。右软键逐层返回，主表上关闭菜单；左右键换队员。
 */
public final class Tools {
    /**
     * The index is the page number used by openPage and paint.
     */
    private static final String[] TITLES = {"物品", "装备", "状态", "技能", "元神", "任务", "锻造", "存档", "读档", "帮助"};
    private static final String[] FORGE = {"宝石合成", "宝石多合一", "前缀合成", "锻造", "嵌入", "符咒合成"};
    /** 各锻造方式依次要选的物品类别（1 装备，3 宝石） */
    private static final String[] FORGE_KINDS = {"333", "333", "11", "133", "13", "333"};
    /** 元神三项，依次为 SkillSet 的技能 0..2 */
    private static final String[] YUANSHEN = {"下丹田", "上丹田", "大周天"};
    /** 状态页用属性点加的四项，见 RoleData.train */
    private static final String[] ATTRS = {"力量", "敏捷", "智力", "内功"};
    private MapScene scene;
    private Inventory inv;
    private CombineRules rules = new CombineRules();
    /** 主表选中项，打开的页（-1 为主表），页内选中项，队员序号 */
    private int sel, page = -1, sub, hero;
    private ItemListView list;
    private SubMenu saveMenu;
    private TextPager help;
    /** 锻造已选的物品 */
    private Equip[] picks;
    private int pickCount;
    /**
     * heldKey is the up or down key that paint repeats, 0 for none.
     */
    private int heldKey, heldTicks;

    public Tools(MapScene scene) {
        this.scene = scene;
        inv = scene.game.inventory;
    }

    /** 装备图标帧：每部位一行，每锻造次数一列 */
    public static final int getIconFrame(Equipment e) {
        // Six columns per type, so type 2 at grade 3 is frame 15.
        return e.type * 6 + e.grade;
    }

    /** 头像编号（1 起）对应的帧 */
    public static final int toFrame(int faceId) {
        // Face 1 is frame 0.
        return faceId - 1;
    }

    /** 打开主表，选中 menu 项 */
    public final void openDefault(int menu) {
        sel = menu % TITLES.length;
        page = -1;
    }

    /** 直接打开第 menu 页，页内选中 page（元神项、锻造方式、存读档），队员 member */
    public final void open(int menu, int page, int member) {
        sel = menu % TITLES.length;
        // sub is kept as given; openPage reduces it for pages 2, 4 and 6.
        sub = page;
        hero = member;
        openPage(sel);
    }

    private final RoleData role() {
        int[] t = Log.roster.team;
        // hero wraps around the team size; with no team member, role 1 is shown.
        return Log.roster.getRole(t.length > 0 ? t[hero % t.length] : 1);
    }

    private final void openList(Item[] items, int mode, int category) {
        list = new ItemListView();
        list.x = 20;
        list.y = 60;
        list.width = 200;
        list.height = 150;
        list.open(items, mode, category, 0);
    }

    private final Item[] join(Item[] a, Item[] b) {
        if (a == null || b == null) {
            // With one side null the other is returned, which may be null too.
            return a == null ? b : a;
        }
        Item[] r = new Item[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** 队员身上的装备，没有时 null */
    private final Item[] worn(RoleData r) {
        Item[] w = new Item[3];
        int n = 0;
        for (int i = 0; i < 3; i++) {
            if (r.equips[i] != null) {
                w[n++] = r.equips[i];
            }
        }
        Item[] t = new Item[n];
        System.arraycopy(w, 0, t, 0, n);
        // Null rather than an empty array, so join then gives only the bag items.
        return n == 0 ? null : t;
    }

    private final void openPage(int p) {
        page = p;
        // Cleared first: paint draws a page's own rows only while list is null.
        list = null;
        switch (p) {
        case 0:
            openList(inv.getAllItems(), 0, 0);
            break;
        case 1:
            // Worn pieces come first; choose and paint tell them apart by identity with r.equips.
            openList(join(worn(role()), inv.getItems(1)), 1, 1);
            break;
        case 2:
            sub %= 4;
            break;
        case 3:
            openList(role().getItems(), 100, 100);
            break;
        case 4:
            sub %= 3;
            break;
        case 5:
            openList(join(scene.game.missions.getMissions(0), scene.game.missions.getMissions(1)), 2, 6);
            break;
        case 6:
            sub %= FORGE.length;
            picks = null;
            break;
        case 7:
        case 8:
            saveMenu = new SubMenu(scene.game, scene);
            // 0 opens saving, 1 loading.
            saveMenu.open(p - 7);
            break;
        case 9:
            help = new TextPager(scene.game);
            help.originX = 37;
            help.originY = 50;
            help.setMode(2);
        }
    }

    private final void message(String s) {
        scene.showMessage(new String[]{s});
    }

    public final void onKeyPressed(int key) {
        // Only keys 13 and 14 repeat while held; any other press stops the repeat.
        heldKey = key == 13 || key == 14 ? key : 0;
        heldTicks = 0;
        handleKey(key);
    }

    /** 松开方向键停止连续移动 */
    public final void onKeyReleased(int key) {
        // Key -2 stops the repeat whatever key is held.
        if (key == heldKey || key == -2) {
            heldKey = 0;
        }
    }

    private final void handleKey(int key) {
        if (page < 0) {
            if (key == 13 || key == 14) {
                // key - 13 gives 0 or 1 as the direction.
                sel = GameUtil.cycle(sel, TITLES.length, key - 13);
            } else if (key == 17 || key == 19) {
                // Each page opened from the main list starts at its first entry.
                sub = 0;
                openPage(sel);
            } else if (key == 18) {
                scene.resetToMainState();
            }
            return;
        }
        switch (page) {
        // Save, load and help take every key; when they report done, the main list returns.
        case 7:
        case 8:
            if (saveMenu.onKey(key) == 1) {
                saveMenu.close();
                saveMenu = null;
                page = -1;
            }
            return;
        case 9:
            if (help.handleKey(key) == 18) {
                help.releaseResources();
                help = null;
                page = -1;
            }
            return;
        }
        if (key == 18) {
            // On the forge page the back key first drops the picks and returns to the method list.
            if (page == 6 && picks != null) {
                picks = null;
                list = null;
            } else {
                page = -1;
                list = null;
            }
            return;
        }
        if ((key == 15 || key == 16) && page <= 4) {
            // Pages 0..4 show one team member; the page is reopened so its list belongs to the new
            // member. Math.max keeps the size at least 1.
            hero = GameUtil.cycle(hero, Math.max(1, Log.roster.team.length), key - 15);
            openPage(page);
            return;
        }
        if (list != null) {
            int r = list.handleKey(key);
            if (r >= 0) {
                choose((Item) list.getCurrentItem());
            }
            return;
        }
        if (page == 2 || page == 4 || page == 6) {
            if (key == 13 || key == 14) {
                sub = GameUtil.cycle(sub, page == 2 ? 4 : page == 4 ? 3 : FORGE.length, key - 13);
            } else if (key == 17 || key == 19) {
                if (page == 2) {
                    if (!role().train(sub)) {
                        message("没有属性点！");
                    }
                } else if (page == 4) {
                    message(role().battleInfo.upgradeSkill(role(), sub));
                } else {
                    // One slot per digit of the method's kinds.
                    picks = new Equip[FORGE_KINDS[sub].length()];
                    pickCount = 0;
                    openList(join(inv.getItems(1), inv.getItems(3)), 3, 3);
                }
            }
        }
    }

    /** 列表中选定一项 */
    private final void choose(Item it) {
        RoleData r = role();
        switch (page) {
        case 0:
            Consumable c = (Consumable) it;
            // Only kind 0 items marked usable can be used on the map.
            if (c.kind != 0 || c.usable == 0) {
                message("无法在此使用此物品！");
                return;
            }
            // type 0 回复生命，1 回复灵力，2 两者
            if (c.type != 1) {
                r.addHp(c.power);
            }
            if (c.type != 0) {
                r.addMp(c.power);
            }
            inv.consume(c, 1);
            message(r.name + "使用了" + c.name);
            // Reopened so the list shows the new count.
            openPage(0);
            break;
        case 1:
            int slot = RoleData.slotOf(it.type);
            // Choosing the piece worn in its slot takes it off; any other piece is put on and the
            // one it replaces goes back into the bag.
            if (r.equips[slot] == it) {
                inv.addItem(r.removeEquip(slot), 0);
                message(r.name + "卸下了" + it.getName());
            } else {
                Equip old = r.addEquip((Equip) it);
                inv.consume(it, 1);
                if (old != null) {
                    inv.addItem(old, 0);
                }
                message(r.name + "装备了" + it.getName());
            }
            openPage(1);
            break;
        case 6:
            Equip e = (Equip) it;
            int used = 0;
            // Counts this same stack among the picks, so a stack of n can be picked at most n
            // times.
            for (int i = 0; i < pickCount; i++) {
                if (picks[i] == e) {
                    used++;
                }
            }
            // Each pick must match the kind digit at its position: "133" asks for equipment, then
            // two gems.
            if (e.kind != FORGE_KINDS[sub].charAt(pickCount) - '0') {
                message(pickCount == 0 && e.kind == 3 ? "请先选择装备！" : "请选择" + (e.kind == 1 ? "宝石！" : "装备！"));
            } else if (used >= e.count) {
                message("数量不足！");
            } else if ((picks[pickCount++] = e) != null && pickCount == picks.length) {
                combine();
            }
        }
    }

    private final void combine() {
        Equip r = null;
        // Money is checked before any rule; a failed check also drops the picks.
        if (!CombineRules.canAfford(inv)) {
            message("金钱不足！需要" + CombineRules.actionCost);
        } else {
            switch (sub) {
            case 0:
                r = rules.tryMergeTriple(picks[0], picks[1], picks[2], inv);
                break;
            case 1:
                r = rules.tryMergeGroup(picks, inv);
                break;
            case 2:
                r = rules.tryCombinePrefix(picks[0], picks[1], inv);
                break;
            case 3:
                r = rules.tryRefine(picks[0], picks[1], picks[2], inv);
                break;
            case 4:
                r = rules.tryEmbedBonus(picks[0], picks[1], inv);
                break;
            default:
                r = rules.tryCreateSpecial(picks, inv);
            }
            if (r != null) {
                // Materials are taken only on success, one per pick, so a stack picked twice loses
                // two.
                for (int i = 0; i < picks.length; i++) {
                    inv.consume(picks[i], 1);
                }
                message("成功！获得" + r.getName());
            } else {
                message("失败！材料不符合要求");
            }
        }
        // Either way picking starts over from the method list.
        picks = null;
        list = null;
    }

    private final void drawRows(Graphics g, String[] rows, int current, int y) {
        for (int i = 0; i < rows.length; i++) {
            g.setColor(i == current ? GameUtil.highlightColor : 0x3d90ee);
            g.drawString(rows[i], 40, y + i * (GameUtil.fontHeight + 6), 20);
        }
    }

    public final void paint(Graphics g) {
        // A held key repeats after 10 frames, then every third frame.
        if (heldKey != 0 && ++heldTicks > 10 && heldTicks % 3 == 0) {
            handleKey(heldKey);
        }
        if (page == 7 || page == 8) {
            // The save menu draws the whole screen itself.
            saveMenu.paint(g);
            return;
        }
        g.setFont(GameUtil.font);
        g.setColor(0x102040);
        g.fillRect(10, 20, 220, 280);
        g.setColor(0x3d90ee);
        g.drawRect(10, 20, 219, 279);
        g.setColor(0xffffff);
        String title = page < 0 ? "菜单" : TITLES[page];
        g.drawString(title, 120 - GameUtil.stringWidth(title) / 2, 26, 20);
        g.drawString("金钱：" + inv.gold, 20, 296, 36);
        if (page < 0) {
            drawRows(g, TITLES, sel, 50);
            return;
        }
        RoleData r = role();
        if (page <= 4) {
            g.setColor(0xffffff);
            g.drawString("< " + r.name + " >", 120 - GameUtil.stringWidth("< " + r.name + " >") / 2, 28 + GameUtil.fontHeight, 20);
        }
        if (page == 9) {
            help.render(g);
            g.setClip(0, 0, 240, 320);
        } else if (list != null) {
            list.paint(g);
            list.drawInfo(g, 20, 212, 200, 64);
            g.setClip(0, 0, 240, 320);
            // Marks the current item when it is the very piece worn in its slot.
            if (page == 1 && list.active && list.getCurrentItem() == r.equips[RoleData.slotOf(((Item) list.getCurrentItem()).type)]) {
                g.setColor(0xffffff);
                g.drawString("已装备", 220, 296, 40);
            }
            if (picks != null) {
                String s = FORGE[sub] + "：";
                for (int i = 0; i < pickCount; i++) {
                    s += picks[i].getName() + " ";
                }
                g.setColor(0xffffff);
                g.drawString(s, 20, 28 + GameUtil.fontHeight, 20);
            }
        } else if (page == 2) {
            String[] rows = {"等级 " + r.getLevel() + "  经验 " + r.exp, "生命 " + r.getHp() + "/" + r.getMaxHp(), "灵力 " + r.getMp() + "/" + r.getMaxMp(),
                    "攻击 " + r.getPower() + "  防御 " + r.getDefense(), "速度 " + r.getSpeed() + "  属性点 " + r.points, "", "", "", ""};
            for (int i = 0; i < 4; i++) {
                rows[5 + i] = ATTRS[i] + " +" + r.trained[i];
            }
            // Rows 5..8 are the attributes, so sub 0..3 highlights one of them.
            drawRows(g, rows, sub + 5, 70);
        } else if (page == 4) {
            String[] rows = new String[3];
            for (int i = 0; i < 3; i++) {
                rows[i] = YUANSHEN[i] + " " + r.battleInfo.getLevel(i) + "级  需修为" + r.battleInfo.costOf(i);
            }
            drawRows(g, rows, sub, 70);
            g.setColor(0xffffff);
            g.drawString("修为：" + r.battleInfo.points, 40, 160, 20);
        } else if (page == 6) {
            drawRows(g, FORGE, sub, 60);
            g.setColor(0xffffff);
            g.drawString("每次花费" + CombineRules.actionCost, 40, 240, 20);
        }
    }

    public final void release() {
        if (saveMenu != null) {
            saveMenu.close();
        }
        if (help != null) {
            help.releaseResources();
        }
        saveMenu = null;
        help = null;
        list = null;
        picks = null;
    }
}
