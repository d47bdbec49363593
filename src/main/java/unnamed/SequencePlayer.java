/*
 * Plays a DialogRequest as a screen: a single message line, a selectable list, centred lines or a
 * text panel, chosen by mode. start stores the request and turns on cursor cycling for modes 2 and
 * 4. With style 1, update advances one line per request.duration while keys are off; with style 2,
 * handleKey advances lines, moves the cursor or reports to listener through proceed, choose or
 * cancel. advance walks lineIndex until it passes lineCount. reset drops the request, so start
 * must run again before update, paint or handleKey, which all read it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SequencePlayer implements Screen {
	/** 待执行的任务 */
	private DialogRequest request;

	/** 当前项目编号 */
	private int lineIndex;

	/** 分步显示次数 */
	private int stepCount;

	/** 当前分步显示的次数 */
	private int step;

	/**
	 * When true, up and down keys cycle cursorIndex over lineCount; start sets it only for modes 2
	 * and 4.
	 */
	private boolean looping;

	/**
	 * Highlighted line in the list modes; it also indexes request.options in modes 4 and 6.
	 */
	public int cursorIndex;

	/** 场景绘制颜色 */
	private int bgColor = 0;

	/** 上次推进显示的时间 */
	private long lastTick;

	/** 项目数量 */
	public int lineCount;

	/** 绘制显示类型 */
	public int mode;

	/**
	 * Receives proceed, choose and cancel, so it must be set before keys or updates reach the
	 * player.
	 */
	public ScriptHost listener;

	public final void setChoices(int[] values) {
		// Writes into the current request, so it must follow start.
		this.request.options = values;
	}

	/**
	 * 开始执行或显示一种类型的任务
	 * 
	 * @param request
	 */
	public final void start(DialogRequest request) {
		this.request = request;
		lineCount = request.lines.length;
		mode = request.mode;
		switch (mode) {
		case 2:
		case 4:
			looping = true;
			break;
		default:
			break;
		}
		lastTick = System.currentTimeMillis();
	}

	public final boolean onMenuAction(int keyCode) {
		return false;
	}

	public final boolean keyPressed(int keyCode) {
		return handleKey(keyCode);
	}

	/**
	 * Keys are handled only when style is 2. Otherwise false is returned so the key goes
	 * elsewhere.
	 */
	public final boolean handleKey(int keyCode) {
		if (request.style == 2) {
			switch (keyCode) {
			// In modes 1, 5 and 7 confirm steps through the lines and calls proceed only once the
			// last line has been passed.
			case 19:
				switch (mode) {
				case 1:
				case 5:
				case 7:
					if (advance()) {
						listener.proceed();
					}
					break;
				case 2:
					listener.proceed();
					break;
				case 4:
					// Mode 4 passes the value of the chosen entry from request.options, set by
					// setChoices, so values must have an entry for every line.
					listener.choose(request.options[cursorIndex], 0);
					break;
				}
				break;
			// Cancel reaches the listener only in modes 2, 4 and 6.
			case 18:
				switch (mode) {
				case 2:
					Log.log("end index:" + cursorIndex);
					listener.cancel();
					break;
				case 4:
					listener.cancel();
					break;
				case 6:
					listener.cancel();
					break;
				}
				break;
			case 13:
				if (looping)
					cursorIndex = GameUtil.cycle(cursorIndex, lineCount, 0);
				break;
			case 14:
				if (looping)
					cursorIndex = GameUtil.cycle(cursorIndex, lineCount, 1);
				break;
			case 17:
				switch (mode) {
				case 2:
					listener.proceed();
					break;
				case 6:
					// In mode 6 this key proceeds only when the option at cursorIndex is 2.
					switch (request.options[cursorIndex]) {
					case 2:
						listener.proceed();
						break;
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return true;
		}
		return false;

	}

	private final boolean advance() {
		// While stepCount is above 1, calls step through step first; otherwise they move to the
		// next line. True means lineIndex has reached lineCount, e.g. with 3 lines and no steps
		// the third call returns true and leaves lineIndex at 3.
		if (stepCount > 1 && step + 1 < stepCount) {
			++step;
		} else {
			stepCount = 0;
			step = 0;
			++lineIndex;
			if (lineIndex >= lineCount)
				return true;
		}
		return false;
	}

	public final boolean keyReleased(int keyCode) {
		return false;
	}

	public final void update() {
		// Style 1 is timed: input stays off, one line advances per duration ms, and it comes back
		// on after the last line.
		if (request.style == 1) {
			GameScreen.setKeyEnabled(false);
			if (System.currentTimeMillis() - lastTick > request.duration) {
				lastTick = System.currentTimeMillis();
				if (advance()) {
					listener.proceed();
					GameScreen.setKeyEnabled(true);
				}
			}
		}
	}

	public final void paint(Graphics g) {
		switch (mode) {
		case 1:
			drawCurrentLine(g);
			break;
		case 2:
			drawOptions(g);
			break;
		case 4:
			drawTitledOptions(g);
			break;
		case 5:
			Log.painter.drawPanel(g, 0, 0, 240, 320, 0, Backdrop.panelStyle);
			int w = 220;
			int h = 270;
			// Each cell is one wide character plus 2 across and one font height plus 2 down.
			int ww = 2 + Font.getDefaultFont().charWidth('我');
			int hh = 2 + Font.getDefaultFont().getHeight();
			int x = 0;
			int y = 0;
			// Draws lines 0 to lineIndex, each centred horizontally. The whole block is centred
			// in 270, for example 4 lines of 14 start at (270 - 56) / 2 = 107.
			for (int i = 0; i <= lineIndex; i++) {
				x = 220 - request.lines[i].length() * ww >> 1;
				y = 270 - request.lines.length * hh >> 1;
				y = y + i * hh;
				GameUtil.drawText(g, request.lines[i], x, y, 220, 270, 0xffffff, 1,
						0);

			}
			g.setColor(bgColor);
			g.fillRect(x, y + hh, w, h);
			break;
		case 6:
			drawPagedText(g);
			break;
		case 7:
			drawPagedTextWithPrompt(g);
			break;
		}
	}

	private final void drawCurrentLine(Graphics g) {
		Log.painter.drawMessage(g, request.lines[lineIndex], 120, 160, 200, 0x3d90ee);
		return;
	}

	private final void drawOptions(Graphics g) {
		Log.painter.drawMenu(g, null, request.lines, 120, 160, 0x3d90ee, cursorIndex);
		return;
	}

	private final void drawTitledOptions(Graphics g) {
		Log.painter.drawMenu(g, "选择任务", request.lines, 120, 160, 0x3d90ee, cursorIndex);
		return;
	}

	private final void drawPagedText(Graphics g) {
		String text = request.lines[lineIndex];
		int y = 0;
		// Line count is the text width over 190 rounded up, e.g. width 400 gives 3 and 380 gives
		// 2.
		int lineNum = GameUtil.stringWidth(text) / 190 + 1;
		if (GameUtil.stringWidth(text) % 190 == 0) {
			--lineNum;
		}
		int height = 6 + lineNum * GameUtil.lineHeight;
		int wb = 0;
		y = 6 + lineNum * GameUtil.lineHeight + GameUtil.fontHeight + 5;
		// The panel height is 6, one lineHeight per line, a font height and 5, and the panel is
		// centred on y 160.
		int y2 = 160 - (y >> 1);
		y = y2;
		// A single line is centred in the 200-wide panel that starts at x 20; longer text starts
		// at x 25.
		wb = lineNum == 1 ? ((200 - GameUtil.stringWidth(text)) >> 1) + 20 : 25;
		y += 3;
		Log.painter.drawPanel(g, 20, y2, 200, height + GameUtil.fontHeight + 5, 0,
				Backdrop.panelStyle);
		GameUtil.drawText(g, text, wb, y, 190, height + GameUtil.fontHeight + 5, 0x3d90ee, 1, 0);
		g.setColor(0x3d90ee);
	}

	private final void drawPagedTextWithPrompt(Graphics g) {
		String text = request.lines[lineIndex];
		int y = 0;
		int lineNum = GameUtil.stringWidth(text) / 190 + 1;
		if (GameUtil.stringWidth(text) % 190 == 0) {
			--lineNum;
		}
		int height = 6 + lineNum * GameUtil.lineHeight;
		int wb = 0;
		y = 6 + lineNum * GameUtil.lineHeight + GameUtil.fontHeight + 5;
		int y2 = 160 - (y >> 1);
		y = y2;
		wb = lineNum == 1 ? ((200 - GameUtil.stringWidth(text)) >> 1) + 20 : 25;
		y += 3;
		Log.painter.drawPanel(g, 20, y2, 200, height + GameUtil.fontHeight + 5, 0,
				Backdrop.panelStyle);
		GameUtil.drawText(g, text, wb, y, 190, height + GameUtil.fontHeight + 5, 0x3d90ee, 1, 0);
		// The panel is laid out as in drawPagedText; the prompt is then centred in the panel's
		// width and drawn height pixels below the text top.
		int x = 20 + (200 - g.getFont().stringWidth("按确定键继续")) / 2;
		g.setColor(GameUtil.highlightColor);
		g.drawString("按确定键继续", x, y + height, 0);
	}

	/** 暂停后当前这一行重新计时 */
	public final void onPause() {
		lastTick = System.currentTimeMillis();
	}

	/**
	 * 重置触发用到的各种变量
	 */
	public final void reset() {
		// mode and lineCount are not cleared here, and start sets them again.
		request = null;
		lineIndex = 0;
		step = 0;
		stepCount = 0;
		looping = false;
		cursorIndex = 0;
	}

}
