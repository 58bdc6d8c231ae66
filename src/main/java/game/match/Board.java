/*
 * Runs one player's 8x8 match-three board. It holds tile kinds in grid, item tiles sitting on
 * cells in tiles, and a six-slot queue of collected items. A state machine moves through its
 * steps: handleKey picks two adjacent cells and starts a swap, and update either flashes the
 * matches or swaps the cells back. After flashing, resolveMatches compacts the columns, refills
 * them and queues falling tiles, which drawFalling lands before checking for chain matches. The
 * busy flag and state decide which keys count and which paint path runs, and endAnimation returns
 * to idle and runs any commands queued meanwhile. loadImages must run before painting because it
 * sets the cell size and board origin.
 */
package game.match;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.Device;
import app.core.GameConfig;
import app.core.GameEngine;

public final class Board {
	private Image bigImage;
	private Image smallImage;
	private Image bigItemImage;
	private Image smallItemImage;
	private Image bombImage;
	private Image smileImage;
	private Image magicMenuImage;
	private Image downPanelImage;
	
	public GameScreen game;
	
	/**
	 * Indexed [row][col]. Live cells hold kinds 1..7, and negative values mark cells that are
	 * cleared or still falling. drawGrid skips any cell at or below zero.
	 */
	public byte[][] grid = new byte[8][8];
	private Vector fallingTiles;
	/**
	 * drawItems only draws entries whose moving flag is true. Swap and fall animations clear the
	 * flag while they draw the item themselves, then set it again when done.
	 */
	public Vector tiles;	       //随机掉落的道具
	/**
	 * Slots 0..queueTop hold collected item frames, and queueTop is -1 when the queue is empty.
	 * pushItem drops new items once all six slots are used.
	 */
	public byte[] itemQueue;
	public byte queueTop;				//队列顶部道具的下标
	/**
	 * Index of the highlighted queue slot in the item menu, or -1 when nothing can be picked.
	 */
	private byte queueCursor;
	private Vector pendingCommands = new Vector(); //准备执行的脚本队列（在执行其它命令的时候产生的脚本，在此，会在该时刻执行）
	private byte cursorX;        	//光标的坐标
	private byte cursorY;
	private byte animFrame;   		//动画效果的帧计数器
	private boolean redrawBoard;	//重绘整个游戏区的标志
	private boolean redrawBackground;
	private byte firstX;        	//第一个方块的 x坐标
	private byte firstY;        	//第一个方块的 y坐标
	private byte firstValue;		//第一个方块中的值
	private byte secondX;			//第二个方块的 x坐标
	private byte secondY;			//第二个方块的 y坐标
	private byte secondValue;		//第二个方块中的值
	private byte minX;				//是否有匹配方块的范围
	private byte minY;
	private byte maxX;
	private byte maxY;
	/**
	 * -1 idle, 0 falling, 1 flashing matches, 2 swapping, 3 swapping back, 4 picking an item, 6
	 * smile, 7 reversed keys, 8 item menu. State 8 runs with busy false.
	 */
	private byte state;         	//方块处于的状态(下落，交换等)
	/**
	 * True while an animation owns the board. It blocks keys (except in state 7) and selects the
	 * busy branch of paint.
	 */
	private boolean busy;
	private byte blinkPhase;      	//选中方块闪烁
	private Random random;
	private MatchFinder matcher;
	/**
	 * Cleared after the first score report that reaches the cap of 100, so no later reports are
	 * sent.
	 */
	private boolean reportScore=true;
	/**
	 * Counts from -4 up to 5 during state 1. Negative values show the matched tiles, and 0..3 show
	 * bomb frames.
	 */
	private byte flashStep;
	/**
	 * Points added per cleared cell. It rises with each successful swap and chain, and resets to 0
	 * when a fall ends without a new match.
	 */
	private byte combo;
	/**
	 * Item frame taken from the queue, held until the pick animation ends. It is -1 when none is
	 * held.
	 */
	private byte pickedItem;
	private byte pickAnimFrame;
	private ItemActionHandler itemHandler; 
	public Animator animator;
	/**
	 * Defaults only. loadImages recomputes boardX, boardY, cellSize and spriteSize from the tile
	 * sheet and screen size.
	 */
	private int boardX = 12;      								//游戏区的横坐标
	private int boardY = 12;      								//游戏区的纵坐标
	private int cellSize = 13;    								//方块大小
	private int spriteSize = 11;
	private int [] scores = new int[2];
	
	public Board(GameScreen game)
	{
		this.game = game;
		
		queueTop = -1;
		queueCursor = -1;
		cursorX = 4;
		cursorY = 4;
		animFrame = -1;
		
		redrawBoard = true;
		redrawBackground = true;
		
		firstX = -1;     firstY = -1;
		secondX = -1;    secondY = -1;
		maxX = -1;       maxY = -1;  
		minX = -1;      minY = -1;
		firstValue = -1;  secondValue = -1;
		state = -1;
		busy = false;
		blinkPhase = 0;
		
		matcher = new MatchFinder(this);
		fallingTiles = new Vector();
		tiles = new Vector();
		
		itemQueue = new byte[6];
		random = new Random();
		
		flashStep = -4;
		combo = 0;
		pickedItem = -1;
		pickAnimFrame = -1;
		
		itemHandler = new ItemActionHandler(this);
		
		animator = new Animator();
		// Replaces the two-slot initial array, so scores has one entry per configured player and
		// is indexed by player number.
		scores = new int [GameConfig.playerCount];
	}
	
