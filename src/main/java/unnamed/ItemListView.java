/*
 * Shows a scrollable list of items, or of label and text pairs from descriptions, with icons, a
 * cursor sprite, a scroll bar and a scrolling info text. open loads the icon sheet and the cursor
 * for an icon set and category, then setItems sizes the rows and builds the scroll bar through
 * layoutRows. handleKey moves selectedIndex and scrollOffset together so the selection stays
 * inside the visibleRows window, then updates the scroll bar and infoText. paint draws through
 * paintItems or paintRows according to paintMode, and drawInfo is called separately to scroll
 * infoText. With a null item array and no descriptions, only a message is drawn instead of rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListView extends Entity {
	private boolean enabled;

	/**
	 * Absolute index of the highlighted row; subtracting scrollOffset gives its on-screen slot.
	 */
	public int selectedIndex;

	private AnimatedLogo iconSprite;

	private Image icon;

	private EffectSprite cursor;

	private ScrollBar scrollBar;

	private Item[] items;

	private int itemCount;

	private int visibleRows;

	private int rowHeight;

	private byte textAlign;

	private String infoText;
	
	/**
	 * Index of the first visible row: rows scrollOffset to scrollOffset + visibleRows - 1 are
	 * drawn.
	 */
	private int scrollOffset; 
	
	private boolean textScrolling = true; 
	
	/**
	 * Position passed to GameUtil.drawScrollingText; it is reset to 0 whenever infoText changes.
	 */
	private int textScrollPos = 0;
	
	/**
	 * Counts the calls drawInfo waits at position 0 before scrolling starts, up to 10.
	 */
	public int scrollTicks = 0;
	
	private String defaultText;
	
	private int category = 0;
	
	/**
	 * When set, each row's label is descriptions[i][0] and its info text is descriptions[i][1], in
	 * place of item names and descriptions.
	 */
	private String[][] descriptions;
	
	/**
	 * Only its nullness is checked: while it is non-null, every row is drawn in the highlight
	 * colour.
	 */
	private int[] highlightFlags;
	
	private byte paintMode;
	
	/**
	 * Gap added to the icon height to get rowHeight, and below y to place the first row.
	 */
	private int topOffset = 10;
	
	/**
	 * iconX and itemY are fixed from x and y when setItems runs, so later moves of the entity do
	 * not shift the rows.
	 */
	private int iconX;
	
	private int itemY;

	public ItemListView() {
		// Starting disabled makes handleKey return -1 until setItems receives a non-null array.
		setEnabled(false);
	}
	
	public final void showDescription() {
		// Used in place of refreshInfo when descriptions is set; the selected pair's second string
		// becomes the info text and scrolling restarts.
		infoText = descriptions[selectedIndex][1];
		textScrollPos = 0; 
	}

	/**
	 * Resets the selection to the top. iconSet picks the icon sheet: 100 uses 24x24 frames and
	 * the others 25x25. category picks the cursor art and the empty-list message.
	 */
	public final void open(Item[] items, int iconSet, int category, int variant) {
		selectedIndex = 0; 
		scrollOffset = 0;
		this.category = category;
		this.icon = null;
		switch (iconSet) {
		case 0:
			this.icon = GameUtil.loadImage("/res/ui/medicineIcon.png");
			break;
		case 1: 
			this.icon = GameUtil.loadImage("/res/ui/equipmentIcon.png");
			break;
		case 2: 
			this.icon = GameUtil.loadImage("/res/ui/missionIcon.png");
			break;
		case 3: 
			this.icon = GameUtil.loadImage("/res/ui/comboIcon.png");
			break;
		case 100: 
			this.icon = GameUtil.loadImage("/res/ui/skillIcon.png");
			new AnimatedLogo(GameUtil.loadImage("/res/ui/skillIcon1.png"), 24, 24);
			break;
			
		}
		
		if (this.icon != null) {
			// iconSprite is kept across opens and only its image is swapped, unless its frame size
			// differs from the one this iconSet needs.
			if (this.iconSprite == null || this.iconSprite.getFrameWidth() != (iconSet == 100 ? 24 : 25)) {
				this.iconSprite = new AnimatedLogo(icon, iconSet == 100 ? 24:25, iconSet == 100 ? 24 : 25);
			} else {
				this.iconSprite.setImage(this.icon);
			}
		}
		// Category 6 uses a two-frame still cursor showing frame 1; every other category gets a
		// four-frame cursor started with frameDelay 50.
		switch (category) {
		case 6:
			this.cursor = new EffectSprite(GameUtil.loadImage("/res/ui/item.png"), 2, 0, 0);
			this.cursor.frame = 1;
			break;
		default:
			this.cursor =  new EffectSprite(GameUtil.loadImage("/res/ui/zhuan.png"), 4, 0, -1);
			this.cursor.frameDelay = 50; 
			this.cursor.start();
		}
		
		// Row height is the icon frame height plus topOffset, e.g. 24 + 10 = 34 for icon set 100
		// or 25 + 10 = 35 otherwise; an iconSprite left from an earlier open still counts here,
		// and only with none at all does the font height apply.
		setItems(items, iconSprite == null ? GameUtil.fontHeight : iconSprite.getFrameHeight() + topOffset);
		this.paintMode = 1;
}

	private void setItems(Item[] items, int rowHeight) {
		this.items = null;
		this.items = items;
		// A null array clears active and sets only the empty message, keeping itemCount,
		// visibleRows and the scroll bar from any earlier list.
		if (items == null) {
			active = false;
			switch (this.category) {
			case 6:
				this.infoText = "没有接任务！";
				break;
			
			default:
				this.infoText = "背包中没有此类物品！";
				break;
			}
			return;
		}
		setEnabled(true);
		active = true;
		itemCount = items.length;
		selectedIndex = itemCount > items.length ? selectedIndex - 1:selectedIndex;
		scrollOffset = itemCount > items.length ? scrollOffset - 1:scrollOffset;
		// Positions are taken here, so x and y must be set before open.
		iconX = x + 8;
		itemY = y + topOffset; 

		this.rowHeight = rowHeight;
		this.scrollBar = new ScrollBar();
		// The entity's height is the list area that layoutRows divides into rows.
		this.layoutRows(rowHeight, height);
		refreshInfo();
	}

	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}
		switch (paintMode) {
		case 1:
			paintItems(g);
			break;
		case 2:
			paintRows(g);
			break;
		}
		// The scroll bar is drawn only while active, which setItems sets for a non-null list.
		if (active && scrollBar != null)
			scrollBar.paint(g);
		return;
	}

	public final void refreshInfo() {
		if (items != null)
		infoText = items[selectedIndex].description;
		// For categories 102 and 4 the item description is replaced by defaultText.
		if (category == 102 || category == 4)
			infoText = defaultText; 
		textScrollPos = 0;
	}
	
	/**
	 * 处理方向和确认键
	 * 
	 * @param key
	 *            按键码
	 * @return 确认时返回选中项下标，取消时返回-2，返回-1则表示当前操作无意义
	 */
	public final int handleKey(int key) {
		if(!enabled) {
			return -1; 
		}
		if (items == null && descriptions == null) {
			return -1;
		}
		switch (key) {
		case 13: // 向上
			// Before moving up, if the list is scrolled and the selection is on the first visible
			// row, the window moves up one, e.g. scrollOffset 3 with selection 3 becomes offset 2
			// with selection 2.
			if (scrollOffset != 0 && selectedIndex <= scrollOffset) {
				scrollOffset--;
			}
			selectedIndex = GameUtil.cycle(selectedIndex, itemCount, 0);
			// If moving up leaves the selection on the last item, the window jumps to the last
			// page, e.g. 10 items and 4 visible rows give scrollOffset 6.
			if (selectedIndex == itemCount - 1) {
				scrollOffset = itemCount - visibleRows;
			}
			scrollBar.updateOffset(selectedIndex);
			if (descriptions != null) {
				showDescription();
			} else {
				refreshInfo();
			}
			break;
		case 14: // 向下
			// When the selection is on the last visible row the window scrolls down one, e.g.
			// visibleRows 4, scrollOffset 0 and selection 3 become offset 1 and selection 4.
			if (scrollOffset != itemCount - 1 && selectedIndex >= visibleRows - 1 + scrollOffset) {
				scrollOffset++;
			}
			selectedIndex = GameUtil.cycle(selectedIndex, itemCount, 1);
			// Landing on item 0 puts the window back at the top.
			if (selectedIndex == 0) {
				scrollOffset = 0;
			}
			scrollBar.updateOffset(selectedIndex);
			if (descriptions != null) {
				showDescription();
			} else {
				refreshInfo();
			}
			break;
		case 15:
			return -1;
		case 16:
			return -1;
		case 17:
		case 19:
			return selectedIndex;
		case 18:
			return -2;
		}
		return -1;
	}
	

	
	private void layoutRows(int rowHeight, int layoutHeight) {
		// Rows that fit are layoutHeight / rowHeight, e.g. 140 / 35 = 4, capped at itemCount so a
		// short list draws no empty rows.
		this.visibleRows = layoutHeight / rowHeight;
		if (itemCount < visibleRows) {
			visibleRows = itemCount;
		}
		
		// The bar sits 10 pixels in from the right edge, starts 8 below the top and is 8 shorter
		// than the area.
		int scrollX = x + width - 10;
		int scrollY = this.y + 8;
		int scrollHeight = layoutHeight - 8;
		scrollBar.setBounds(scrollX, scrollY, scrollHeight);
		scrollBar.setItemCount(itemCount);
		scrollBar.updateOffset(selectedIndex);
		// The bar is shown only when there are more items than visible rows.
		if (itemCount > visibleRows) {
			scrollBar.setVisible(true);
		} else {
			scrollBar.setVisible(false);
		}
	}
	
	private void paintRows(Graphics g) {
		int i = 0;
		int y = 0; 
		if (items == null && descriptions == null) {
			g.setColor(0x3d90ee);
			g.drawString(this.infoText, this.x + 15, this.y + 10, 20);
			return;
		}

		// The cursor goes on the selected row's slot, (selectedIndex - scrollOffset) rows below
		// itemY, and names are drawn to its right.
		y = itemY + (selectedIndex - scrollOffset) * rowHeight;
		cursor.setPosition(iconX, y);
		cursor.paint(g);
		int textX = iconX + (cursor == null? 0: cursor.getWidth()) + 5; 
		int textY = y + topOffset;
		for (i = 0; i < visibleRows; i++) {
			if (selectedIndex == i + scrollOffset) {
				g.setColor(GameUtil.highlightColor);
			} else {
				g.setColor(0x3d90ee);
				
			}
			if (highlightFlags != null) {
				g.setColor(GameUtil.highlightColor);
			}
			
			if (descriptions == null) {
				g.drawString(items[i + scrollOffset].getName(), textX, textY + i * rowHeight, 20);
			}
		}
		if (descriptions != null) {
			this.drawDescriptions(g, this.descriptions);
		}
	}

	private void paintItems(Graphics g) {
		int i = 0;
		int y = 0; 
		int textColor = 0x3d90ee;
		if (items == null && descriptions == null) {
			g.setColor(0x3d90ee);
			g.drawString(this.infoText, this.x + 15, this.y + 10, 20);
			return;
		}
		

		
		// For each visible row the icon frame comes from Tools.getIconFrame for Equipment and from
		// iconFrame otherwise; the item's own textColor is taken only when an icon sprite exists.
		for (i = 0; i < visibleRows; i++) {
			if (iconSprite != null) {
				if (items[scrollOffset + i] instanceof Equipment) {
					iconSprite.setFrame(Tools.getIconFrame((Equipment) items[scrollOffset + i]));
				} else {
					iconSprite.setFrame(items[scrollOffset + i].iconFrame);
				}
				textColor = items[scrollOffset + i].textColor; 
				iconSprite.setPosition(iconX, itemY + i * rowHeight);
				iconSprite.paint(g);
			}
			
			if (descriptions == null) {
				if (selectedIndex == i + scrollOffset) {
					g.setColor(GameUtil.highlightColor);
				} else {
					g.setColor(textColor);
					
				}
				if (highlightFlags != null) {
					g.setColor(GameUtil.highlightColor);
				}
			
				// The name is centred vertically on the cursor frame height, e.g. a 30-pixel frame
				// and a 16-pixel font give an offset of (30 - 16) / 2 = 7.
				g.drawString(items[i + scrollOffset].getName(), iconX + (cursor == null? 0: cursor.getWidth()) + 5, itemY + i * rowHeight + ((cursor== null ? GameUtil.fontHeight : cursor.getFrameHeight()) - GameUtil.fontHeight) / 2, 0);
			}
		}
		if (descriptions != null) {
			this.drawDescriptions(g, this.descriptions);
		}
		// The cursor is drawn after the rows, over the icon, shifted 2 pixels up and left.
		if (cursor != null) {
			y = itemY + (selectedIndex - scrollOffset) * rowHeight;
			cursor.setPosition(iconX - 2, y - 2);
			cursor.paint(g);
		}
	}
	


	private void drawAligned(Graphics g, String text, int x, int y) {
		// Mode 1 centres by character count times GameUtil.charWidth across width, less 21; mode 2
		// draws nothing; any other value draws left-aligned with anchor TOP|LEFT (20).
		switch (this.textAlign) {
		case 0:
			g.drawString(text, x, y, 20);
			break;
		case 1:
			g.drawString(text, x + (this.width - text.length() * GameUtil.charWidth) / 2 - 21, y, 20);
			
			break;
		case 2:
			break; 
		default:
			g.drawString(text, x, y, 20);
		}
	}
	
	private void drawDescriptions(Graphics g, String[][] descriptions) {
		int i = 0; 
		for (i = 0; i < visibleRows; i++) {
			if (selectedIndex == i + scrollOffset) {
				g.setColor(GameUtil.highlightColor);
			} else {
				g.setColor(0x3d90ee);
				
			}
			if (highlightFlags != null) {
				g.setColor(GameUtil.highlightColor);
			}
		
			// Labels are descriptions[row][0], placed the same way as item names in paintItems.
			drawAligned(g, descriptions[i + scrollOffset][0], iconX + (cursor == null ? 0: cursor.getWidth()) + 5, itemY + i * rowHeight + ((cursor== null ? GameUtil.fontHeight : cursor.getFrameHeight()) - GameUtil.fontHeight) / 2);
		}
		
	}
	
	public final void drawInfo(Graphics g, int x, int y, int w, int h) {
		// The text box is inset 10 on each side and 5 top and bottom. When drawScrollingText
		// returns a positive line count, the position holds at 0 for 10 calls, then advances one
		// per call and restarts at -h after reaching that count; a result of 0 or less resets it
		// to 0.
		if (textScrolling) {
			int lineCount = 0;
			g.setColor(0xb45f00);
			g.setFont(GameUtil.font);
			y = y + 5;
			h = h - 10;
			if ((lineCount = GameUtil.drawScrollingText(g, this.infoText, x + 10, y, w - 20, h, 0x3d90ee, textScrollPos)) > 0) {
				if (textScrollPos == 0 && scrollTicks < 10) {
					scrollTicks++;
					return;
				}
				scrollTicks = 0;
				textScrollPos++;
				if (textScrollPos >= lineCount)
					textScrollPos = -h;
			}
			else {
				textScrollPos = 0;
			}
		}
	}
	
	public final GameObject getCurrentItem() {
		// A null items array makes this throw NullPointerException.
		return items[selectedIndex];
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (cursor != null) {
			// The flag is also passed to the cursor sprite through setActive.
			cursor.setActive(enabled);
		}
	}
}
