/*
 * Runs the front-end menu as a state machine held in the static `state` field. `update()` advances
 * timers and moves between states, `paint()` draws the current state, and `keyPressed()` routes
 * the key codes listed below. The splash frames play first through `advanceFrame`/`paintSplash`
 * and end on a sound prompt; when `loaded` and `soundDecided` are both true, the state becomes the
 * slide-in, which widens the menu clip and then moves the pointer sprites to `slideTarget` before
 * settling on S_MENU. `onMenuAction(0)` has to run before any menu state, because it creates
 * `pageView` and `intro` and loads the images that `paintMenuWords` draws. `lastTick` is shared by
 * the splash timing and the blink timer.
 */
package unnamed;

import com.MainMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen implements Screen
{
	/**
	 * Toggled in update whenever more than 150 ms have passed since lastTick, in every state
	 * except the splash.
	 */
	private boolean blink=true;

	
	/**
	 * Created in onMenuAction(0); set to mode 1 for help and mode 0 for about, and it returns key
	 * 18 when the page should be left.
	 */
	private TextPager pageView;
	
	// splash image sequence
	private Image[] splashFrames=null;
	/**
	 * Display time in ms for each splash frame, indexed by frameIndex, with index -1 read as 0.
	 */
	private short[] time;
	/**
	 * Fill colour behind each splash frame, indexed like time; when null the fill is white.
	 */
	private int[] cols;
	private boolean finished; // flip through all the png's once
	/**
	 * Starting at -1 means frame 0 is shown twice, once at -1 and once at 0, each time waiting
	 * time[0].
	 */
	private int frameIndex=-1; // current splash image
	private long lastTick;
	
	
	/**
	 * While non-null the splash frames do not advance; paintSplash plays it through and then sets
	 * it to null.
	 */
	private AnimatedLogo animatedLogo=null;

	/**
	 * Static, so other classes can read or set it; S_SLIDE_MAIN_SCREEN is -1 and S_NONE_NONE is
	 * -2.
	 */
	public static int state;
	public static final int S_SPLASH=0, S_MENU=1;
	public static final int S_MENU_ABOUT=3;
	public static final int S_MENU_HELP=4;
	private static final int S_MENU_OPTIONS=5;
	private static final int S_MENU_LOAD=6;
	private static final int S_MENU_MORE_GAME_OR_EXIT=10;
	private static final int S_MENU_EXITGAME=12;
	private static final int S_MENU_INTRO=8;
	private static final int S_MENU_MOREGAME=11;
	private static final int S_SLIDE_MAIN_SCREEN=-1;
	private static final int S_SPLASH_SOUND_ON=32;
	private static final int S_NONE_NONE=-2;
	private static final int S_ENTERING_GAME=2;
	
	
	private IntroScreen intro;
	private SubMenu subScreen;
	/**
	 * Set by paintSplash once the sound prompt has been painted more than once; advanceFrame waits
	 * for it before starting the slide-in.
	 */
	private boolean soundDecided=false;
	
	private boolean loaded=false;
	public int counter=0;

	/**
	 * The splash returns early, so the blink timer does not share lastTick with the frame timing
	 * while frames are playing.
	 */
	public final void update()
	{
		if(state==S_SPLASH)
		{
			advanceFrame();
			return;
		} 
		if(System.currentTimeMillis()-lastTick>150)
		{
			lastTick=System.currentTimeMillis();
			blink=!blink;
		}
		switch(state)
		{
		case S_SLIDE_MAIN_SCREEN:
			slideInStep();
			break;
		case S_SPLASH_SOUND_ON:
			break;
		case S_MENU:
			updateTitle();
			break;
		case S_MENU_INTRO:
			if(!intro.done){
				intro.update();
			}else{
				// When the intro ends, the stored sound preference is applied and the logo is
				// released.
				if(GameContext.soundOn)
					GameContext.enableSound();
				animatedLogo=null;
				state=S_MENU;
			}
			break;
		case S_MENU_ABOUT:
			break;
		case S_MENU_HELP:
			break;
		case S_ENTERING_GAME:
			// The game screen is put into loading with kind 1, and the menu state is reset so that
			// a later return lands on the main menu.
			GameScreen.loadKind=1;
			GameScreen.changeState(GameScreen.S_LOADING);
			state=S_MENU;
			break;

		case S_MENU_OPTIONS:	//选择菜单
			break;

		case S_MENU_MORE_GAME_OR_EXIT: //选择游戏或退出
			break;
		}
	}
	/**
	 * Decides which splash frame is current; paintSplash reads frameIndex and finished to choose
	 * what to draw.
	 */
	private final void advanceFrame()
	{
		if(loaded) {
			if(soundDecided)
				state=S_SLIDE_MAIN_SCREEN;
			return;
		}
		if(animatedLogo!=null)
			return;
		// check loaded and png flipper turned end
		if(splashFrames==null || frameIndex>=splashFrames.length)
		{
			// With no frames, or with the index past the end, finished switches paintSplash to the
			// sound prompt.
			finished=true;
			return;
		}	
		if(frameIndex>=splashFrames.length){
			finished=true;
			return;
		}	
		// Frame timing: with time[0]=2000, the index moves on only once 2000 ms have passed since
		// lastTick.
		if(System.currentTimeMillis()-lastTick>time[frameIndex<0?0:frameIndex])
		{
			lastTick=System.currentTimeMillis();
			frameIndex++;

			// With 3 frames, the index reaching 3 ends playback instead of indexing past the
			// array.
			if(frameIndex>=splashFrames.length)
			{finished=true;
			
			
			}
		}
	}
	
	private final void paintSplash(Graphics g)
	{
		if(!finished)
		{
			if(animatedLogo!=null)
			{
				animatedLogo.nextFrame();
				animatedLogo.paint(g);
				// On the last logo frame the logo is dropped and lastTick is reset, so the first
				// splash frame gets its full time.
				if(animatedLogo.currentFrame>=animatedLogo.frameCount()-1) //动画最后一帧
				{
					try
					{
						animatedLogo=null;
						lastTick=System.currentTimeMillis();
					} catch(Exception exception)
					{
						exception.printStackTrace();
					}
				}
				return;
			}
			if(cols==null) g.setColor(0xffffff);
			else g.setColor(cols[frameIndex<0?0:frameIndex]);
			// The screen is treated as a fixed 240x320 area throughout this class.
			g.fillRect(0, 0, 240, 320);
			// the current image may not be available
			if(splashFrames==null ||splashFrames[frameIndex<0?0:frameIndex]==null)
				return;
			// Centring: an image 100 px wide gives x=(240-100)>>1=70.
			g.drawImage(splashFrames[frameIndex<0?0:frameIndex],
					(240-splashFrames[frameIndex<0?0:frameIndex].getWidth())>>1,
					(320-splashFrames[frameIndex<0?0:frameIndex].getHeight())>>1,0);
		}
		else
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.setFont(GameUtil.font);
			g.drawString("是否开启声音",(240-g.getFont().stringWidth("是否开启声音"))>>1,130,0);
			GameUtil.drawText(g,"(建议关闭声音，可以使游戏更流畅)",
					1*15,160,220,320,0xffffff,GameUtil.lineGap,0);
			// Soft-key labels sit 5 px in from the bottom-left and bottom-right corners.
			g.drawString("是",0+5,320-5-g.getFont().getHeight(),0);
			g.drawString("否",240-5-g.getFont().stringWidth("是"),320-5-g.getFont().getHeight(),0);
			// Counts prompt paints; after the second paint soundDecided becomes true.
			counter++;
			if(counter>1)
				if(!soundDecided) soundDecided=true;
		}
	}
	/**
	 * Same layout as the finished-splash branch, used in S_SPLASH_SOUND_ON, where key 17 turns
	 * sound on and key 18 turns it off.
	 */
	private final void paintSoundPrompt(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.setFont(GameUtil.font);
		g.drawString("是否开启声音",(240-g.getFont().stringWidth("是否开启声音"))>>1,130,0);
		GameUtil.drawText(g,"(建议关闭声音，可以使游戏更流畅)",
				1*15,160,220,320,0xffffff,GameUtil.lineGap,0);
		g.drawString("是",0+5,320-5-g.getFont().getHeight(),0);
		g.drawString("否",240-5-g.getFont().stringWidth("是"),320-5-g.getFont().getHeight(),0);
	}
	
	/**
	 * Clears the background first, then draws only the current state.
	 */
	public final void paint(final Graphics g)
	{
		GameUtil.fillBackground(g,0);
		switch(state)
		{
		case S_SPLASH:
			paintSplash(g);
			break;
		case S_SLIDE_MAIN_SCREEN:
			paintMenuWords(g);
			break;
		case S_SPLASH_SOUND_ON:
			paintSoundPrompt(g);
			break;
		case S_MENU:
			paintMenuWords(g);
			break;
		case S_MENU_OPTIONS:
			paintOptionsScreen(g);
			break;
		case S_MENU_HELP:
			// Help and about share the frame, the right soft-key bar and the text pager; only the
			// pager mode set in activateItem differs.
			Log.painter.drawFrame(g,0,0,240,320,true,true,true,true);
			paintBottomBar(g);
			pageView.render(g);
			break;
		case S_MENU_ABOUT:
			Log.painter.drawFrame(g,0,0,240,320,true,true,true,true);
			paintBottomBar(g);
			pageView.render(g);
			break;
		case S_MENU_LOAD:
			paintBottomBar(g);
			if(subScreen!=null) subScreen.paint(g);
			break;

		case S_MENU_INTRO:
			intro.paint(g);
			break;

		case S_MENU_MOREGAME:				
			paintMoreGames(g);
			break;

		case S_MENU_EXITGAME:
			paintQuitConfirm(g);
			break;
		case S_MENU_MORE_GAME_OR_EXIT:
			paintExitConfirm(g);
			break;
		}
	}
	

	private Image menuBack=null;
	private Image menuWords=null; // menu entries, one row each
	/**
	 * The clip grows with slideOffset: an offset of 0 gives x 60 and width 120, and an offset of
	 * 60 covers the full 240.
	 */
	public void paintMenuWords(Graphics g)
	{
		g.setClip(60-slideOffset,0,120+2*slideOffset,320);
		g.drawImage(menuBack,0,0,0);
		// menuWords2 draws the whole list, then the clip is narrowed to one seventh of menuWords
		// for the selected row. For example, with a height of 140 and selection 2, the clip starts
		// at y=140+40.
		g.drawImage(menuWords2,(240-menuWords.getWidth())>>1,menuWords.getHeight(),0);
		g.setClip((240-menuWords.getWidth())>>1,menuWords.getHeight()+menuWords.getHeight()/7*selection,
				menuWords.getWidth(),menuWords.getHeight()/7);
		g.drawImage(menuWords,(240-menuWords.getWidth())>>1,menuWords.getHeight(),0);
		g.setClip(0,0,240,320);
	// The pointers appear only after the slide; the mirrored pointer's x (150+width/2-spriteX+5)
	// moves opposite to spriteX.
	if(slideDone) {
		// menuPoint holds 4 frames stacked vertically, so a quarter of its height is centred in
		// row selection+1, shifted up by 24.
		pointSprite.setPosition(spriteX,
				(menuWords.getHeight()-24)+((menuWords.getHeight()/7)-(menuPoint.getHeight()/4))/2+
				menuWords.getHeight()/7*(selection+1));
		pointSprite.nextFrame();
		pointSprite.paint(g);
		pointSpriteMirror.setPosition(150+menuWords.getWidth()/2-spriteX+5, (menuWords.getHeight()-24)+((menuWords.getHeight()/7)-
				(menuPoint.getHeight()/4))/2+menuWords.getHeight()/7*(selection+1));
		pointSpriteMirror.nextFrame();
		pointSpriteMirror.paint(g);
	}
	}
	private Image menuPoint=null; // icon
	private Image menuPointFlipped=null; // flipped icon
	private Sprite pointSprite=null; // menu pointer
	private Sprite pointSpriteMirror=null; // mirrored menu pointer

	private Image menuWords2=null; // title gfx
	/**
	 * The x where pointer sprites stop sliding; computed in loadMenuImages.
	 */
	private int slideTarget;
	/**
	 * Index 2 and unknown indices return true, index 1 returns false, and index 0 sets up the menu
	 * and returns false.
	 */
	public boolean onMenuAction(final int index)
	{
		switch(index)
		{
		case 2:
			return true;
		case 1:
			return false;
		case 0:
			GameContext.playMusic("menu.mid",-1,true);
			pageView=new TextPager(GameScreen.game);
			intro=new IntroScreen();
			loadMenuImages();
			if(Log.painter==null) Log.painter=new Backdrop();
			// Only when not already on the menu does the intro start; the logo, centred on screen,
			// is created only if GameContext.showLogo is set.
			if(state!=S_MENU)
			{
				if(GameContext.showLogo)
				{
					animatedLogo=new AnimatedLogo("/res/menu/logo.sprite","/res/menu/logo.png");
					animatedLogo.setPosition(240>>1,320>>1);
				}
				state=S_MENU_INTRO;
			}
			return false;
		}
		return true;
	}
	/**
	 * Each image is loaded only while its field is null; the pointer sprites split their image
	 * into 4 frames, each a quarter of its height.
	 */
	private final void loadMenuImages()
	{		
		if(menuBack==null){
			menuBack=GameUtil.loadImage("/res/menu/menuBack.png");
		}
		if(menuPoint==null){	
			menuPoint=GameUtil.loadImage("/res/menu/menuPoint.png");
		}
		if(pointSprite==null)
		{
			pointSprite=new Sprite(menuPoint,menuPoint.getWidth(),menuPoint.getHeight()>>2);
			pointSprite.setFrameSequence(new int[] { 0,1,2,3 });
		}
		// Horizontally mirrored copy used for the right-hand pointer.
		if(menuPointFlipped==null) menuPointFlipped=Image.createImage(menuPoint,0,0,menuPoint.getWidth(),menuPoint.getHeight(),Sprite.TRANS_MIRROR);
		if(pointSpriteMirror==null){
			pointSpriteMirror=new Sprite(menuPointFlipped,menuPointFlipped.getWidth(),menuPointFlipped.getHeight()>>2);					
			pointSpriteMirror.setFrameSequence(new int[] { 0,1,2,3 });
		}if(menuWords==null){
			menuWords=GameUtil.loadImage("/res/menu/menuWords.png");
		}
		if(menuWords2==null){
			menuWords2=GameUtil.loadImage("/res/menu/menuWords2.png");
		}
		// For example, menuWords 120 wide and menuPoint 20 wide give (120>>1)-20-5=35.
		slideTarget=((240-menuWords.getWidth())>>1)-menuPoint.getWidth()-5;		
		if(bottomBar==null){
			bottomBar=GameUtil.loadImage("/res/ui/bottom.png");
		}
		if(bottomWords==null){
			bottomWords=GameUtil.loadImage("/res/ui/menuWords.png");
		}
	}
	
	// title gfx
	private static Image titleImage=null, shadingRight=null,
						shadingRightFlipped=null, shadingTop=null,
						shadingTopFlipped=null;
	/**
	 * Static images for paintTitleBanner, each loaded once; the flipped versions are mirrored
	 * copies of the right-hand shading.
	 */
	public static final void loadTitleImages()
	{
		if(titleImage==null)		      titleImage=			GameUtil.loadImage("/res/ui/duanzao_tital.png");
		if(shadingRight==null)            shadingRight=			GameUtil.loadImage("/res/ui/frame/shading/topShading_R.png");
		if(shadingRightFlipped==null)     shadingRightFlipped=	Image.createImage(shadingRight,0,0,
																shadingRight.getWidth(),shadingRight.getHeight(),Sprite.TRANS_MIRROR);
		if(shadingTop==null)              shadingTop=			GameUtil.loadImage("/res/ui/frame/shading/topShading_R2.png");
		if(shadingTopFlipped==null)       shadingTopFlipped=	Image.createImage(shadingTop,0,0,
																shadingTop.getWidth(),shadingTop.getHeight(),Sprite.TRANS_MIRROR); 
	}
	public final void onPause() {}

	// key codes: 13/15 up, 14/16 down, 17 left soft key, 18 right soft key, 19 fire
	public final boolean keyPressed(int key) {
		switch(state)
		{
		// --------------- MENUS -------------------

		case S_MENU:
			navigate(key);
			break;

		case S_MENU_ABOUT:
			// The pager's result replaces key; 18 means leave the page.
			if((key=pageView.handleKey(key))==18){
				returnToMenu();
			}
			break;
		case S_MENU_HELP:
			if((key=pageView.handleKey(key))==18){
				returnToMenu();
			}
			break;
			
			
		case S_MENU_LOAD:
			// A result of 1 from the sub-screen returns to the menu.
			if(subScreen.onKey(key)==1){
				returnToMenu();
			}
			break;

		case S_MENU_OPTIONS:
			if(key==18){
				returnToMenu();
			}
			switch(key)
			{
			// Keys 17 and 19 toggle soundChoice, where 0 is on and 1 is off, which also indexes
			// the option label.
			case 17:
			case 19:
				if(soundChoice==0)
				{
					soundChoice=1;
					GameContext.soundOn=false;
					GameContext.disableSound();
				}else{
					soundChoice=0;
					GameContext.soundOn=true;
					GameContext.enableSound();
					
				}
				break;
			}
			break;

		case S_MENU_INTRO:
			intro.keyPressed(key);
			break;

		case S_MENU_MOREGAME:
			switch(key)
			{
			case 17:
				// Opens the platform request and then quits; on ConnectionNotFoundException the
				// trace is printed and the game keeps running.
				try{
					MainMIDlet.midlet.platformRequest("http://portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID");
					GameScreen.quit();
				}catch(ConnectionNotFoundException e){
					e.printStackTrace();
				}
				break;
			case 18:
				GameScreen.quit();
			}
			break;

		case S_MENU_EXITGAME:
			switch(key)
			{
			case 17:
				try{
					MainMIDlet.midlet.platformRequest("http://portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID");
					GameScreen.quit();
				}catch(ConnectionNotFoundException e){
					e.printStackTrace();
				}
				break;
			case 18:
				returnToMenu();
				break;
			}
			break;
			
		case S_NONE_NONE:
			// Any key starts the slide-in.
			state=S_SLIDE_MAIN_SCREEN;
			break;
		case S_MENU_MORE_GAME_OR_EXIT:
			switch(key)
			{
			// Key 17 goes back to the menu; key 18 shows the more-games screen.
			case 17:
				returnToMenu();
				break;
			case 18:
				state=S_MENU_MOREGAME;
				break;
			}
			break;
			
			
		case S_SPLASH_SOUND_ON:
			if(key==17){
				GameContext.soundOn=true;
				GameContext.enableSound();	
				state=S_MENU;
			}
			if(key==18){
				GameContext.soundOn=false;
				GameContext.disableSound();	
				state=S_MENU;
			}
			break;
		}
		return false;
	}
	
	/**
	 * Dropping subScreen makes activateItem build and open a new one next time; a collection is
	 * then requested.
	 */
	private final void returnToMenu() {
		subScreen=null;
		state=S_MENU;
		Runtime.getRuntime().gc();
	}
	public final boolean keyReleased(final int key) { return false; }

	// ----------------------------------

	// opens the menu background, then slides the pointers in
	private boolean slideIn=true, slideDone;
	private int spriteX=0, slideOffset=0;
	/**
	 * Two phases: slideOffset rises by 5 per call up to 60, then spriteX rises by 5 per call up to
	 * slideTarget, which ends the title and sets S_MENU.
	 */
	private final void slideInStep()
	{
		
		if(slideIn)
		{
			if(slideOffset>=60)
			{
				slideOffset=60;
				slideDone=true;
				slideIn=false;
			} else slideOffset+=5;
		}
		if(slideDone)
		{
			spriteX+=5;
			if(spriteX>=slideTarget)
			{
				spriteX=slideTarget;
				titleActive=false;
				state=S_MENU;
			}
		}
	}
	
	private boolean titleActive=true;
	/**
	 * In S_MENU the slide keeps stepping until titleActive is cleared.
	 */
	private void updateTitle()
	{
		if(titleActive) slideInStep();
	}

	/**
	 * Selection wraps within 0..6: pressing up at 0 gives 6, and pressing down at 6 gives 0.
	 */
	private void navigate(final int key)
	{
		switch(key)
		{
		case 13:
		case 15:
			selection--;
			if(selection<0) selection=6;
			break;
		case 14:
		case 16:
			selection++;
			if(selection>6) selection=0;
			break;
			
		case 19:
			activateItem(selection);
			break;
		}
	}

	/**
	 * soundChoice is 0 for on and 1 for off, and indexes optionLabels[0].
	 */
	public static int soundChoice=0,otherChoice;

	/**
	 * Maps menu rows to states: 0 game, 1 load, 2 exit, 3 help, 4 about, 5 options, 6
	 * more-or-exit.
	 */
	private void activateItem(final int index)
	{
		switch(index)
		{

		case 0:
			state=S_ENTERING_GAME;
			break;
		case 1:
			MenuScreen.loadTitleImages();
			if(subScreen==null)
			{
				subScreen=new SubMenu();
				// open(1) runs only when a new sub-screen is created.
				subScreen.open(1);
			}
			state=S_MENU_LOAD;
			break;
		case 2:
			state=S_MENU_EXITGAME;		
			
			break;
		case 3:
			state=S_MENU_HELP;
			pageView.setMode(1);
			break;
		case 4:
			state=S_MENU_ABOUT;
			pageView.setMode(0);
			break;
		case 5:
			MenuScreen.loadTitleImages();
			state=S_MENU_OPTIONS;
			break;
		case 6:
			
			state=S_MENU_MORE_GAME_OR_EXIT;
			break;
			
		case 7:
			state=S_MENU_MOREGAME;
		}
	}
	private int selection=0; // selected menu entry

	// ----------------------------------

	public static final int paintTitleBanner(final Graphics g,final byte state, final int startX, final int startY)
	{
		// background texture
		g.setClip(startX+4,startY+4,
				168,210);
		// Clipped to the 168x210 panel interior, the shading halves are drawn outward from centre
		// x startX+88, right halves first and mirrored halves to the left.
		g.drawImage(shadingTop,startX+88,startY+4-1,Graphics.TOP|Graphics.LEFT);
		g.drawImage(shadingRight,startX+88+shadingTop.getWidth(),startY+4-1,Graphics.TOP|Graphics.LEFT);

		// mirrored halves on the left
		g.drawImage(shadingTopFlipped,startX+88-shadingTopFlipped.getWidth(),startY+4-1,Graphics.TOP|Graphics.LEFT);
		g.drawImage(shadingRightFlipped,startX+88-shadingTopFlipped.getWidth()-shadingRightFlipped.getWidth(),startY+4-1,Graphics.TOP|Graphics.LEFT);

		// title text frame
		GameUtil.drawRegion(g,titleImage,startX+88-(titleImage.getWidth()>>1),startY+4+8,
				titleImage.getWidth(),titleImage.getHeight()/10,
				titleRow(state),0);

		// The returned y lies 5 px below the shading, where content under the banner can start.
		final int topY=startY+4+(5+shadingRightFlipped.getHeight());
		g.setClip(0,0,240,320);
		return topY;
	}

	/**
	 * Picks one of the 10 rows of titleImage for a state; unknown states use row 0.
	 */
	private static final int titleRow(final byte state)
	{
		switch(state)
		{
		case S_SPLASH:
			return 7;
		case S_MENU:
			return 9;
		case S_MENU_OPTIONS:
			return 8;
		case S_MENU_LOAD:
			return 9;
		default:
			return 0;
		}
	}

	// -----------------------------
	// ---------- Exits ------------
	// -----------------------------

	private final void paintExitConfirm(final Graphics g)
	{
		// The caller's colour is saved and restored, so painting this screen leaves the Graphics
		// colour unchanged.
		final int col=g.getColor();
		g.setColor(0x000000);
		g.fillRect(0,0,240,320);
		g.setColor(0xffffff);
		
		g.drawString("确认退出",(240-GameUtil.font.stringWidth("是")*4)/2+3,160,0);
		g.drawString("否",6,320-GameUtil.fontHeight,0);
		g.drawString("是",240-GameUtil.font.stringWidth("否")-3-3,320-GameUtil.fontHeight,0);
		
		g.setColor(col);
	}
	public Image lastImage=null;
	/**
	 * lastImage is loaded lazily and shared with paintQuitConfirm; it is drawn centred, 50 px
	 * above the middle.
	 */
	private final void paintMoreGames(final Graphics g)
	{
		final int col=g.getColor();
		g.setColor(0x040404);
		g.fillRect(0,0,240,320);
		if(lastImage==null)
			lastImage=GameUtil.loadImage("/bin/last.png");
		g.drawImage(lastImage,(240-lastImage.getWidth())/2,(320-lastImage.getHeight())/2-50,0);
		g.setColor(0xffffff);
		final int width=GameUtil.font.stringWidth("更");
		// The text x is taken from the width of six glyphs, so each line is centred as a
		// six-character string.
		g.drawString("更多精彩游戏",(240-width*6)/2+3,115,0);
		g.drawString("尽在游戏频道",(240-width*6)/2+3,145,0);
		g.drawString("portal.example",(240-width*6)/2,175,0);
		g.drawString("确认",9+3,320-GameUtil.fontHeight,0);
		g.drawString("退出",240-GameUtil.font.stringWidth("退出")-3-3-3-3,320-GameUtil.fontHeight,0);
		g.setColor(col);
	}
	
	private void paintQuitConfirm(final Graphics g)
	{
		final int col=g.getColor();
		g.setColor(0);
		g.fillRect(0,0,240,320);
		g.setColor(0xffffff);

		final int width=GameUtil.font.stringWidth("链");
		if(lastImage==null)
			lastImage=GameUtil.loadImage("/bin/last.png");
		g.drawImage(lastImage,(240-lastImage.getWidth())/2,(320-lastImage.getHeight())/2-50,0);
		g.drawString("是否退出游戏",(240-width*6)/2,115,0);
		g.drawString("并激活联网",(240-width*5)/2-2,160,0);
		g.drawString("确定",6,320-GameUtil.fontHeight,0);
		g.drawString("返回",240-GameUtil.font.stringWidth("否飞")-3-3,320-GameUtil.fontHeight,0);
		
		g.setColor(col);
	}
	
	// --------------------------------------------------
	// ------------ more shared paint routines ----------
	// --------------------------------------------------

	private Image bottomBar=null; // soft-key bar gfx
	private Image bottomWords=null; // soft-key labels
	private void paintOptionsScreen(final Graphics g)
	{
		paintOptionList(g);
	}
	
	public final void paintBottomBar(final Graphics g)
	{
		// bottomWords holds 6 label rows; row 3 goes on the right soft key, and row 2 on the left,
		// which is drawn only in the load and options screens.
		g.drawImage(bottomBar,240,320,Graphics.BOTTOM|Graphics.RIGHT);// 右下角
		// The label row is centred vertically in the bar: with a bar height of 30 and a row height
		// of 18, y=320+((30-18)>>1)-30=296.
		GameUtil.drawRegion(g,bottomWords,240+((bottomBar.getWidth()-bottomWords.getWidth())>>1)-bottomBar.getWidth(),
				320+(-bottomWords.getHeight()/6+bottomBar.getHeight()>>1)-bottomBar.getHeight(),bottomWords.getWidth(),bottomWords.getHeight()/6,3,0);
		if(state==S_MENU_LOAD||state==S_MENU_OPTIONS) {
			g.drawImage(bottomBar,0,320,Graphics.BOTTOM|Graphics.LEFT);// 左下角
			GameUtil.drawRegion(g,bottomWords,((bottomBar.getWidth()-bottomWords.getWidth())>>1),
						320+(-bottomWords.getHeight()/6+bottomBar.getHeight()>>1)-bottomBar.getHeight(),bottomWords.getWidth(),bottomWords.getHeight()/6,
					2,0);
		}
		
	}
	
	
	// --------------------------------------------------
	// ----------------- Options Screen -----------------
	// --------------------------------------------------

	private String[][] optionLabels;
	/**
	 * Index of the highlighted option; only 0 is drawn white.
	 */
	private int highlighted=0;
	/**
	 * Draws the panel, the selection bar at y 106, the title banner and the sound label, then the
	 * soft-key bar.
	 */
	private void paintOptionList(final Graphics g)
	{
		final int startX=0x20, startY=0x37;
		final int endX=0xB0, endY=0xD2;
		Log.painter.drawPanel(g,startX,startY,endX,endY);

		if(optionLabels==null) optionLabels=new String[][]{
				new String[] { "音乐：开","音乐：关" },
		};

		final int fh=GameUtil.fontHeight+10+10;
		Log.painter.drawBar(g,60,106,120,fh);

		paintTitleBanner(g,(byte)state,startX,startY);

		g.setColor(0xB45F00);
		// Centres the current sound label on x 120.
		int labelX=120-GameUtil.font.stringWidth(optionLabels[0][soundChoice])/2;
		
		if(highlighted==0) g.setColor(0xFFFFFF);
		g.drawString(optionLabels[0][soundChoice],labelX,116,0);

		g.setColor(0xB45F00);
		GameUtil.font.stringWidth(optionLabels[0][otherChoice]);
		paintBottomBar(g);
	}
}
