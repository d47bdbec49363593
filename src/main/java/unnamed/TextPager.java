/*
 * Splits help text into fixed-size pages for a display mode, draws one page at a time, and
 * otherwise scrolls a block of credits text. setMode must run before render or handleKey. It fills
 * pageText, sets the drawing area, works out characters per line and lines per page, and stores
 * each entry's page count and their sum. render finds the entry holding pageIndex and draws its
 * title, then draws that entry's wrapped paragraphs shifted up by whole pages under a clip;
 * handleKey moves pageIndex around totalPages. In mode 0, render instead draws the credits through
 * drawWrappedText and moves scrollOffset on each call.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager
{
    /**
     * 文本页二维数组
     * pageText[n][0]   标题
     * pageText[n][1..~]段落  自动分页
     */
    private String[][] pageText = null;

    /**
     *  每个条目所占的页数
     */
    private int[] entryPages = null;

    /**
     * Sum of entryPages, rebuilt by setMode; handleKey wraps pageIndex modulo this value, so it
     * must be above zero before paging.
     */
    private int totalPages;

    // 行高
    private int lineHeight;

    // 文本高度
    private int textHeight;

    // 每页行数
    private int linesPerPage;

    //当前页
    private int pageIndex;

    private String[] aboutLines;

    private String[] storyLines = null;

    private String[] controlLines = null;

    private String[] yuanShenLines = null;

    private String[] forgingLines = null;

    private String[] inlayLines = null;

    private String[] synthesisLines = null;

    private String[] statLines = null;

    private String[] skillLines = null;

    private String[] flyingLines = null;

    private String[] suitLines = null;

    private String[] herbLines = null;

    private String[] spellLines = null;

    public int screenWidth; // 显示宽

    public int screenHeight; // 显示高

    public int originX; // 绘制原点

    public int originY; // 绘制原点

    private int mode; // 显示模式

    /**
     * Set to 1 only by setMode(0); any nonzero value sends render to the scrolling credits branch
     * instead of the pager.
     */
    public int creditsMode = 0;

    /**
     * Vertical pixel shift given to drawWrappedText; render raises it by one per call and resets
     * it when the text has scrolled past.
     */
    public int scrollOffset;

    /**
     * The Log argument is not stored; every field keeps its default until setMode runs.
     */
    public TextPager(Log log)
    {
    }

    public final void setMode(int newMode)
    {
        mode = newMode;

        // totalPages is summed with += below, so it must be cleared before recounting.
        totalPages = 0;
        pageIndex = 0;

        creditsMode = 0;

        // Text arrays are built for every mode above zero, but storyLines only for mode 1, so mode
        // 2 pages start at the controls entry.
        if (newMode > 0)
        {
            if (newMode == 1)
            {
                storyLines = new String[]{"-背景故事-", "圣教？魔教？一念之间！", "弃文修武能否担起拯救天下的重任？", "误闯相亲，得生死好友，并肩天涯路上，两美人红颜薄命。", "揭露正道的丑恶嘴脸，重新定义是非黑白，情节曲折离奇，战斗别出心裁，画面立体真实，技能效果绚丽。"};
            }
            controlLines = new String[]{"-基本操作-", "行走界面：", "“2”,“8”,“4”,“6”键或 “上”,“下”,“左”,“右”键控制人物行走。", "“确定键”或“5”键触发对话，打开宝箱，继续对话等。左软键打开菜单系统。", "“*”键可以切换开关“御剑凌空”法术", "“7”键可以查看任务", "系统、战斗界面:", "“2”,“8”,“4”,“6”键或 “上”,“下”,“左”,“右”键选择需要操作的选项。", " 左软键,“5”,“确定”键，确定选择。", "右软键返回上一层或退出选择。"};
            yuanShenLines = new String[]{"元神系统介绍：", "元神分为三种类型，包括：上丹田、下丹田、大周天。", "修练上丹田，灵力、速度会有大幅的提升，选择修炼下丹田的话，体力、暴击率将会提升很多，选择大周天的话，闪避和仙攻的提升会很大。", "元神修炼到达顶级人物可以到达一个新的境界，上丹田会练成技能【净衣咒】，下丹田会练成技能【摄魂】，大周天会练成技能【龙啸九天】。"};
            forgingLines = new String[]{"-锻造系统-", "锻造能够提升装备的属性。", "武器的初级锻造：武器+矿类+仙石类。其他装备的初级锻造：防具+鳞类+仙石类。最多可以锻造5次。", "初级锻造：", "武器（防具）+（破碎的）矿石（鳞片）+（破碎的）仙石，可以提升武器（防具）的属性5%。", "中级锻造：", "武器（防具）+（大块的）矿石（鳞片）+（大块的）仙石，可以提升武器（防具）属性10%。", "高级锻造：", "武器（防具）+（完整的）矿石（鳞片）+（完整的）仙石，可以提升武器（防具）属性15%。"};
            inlayLines = new String[]{"-嵌入系统-", " 说明介绍：", "宝石包括：温润玉、空灵泉、狂风沙、猛虎丹。使用注入后的装备将对角色力量等属性进行影响。还有：不同的注入材料不能混用，否则装备只会记录最后一次使用的属性。", "若用不同材料注入只记录最后一次，如：【空灵七星剑+9】再用【温润玉】注入，则替换成为：【温润七星剑+1】不再具备【空灵】所添加的属性。", "如果想要更换前缀的名字，就要使用相对的宝石嵌入。"};
            synthesisLines = new String[]{"-合成系统-", "合成介绍:", "合成能提高材料的等级，同样名称等级的材料×3可以合成一个高一等的材料，高等级的材料在锻造装备时对属性的提高更大，所以合成非常重要哦。", "材料从低到高分为三个等级。", " 分别为破碎的，大块的，完整的。矿石，鳞片和仙石。"};
            statLines = new String[]{"-属性加点系统-", "属性加点介绍:", "控制角色通过完成任务，挑战BOSS，战斗怪物可以获得经验值。经验值满升级之后，会自动获得4个属性点。", "在角色的属性界面，可以使用属性点，添加人物的基本属性：力量，敏捷，智力，内功。"};
            skillLines = new String[]{"-技能升级系统-", "技能升级介绍:", "技能的获取：查看技能面板，如果达到学习新技能的条件，点亮新技能的图标，就可以获得新技能。", "技能的提升：获得的技能通过战斗中的使用增加熟练度，熟练度到达规定的次数，可以使技能升级，技能升级所爆发出的威力是升级之前无法比拟的。"};
            flyingLines = new String[]{"-御剑飞行系统-", "御剑飞行介绍:", "开启了御剑飞行的功能之后，可以按“*”键开关此功能。", "开启御剑飞行之后，可以浮于半空之中，飘然物外，不受地形限制以及一般妖物的侵扰。", "不过要想开启地上的宝箱，还是要落下云头才行。"};
            suitLines = new String[]{"-套装系统-", "套装介绍:", "套装是必须五件前缀名字一致并且装备等级一致时才会起作用。", "装备套装后，会获得一个特定的BUFF效果", "装备可以合成出新的前缀，使用合成后的套装，会获得二个特定的BUFF效果"};
            herbLines = new String[]{"-草药系统-", "草药可以解除负面BUFF", "草药只能采集", "草药很不容易发现，要小心注意地面，不要错过了。"};
            spellLines = new String[]{"-符咒系统-", "符咒只在打高级怪时机率掉落", "符咒可以攻击敌人，直接伤血，也可以造成BUFF影响敌人属性。", "如果技能攻击不强的角色，使用符咒攻击是个不错的选择"};
        }

        switch (newMode)
        {
            case 0:
                creditsMode = 1;
                screenWidth = 240;
                screenHeight = 320;
                originX = 0;
                originY = 0;
                aboutLines = new String[1];
                aboutLines[0] = "游戏关于";
                // Mode 0 gets a single entry of blank strings so the page-count loop below still
                // has rows to measure.
                pageText = new String[][]{{" ", " ", " ", " ", "  ", " ", " ", ""}};
                break;
            case 2:
                screenWidth = 166;
                screenHeight = 200;
                pageText = new String[][]{controlLines, yuanShenLines, forgingLines, inlayLines, synthesisLines, statLines, skillLines, flyingLines, suitLines, herbLines, spellLines};
                break;
            case 1:
                screenWidth = 240;
                screenHeight = 320;
                originX = 0;
                originY = 0;
                pageText = new String[][]{storyLines, controlLines, yuanShenLines, forgingLines, inlayLines, synthesisLines, statLines, skillLines, flyingLines, suitLines, herbLines, spellLines};
                break;
        }

        int para;
        // The width of one full-width character serves as the width of every character, so lines
        // are cut by character count, not measured width.
        int charWidth = GameUtil.font.stringWidth("啊"); // 一个汉字宽
        lineHeight = GameUtil.font.getHeight();

        int LINE_CHAR_COUNT = 0; //每行字数
        // 70 pixels are kept for the title and page counter; at height 320 the body is 250 pixels
        // tall.
        textHeight = screenHeight - 70;
        // 20 pixels of margin; with a 12-pixel glyph and width 240, each line holds (240-20)/12 =
        // 18 characters.
        LINE_CHAR_COUNT = (screenWidth - 20) / charWidth;
        // Whole lines only, e.g. 250 / 16 = 15 lines per page.
        linesPerPage = textHeight / lineHeight;

        entryPages = new int[pageText.length];

        // 计算每个条目的页数
        for (int i = 0; i < pageText.length; i++)
        {
            int lines = 0;
            entryPages[i] = 0;

            // 计算每段文本的行数
            for (para = 1; para < pageText[i].length; para++)
            {
                // Ceiling division of paragraph length by line width, skipping the title at index
                // 0: 40 characters at 18 per line gives 40/18+1 = 3 lines, and an empty string
                // gives 0.
                lines += ((pageText[i][para].length() % LINE_CHAR_COUNT) == 0 ? (pageText[i][para].length() / LINE_CHAR_COUNT) : (pageText[i][para].length() / LINE_CHAR_COUNT + 1));
            }

            // 行数换算成页数
            entryPages[i] += lines % linesPerPage == 0 ? lines / linesPerPage : lines / linesPerPage + 1;

            totalPages += entryPages[i];
        }
    }

    public final void render(Graphics g)
    {
        int tmpY;
        int tmpRealLine = 0;
        int entryIndex = 0;
        int firstPage = 0;

        if (creditsMode == 0)
        {
            // Mode 2 uses a different text color from the white used otherwise.
            if ((this.mode) == 2)
            {
                g.setColor(0xFC9A00);
            }
            else
            {
                g.setColor(0xFFFFFF);
            }

            // Body text starts 24 pixels below the top offset, under the title.
            tmpY = GameUtil.topOffset + 20 + 4 + originY;

            // 找到当前页所在的条目
            int tmpRow;
            for (tmpRow = 0; tmpRow < pageText.length; tmpRow++)
            {
                // Accumulates the page counts of the entries. The first entry whose running total
                // passes pageIndex holds the current page. firstPage is then left as the index of
                // that entry's first page.
                if ((firstPage += entryPages[tmpRow]) >= (pageIndex + 1))
                {
                    firstPage -= entryPages[tmpRow];
                    entryIndex = tmpRow;
                    break;
                }
            }

            // 标题
            g.drawString(pageText[entryIndex][0], (originX + (screenWidth - (GameUtil.font.stringWidth(pageText[entryIndex][0])))) >> 1, originY + 10, Graphics.TOP | Graphics.LEFT);
            // The clip keeps lines from earlier and later pages of the same entry hidden.
            g.setClip(originX, tmpY, screenWidth, linesPerPage * lineHeight);

            String tmpText = null;
            Font tmpFont = null;
            // Shifts the entry's text up by the pages already passed: with entryPages {2,3} and
            // pageIndex 3, firstPage is 2, so it moves up one page of linesPerPage*lineHeight
            // pixels.
            tmpY -= (pageIndex - firstPage) * linesPerPage * lineHeight;

            int LINE_CHAR_COUNT = 0;
            tmpFont = g.getFont();
            // Characters per line are worked out again from the Graphics font, with the same
            // 20-pixel margin as setMode.
            LINE_CHAR_COUNT = (screenWidth - 20) / tmpFont.stringWidth("上");

            // After the break above, tmpRow still holds the index of the entry that contains the
            // current page.
            for (int tmpPara = 1; tmpPara < pageText[tmpRow].length; tmpPara++)
            {
                tmpText = pageText[tmpRow][tmpPara];

                // Gives the number of lines minus one. An exact multiple subtracts one more, so 36
                // characters at 18 per line gives 1 and draws two lines, and an empty paragraph
                // gives -1 and draws none.
                tmpRealLine = (tmpText.length() / LINE_CHAR_COUNT);

                if ((tmpText.length() % LINE_CHAR_COUNT) == 0)
                {
                    tmpRealLine--;
                }

                for (int q = 0; q < tmpRealLine + 1; q++)
                {
                    // The substring end is capped at the text length so the last, shorter line
                    // does not overrun.
                    g.drawString(tmpText.substring(q * LINE_CHAR_COUNT, tmpText.length() < (q * LINE_CHAR_COUNT + LINE_CHAR_COUNT) ? tmpText.length() : (q * LINE_CHAR_COUNT + LINE_CHAR_COUNT)), 5 + originX, tmpY, Graphics.TOP | Graphics.LEFT);
                    tmpY += lineHeight;
                }
            }
            // The clip is widened back to the whole area so the page counter below the body can be
            // drawn.
            g.setClip(originX, originY, screenWidth, screenHeight);
            // The page counter is one-based, for example "4/5".
            g.drawString((pageIndex + 1) + "/" + totalPages, originX + 30, originY + screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
        }
        else
        {
            Font f = g.getFont();

            int h = f.getHeight();

            g.setColor(255, 255, 255);
            
            String credits="青石为《太极之魔教风云》游戏的软件著作权人。\n"+
		   "青石公司授权青石公司在中国大陆从事本游戏的商业运营。\n"+
		   "青石公司同时负责处理本游戏运营的相关客户服务及技术支持。\n"+
		   "客服电话：010-12345678\n"+
		   "客服信箱：service@company.example\n";
            
            int overflow = 0;

            // Credits are wrapped into a 235 by 260 box at (5, 20); the return value is nonzero
            // only when the text does not fit.
            overflow = drawWrappedText(g, credits, 5, 20, 235, 260, 0xFFFFFF, scrollOffset);
            
            if (overflow <= 0)
            {
                scrollOffset = 0;
            }
            else
            {
                // One pixel per render call; once the offset reaches the returned height it
                // becomes -260, so the text enters again from the bottom of the box.
                scrollOffset++;

                if (scrollOffset >= overflow)
                {
                    scrollOffset = -260;
                }
            }
        }
    }
    
    /**
     * 在区域内自动换行绘制文本
     * 返回超出区域时需要滚动的总高度，未超出返回0
     */
    public static final int drawWrappedText(Graphics g,String s,int x,int y,int width,int height,int color,int scroll)
	{
		// Drawing is limited to the box, so lines outside it are cut off even though all of them
		// are drawn.
		g.setClip(x, y, width, height);
		g.setColor(color);
		

		boolean hasMore = false;
		Font font = g.getFont();
		int lineHeight = font.getHeight();
		int i = 0; 
		int step = 0;
		int start = 0 ;
		int end = s.length();
		int line = 0;
		while(start < end)
		{
			char c;
			// Extends the line while the next character is not a newline and the first i+1
			// characters stay narrower than width, stopping at the end of the string.
			while( ((c = s.charAt(i + start)) != '\n') && (font.substringWidth(s,start,i + 1) < width) )
			{
				i++;
				
				if (i + start >= end)
				{
					break;
				}
			}
			step = lineHeight * line;
			g.drawSubstring(s, start, i, x, y + step - scroll, Graphics.TOP | Graphics.LEFT);
			// After a newline break, the newline itself is skipped so the next line does not start
			// with it.
			start += c == '\n' ? i + 1 : i;
			i = 0;
			line++;
			
			// Set once more lines have been laid out than fit whole in the box.
			if(line > height / lineHeight )
			{
				hasMore = true;
			}
		}
        int total = 0;
        if (hasMore)
        {
            // This works out to line * lineHeight, the full height of the text: with lineHeight 20
            // and height 260, 13 lines fit, and 16 lines return 320.
            total = height / lineHeight * lineHeight + (line - height / lineHeight) * lineHeight;
		}
		
		// The clip is reset to a fixed 240 by 320 screen, not to the caller's clip.
		g.setClip(0, 0, 240,320);
		return total;
	}

    public final void releaseResources()
    {
        // Dropping these references lets the text arrays be collected; the System.gc call only
        // requests a collection.
        pageText = null;
        entryPages = null;
        aboutLines = null;
        storyLines = null;
        controlLines = null;
        yuanShenLines = null;
        forgingLines = null;
        inlayLines = null;
        synthesisLines = null;
        statLines = null;
        skillLines = null;
        flyingLines = null;
        System.gc();
    }

    public final int handleKey(int key)
    {
        switch (key)
        {
            case 15: // 下翻页
                // Wraps past the last page back to the first. totalPages counts pages, not lines,
                // and must be above zero here.
                pageIndex = ++pageIndex % totalPages;
                break;

            case 13: // 上翻页
            case 16:
                // Moving back from page 0 first jumps to totalPages, so the decrement lands on the
                // last page.
                if (pageIndex == 0)
                {
                    pageIndex = totalPages;
                }

                // Java's % keeps the sign, so pageIndex must not go below zero; the jump from 0
                // above ensures this.
                pageIndex = --pageIndex % totalPages;
                break;

            case 18:
                // Key 18 is handed back to the caller without changing the page.
                return 18;

            case 14:
                // Forward paging, the same as key 15.
                pageIndex = ++pageIndex % totalPages;
                break;
        }

        // Page keys and unknown keys both return -1.
        return -1;
    }
}