	/**
	 * 按照状态分类更新动画状态
	 */
	final void update()
	{
		/*
		 *选中的方块闪烁
		 */
		if ((firstX != -1) && (firstY != -1)) 
		{
			// Toggles between 0 and 1 on every update while a first cell is selected, and
			// drawCursor alternates the highlight colour with it.
			blinkPhase++;
			
			if (blinkPhase > 1) 
			{
				blinkPhase = 0;
			}
		}
		
		if (!busy)
		{
			return;
		}
		
		byte i;
		Tile item;
		
		switch (state) 
		{
		//匹配方块闪烁
		case 1:
			// Takes nine updates: -4..-1 show the tiles, 0..3 bombs, 4 a blank cell. At 5 the
			// counter resets and the board is compacted and set falling.
			flashStep++;
			
			if (flashStep >= 5) 
			{
				flashStep = -4;
				resolveMatches();
				startFalling();
			}
			return;
		case 2:
			// animFrame steps 0..5 and drawSwap moves each tile 3 pixels per step. On the sixth
			// update the swap is committed and tested.
			animFrame++;
			
			if (animFrame > 5)
			{
				animFrame = 0;
				// A swap that makes a match keeps the new values and goes to flashing. Otherwise
				// the cells animate back through state 3.
				if(trySwap())
				{
					/*
					 * 如果互换的两个方块组成某个队列的话，
					 */
					clearSelection();
					combo++;
					startFlashing();
				}
				else
				{
					startSwapBack();
				}
			}
			else
			{
				return;
			}
			break;
		case 3:
			// Undoes trySwap. It moves the items back, restores the saved values and makes the
			// items visible again.
			animFrame++;
			
			if (animFrame > 5) 
			{
				animFrame = 0;
				
				for (i = 0; i < tiles.size(); i++) 
				{
					item = (Tile) tiles.elementAt(i);
					
					if ((item.col == firstX) && (item.row == firstY)) 
					{
						item.col = secondX;
						item.row = secondY;
						item.moving = true;
					} 
					else if ((item.col == secondX) && (item.row == secondY)) 
					{
						item.col = firstX;
						item.row = firstY;
						item.moving = true;
					}
				}
				
				grid[firstY][firstX] = firstValue;
				grid[secondY][secondX] = secondValue;
				clearSelection();
				endAnimation();
			}
			else
			{
				return;
			}
			break;
		case 4:
			// pickAnimFrame starts at -1, so the item blinks for eight updates before it takes
			// effect.
			pickAnimFrame++;
			if(pickAnimFrame > 6)
			{
				/*
				 * 播完最后一帧后执行拾取的道具
				 */
				endAnimation();
				// Runs after endAnimation, so the item's effect sees an idle board with state -1.
				itemHandler.dispatch(pickedItem);
				pickedItem = -1;
				pickAnimFrame = -1;
				return;
			}
			break;
		case 6: /*在动画时触发*/
			// Both timed states end once the animator's step count reaches 7.
			if(animator.step >= 7)
			{
				animator.stopCount();
				endAnimation();
				return;
			}
		case 7:
			if(animator.step >= 7)
			{
				animator.stopCount();
				endAnimation();
				return;
			}
			break;
		default:
			return;
		}
	}
	/**
	 * 把前两个选中的方块组合，看看是否有匹配的方块
	 */
	final boolean trySwap() 
	{
		Tile item;
		
		// Moves any item on either cell to the other cell and writes the swapped values before
		// testing. The true flag passed to hasMatch matches the one that hasMatchIn uses when
		// scanning for cells to flash.
		for (byte i = 0; i < tiles.size(); i++) 	{
			item = (Tile) tiles.elementAt(i);
			
			if ((item.col == firstX) && (item.row == firstY)) {
				item.col = secondX; 
				item.row = secondY;
				item.moving = true;
			} else if ((item.col == secondX) && (item.row == secondY)) 
			{
				item.col = firstX;
				item.row = firstY;
				item.moving = true;
			}
		}
		
		grid[firstY][firstX] = secondValue;
		grid[secondY][secondX] = firstValue;
		
		boolean matches1 = matcher.hasMatch(firstY, firstX, true);
		boolean matches2 = matcher.hasMatch(secondY, secondX, true);
		
		if (!matches1 && !matches2) 
		{
			return false;
		}
		return true;
	}
	/**
	 * 把所有方块的图片加载到内存中，因为方块图片的大小将指导方块的大小。
	 */
	final void loadImages() 
	{
		smallImage = loadImage(smallImage, "res/SmallImage.png");
		bigImage = loadImage(bigImage, "res/BigImage.png");
		bombImage = loadImage(bombImage, "res/BombImage.png");
		smallItemImage = loadImage(smallItemImage,"res/SmallDaoJuImage.png");
		bigItemImage = loadImage(bigItemImage,"res/BigDaoJuImage.png");
		smileImage = loadImage(smileImage,"res/smile.png");
		downPanelImage = loadImage(downPanelImage,"res/downPanelImg.png");
		magicMenuImage = loadImage(magicMenuImage,"res/magicMenuImg.png");
		
		// The small tile sheet holds seven kinds in a row. For example, a 77-pixel-wide sheet
		// gives spriteSize 11 and cellSize 13, which equal the field defaults.
		spriteSize = (smallImage.getWidth() / 7);
		cellSize = (spriteSize + 2);
		// Centres the eight-cell board. On a 176x208 screen with cellSize 13, boardX = (176-104)/2
		// = 36 and boardY = (208-104)/2+5 = 57.
		boardY = (Device.screenHeight -(cellSize * 8))/2+5;
		boardX = (Device.screenWidth - (cellSize * 8))/2;
	}
	/**
	 * 初始化游戏区的方块和道具
	 */
	final void initBoard() 
	{
		tiles.removeAllElements();
		
		if (grid == null) 
		{
			grid = new byte[8][8];
		}
		
		for (byte row = 0; row < 8; row++) 
		{
			for (byte col = 0; col < 8; col++) 
			{
				// Cells not filled yet hold a value no tile kind uses, so the match test during
				// filling only reacts to cells already placed.
				grid[row][col] = -99;   //初始化时所有方块都为空
			}
		}
		
		for(byte row=0;row<8;row++)
		{
			for(byte col=0;col<8;col++)
			{	
				grid[row][col] = (byte)(nextRandom(random,7)+1);
				byte apartValue = grid[row][col];
	
				// While the new cell completes a match, keeps replacing its value, never with the
				// first pick, until the match test passes.
				while(matcher.hasMatch(row,col,false))
				{
					grid[row][col] = 1;
					while(apartValue==grid[row][col])
						grid[row][col] = (byte)(nextRandom(random,7)+1);	
				}	
			}				 
		}
		
		
		// Place item tiles at random, avoiding duplicate positions
		 tiles.removeAllElements();
		 // Seven tries, each with a 1-in-2 chance of placing an item on a random cell that has no
		 // item yet.
		 for(byte i=0;i<7;i++) 
		 {	
			 byte have = (byte) nextRandom(random,2);	
			 if(have!=0)
			 {
				 byte x= (byte) nextRandom(random,8);
				 byte y= (byte) nextRandom(random,8);
				 byte frame = (byte) nextRandom(random,7);
				for (byte m = 0; m < tiles.size(); m++) 
				{
					Tile item = (Tile) tiles.elementAt(m);
					
					if ((item.col == x) && (item.row == y)) 
					{
						//如果重复出现，则重新随机新位置，并从头检查
						x = (byte) nextRandom(random,8);
						y = (byte) nextRandom(random,8);
						frame = (byte) nextRandom(random,7);
						// Restarts the scan against all existing items after picking a new
						// position. The loop's increment brings m back to 0.
						m = -1;
					}	
				}
				 
				 Tile t = new Tile(x,y,frame,true);
				 tiles.addElement(t);
			 }
		 } 
	}
	/**
	 * 重置
	 */
	final void reset() 
	{
		// Returns selection, animation, queue and score state to their starting values, but leaves
		// grid and tiles as they are. Unlike the constructor, it sets queueCursor to 0.
		for(int i=0;i < scores.length;i++)
			scores[i] = 0;
		
		queueTop = -1;
		queueCursor = 0;
		cursorX = 4;
		cursorY = 4;
		animFrame = -1;
		firstX = -1;
		firstY = -1;
		secondX = -1;
		secondY = -1;
		firstValue = -1;
		secondValue = -1;
		minX = -1;
		minY = -1;
		maxX = -1;
		maxY = -1;
		state = -1;
		busy = false;
		blinkPhase = 0;
		flashStep = -4;
		combo = 0;
		pickedItem = -1;
		pickAnimFrame = -1;		
		reportScore = true;
		pendingCommands.removeAllElements();
	}
	/**
	 * 加载图片，已加载的图片直接返回
	 */
	final Image loadImage(Image image, String source) 
	{
		if (image == null) 
		{
			try 
			{
				// On failure the error is printed and the field stays null.
				image = Image.createImage(GameEngine.resourcePath+ source);
			} catch (Exception e) 
			{
				System.out.println("Create Image Error "+ e.getMessage());
			}
		}
		
		return image;
	}
	/**
	 * 随机数计算方法
	 */
	public final int nextRandom(Random random,int limit)
	{													
		if(random!=null)
		{
			// Masking the sign bit keeps the result in 0..limit-1. The method returns -1 only when
			// no Random is given.
			return (random.nextInt() & 0x7fffffff) % limit;
		}
		else
			return -1;
	}
	/**
	 * 绘画方法
	 */
	public final void paint(Graphics g) 
	{	
		// Full redraws happen once after requestRedraw. The idle branch below also repaints the
		// whole screen on every call.
		if (redrawBackground) 
		{
			clearScreen(g);
			
			if (Device.showOverlays) 
			{
				drawLogo(g);
				drawMagicMenu(g);
			}
			
			redrawBackground = false;
		}
		
		if (redrawBoard) 
		{
			drawGrid(g);
			drawItems(g);
			redrawBoard = false;
		}
		
		// Idle, including the item menu: redraws board, cursor and HUD, and overlays the item
		// panel in state 8.
		if(!busy) 
		{
			clearScreen(g);

			if (Device.showOverlays)
			{
				drawLogo(g);
				drawMagicMenu(g);
			}

			drawGrid(g);
			drawItems(g);	
			drawCursor(g);
			drawHud(g);
			
			if(state == 8)
			{
				drawDownPanel(g);
			}
		} 
		else 
		{
			if (Device.showOverlays) 
			{
				drawLogo(g);
				drawMagicMenu(g);
			}
			
			drawState(g);
			
			// Items are drawn over the board only in the fall, flash and swap states.
			if(state == 0 || state == 1 || state == 2 || state == 3)
			{
				drawItems(g);
			}
			
			// Blanks the strip above the board. fillCell leaves the clip on that strip, so drawHud
			// only draws inside it.
			fillCell(g,0,0,Device.screenWidth,boardY-2,0);
			drawHud(g);
		}
	}
	/**
	 * 清除被选中方块的坐标
	 */
	final void clearSelection() 
	{
		firstX = -1;
		firstY = -1;
		secondX = -1;
		secondY = -1;
	}
	/*
	 * 开始执行 方块闪烁动画
	 */
	private final void startFlashing() 
	{
		busy = true;
		state = 1;
	}
	/*
	 * 开始执行 方块交换动画
	 */
	private final void startSwapBack() 
	{
		busy = true;
		state = 3;
	}
	/*
	 * 显示菜单
	 */
	private final void showMenu()
	{
		busy = false;
		state = 8;
	}
	/**
	 * 清除整个屏幕
	 */
	public final void clearScreen(Graphics g) 
	{
		g.setColor(0);
		g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
	}
	/*
	 * 画出方块格、和在方格中的方块
	 */
	private final void drawGrid(Graphics g) 
	{
		g.setColor(0x8C8C8C);
		
		int m = cellSize * 8 + 1;

		g.drawRect(boardX - 2, boardY - 2, m,m);

		g.setColor(0x000000);
		g.fillRect(boardX - 1, boardY - 1, m - 1, m - 1);

		// Each kind k (1..7) is drawn by shifting the sheet left and clipping to one sprite-sized
		// square. Cells at or below zero are left black.
		int ixx = smallImage.getWidth()/spriteSize;

		for (int j = 0; j < 8; j++) 
		{
			for (int i = 0; i < 8; i++) 
			{
				if (grid[j][i] > 0)
				{
					int xx = i * cellSize + boardX ;
					int yy = boardY + j * cellSize ;

					g.setClip(xx, yy, spriteSize, spriteSize);
					g.drawImage(smallImage, xx -((grid[j][i] - 1 % ixx) * spriteSize),yy, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
	}
	/*
	 * 画出活动的随机物品
	 */
	private final void drawItems(Graphics g) 
	{
		// 画出满足条件的方块
		for (byte i = 0; i < tiles.size(); i++) 
		{
			Tile item = (Tile) tiles.elementAt(i);
			
			// Items hidden by an ongoing swap or fall are skipped here.
			if (!item.moving)
				continue;
			drawSprite(g, smallItemImage,item.col*cellSize+5+boardX,item.row*cellSize+5+boardY, 7, 7, item.frame);
		}
	}

	/**
	 * 画出图片中的一帧
	 */
	private final void drawSprite(Graphics g, Image image, int x, int y,
			int width, int height, int frame) 
	{
		// Frames run left to right, then down. For example, a 21-pixel-wide sheet with width 7 has
		// 3 frames per row, so frame 4 comes from column 1, row 1. The clip is reset after
		// drawing.
		int ix = image.getWidth() / width;

		g.setClip(x, y, width, height);
		g.drawImage(image, x - ((frame % ix) * width), y - ((frame / ix) * height), Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
	}
	/*
	 * 画出鼠标指针
	 */
	private final void drawCursor(Graphics g) 
	{
		int x, y;

		g.setColor(0xffffff);
		g.drawRect((cursorX * cellSize) + boardX - 1,(cursorY * cellSize) + boardY - 1, cellSize - 1, cellSize - 1);

		x = (firstX * cellSize) + boardX - 1;
		y = (firstY * cellSize) + boardY - 1;

		// The selected first cell blinks white and black, following blinkPhase.
		if ((firstX != -1) && (firstY != -1)) 
		{
			if (blinkPhase == 0) 
			{
				g.setColor(0xFFFFFF);
			} 
			else
			{
				g.setColor(0x000000);
			}

			g.drawRect(x, y, cellSize - 1, cellSize - 1);
		}
	}
	/*
	 * 画出分数
	 */
	private final void drawHud(Graphics g) 
	{
		int h = Device.font.getHeight()+ 3;
		// The bar spans three fifths of the board width and fills in proportion to a score out of
		// 100. For example, with screen width 176 and boardX 36 it is 62 pixels wide, and a score
		// of 50 fills 31 pixels.
		int powerWidth = (Device.screenWidth - (2 * boardX))*3/5;

		g.setColor(255,255,255);
		g.fillRect(boardX+12,boardY-h+h/5, powerWidth, h*2/5);
		g.setColor(0x00FFFF);
		g.drawRect(boardX+12-1,boardY-h+h/5-1, powerWidth+1, h*2/5+1);
		// Green while this seat is the current player, red otherwise.
		if(GameScreen.mySeat ==GameEngine.currentPlayer)
			g.setColor(0,255,0);
		else
			g.setColor(255,0,0);
		
		g.fillRect(boardX+12, boardY-h+h/5, scores[GameScreen.mySeat] * powerWidth / 100, h*2/5);
		g.drawString(GameEngine.slotNames[GameScreen.mySeat], boardX + 12+powerWidth + 4, boardY-h+1, Graphics.TOP | Graphics.LEFT);
	}
	/*
	 * 游戏执行时动画状态下执行其相应的动画
	 */
	private final void drawState(Graphics g)
	{
		switch(state)
		{
		case 0:
			drawFalling(g);
			return;
		case 1:
			drawFlash(g);
			return;
		case 2:
			drawSwap(g);
			return;
		case 3:
			drawSwap(g);
			return;
		case 4:
			drawPickItem(g,(byte)0);
			return;
		case 6:
			drawGrid(g);
			drawItems(g);
			drawSmile(g);
			return;
		case 7:
			clearScreen(g);

			if (Device.showOverlays) 
			{
				drawLogo(g);
				drawMagicMenu(g);
			}

			drawGrid(g);
			drawItems(g);	
			drawCursor(g);
			break;
	    default:
			break;
		}
	}
	/**
	 * 画菜单
	 */
	private final void drawDownPanel(Graphics g)
	{
		// Centres the panel on screen. The queued items are drawn over it.
		int menuX = (Device.screenWidth - downPanelImage.getWidth())/2;
		int menuY = (Device.screenHeight - downPanelImage.getHeight())/2;
		
		g.drawImage(downPanelImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
		drawItemBar(g,menuX,menuY);
	}
	/**
	 * 画道具
	 */
	private final void drawItemBar(Graphics g,int x,int y)
	{
		int bigItemImageSize = bigItemImage.getHeight();
		
		// Queue slots are 23 pixels apart, starting 18 pixels in from the panel edge.
		for(byte i = 0;i <= queueTop;i++)
		{
			drawSprite(g, bigItemImage, x +15+3+ (i*23), y+10,bigItemImageSize,bigItemImageSize, itemQueue[i]);
		}
		if(queueCursor != -1)
		{
			g.setColor(255,0,0);
			g.drawRoundRect(x+15+3+(queueCursor*23), y+10, bigItemImageSize,bigItemImageSize,3,3);
		}
	}
	/*
	 *填充单元格
	 */
	private final void fillCell(Graphics g,int x,int y,int width,int height,int color)
	{
		// Leaves the clip set to the filled rectangle, so callers must set a new clip before
		// drawing elsewhere.
		g.setClip(x, y, width, height);
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}
	/**
	 * 处理按键事件
	 */
	public final void handleKey(int keyCode, int action) 
	{
		// State 7 still accepts keys while busy, so the player can move during reversed controls.
		if (busy && (state != 7)) 
		{
			return;
		}
	
		switch (action) 
		{
		case Canvas.UP:
			if(state != 8)
			{
				if(state != 7)
				{
					cursorY--;
					
					if (cursorY < 0) 
					{
						cursorY = 7;
					}
				}
				else
				{
					// In state 7 every direction is inverted, and the cursor still wraps around
					// the 8x8 board.
					cursorY++;
					
					if (cursorY >= 8) 
					{
						cursorY = 0;
					}
				}
			}
			
		break;
		case Canvas.DOWN:
			if(state != 8)
			{
				if(state != 7)
				{
					cursorY++;
					
					if (cursorY >= 8) 
					{
						cursorY = 0;
					}
				}
				else
				{
					cursorY--;
					
					if (cursorY < 0) 
					{
						cursorY = 7;
					}
				}
			}
			
		break;
		case Canvas.LEFT:
			// In the item menu, left and right move the queue cursor with wraparound, and up and
			// down do nothing.
			if(state == 8)
			{
				if(queueTop >=0)
				{
					queueCursor--;
					if(queueCursor < 0)
					{
						queueCursor = queueTop;
					}
				}
			}
			else
			{
				if(state != 7)
				{
					cursorX--;
					
					if (cursorX < 0) 
					{
						cursorX = 7;
					}
				}
				else
				{
					cursorX++;
					
					if (cursorX >= 8) 
					{
						cursorX = 0;
					}
				}
			}
			
			break;
		case Canvas.RIGHT:
			if(state == 8)
			{
				if(queueTop >=0)
				{
					queueCursor++;
					if(queueCursor > queueTop)
						queueCursor = 0;
				}
			}
			else
			{
				if(state != 7)
				{
					cursorX++;
					
					if (cursorX >= 8) 
					{
						cursorX = 0;
					}
				}
				else
				{
					cursorX--;
					
					if (cursorX < 0) 
					{
						cursorX = 7;
					}
				}
			}
			
			break;
		case Canvas.FIRE:
			if(state == 8)
			{
				// State 4 starts only when pickItem actually took an item. FIRE in state 7 selects
				// cells, and a completed pair replaces state 7 with the swap state.
				pickItem();
				if(pickedItem!=-1)
					setState((byte)4);
			}
			else
			{
				if (selectCell()) 
				{
					startSwap();
				}
			}
			
			break;
		default:
			if (keyCode == Canvas.KEY_NUM1)
			{
				// Key 1 toggles the item menu; endAnimation closes it by returning state to -1.
				if(state == 8)
					endAnimation();
				else
					showMenu();
			}
			else if (keyCode == Canvas.KEY_NUM3)
			{
				if(state == 8)
				{
					pickItem();
					if(pickedItem!=-1)
						setState((byte)4);
				}
			}
			
			break;
		}
	}
	/**
	 * 选择盒子（2个方块）
	 */
	private final boolean selectCell() 
	{
		// Returns true only when the cursor is orthogonally next to the first cell. Any other
		// cell, including the first one again, becomes the new first selection.
		if ((firstX == -1) && (firstY == -1))
		{
			/*
			 * 如果第一个方块没有选中则选中第一个方块，同时获得其位置、行、列
			 */
			firstX = cursorX;
			firstY = cursorY;
			firstValue = grid[cursorY][cursorX];

			return false;
		} 
		else if ((firstX != -1) && (firstY != -1))
		{
			if (cursorX == firstX) 
			{
				/*
				 * 如果第二个和第一个方块在同一列
				 */
				if ((cursorY == (firstY - 1)) || (cursorY == (firstY + 1))) 
				{
					secondX = cursorX;
					secondY = cursorY;
					secondValue = grid[cursorY][cursorX];

					return true;
				} 
				else 
				{
					firstX = cursorX;
					firstY = cursorY;
					firstValue = grid[cursorY][cursorX];

					return false;
				}
			} 
			else if (cursorY == firstY) 
			{	
				if ((cursorX == (firstX - 1)) || (cursorX == (firstX + 1))) 
				{
					secondX = cursorX;
					secondY = cursorY;
					secondValue = grid[cursorY][cursorX];

					return true;
				} 
				else 
				{
					firstX = cursorX;
					firstY = cursorY;
					firstValue = grid[cursorY][cursorX];

					return false;
				}
			} 
			else 
			{
				firstX = cursorX;
				firstY = cursorY;
				firstValue = grid[cursorY][cursorX];

				return false;
			}
		}

		return false;
	}
	/*
	 *开始执行交换动画 
	 */
	private final void startSwap() 
	{
		busy = true;
		state = 2;
	}
	/*
	 *绘画交换动画
	 */
	private final void drawSwap(Graphics g) 
	{
		// One case applies for each swap direction. Both tiles slide 3 pixels per animFrame step
		// over a black two-cell strip, and the items on them move with them.
		int x1, x2, xx1, yy1 = 0;
		int y1, y2, xx2, yy2 = 0;

		int ix = bigImage.getWidth() / cellSize;
		// On the last step the tiles are not drawn here, and the next paint redraws the whole
		// board.
		if(animFrame==5)
			requestRedraw();

		// 上下交换
		if ((firstY > secondY) && (firstX == secondX)) 
		{
			x1 = firstX * cellSize + boardX - 1;
			y1 = boardY + firstY * cellSize - 1 - (animFrame * 3);
			x2 = secondX * cellSize + boardX - 1;
			y2 = secondY * cellSize + boardY - 1 + (animFrame * 3);

			if (animFrame != 5) 
			{
				fillCell(g, x1, secondY * cellSize + boardY - 1,cellSize, cellSize * 2, 0);
				
				xx1 = x1 - ((grid[firstY][firstX] - 1) % ix) * cellSize;
				yy1 = y1 - 1;

				g.setClip(x1, y1, cellSize, cellSize);
				g.drawImage(bigImage, xx1, yy1, Graphics.TOP | Graphics.LEFT);

				xx2 = x2 - (grid[secondY][secondX] - 1 % ix) * cellSize;
				yy2 = y2 - 1;

				g.setClip(x2, y2, cellSize, cellSize);
				g.drawImage(bigImage, xx2, yy2, Graphics.TOP | Graphics.LEFT);
			}

			// Items on the two cells are drawn at the sliding positions.
			for (byte i = 0; i < tiles.size(); i++) 
			{
				Tile item = (Tile) tiles.elementAt(i);               //取出当前帧个物品
				if ((item.col == secondX) && (item.row == secondY)) //匹配
				{
					drawSprite(g, smallItemImage, x2 + 4 + 1,y2 + 4 + 1, 7, 7, item.frame);

					// Items on the two swapping cells are drawn here and hidden from drawItems
					// until the swap ends.
					item.moving = false;
				}

				if ((item.col == firstX) && (item.row == firstY)) 
				{
					drawSprite(g, smallItemImage, x1 + 4 + 1,y1 + 4 + 1, 7, 7, item.frame);

					item.moving = false;
				}
			}
		} // 上下交换 end.

		// 上下交换
		if ((firstY < secondY) && (firstX == secondX)) 
		{
			x1 = firstX * cellSize + boardX - 1;
			y1 = boardY + firstY * cellSize + animFrame * 3 - 1;
			x2 = secondX * cellSize + boardX - 1;
			y2 = boardY + secondY * cellSize - animFrame * 3 - 1;

			if (animFrame != 5) 
			{
				fillCell(g, x1, firstY * cellSize + boardY - 1,cellSize, cellSize * 2, 0);
				
				xx1 = x1- ((grid[firstY][firstX] - 1) % ix) * cellSize;
				yy1 = y1 - 1;

				g.setClip(x1, y1, cellSize, cellSize);
				g.drawImage(bigImage, xx1, yy1, Graphics.TOP | Graphics.LEFT);

				xx2 = x2- (grid[secondY][secondX] - 1 % ix) * cellSize;
				yy2 = y2 - 1;

				g.setClip(x2, y2, cellSize, cellSize);
				g.drawImage(bigImage, xx2, yy2, Graphics.TOP | Graphics.LEFT);
			}

			for (byte i = 0; i < tiles.size(); i++)
			{
				Tile item = (Tile) tiles.elementAt(i);

				if ((item.col == secondX) && (item.row == secondY)) 
				{
					drawSprite(g, smallItemImage, x2 + 4 + 1,y2 + 4 + 1, 7, 7, item.frame);

					item.moving = false;
				}

				if ((item.col == firstX) && (item.row == firstY)) 
				{
					drawSprite(g, smallItemImage, x1 + 4 + 1,y1 + 4 + 1, 7, 7, item.frame);

					item.moving = false;
				}
			}
		} // 上下交换end.

		//左右交换
		if ((firstY == secondY) && (firstX > secondX)) 
		{
			x1 = firstX * cellSize + boardX - (animFrame * 3) - 1;
			y1 = boardY + firstY * cellSize - 1;
			x2 = secondX * cellSize + 1 + boardX + (animFrame * 3) - 1;
			y2 = boardY + secondY * cellSize - 1;

			if (animFrame != 5) 
			{
				fillCell(g, secondX * cellSize + boardX - 1,secondY * cellSize + boardY - 1, cellSize * 2,cellSize, 0);
				
				xx1 = x1 - ((grid[firstY][firstX] - 1) % ix) * cellSize - 1;
				yy1 = y1;

				g.setClip(x1, y1, cellSize, cellSize);
				g.drawImage(bigImage, xx1, yy1, Graphics.TOP | Graphics.LEFT);

				xx2 = x2 - (grid[secondY][secondX] - 1 % ix) * cellSize - 1;
				yy2 = y2;

				g.setClip(x2, y2, cellSize, cellSize);
				g.drawImage(bigImage, xx2, yy2, Graphics.TOP | Graphics.LEFT);
			}

			for (byte i = 0; i < tiles.size(); i++) 
			{
				Tile item = (Tile) tiles.elementAt(i);

				if ((item.col == secondX) && (item.row == secondY)) 
				{
					drawSprite(g, smallItemImage, x2 + 4 + 1,y2 + 4 + 1, 7, 7, item.frame);

					item.moving = false;
				}

				if ((item.col == firstX) && (item.row == firstY)) 
				{
					drawSprite(g, smallItemImage, x1 + 4 + 1,y1 + 4 + 1, 7, 7, item.frame);

					item.moving = false;
				}
			}
		} // 左右交换 end.

		if ((firstY == secondY) && (firstX < secondX)) 
		{
			x1 = (firstX * cellSize) + boardX + (animFrame * 3) - 1;
			y1 = boardY + (firstY * cellSize) - 1;
			x2 = (secondX * cellSize) + boardX - (animFrame * 3) - 1;
			y2 = boardY + (secondY * cellSize) - 1;

			if (animFrame != 5) 
			{
				fillCell(g, firstX * cellSize + boardX - 1,secondY * cellSize + boardY - 1, cellSize * 2,cellSize, 0);
				
				xx1 = x1 - ((grid[firstY][firstX] - 1) % ix) * cellSize - 1;
				yy1 = y1;

				g.setClip(x1, y1,cellSize, cellSize);
				g.drawImage(bigImage, xx1, yy1, Graphics.TOP | Graphics.LEFT);

				xx2 = x2 - (grid[secondY][secondX] - 1 % ix) * cellSize - 1;
				yy2 = y2;

				g.setClip(x2, y2,cellSize, cellSize);
				g.drawImage(bigImage, xx2, yy2, Graphics.TOP | Graphics.LEFT);
			}

			for (byte i = 0; i < tiles.size(); i++) 
			{
				Tile item = (Tile) tiles.elementAt(i);

				if ((item.col == secondX) && (item.row == secondY)) 
				{
					drawSprite(g, smallItemImage, x2 + 4 +1,y2 + 4 + 1, 7,7, item.frame);

					item.moving = false;
				}

				if ((item.col == firstX) && (item.row == firstY)) 
				{
					drawSprite(g, smallItemImage, x1 + 4 + 1,y1 + 4 + 1, 7, 7, item.frame);

					item.moving = false;
				}
			}
		} // 左右交换 end.

		g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
	}
	/**
	 * 请求重绘游戏区和背景
	 */
	private final void requestRedraw() 
	{
		redrawBoard = true;
		redrawBackground = true;
	}
	/**
	 * 结束当前动画，并执行等待中的命令
	 */
	private final void endAnimation()
	{
		// State is set to -1 before the pending commands run, so any queueCommand call made while
		// they run executes at once.
		busy = false;
		state = -1;		
		for(int i=0;i<pendingCommands.size();i++)
				itemHandler.handleAction(Byte.parseByte((String)pendingCommands.elementAt(i)));
		pendingCommands.removeAllElements();
	}
	/**
	 * 绘画匹配方块的闪烁和爆炸动画
	 */
	private final void drawFlash(Graphics g) 
	{
		int x = 0;
		int y = 0;

		int ix = bigImage.getWidth() / cellSize;

		for (byte row = 0; row < 8; row++) 
		{
			for (byte col = 0; col < 8; col++) 
			{
				// Matched cells are drawn from the absolute value of the cell while flashStep is
				// negative, then replaced by bomb frames.
				if (grid[row][col] <= 0) 
				{
					if (flashStep >= 0) 
					{
						/* Show bomb animation */
						x = col * cellSize + boardX - 1;
						y = boardY + row * cellSize - 1;

						fillCell(g, x,y,cellSize,cellSize,0);
						
						// At flashStep 4 the cell stays black.
						if (flashStep < 4) 
						{
							drawSprite(g, bombImage, x, y,spriteSize,spriteSize,(flashStep % 4));
						}
					} 
					else 
					{
						x = col * cellSize + boardX - 1;
						y = boardY + row * cellSize - 1;

						g.setClip(x, y, cellSize, cellSize);

						g.drawImage(bigImage, x- (Math.abs(grid[row][col]) - 1 % ix)* cellSize - 1, y, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	/**
	 * 开始执行方块下落动画
	 */
	private final void startFalling() 
	{
		busy = true;
		state = 0;
	}
	/**
	 * 在方块下落之前，游戏区没有匹配的方块会被完全填充
	 * 损坏（flashing）的方块在闪烁的时候会被用 负方块取代，设为负数
	 */
	final void resolveMatches() 
	{
		byte i, m;
		byte offset;
		byte distance;
		
		Tile item;
		// Number of cleared cells per column, used below to set how far each column's tiles start
		// above their resting row.
		byte [] columnDrops = new byte[8];
		
		for (i = 0; i < 8; i++) 
		{
			columnDrops[i] = 0;
		}

		for (byte row = 0; row < 8; row++) 
		{			
			for (byte col = 0; col < 8; col++)
			{
				if (grid[row][col] < 0) 
				{
					for (byte k = 0; k < tiles.size(); k++)
					{
						item = (Tile) tiles.elementAt(k);
						
						if ((item.col == col) && (item.row == row)) 
						{
							// An item on a cleared cell is collected into the queue and leaves the
							// board. The first collected item makes the menu cursor valid.
							pushItem(item.frame);
							tiles.removeElementAt(k);
							if(queueCursor == -1)
								queueCursor = 0;
							break;
						}
					}
					
					columnDrops[col]++;
					// Each cleared cell is worth combo points, so a first match scores 1 per cell
					// and each chain adds 1 more per cell.
					scores[GameEngine.currentPlayer]+=combo;					
					
					// Records only the lowest cell of each cleared run in a column: the bottom
					// row, or a cell with a live tile below it.
					if(row ==7)
					{
						item = new Tile(col,row);
						matcher.matches.addElement(item);
					}
					else if(grid[row+1][col] > 0)
					{
						item = new Tile(col,row);
						matcher.matches.addElement(item);
					}
				}
			}
		}
		
		StringBuffer msg=new StringBuffer(32); 
		// Score is capped at 100.
		if(scores[GameEngine.currentPlayer] >= 100)
		{
			scores[GameEngine.currentPlayer] = 100;
		}
		
		// Sends the capped score and current player through the network queue. This stops after
		// the first report of 100.
		if(reportScore)
		{
			msg.append(366);
			msg.append("&score=");
			msg.append(scores[GameEngine.currentPlayer]);
			msg.append("&turn=");
			msg.append(GameEngine.currentPlayer);
			Device.getNetwork().queue(msg.toString());
		}
		
		if(scores[GameEngine.currentPlayer] == 100)
		{
			reportScore = false;
		}		
		
		int matchesSize = matcher.matches.size();   //有多少个匹配
		
		for (i = 0; i < matchesSize; i++) 
		{
			// Handles recorded cells from last to first. Each one bubbles cleared cells upward by
			// swapping every row with the nearest live cell above it.
			item = (Tile) matcher.matches.elementAt(matchesSize-1-i);
			
			byte col = item.col; //列
			byte row = item.row; //行
			
			/*
			 * 把空出来的方块填满
			 */
			for (m = row; m > 0; m--) 
			{
				offset = m;
				distance = grid[offset][col];
				
				//一直判断到第0行（第一个位置）
				while ((distance < 0) && (--offset >= 0))
				{
					distance = grid[offset][col];
				}
				
				// Any item on the moved cell follows it down.
				if ((offset >= 0))
				{
					for (byte k = 0; k < tiles.size(); k++) 
					{			
						Tile item2 = (Tile) tiles.elementAt(k);
						
						if ((item2.col == col) && (item2.row == offset)) {
							item2.col = col; //列
							item2.row = m; //行
							item2.moving = false;
							break;
						}
					}
					
					/*
					 * 交换
					 */
					byte d = grid[m][col];
					grid[m][col] = grid[offset][col];
					grid[offset][col] = d;
				}
			}
		}
		
		//用随机方块填充被消除的位置
		byte count = 0;
		
		// After compaction, the cleared cells in each column sit at the top. Each one gets a
		// random kind.
		for (byte row = 0; row < 8; row++) 
		{
			for (byte col = 0; col < 8; col++) 
			{
				if (grid[row][col] < 0) 
				{					
					grid[row][col] = (byte) (nextRandom(random,7)+1);
					// While fewer than 7 items exist, each refilled cell has a 1-in-6 chance of
					// getting a new item, which stays hidden until it lands.
					if(tiles.size() < 7 && nextRandom(random,6)==0)
					{
						byte frame = (byte) nextRandom(random,7);
						
						item = new Tile(col,row,frame,false);
						
						tiles.addElement(item);
					}
					count++;
				}
			}
			
			// A row with no cleared cells means no row below has any, so the scan stops early.
			if (count <= 0) 
			{
				break;
			}
			count = 0;
		}

		//把匹配位置上方的方块加入下落队列
		for (i = 0; i < matchesSize; i++) 
		{
			item = (Tile) matcher.matches.elementAt(i);

			byte col = item.col;
			byte row = item.row;
			
			for (m = row; m >= 0; m--) 
			{
				// The third argument is the countdown that drawFalling reads through frame. For
				// example, two cleared cells in a column start the fall at 4.
				Tile fallingItem = new Tile(col, m,(byte) (columnDrops[col] * 2));

				// Negating a cell hides it from drawGrid until drawFalling restores it on landing.
				if (grid[m][col] > 0)    
					grid[m][col] *= -1; // 返回负数
				
				fallingTiles.addElement(fallingItem);   //下落队列增加
			}
		}
		
		// After a fall, the whole board is rechecked for chain matches.
		minX = 0;
		minY = 0;
		maxX = 7;
		maxY = 7;
		matcher.matches.removeAllElements(); //清空所有匹配项
	}
	/**
	 * 把一个道具放入队列中
	 * @param item
	 */
	private final void pushItem(byte item)
	{
		// When the queue is full the item is discarded.
		if(queueTop == itemQueue.length-1)
			return;
		queueTop++;
		itemQueue[queueTop] = item;
	}

	/**
	 * 绘画方块下落动画
	 * 
	 */
	private final void drawFalling(Graphics g) 
	{
		byte x_offset = 0;
		byte frame;
		
		int ix = smallImage.getWidth() / spriteSize;
		for(byte j=0; j<8; j++) 
		{
			for(byte i=0; i<8; i++) 
			{
				// Blanks every cell that is still falling before the tiles are drawn at their
				// current offsets.
				if(grid[j][i]<0) 
				{
					fillCell(g, cellSize * i +boardX -1,boardY + (cellSize * j) -1,cellSize, cellSize, 0);
				}
			}
		}
		
		int fallingsSize = fallingTiles.size();   //取当前帧 下落物品的数量
		
		if (fallingsSize > 0) 
		{
			for (int k = 1; k <= fallingsSize; k++) 
			{
				Tile item = (Tile) fallingTiles.elementAt(fallingsSize-k);
				
				int col = item.col;
				int row = item.row;
				int y = 0;
				frame = item.frame;
				x_offset = 0;
				
				// Each frame step lifts the tile 7 pixels above its row. For example, frame 4
				// draws it 28 pixels up, and frames 0 and -1 draw it at rest.
				if (frame >= 1) 
				{
					y = row * cellSize- (item.frame * 7);		//方块模版的左下角的y坐标（垂直坐标）
				} 
				else 
				{
					y = row * cellSize;
				}
				
				/*
				 * 让方块在进入游戏区时渐渐显露出来
				 */
				if (y > -13) 
				{
					int x = (cellSize * col) + boardX + x_offset;
					y = y + boardY;
					
					g.setClip(x, y, spriteSize, spriteSize);
					
					// Clears only the clip square, blanking the tile's own area before redrawing
					// it.
					clearScreen(g);
					g.drawImage(smallImage, x - (Math.abs(grid[row][col]) - 1 % ix) * spriteSize, y, Graphics.TOP | Graphics.LEFT);
							
					if (frame >= 0) 
					{
						for (byte j = 0; j < tiles.size(); j++) 
						{
							Tile item2 = (Tile) tiles.elementAt(j);
							
							if ((item2.col == col) && (item2.row == row)) 
							{
								drawSprite(g, smallItemImage, col*cellSize+6+boardX,y+6, 7, 7, item2.frame);

								item2.moving = false;

								if (frame == 0) 
								{
									item2.moving = true;
								}

								break;
							}
						}
					}
				}
				
				// The countdown advances once per paint, not once per update.
				item.frame--;   //方块向下移动
				
				// A tile lands on the paint after it was drawn at frame 0. The cell becomes
				// positive again and the tile leaves the falling list.
				if(frame == -1) 
				{	
					// 当前方块下落完毕
					grid[row][col] = (byte)Math.abs(grid[row][col]);    //恢复正常方块
					fallingTiles.removeElementAt(fallingsSize-k);         //删除已下堕方块
					
					if(fallingTiles.size()==0) 
					{
						requestRedraw();                // request redraw
						// When the last tile lands, a new match starts another flash with a higher
						// combo. Otherwise the board goes idle.
						if (hasMatchIn(minX, minY, maxX, maxY))        //下落后的游戏区中是否有新的匹配
						{
							startFlashing();	
							combo++;							
						}
						else
						{
							combo = 0;
							endAnimation();
							
							// If no swap can make a match, the whole board and its items are
							// regenerated.
							if(!findMove(false))
								initBoard();
							clearSelection();    // 交换的方块 置空。
						}	
					}
				}
			}
		}
	}
	/*
	 * 判断从x1,y1到x2,y2之间是否有匹配方块
	 */
	final boolean hasMatchIn(byte x1,byte y1,byte x2,byte y2)
	{
		boolean flag = false;
		
		// Does not stop at the first match, so hasMatch sees every cell in the inclusive range.
		for (byte row = y1; row <= y2; row++) 
		{
			for (byte col = x1; col <= x2; col++) 
			{
				boolean matches = matcher.hasMatch(row, col, true);
				
				if (matches)
					flag = true;
			}
		}
		return flag;
	}
	/*
	 * 判断是否存在若交换两个单元格就能实现匹配的方格
	 */
	public final boolean findMove(boolean swap)
	{
		// Tries each cell with each neighbour and stops at the first swap that makes a match. That
		// pair stays in firstX..secondY so startSwap can animate it when swap is true.
		clearSelection();
		
		for(byte y=0;y<8;y++)
		{
			for(byte x=0;x<8;x++)
			{
				for(byte d=0;d<4;d++)
				{
					// Upward pairs are tried only from even rows. The same pair is also tried from
					// the cell above through d == 1, as leftward pairs are through d == 3.
					if(d==0)
					{
						if (y == 0) 
							continue;
						else if (y % 2 != 0) 
							continue;
						firstX = x;
						firstY = y;
						firstValue = grid[y][x];
						secondX = x;
						secondY = (byte) (y - 1);
						secondValue = grid[secondY][secondX];
						if (firstValue == secondValue) 
						{
							clearSelection();
							continue;
						}
						// isSwapValid writes the swapped values, so the original values are
						// written back on both outcomes.
						if(isSwapValid())
						{
							grid[firstY][firstX] = firstValue;
							grid[secondY][secondX] = secondValue;
							if(swap)
								startSwap();
							return true;
						}
						else
						{
							grid[firstY][firstX] = firstValue;
							grid[secondY][secondX] = secondValue;
							clearSelection();
						}
					}
					else if(d==1)
					{
						if (y == 7) 
							continue;
						firstX = x;
						firstY = y;
						firstValue = grid[y][x];
						secondX = x;
						secondY = (byte) (y + 1);
						secondValue = grid[secondY][secondX];
						if (firstValue == secondValue) 
						{
							clearSelection();
							continue;
						}
						if(isSwapValid())
						{
							grid[firstY][firstX] = firstValue;
							grid[secondY][secondX] = secondValue;
							if(swap)
								startSwap();
							return true;
						}
						else
						{
							grid[firstY][firstX] = firstValue;
							grid[secondY][secondX] = secondValue;
							clearSelection();
						}
					}
					else if(d==2)
					{
						if (x == 0) 
							continue;
						else if (x % 2 != 0) 
							continue;
						firstX = x;
						firstY = y;
						firstValue = grid[y][x];
						secondX = (byte) (x - 1);
						secondY = y;
						secondValue = grid[secondY][secondX];
						if (firstValue == secondValue) 
						{
							clearSelection();
							continue;
						}
						if(isSwapValid())
						{
							grid[firstY][firstX] = firstValue;
							grid[secondY][secondX] = secondValue;
							if(swap)
								startSwap();
							return true;
						}
						else
						{
							grid[firstY][firstX] = firstValue;
							grid[secondY][secondX] = secondValue;
							clearSelection();
						}
					}
					else if(d==3)
					{
						if (x == 7) 
							continue;
						firstX = x;
						firstY = y;
						firstValue = grid[y][x];
						secondX = (byte) (x + 1);
						secondY = y;
						secondValue = grid[secondY][secondX];
						if (firstValue == secondValue) 
						{
							clearSelection();
							continue;
						}
						if(isSwapValid())
						{
							grid[firstY][firstX] = firstValue;
							grid[secondY][secondX] = secondValue;
							if(swap)
								startSwap();
							return true;
						}
						else
						{
							grid[firstY][firstX] = firstValue;
							grid[secondY][secondX] = secondValue;
							clearSelection();
						}
					}
				}
			}
		}
		return false;
	}
	/*
	 * 判断firstX，firstY，secondX，secondY互相交换后是否会有匹配
	 */
	private final boolean isSwapValid()
	{
		// Tests the exchanged values with the false flag and leaves them in grid. Callers must
		// restore firstValue and secondValue.
		grid[firstY][firstX] = secondValue;
		grid[secondY][secondX] = firstValue;
		
		boolean matches1 = matcher.hasMatch(firstY, firstX, false);
		boolean matches2 = matcher.hasMatch(secondY, secondX, false);
		
		if (!matches1 && !matches2)
		{
			return false;
		}
		return true;
	}
	/**
	 * 从队列中取出光标所指的道具
	 */
	private final void pickItem()
	{
		// Takes the item under the cursor and shifts later slots left, then points the cursor at
		// slot 0. For example, queue [3,5,2] with the cursor at 1 yields 5, leaves [3,2] and sets
		// queueTop to 1.
		if(queueTop == -1)
			return;
		if(queueCursor > queueTop)
		{
			queueCursor = 0;
			return;
		}
		
		pickedItem = itemQueue[queueCursor];
		
		if(queueTop == 0)
		{		
			itemQueue[queueTop] = 0;
			queueTop --;
			queueCursor = -1;
		}
		else
		{
			if(queueCursor < queueTop)
			{
				/*
				 *删除拾取的道具
				 */
				for(int i=queueCursor+1;i<=queueTop;i++)
				{
					itemQueue[i-1] = itemQueue[i];
				}
				queueCursor = 0;
			}
			else
			{
				/*
				 *直接使指针归零 
				 */
				queueCursor = 0;
			}
			
			queueTop --;
		}
	}
	/**
	 * 设置状态并开始执行动画
	 */
	private final void setState(byte state) 
	{
		this.state = state;
		busy = true;
	}
	
	/**
	 * @return Returns the score.
	 */
	public final int getScore() 
	{
		// Reads and writes the score of the current player only.
		return scores[GameEngine.currentPlayer];
	}

	/**
	 * @param score
	 *            The score to set.
	 */
	public final void setScore(int score) 
	{
		scores[GameEngine.currentPlayer] = score;
	}
	/**
	 * @param score
	 *            The score to set.
	 */
	public final void setScoreAt(int playerIndex,int score) 
	{
		scores[playerIndex] = score;
	}
	/**
	 * 开始显示笑脸的动画，动画计数到7时结束
	 */
	public final void startSmile()
	{
		// update ends this state once the animator's step reaches 7, and the board and items stay
		// drawn under the image.
		state = 6;
		busy = true;
	}
	/**
	 * 开始方向键反转的状态，动画计数到7时结束
	 */
	public final void startReversedKeys()
	{
		state = 7;
		busy = true;
	}
	/**
	 * 绘画拾取宝物的动画
	 *
	 */
	private final void drawPickItem(Graphics g,byte mode)
	{
		// Blinks on alternate frames: the item sprite on even frames, a white outline on odd
		// frames, both at the board's top-left.
		if(pickedItem==-1)
			return;
		switch(mode)
		{
		case 0:
			int pickItemSize = bigItemImage.getHeight();
			if(pickAnimFrame%2==0)
				drawSprite(g, bigItemImage, boardX,boardY, pickItemSize,pickItemSize, pickedItem);
			else
			{
				g.setColor(0xffffff);
				g.drawRect(boardX,boardY, pickItemSize, pickItemSize);
			}
			return;
		case 1:
		default:
			return;
		}
	}
	/**
	 * 绘画smile
	 *
	 */
	private final void drawSmile(Graphics g)
	{
		g.drawImage(smileImage, Device.screenWidth/2-smileImage.getWidth()/2, Device.screenHeight/2-smileImage.getHeight()/2, Graphics.TOP | Graphics.LEFT);
		// Centres the image. second is the count left before update ends the state at step 7.
		byte second = (byte) (7-animator.step);
		byte [] secondNums = new byte[2];
		byte numsCursor = -1;
		byte remainder = second;
		while(remainder > 0)
		{
			numsCursor++;	
			if(remainder >= 10)
				secondNums[numsCursor] = (byte) (remainder-(remainder/10)*10);
			else
				secondNums[numsCursor] = remainder;
			remainder /= 10;
		}
	}
	/**
	 * 要执行的命令（主要是道具对自己或对对方的脚本） 
	 *
	 */
	public final void queueCommand(byte itemType)
	{
		// Commands run at once only when idle. In any other state, including the item menu (8),
		// they wait until endAnimation.
		if(state == -1)
			itemHandler.handleAction(itemType);
		else
			pendingCommands.addElement(String.valueOf(itemType));
	}
	/**
	 * 画魔法图标
	 * @param g
	 */
	public final void drawMagicMenu(Graphics g)
	{
		// Anchored to the bottom-right corner of the screen.
		g.drawImage(magicMenuImage,Device.screenWidth - magicMenuImage.getWidth(), Device.screenHeight - magicMenuImage.getHeight(), Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * 画logo
	 * @param g
	 */
	public final void drawLogo(Graphics g)
	{
		g.drawImage(GameEngine.logoImage, GameEngine.logoX, GameEngine.logoY, Graphics.TOP | Graphics.LEFT);
	}
}
