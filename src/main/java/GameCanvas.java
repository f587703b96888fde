/*
 * Runs a two-mode rhythm game on a MIDP canvas. In dance mode the player types a row of direction
 * keys and confirms it as a ball crosses a timing bar; in beat mode notes fall down three lanes
 * and are hit or held on the 4, 5 and 6 keys. The static currentScreen selects what paint draws,
 * what the runGameLoop frame step does and how keyPressed and keyReleased route input, and this
 * class changes it only through switchScreen. Images load lazily into a shared cache that a screen
 * switch can clear, and loading screens spread asset loads over one step per frame. Per-song best
 * scores and lock flags live in two record arrays that loadRecords fills from the record store
 * when the splash ends and saveRecords writes back on exit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * One instance holds all game state. Key handlers change fields between frames, and the next
 * runGameLoop step and paint read them, so most fields are shared by all three paths.
 */
public final class GameCanvas extends Canvas 
{
    /**
     * Owning MIDlet; showNotify calls its startApp after the canvas comes back from being hidden.
     */
    private _AMidlet midlet;

	/**
	 * Music player used by every screen: track 20 for the menus with true as the last argument,
	 * songIndex during play with false, and songIndex + 10 as the preview on the song lists. The
	 * end of a song is found through isFinished.
	 */
	SoundManager		sound = new SoundManager();

    /**
     * Draws and handles keys on screen 18, and its isUnlocked answer decides whether the mode
     * select opens a song list or screen 18.
     */
    private MenuView menuView = new MenuView(this);// 菜单界面对象
    /**
     * Screen that help and settings return to when they were opened from the pause menu: 8 for
     * dance, 7 for beat, set when play starts.
     */
    private int returnScreen; 
    /**
     * True while the pause overlay is up in either play screen. runGameLoop then skips the play
     * update, paint draws the overlay, and the arrow keys move menuCursor instead of playing. Help
     * and settings also use it to choose between returnScreen and the main menu on Back.
     */
    private boolean inPauseMenu; 
    /**
     * Pause menu row 0 to 3: restart, settings, help, quit to menu. Paint places the arrow at y 77
     * + 34 per row.
     */
    private int menuCursor; 
    /**
     * Dance background picked at random in loading step 10 as abs(nextInt() % 4), so 0 to 3. Paint
     * draws image 66 with a flicker of 67 for 0, image 65 for 1 and 3, and image 3 for 2. Falling
     * items are spawned, moved and drawn only for 1 and 3.
     */
    private int stageKind;
    private int beatPhase;//节拍
    /**
     * Frames left on the highlight of the key just entered correctly in dance mode: set to 2,
     * decremented once per frame, drawn while above zero.
     */
    private int hitFlash;
    private int hitProgress;
    /**
     * Set to 15 on every confirm press that gets judged. While above zero paint shows the spent
     * ball at hitProgress and hides the key row; a ball wrap clears it.
     */
    private int effectTimer;//效果计时
    /**
     * Beat chart holder. Loading step 16 calls load with the song's name, after which the static
     * BeatMap.beats rows drive note spawning.
     */
    private BeatMap songData = new BeatMap(); 
    /**
     * Set false in the title and menu key paths whenever any record has a non-zero score; only the
     * Back key of the mode select sets it true again, right before rescanning.
     */
    private boolean noScoreSaved = true;// true while no song has a score
    /**
     * Set when result sprite 0 reaches frame 17. Together with displayScore reaching score, it
     * lets the rank badge slide in and be drawn.
     */
    private boolean rankReady;
    /**
     * Ranges 0 to 3, with 0 for the highest band. Paint cuts the badge from image 44 at y rank *
     * 52.
     */
    private int rank;// 成绩评级
    /**
     * The badge slides by 18 a frame toward 189: from 133 it goes 151, 169, 187, then 205 clamped
     * to 189. Back on a result screen resets it to 93.
     */
    private int rankX = 133;// 评级图标X坐标
    /**
     * The badge rises by 22 a frame toward 0: 94, 72, 50, 28, 6, then -16 clamped to 0.
     */
    private int rankY = 94;// 评级图标Y坐标
    /**
     * Shared by both loading screens. It runs from 1 to 30, one step per frame, with assets loaded
     * only on some steps, and paint turns it into the loading bar width.
     */
    private int introStep = 0;// 加载步骤
    // volume
    public int volume = 60;                    
    /**
     * Resource path for each image slot. The index is the id every draw call uses, and it must
     * line up with images, which has one slot for each of the 79 paths.
     */
    private String[] imagePaths = {
        "/yueshen.png",                   // 0
        "/action1.png",                   // 1
        "/allnum.png",                    // 2
        "/back31.png",                    // 3
        "/back.png",                      // 4
        "/ball.png",                      // 5
        "/ballback2.png",                 // 6
        "/ballpressback.png",             // 7
        "/bodysonglist.png",              // 8
        "/bodyxing.png",                  // 9
        "/bui1.png",                      // 10
        "/bui2.png",                      // 11
        "/button.png",                    // 12
        "/buttonback.png",                // 13
        "/buttondis.png",                 // 14
        "/buttonpress.png",               // 15
        "/cool.png",                      // 16
        "/dengta.png",                    // 17
        "/door.png",                      // 18
        "/flower.png",                    // 19
        "/gameback.png",                  // 20
        "/gequdefennandu.png",            // 21
        "/gezi.png",                      // 22
        "/guangpan1.png",                 // 23
        "/guangpan2.png",                 // 24
        "/guangpan3.png",                 // 25
        "/guangpanlock.png",              // 26
        "/helparrow.png",                 // 27
        "/huanchong.png",                 // 28
        "/icon.png",                      // 29
        "/item1.png",                     // 30
        "/item2.png",                     // 31
        "/item3.png",                     // 32
        "/jamtiaoman.png",                // 33
        "/lock.png",                      // 34
        "/logo.png",                      // 35
        "/logos.png",                     // 36
        "/mresult.png",                   // 37
        "/onoff.png",                     // 38
        "/perfect.png",                   // 39
        "/press2.png",                    // 40
        "/pressed.png",                   // 41
        "/result.png",                    // 42
        "/rg.png",                        // 43
        "/sabc.png",                      // 44
        "/scool.png",                     // 45
        "/searrow.png",                   // 46
        "/seback.png",                    // 47
        "/secback2.png",                  // 48
        "/secback.png",                   // 49
        "/segezi.png",                    // 50
        "/selectzi.png",                  // 51
        "/senum.png",                     // 52
        "/set.png",                       // 53
        "/setarrow.png",                  // 54
        "/setback.png",                   // 55
        "/setlevel.png",                  // 56
        "/setlevelback.png",              // 57
        "/sfanhui.png",                   // 58
        "/shi.png",                       // 59
        "/shifou.png",                    // 60
        "/sperfect.png",                  // 61
        "/sui1.png",                      // 62
        "/sui2.png",                      // 63
        "/unpress.png",                   // 64
        "/wuback2.png",                   // 65
        "/wuback.png",                    // 66
        "/wubacks.png",                   // 67
        "/wulin.png",                     // 68
        "/x.png",                         // 69
        "/xiaoguo.png",                   // 70
        "/xing.png",                      // 71
        "/yinfu.png",                     // 72
        "/action2.png",
        "/action3.png",
        "/action4.png",
        "/jinlin.png",
		"/backword.png" ,
		"/dcn.png"                        // 78
    };



    /**
     * Lazily filled image cache. drawImage and drawRegion load a null slot on first use, and
     * switchScreen with clearAssets empties all of it.
     */
    private Image[]          images                 = new Image[79];
    /**
     * Nine animated sprites built in the constructor, with images loaded on demand through
     * spriteImageIds. Sprite 7 has 7 slots for key bursts, sprite 8 has 6 slots for lane hit
     * effects, and the rest have 1.
     */
    private AnimatedSprite[] sprites                = new AnimatedSprite[9];

    /**
     * Image slot each sprite draws from, by sprite index, so sprite 0 uses image 18 and sprite 7
     * image 14. loadImage keeps images 14, 15, 18 and 43 as they are and keys out the corner
     * colour of the others.
     */
    private int[] spriteImageIds = {18,1,6,43,73,74,75,14,15};

    /**
     * Animation data file for each sprite, in the same order as sprites and spriteImageIds.
     */
    private String[] spritePaths = {
        "/door.sprite",
        "/action1.sprite",
        "/guangquan.sprite",
        "/rg.sprite",
        "/action2.sprite",
        "/action3.sprite",
        "/action4.sprite",
        "/buttondis.sprite",
        "/buttonpress.sprite"
    };
    

    /**
     * Dance mode run of consecutive perfect rows. A great, good or miss resets it to 0, and each
     * perfect in the run pays 20 more per row key than the one before.
     */
    private int combo = 0;// 当前连击
    /**
     * Number of perfect rows in the current dance song, shown on the dance result screen.
     */
    private int comboTotal = 0;
    /**
     * Highest combo seen this dance song, updated every frame for the result screen.
     */
    private int bestCombo = 0;
    /**
     * Beat mode peak of streak, updated each frame and shown on the beat result screen.
     */
    private int bestStreak = 0;// 最大连击
    /**
     * Beat mode peak of bonusCount, shown on the beat result screen.
     */
    private int bestBonus = 0;
    /**
     * Beat mode hit counts per grade, shown on the beat result screen. All four are reset when
     * beat loading finishes.
     */
    private int perfectCount = 0;
    private int greatCount = 0;
    private int goodCount = 0;
    private int missCount = 0;
    private Random random = new Random(System.currentTimeMillis());// 随机数生成器
    /**
     * Number of times the dance ball has wrapped back to 120. Below 2, the confirm key and key
     * entry are ignored and no row is shown; from the third wrap on, each wrap moves to the next
     * row.
     */
    private int beatCount = 0;
    private int noteIndex = 0;// 当前音符索引
    /**
     * Mode chosen on the mode select: 0 is dance (song list 6, loading 10, play 8), and 1 is beat
     * (song list 5, loading 9, play 7).
     */
    private int menuSelect = 0;
    /**
     * Values 0 to 3 are the directions up, down, left and right, taken from mapped keys 4, 5, 2
     * and 3. These are the same codes the chart rows hold after loading.
     */
    private int pressedKey = 5;// 当前按下的方向，5表示无
    /**
     * Count of leading row keys entered correctly. A wrong direction sends it back to 0, and a
     * confirm with fewer keys than the row length is a miss.
     */
    private int patternPos = 0;
    /**
     * Paint uses it as scratch for the row cell it is drawing. After the entered-keys loop it
     * holds the last entered cell, which picks the highlight glyph.
     */
    private int patternValue = 0;// 记录打击位置的键码（0-3对应不同键）
    /**
     * Set per song in dance loading step 2: 2 for songs 0 to 6, 3 for songs 7 to 9.
     */
    private int speed = 2;// 进度球移动速度
    /**
     * Dance ball x. It starts at 120, moves by speed each frame and wraps to 120 on reaching 227;
     * the judge window lies between 198 and 219.
     */
    private int progress = 120;// 当前进度值，用于音符位置
    /**
     * Dance result of the current row: 0 not yet judged, 1 perfect, 2 great, 3 good, -1 miss. Any
     * non-zero value blocks another confirm until the ball wraps and resets it to 0.
     */
    private int judgement = 0;
    /**
     * Width in pixels of the title image revealed so far; it grows by 10 a frame for 23 frames and
     * ends at 230.
     */
    private int bgOffset = 0;
    /**
     * Title animation frame counter, clamped at 24. The two start keys on the title act only once
     * it has reached 24.
     */
    private int introProgress = 0;
    /**
     * Main menu row 0 to 5. Row 0 starts over (through the reset prompt when scores exist), 1 goes
     * straight to the mode select, 2 opens settings, 3 help, 4 the info screen and 5 the exit
     * prompt.
     */
    private int menuIndex = 0;
    /**
     * Selected song 0 to 9, wrapping in both directions on the song lists. It indexes ChartData,
     * the records, the music and the per-song tempo tables.
     */
    private int songIndex = 0;
    /**
     * Row of BeatMap.beats last spawned; reset to 0 when beat loading finishes.
     */
    private int sectionIndex = 0;
    /**
     * Frames between beat rows, minus one. A row spawns when intervalTick exceeds it, so 3 gives a
     * row every 4 frames.
     */
    private int noteInterval = 0;
    /**
     * Pixels each beat note falls per frame. Rows therefore land noteSpeed * (noteInterval + 1)
     * pixels apart: song 0 gives 4 * 4 = 16, and song 9 gives 14 * 2 = 28.
     */
    private int noteSpeed = 0;
    private int intervalTick = 0;// 音符间隔计数器
    private int feedbackTimer = 0;// 反馈动画计时器（用于显示Perfect/Great等文字效果）
    /**
     * Frames left on the beat streak number pop; set to 8 on a hit and counted down each frame.
     */
    private int comboTimer = 0;
    /**
     * 0 perfect, 1 great, 2 good; the value is also the row index into each feedback image.
     */
    private int feedbackType = 0;// 反馈类型：3=Miss
    /**
     * Scratch for splitDigits, least significant digit first.
     */
    private int[] digits = new int[16];
    /**
     * Beat mode run. It grows by one for each great or perfect press on a long note, and is
     * cleared on the frame a miss shows and by a good or missed release.
     */
    private int streak = 0;
    /**
     * Running score of the current song in either mode. Beat misses take 10, and the beat step
     * floors it at 0 each frame.
     */
    private int score = 0;
    /**
     * Beat bonuses earned, one each time streakProgress fills to 70; each counted miss clears it.
     */
    private int bonusCount = 0;
    /**
     * Beat bonus meter from 0 to 69. A great press on a long note adds 2 and a perfect adds 4; it
     * returns to 0 on reaching 70 or on a miss. Paint draws it as a bar 5 pixels wider than its
     * value.
     */
    private int streakProgress = 0;
    /**
     * One note queue per beat lane, at x 43, 71 and 99. Each is a 16 slot ring with head and tail
     * indexes, full when next(tail) equals head.
     */
    private NoteLane[] lanes = new NoteLane[3];
    /**
     * -1 while the lane key is up and 1 while it is down; set on press and cleared on release. A
     * lane still held when its long note expires counts as a miss.
     */
    private int[] laneHeld = {-1, -1, -1};
    /**
     * Dance mode record per song: best score, lock flag and the level number shown. It is written
     * on the dance result and by the reset prompt, and saved by saveRecords.
     */
    private PlayerRecord[] playerRecords = new PlayerRecord[10];
    /**
     * Beat mode record per song, with the same layout as playerRecords; written on the beat
     * result.
     */
    private PracticeRecord[] practiceRecords = new PracticeRecord[10];
    /**
     * Set in the constructor when either of two classes looked up by name is missing. Menu rows 0
     * and 1 open the mode select only when this is true and the next two flags are false.
     */
    private boolean isEmulator = false;
    /**
     * True when the runtime reports exactly 8000000 bytes of total memory.
     */
    private boolean isSpecialMemory = false;
    /**
     * True when the platform property equals one fixed value.
     */
    private boolean isSimulator = false;
    /**
     * Times mapped key 7 was pressed on the splash. If it is above 5 when the splash ends, the
     * three flags are set so the menu opens the mode select.
     */
    private int exitCount = 0;
    // 当前界面：决定绘制和更新哪个界面
    public static int currentScreen = -1;
    /**
     * Splash frame counter. Paint shows the first logo on white for counts 0 to 14 and the second
     * on black after that; on count 31 the splash ends.
     */
    private int loadTimer = 0;
    /**
     * Set to 16 when a song list opens or the song changes, then counted down each song list
     * frame. Keys on the list are ignored while it is 2 or 1.
     */
    private int transitionTimer = 0;// 选歌切换计时器，减到2时播放试听
    /**
     * Toggles between 0 and 1 each song list frame, nudging the two song arrows apart and back.
     */
    private int armOffset = 0;
    /**
     * Set when the song's music ends. Input then stops, and the frame step only plays the ending
     * sprites until the results open.
     */
    private boolean waitingEnd = false;
    /**
     * Which of sprites 1, 4 and 5 is the current dance pose; advanceSprite passes the turn along
     * when one ends.
     */
    private int activeSprite = 1;
    /**
     * While above zero, paint shows the unlock rule popup on a song list and takes one off per
     * paint.
     */
    private int unlockPopupTimer;
    /**
     * Set to 0 or 1, flipped each frame on screens 12, 16 and 17; it bobs the help arrows by one
     * pixel.
     */
    private int letterPhase = 0;
    /**
     * Help page 0 to 2, clamped at both ends by the help keys.
     */
    private int helpPage = 0;
    /**
     * Settings row: 0 is volume and 1 is the music switch; it wraps.
     */
    private int settingsCursor;
    /**
     * Music switch. It is also set false when the volume is driven to 0 from settings, and
     * showNotify restores sound only when it is true.
     */
    private boolean musicOn;
    /**
     * Top and bottom row widths of the loading bar, 3 pixels wider and narrower than the middle
     * row, clamped to 156 and 0.
     */
    private int topBarWidth;
    private int bottomBarWidth;
    /**
     * Score shown on a result screen, counting up from 0 to score. Back is accepted only once the
     * two are equal.
     */
    private int displayScore = 0;
    /**
     * Index of the last entered row key that paint drew; it places the hit highlight.
     */
    private int slotIndex;
    /**
     * Cycles 0 to 2 once per paint, for the spinning disc on the song lists and the flicker on
     * dance background 0. It changes on each paint, not on each frame.
     */
    private int animFrame;
    /**
     * Row of image 8 holding each song's difficulty banner, 22 pixels per row. It is filled in the
     * constructor, with song 0 on row 0.
     */
    private int[] levelIcon;
    /**
     * True while the main menu exit prompt is up; mapped key 0 then saves and exits.
     */
    private boolean showingExitDialog;
    /**
     * Raised and lowered around a screen change in switchScreen. Paint, the frame step and the key
     * handlers skip their work while it is set.
     */
    private boolean loading;
    /**
     * Graphics of the current paint call, kept so the draw helpers need no parameter. The helpers
     * can therefore run only inside paint.
     */
    private static Graphics graphics;
    /**
     * Width of one CJK character in the small font, used to centre fixed-length messages.
     */
    protected static int charWidth = 0;// 字体宽度
    protected static int lineHeight = 0;// 字体行高
    protected static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);// 创建默认字体
    /**
     * Minimum milliseconds between frames in runGameLoop. The loading screens set it per song, and
     * the beat result resets it to 60.
     */
    private int frameDelay;
    /**
     * Frame count that wraps from 9999 back to 0.
     */
    private static int frameCounter = 0;
    /**
     * Keeps runGameLoop going. stopRunning and hideNotify clear it, and showNotify sets it again.
     */
    private static boolean running = true;
    /**
     * Set by saveRecords; it ends runGameLoop, which returns it.
     */
    private static boolean exiting = false;
    /**
     * Marks that hideNotify stopped the loop, so showNotify knows to restart it.
     */
    private boolean pausedByHide;
    /**
     * OR of the mapped key values currently held, with one flag per value kept in keyState. mapKey
     * returns 0 to 8, which fits the 9 keyState entries.
     */
    private static int keyMask = 0;
	private static boolean[] keyState = new boolean[9];
    /**
     * Frame counter for falling items; a spawn wave runs when it passes 10, so every 11 frames.
     */
    private int fallTick;
    /**
     * Pool of 50 falling decorations for dance backgrounds 1 and 3. A spawn takes the first
     * inactive item and is dropped when all of them are busy.
     */
    private FallingItem[] fallingItems;
    /**
     * Sets up everything that needs no image: the banner table, the environment flags, font
     * metrics, the falling item pool, the nine sprites, the three lanes and the default records,
     * then starts on the splash. Saved records are read later, when the splash ends.
     */
    public GameCanvas( _AMidlet midlet ) {
        // Maps a song index to its banner row in image 8; index 0 keeps the default 0.
        int[] levelIcons = new int[10];
        levelIcons[1] = 2;
        levelIcons[2] = 7;
        levelIcons[3] = 6;
        levelIcons[4] = 9;
        levelIcons[5] = 5;
        levelIcons[6] = 8;
        levelIcons[7] = 1;
        levelIcons[8] = 3;
        levelIcons[9] = 4;
        this.levelIcon = levelIcons;
        this.showingExitDialog = false;
        this.loading = false;
        this.frameDelay = 60;
        this.pausedByHide = false;
        this.fallTick = 0;
        this.fallingItems = new FallingItem[50];
        this.midlet = midlet;
        // Full screen mode. Paint assumes a 320 by 240 area and fills black bars outside x 40 to
        // 280.
        super.setFullScreenMode( true );
        // Prints the free heap in kilobytes to the console at startup.
        System.out.print("______FreeMemory(kb)______:");
		System.out.println(Runtime.getRuntime().freeMemory()/1024);
	    
		Runtime r;
		r = Runtime.getRuntime();
		
		// An exact match on total memory; any other size leaves the flag false.
		if(r.totalMemory()==8000000l)
		{
			isSpecialMemory=true;
		}
		
		// The platform property is compared as returned, against one fixed value.
		String s = System.getProperty("microedition.platform");
		if(s.equals("SunMicrosystems_wtk"))	
		{
			isSimulator=true;
		}
        
		// If either lookup throws ClassNotFoundException, isEmulator becomes true; it stays false
		// only when both classes exist.
		try
		{
			Class.forName("emulator.Emulator");
			Class.forName("com.sprintpcs.util.System");
		}
		catch(ClassNotFoundException e)
		{
			isEmulator=true;
		}
        // Measured once from a single wide glyph. Paint centres the 7 character exit question with
        // (320 - 7 * charWidth) >> 1.
        charWidth = ( font.stringWidth( "宽" ) );
        lineHeight = font.getHeight();
        frameDelay = 60;
        initFallingItems();
        
        // Arguments are sprite index, start frame, loop flag and slot count. Sprites 2 and 6 loop,
        // sprite 7 gets 7 slots and sprite 8 gets 6 for per-key effects. No image is loaded here.
        initSprite(0, 0,false,1);
        initSprite(1, 0,false,1);
        initSprite(2, 0,true,1);
        initSprite(3, 0,false,1);
        initSprite(4, 0,false,1);
        initSprite(5, 0,false,1);
        initSprite(6, 0,true,1);
        initSprite(7, 0,false,7);
        initSprite(8, 0,false,6);

        // A 16 slot ring holds at most 15 notes, because one slot stays empty to tell full from
        // empty.
        for (int i=0; i<3; i++) {
            lanes[i] = new NoteLane(this, 16);
        }

        // Default records: score 0 and every song unlocked in both modes.
        for (int i=0; i<10; i++) {
            playerRecords[i] = new PlayerRecord(this);
            playerRecords[i].score = 0;         
            playerRecords[i].locked = false;    
            practiceRecords[i] = new PracticeRecord(this);
            practiceRecords[i].score = 0;
            practiceRecords[i].locked = false;
        }


        playerRecords[0].locked = false;
        practiceRecords[0].locked = false;


        // Level numbers shown next to each song; the reset prompt rebuilds the same table.
        playerRecords[0].level   = 1;
        playerRecords[1].level   = 2;
        playerRecords[2].level   = 2;
        playerRecords[3].level   = 3;
        playerRecords[4].level   = 3;
        playerRecords[5].level   = 5;
        playerRecords[6].level   = 5;
        playerRecords[7].level   = 7;
        playerRecords[8].level   = 7;
        playerRecords[9].level  = 9;


        practiceRecords[0].level   = 1;
        practiceRecords[1].level  = 2;
        practiceRecords[2].level  = 2;
        practiceRecords[3].level   = 3;
        practiceRecords[4].level  = 3;
        practiceRecords[5].level   = 5;
        practiceRecords[6].level  = 5;
        practiceRecords[7].level   = 7;
        practiceRecords[8].level  = 7;
        practiceRecords[9].level  = 9;
        // Starts on the splash; runGameLoop moves to the title after 31 frames.
        currentScreen = -1;
    }

    /**
     * Sets the screen. With clearAssets it also drops every cached image, releases sprite images
     * and asks for garbage collection, so the next screen reloads what it draws on first use. Song
     * lists and loading screens are entered with true so play assets can fit once the menu ones
     * are gone.
     */
    private void switchScreen(int screen, boolean clearAssets) {
        this.loading = true;
        currentScreen = screen;
        this.loading = false;
        if (clearAssets) {
            for (int i=0; i<images.length; i++) {
                images[i] = null;
            }
            for (int i=0; i<this.sprites.length; i++) {
                // Only sprites that hold an image are released; drawSpriteAt and playSprite reload
                // a sprite's image once getImage returns null.
                if (this.sprites[i] != null && this.sprites[i].getImage() != null) {
                    this.sprites[i].release();
                }
            }
            System.gc();
        }
    }

    /**
     * (letterPhase + 3) % 2 flips 0 to 1 and 1 to 0.
     */
    private void advanceLetterPhase() {
        this.letterPhase = (this.letterPhase + 1 + 2) % 2;
    }

    /**
     * Dance loading, one step per frame while introStep is below 30. It stops the music, sets the
     * tempo, resets the row state, rebuilds the chart, loads sprites and images, and starts the
     * song at step 30. Steps without a case only grow the loading bar, so the bar fills over 30
     * frames.
     */
    private void updateIntro() {
        if (this.introStep < 30) {
            this.introStep ++;
            switch (this.introStep) {
                case 1:
                    this.sound.stop();
                    break;
                case 2:
                    this.waitingEnd = false;
                    switch (this.songIndex) {
                        case 0: case 1: case 2: case 3:
                            // frameDelay and speed together set the ball period. Speed 2 needs 54
                            // frames per pass (120 + 54 * 2 = 228 reaches 227), so at 63 ms a pass
                            // takes about 3.4 seconds; speed 3 needs 36 frames.
                            this.frameDelay = 63;
                            this.speed = 2;
                            break;
                        case 4: case 5: case 6:
                            this.frameDelay = 60;
                            this.speed = 2;
                            break;
                        case 7: case 8: case 9:
                            this.frameDelay = 60;
                            this.speed = 3;
                            break;
                    }
                    this.bestCombo = 0;
                    this.comboTotal = 0;
                    this.combo = 0;
                    this.progress = 120;
                    this.patternPos = 0;
                    this.pressedKey = 5;
                    this.judgement = 0;
                    this.beatCount = 0;
                    this.noteIndex = 0;
                    this.score = 0;
                    this.displayScore = 0;
                    this.rankReady = false;
                    this.beatPhase = 0;
                    this.feedbackTimer = 0;
                    break;
                // First pass over the shared static chart: cells 0 to 3 become 0 and anything else
                // becomes -1. The chart is changed in place, so on a replay the output of an
                // earlier load (0 to 3 or 5) goes through this again.
                case 3:
                    int i = 0;
                    while (i < ChartData.patterns[this.songIndex].length) {
                        byte j = 0;
                        while (j < ChartData.patterns[this.songIndex][i].length) {
                            if (ChartData.patterns[this.songIndex][i][j] != 0
                                    && ChartData.patterns[this.songIndex][i][j] != 1
                                    && ChartData.patterns[this.songIndex][i][j] != 2
                                    && ChartData.patterns[this.songIndex][i][j] != 3) {
                                ChartData.patterns[this.songIndex][i][j] = -1;
                            } else {
                                ChartData.patterns[this.songIndex][i][j] = 0;
                            }
                            j = (byte) (j + 1);
                        }
                        i++;
                    }
                    break;
                // Second pass: each 0 becomes a random direction 0 to 3 and each -1 becomes 5, a
                // blank cell. Blank cells keep their places across replays while the directions
                // are drawn again, so a row 2,5,1 comes back as r,5,r with new random values for
                // r.
                case 4:
                    i = 0;
                    while (i < ChartData.patterns[this.songIndex].length) {
                        byte j = 0;
                        while (j < ChartData.patterns[this.songIndex][i].length) {
                            if (ChartData.patterns[this.songIndex][i][j] == 0) {
                                // nextInt() % 4 lies in -3 to 3, so abs gives 0 to 3.
                                ChartData.patterns[this.songIndex][i][j] = (byte) abs(this.random.nextInt() % 4);
                            } else {
                                ChartData.patterns[this.songIndex][i][j] = 5;
                            }
                            j = (byte) (j + 1);
                        }
                        i++;
                    }
                    break;
                // The dance pose chain starts on sprite 1, anim 0, hidden until a judged hit shows
                // it.
                case 5:
                    ensureSpriteLoaded(1);
                    this.activeSprite = 1;
                    this.sprites[this.activeSprite].setAnim(0, 0);
                    this.sprites[this.activeSprite].setActive(false, 0);
                    break;
                case 7:
                    ensureSpriteLoaded(4);
                    break;
                // Sprite 6 is the idle and stumble pose; it starts here on anim 1.
                case 8:
                    ensureSpriteLoaded(6);
                    this.sprites[6].setAnim(1, 0);
                    break;
                case 9:
                    ensureSpriteLoaded(5);
                    break;
                // Background set picked at random. Only its images load here; anything else loads
                // when first drawn.
                case 10:
                    try {
                        this.stageKind = abs(this.random.nextInt() % 4);
                        switch (this.stageKind) {
                            case 0: case 3:
                                this.images[66] = Image.createImage(this.imagePaths[66]);
                                this.images[67] = Image.createImage(this.imagePaths[67]);
                                break;
                            case 1:
                                this.images[65] = Image.createImage(this.imagePaths[65]);
                                this.images[19] = Image.createImage(this.imagePaths[19]);
                                break;
                            case 2:
                                this.images[3] = Image.createImage(this.imagePaths[3]);
                                this.images[17] = Image.createImage(this.imagePaths[17]);
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                // Sprite 0 serves both the end sequence and the results; it starts here on frame
                // 0.
                case 11:
                    ensureSpriteLoaded(0);
                    this.sprites[0].setFrame(0, 0);
                    break;
                case 12:
                    this.images[2] = loadImage(2);
                    break;
                case 13:
                    try {
                        this.images[8] = Image.createImage(this.imagePaths[8]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 14:
                    try {
                        this.images[7] = Image.createImage(this.imagePaths[7]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 15:
                    ensureSpriteLoaded(3);
                    this.sprites[3].setFrame(0, 0);
                    break;
                case 17:
                    ensureSpriteLoaded(2);
                    break;
                // All 7 burst slots start hidden.
                case 18:
                    ensureSpriteLoaded(7);
                    i = 0;
                    while (i < 7) {
                        this.sprites[7].setActive(false, i);
                        i++;
                    }
                    break;
                case 19:
                    try {
                        this.images[41] = Image.createImage(this.imagePaths[41]);
                        this.images[39] = Image.createImage(this.imagePaths[39]);
                        this.images[61] = Image.createImage(this.imagePaths[61]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 20:
                    try {
                        this.images[9] = Image.createImage(this.imagePaths[9]);
                        this.images[40] = Image.createImage(this.imagePaths[40]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 21:
                    try {
                        this.images[14] = Image.createImage(this.imagePaths[14]);
                        this.images[58] = loadImage(58);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 22:
                    try {
                        this.images[5] = Image.createImage(this.imagePaths[5]);
                        this.images[64] = Image.createImage(this.imagePaths[64]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        // The menu background, loading bar and logo images are dropped before play. The song
        // starts with false as the last argument, and its end is caught through sound.isFinished.
        if (this.introStep >= 30) {
            this.images[4] = null;
            this.images[28] = null;
            this.images[36] = null;
            this.inPauseMenu = false;
            this.returnScreen = 8;
            switchScreen(8, false);
            this.sound.play(this.songIndex, 0, false);
        }
    }

    /**
     * Hides the dance pose chain and shows sprite 6 stumbling: anim 2 if the current pose is on
     * anim 0, anim 3 if it is on anim 1, and anim 2 if sprite 6 is still on anim 0. The chain
     * restarts at sprite 1, frame 0, for the next hit.
     */
    private void showMissPose() {
        this.sprites[1].setActive(false, 0);
        this.sprites[4].setActive(false, 0);
        this.sprites[5].setActive(false, 0);
        switch (this.sprites[this.activeSprite].getAnim(0)) {
            case 0:
                this.sprites[6].setAnim(2, false, 0);
                break;
            case 1:
                this.sprites[6].setAnim(3, false, 0);
                break;
        }
        if (this.sprites[6].getAnim(0) == 0) {
            this.sprites[6].setAnim(2, false, 0);
        }
        this.sprites[6].setActive(true, 0);
        this.activeSprite = 1;
        this.sprites[this.activeSprite].setFrame(0, 0);
    }

    /**
     * True while the slot sits on the last frame of its animation, for example position 5 of a 6
     * frame animation.
     */
    private boolean isSpriteDone(int spriteIndex, int slot) {
        return this.sprites[spriteIndex].getPos(slot) == this.sprites[spriteIndex].getLength(slot) - 1;
    }

    /**
     * When the given pose ends, hands over to the next one. The order is sprite 1 on anim 0, 4 on
     * anim 0, 5 on anim 0, then 1 on anim 1, 4 on anim 1, 5 on anim 1, and back to the start.
     * Indexes other than 1, 4 and 5 do nothing.
     */
    private void advanceSprite(int spriteIndex) {
        if (isSpriteDone(spriteIndex, 0)) {
            int anim = this.sprites[spriteIndex].getAnim(0);
            switch (spriteIndex) {
                case 1:
                    switch (anim) {
                        case 0:
                            this.activeSprite = 4;
                            this.sprites[this.activeSprite].setAnim(0, 0);
                            break;
                        case 1:
                            this.activeSprite = 4;
                            this.sprites[this.activeSprite].setAnim(1, 0);
                            break;
                    }
                    break;
                case 4:
                    switch (anim) {
                        case 0:
                            this.activeSprite = 5;
                            this.sprites[this.activeSprite].setAnim(0, 0);
                            break;
                        case 1:
                            this.activeSprite = 5;
                            this.sprites[this.activeSprite].setAnim(1, 0);
                            break;
                    }
                    break;
                case 5:
                    switch (anim) {
                        case 0:
                            this.activeSprite = 1;
                            this.sprites[this.activeSprite].setAnim(1, 0);
                            break;
                        case 1:
                            this.activeSprite = 1;
                            this.sprites[this.activeSprite].setAnim(0, 0);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Maps a mapped key to a beat lane: 2 (key 4 or left) to lane 0, 6 (key 5 or fire) to lane 1,
     * and 3 (key 6 or right) to lane 2. Anything else gives -1.
     */
    private static int laneForKey(int keyCode) {
        switch (keyCode) {
            case 2:
                return 0;
            case 3:
                return 2;
            case 6:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Dance mode input. While paused, the keys drive the pause menu. Otherwise direction keys set
     * pressedKey, and the shared tail of the method checks it against the next cell of the current
     * row; the fire key judges the row by where the ball is. All keys are dropped after the song
     * ends.
     */
    private void handleDanceKey(int keyCode) {
        if (this.waitingEnd) {
            return;
        }
        if (this.inPauseMenu) {
            switch (keyCode) {
                case 4:
                    // (cursor - 1 + 4) % 4 wraps 0 up to 3, and the next case wraps 3 down to 0.
                    this.menuCursor = (this.menuCursor - 1 + 4) % 4;
                    return;
                case 5:
                    this.menuCursor = (this.menuCursor + 1 + 4) % 4;
                    return;
                case 6:
                    switch (this.menuCursor) {
                        // Restart goes back to dance loading from step 0, with assets kept.
                        case 0:
                            this.introStep = 0;
                            switchScreen(10, false);
                            return;
                        case 1:
                            switchScreen(13, false);
                            this.settingsCursor = 0;
                            return;
                        case 2:
                            switchScreen(12, false);
                            this.helpPage = 0;
                            return;
                        // Quit loops the menu music again and clears the pause flag, so help and
                        // settings later return to the main menu.
                        case 3:
                            switchScreen(1, false);
                            this.menuIndex = 1;
                            this.inPauseMenu = false;
                            this.sound.play(20, 0, true);
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
        switch (keyCode) {
            // Mapped key 1 (raw code -7) pauses: the music stops and the cursor resets to the
            // first row.
            case 1:
                this.sound.stop();
                this.inPauseMenu = true;
                this.menuCursor = 0;
                return;
            case 2:
                this.pressedKey = 2;
                break;
            case 3:
                this.pressedKey = 3;
                break;
            case 4:
                this.pressedKey = 0;
                break;
            case 5:
                this.pressedKey = 1;
                break;
            case 6:
                // A confirm is ignored once the row has a result, or before the ball reaches 160.
                if (this.judgement == 1 || this.judgement == 2 || this.judgement == 3 || this.judgement == -1
                        || this.progress < 160) {
                    return;
                }
                // There is nothing to judge in the first two passes or on a blank row.
                if (this.beatCount < 2 || ChartData.patterns[this.songIndex][this.noteIndex][0] == 5) {
                    return;
                }
                // Confirming before every key of the row is entered counts as a miss.
                if (this.patternPos != ChartData.patterns[this.songIndex][this.noteIndex].length) {
                    this.feedbackType = 3;
                    this.feedbackTimer = 10;
                    this.judgement = -1;
                    this.combo = 0;
                    showMissPose();
                    return;
                }
                // The ball is judged at progress + 7. In progress terms, 198 to 201 is good, 202
                // to 205 great, 206 to 214 perfect, 215 and 216 great, 217 to 219 good, and
                // anything else a miss. With speed 2 from 120, a perfect lands on 206, 208, 210,
                // 212 or 214.
                if (205 <= this.progress + 7 && this.progress + 7 < 209) {
                    this.judgement = 3;
                } else if (209 <= this.progress + 7 && this.progress + 7 < 213) {
                    this.judgement = 2;
                } else if (213 <= this.progress + 7 && this.progress + 7 <= 221) {
                    this.judgement = 1;
                } else if (221 < this.progress + 7 && this.progress + 7 <= 223) {
                    this.judgement = 2;
                } else if (223 <= this.progress + 7 && this.progress + 7 < 227) {
                    this.judgement = 3;
                } else {
                    this.judgement = -1;
                    showMissPose();
                }
                switch (this.judgement) {
                    case -1:
                        this.feedbackType = 3;
                        this.feedbackTimer = 10;
                        this.combo = 0;
                        showMissPose();
                        break;
                    case 1:
                        this.feedbackType = 0;
                        this.feedbackTimer = 10;
                        this.combo++;
                        this.comboTotal++;
                        // After combo++, a perfect pays (80 + 20 * (combo - 1)) per row key. The
                        // third perfect in a row on a 4 key row gives (80 + 40) * 4 = 480.
                        this.score += (80 + 20 * (this.combo - 1)) * ChartData.patterns[this.songIndex][this.noteIndex].length;
                        this.sprites[6].setActive(false, 0);
                        this.sprites[1].setActive(true, 0);
                        this.sprites[4].setActive(true, 0);
                        this.sprites[5].setActive(true, 0);
                        break;
                    case 2:
                        this.feedbackType = 1;
                        this.feedbackTimer = 10;
                        this.combo = 0;
                        // Great and good pay a flat 50 or 30 per row key and break the combo.
                        this.score += 50 * ChartData.patterns[this.songIndex][this.noteIndex].length;
                        this.sprites[6].setActive(false, 0);
                        this.sprites[1].setActive(true, 0);
                        this.sprites[4].setActive(true, 0);
                        this.sprites[5].setActive(true, 0);
                        break;
                    case 3:
                        this.feedbackType = 2;
                        this.feedbackTimer = 10;
                        this.combo = 0;
                        this.score += 30 * ChartData.patterns[this.songIndex][this.noteIndex].length;
                        this.sprites[6].setActive(false, 0);
                        this.sprites[1].setActive(true, 0);
                        this.sprites[4].setActive(true, 0);
                        this.sprites[5].setActive(true, 0);
                        break;
                }
                // hitProgress keeps the ball position at the moment of the hit. Paint draws the
                // spent ball there while effectTimer counts down from 15.
                this.hitProgress = this.progress;// 记录命中时的位置
                // One burst per entered key, in sprite 7 slots 0 to patternPos - 1.
                int i = 0;
                while(i < this.patternPos) {
                    int randomAnim = abs(this.random.nextInt() % 2);// 随机动画类型
                    this.sprites[7].setAnim(randomAnim, false, i);
                    this.sprites[7].setFrame(0, i);
                    this.sprites[7].setActive(true, i);// 激活
                    i++;
                }
                this.effectTimer = 15;
                break;
            default:
                break;
        }
        // Shared tail for every key that does not return early. Entry stops, and pressedKey is
        // cleared, once the row is complete, judged a miss, or before the third pass. A match
        // advances patternPos and flashes that cell; any other value restarts the row, so on row
        // 0,3,1 entering 0 then 1 leaves no keys entered.
        if (this.patternPos == ChartData.patterns[this.songIndex][this.noteIndex].length
                || this.judgement == -1 || this.beatCount < 2) {
            this.pressedKey = 5;
        } else if (ChartData.patterns[this.songIndex][this.noteIndex][this.patternPos] == this.pressedKey) {
            this.patternPos++;
            this.hitFlash = 2;
        } else {
            this.patternPos = 0;
        }
    }

    /**
     * Beat mode input on key down. The pause menu mirrors dance mode, except that restart goes to
     * beat loading and both restart and quit empty the lanes. A lane key marks the lane held,
     * grades the head note by its y, counts the grade and starts the hit effect. Single notes
     * leave the queue on a hit; long notes stay until release or expiry.
     */
    private void handleBeatKey(int keyCode) {
        if (this.waitingEnd) {
            return;
        }
        if (this.inPauseMenu) {
            switch (keyCode) {
                case 4:
                    this.menuCursor = (this.menuCursor - 1 + 4) % 4;
                    return;
                case 5:
                    this.menuCursor = (this.menuCursor + 1 + 4) % 4;
                    return;
                case 6:
                    switch (this.menuCursor) {
                        case 0:
                            this.introStep = 0;
                            switchScreen(9, false);
                            // Emptied so no note of the old run is left when play restarts.
                            for (int laneIndex=0; laneIndex<3; laneIndex++) {
                                while (!this.lanes[laneIndex].isEmpty()) {
                                    this.lanes[laneIndex].removeHead();
                                }
                            }
                            return;
                        case 1:
                            switchScreen(13, false);
                            this.settingsCursor = 0;
                            return;
                        case 2:
                            switchScreen(12, false);
                            this.helpPage = 0;
                            return;
                        case 3:
                            switchScreen(1, false);
                            this.menuIndex = 1;
                            this.inPauseMenu = false;
                            this.sound.play(20, 0, true);
                            for (int laneIndex=0; laneIndex<3; laneIndex++) {
                                while (!this.lanes[laneIndex].isEmpty()) {
                                    this.lanes[laneIndex].removeHead();
                                }
                            }
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        } else {
            switch (keyCode) {
                case 1:
                    this.sound.stop();
                    this.inPauseMenu = true;
                    this.menuCursor = 0;
                    return;
                case 2:
                case 3:
                case 6:
                    int laneIndex = laneForKey(keyCode);
                    if (laneIndex == -1) {
                        return;
                    }
                    // Marked held before grading, so even a missed press lights the lane until the
                    // key is released.
                    this.laneHeld[laneIndex] = 1;
                    NoteLane lane = this.lanes[laneIndex];
                    // The grade comes from the head note's y, its bottom edge: 179 to 203 perfect,
                    // 163 to 178 great, and 122 to 162 or 204 to 213 good. Anything else gives -1,
                    // and a press with grade -1 returns without feedback and leaves the note in
                    // place.
                    Note note = lane.notes[lane.head];
                    if (note.pos.y >= 179 && note.pos.y <= 203) {
                        note.grade = 2;
                    } else if (note.pos.y >= 163 && note.pos.y <= 183) {
                        note.grade = 1;
                    } else if (note.pos.y >= 122 && note.pos.y <= 162) {
                        note.grade = 0;
                    } else if (note.pos.y >= 204 && note.pos.y <= 213) {
                        note.grade = 0;
                    } else {
                        note.grade = -1;
                    }
                    switch (this.lanes[laneIndex].notes[this.lanes[laneIndex].head].grade) {
                        // Good removes the note at once, long or single, with no streak gain and
                        // no hit effect.
                        case 0:
                            this.feedbackType = 2;
                            this.feedbackTimer = 10;
                            this.goodCount++;
                            this.lanes[laneIndex].removeHead();
                            return;
                        case 1:
                            this.feedbackType = 1;
                            this.feedbackTimer = 10;
                            this.greatCount++;
                            // Only long notes build the streak and the bonus meter. A perfect adds
                            // 4, so the 18th perfect long hit from empty takes the meter from 68
                            // to 72, pays one bonus and puts the meter back at 0.
                            if (this.lanes[laneIndex].notes[this.lanes[laneIndex].head].length > 1) {
                                this.streak++;
                                this.streakProgress += 2;
                                if (this.streakProgress >= 70) {
                                    this.streakProgress = 0;
                                    this.bonusCount++;
                                }
                            }
                            break;
                        case 2:
                            this.feedbackType = 0;
                            this.feedbackTimer = 10;
                            this.perfectCount++;
                            if (this.lanes[laneIndex].notes[this.lanes[laneIndex].head].length > 1) {
                                this.streak++;
                                this.streakProgress += 4;
                                if (this.streakProgress >= 70) {
                                    this.streakProgress = 0;
                                    this.bonusCount++;
                                }
                            }
                            break;
                        default:
                            return;
                    }
                    // The sprite 8 slot for each key matches laneForKey: key 2 uses slot 0, key 6
                    // slot 1 and key 3 slot 2. Single notes play anim 0, while long notes play
                    // anim 1 with keep set while held.
                    switch (keyCode) {
                        case 2:
                            if (this.lanes[laneIndex].notes[this.lanes[laneIndex].head].length == 1) {
                                this.sprites[8].setAnim(0, true, 0);
                                this.sprites[8].setKeep(false, 0);
                            } else {
                                this.sprites[8].setAnim(1, false, 0);
                                this.sprites[8].setKeep(true, 0);
                            }
                            this.sprites[8].setFrame(0, 0);
                            this.sprites[8].setActive(true, 0);
                            break;
                        case 3:
                            if (this.lanes[laneIndex].notes[this.lanes[laneIndex].head].length == 1) {
                                this.sprites[8].setAnim(0, true, 2);
                                this.sprites[8].setKeep(false, 2);
                            } else {
                                this.sprites[8].setAnim(1, false, 2);
                                this.sprites[8].setKeep(true, 2);
                            }
                            this.sprites[8].setFrame(0, 2);
                            this.sprites[8].setActive(true, 2);
                            break;
                        case 6:
                            if (this.lanes[laneIndex].notes[this.lanes[laneIndex].head].length == 1) {
                                this.sprites[8].setAnim(0, true, 1);
                                this.sprites[8].setKeep(false, 1);
                            } else {
                                this.sprites[8].setAnim(1, false, 1);
                                this.sprites[8].setKeep(true, 1);
                            }
                            this.sprites[8].setFrame(0, 1);
                            this.sprites[8].setActive(true, 1);
                            break;
                    }
                    // Starts the streak pop; paint shows the number only from a streak of 2 up.
                    this.comboTimer = 8;
                    // Long notes stay at the head so keyReleased can grade their tail.
                    if (this.lanes[laneIndex].notes[this.lanes[laneIndex].head].length == 1) {
                        this.lanes[laneIndex].removeHead();
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Absolute value, used on random remainders; zero returns zero.
     */
    private static int abs(int value) {
        return value > 0 ? value : -value;
    }

    /**
     * Stops runGameLoop at its next check. showNotify restarts it only if hideNotify stopped it.
     */
    public static void stopRunning() {
        running = false;
    }

    /**
     * Writes both record arrays as 10 entries of two ints and two booleans, 100 bytes, into record
     * 1 of store jwyddata, in the order loadRecords reads them. exiting is set whatever happens,
     * which ends runGameLoop; any error is printed and that save is lost.
     */
    public final void saveRecords() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i=0; i<10; i++) {
                dos.writeInt(this.playerRecords[i].score);
                dos.writeInt(this.practiceRecords[i].score);
                dos.writeBoolean(this.playerRecords[i].locked);
                dos.writeBoolean(this.practiceRecords[i].locked);
            }
            saveRecord(baos.toByteArray(), "jwyddata");
            dos.close();
            baos.close();
        } catch (Throwable t) {
            System.out.println(t.getMessage());
        }
        exiting = true;
    }

    /**
     * Draws the screen chosen by currentScreen into a 320 by 240 area, fetching images lazily
     * through the helpers. Some screens also advance display counters here (animFrame,
     * unlockPopupTimer), so those move per paint, not per frame. Every screen except 18 ends with
     * black bars over x below 40, x from 280 and y from 240.
     */
    protected final void paint(Graphics g) {
        int barWidth;
        if (this.loading) {
            return;
        }
        graphics = g;
        // The drawing area is fixed at 320 by 240, whatever the real display size.
        g.setClip(0, 0, 320, 240);
        g.setFont(font);
        if (this.loading) {
            return;
        }
        switch (currentScreen) {
            case -1:
                // Splash: the first logo on white while loadTimer is 0 to 14, then the second on
                // black until the title opens.
                if (this.loadTimer < 15) {
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    this.drawImage(78, 60, 83, 0);
                    break;
                }
                graphics.setColor(0);
                graphics.setClip(0, 0, getWidth(), getHeight());
                graphics.fillRect(0, 0, getWidth(), getHeight());
                this.drawImage(76, 100, 60, 0);
                break;
            case 0:
                graphics.setColor(0);
                graphics.setClip(0, 0, getWidth(), this.getHeight());
                graphics.fillRect(0, 0, getWidth(), getHeight());
                this.drawImage(35, 40, 0, 0);
                this.drawImage(36, 35, 0, 0);
                // Title reveal: a bgOffset-wide slice of image 72 from its left edge, so 10 more
                // pixels show each frame. At introProgress 24 the full image is drawn along with
                // the soft key labels.
                this.drawRegion(72, 0, 0, 0 + this.bgOffset, 108, 0, 40, 132, 0);
                if (this.introProgress == 24) {
                    this.drawImage(72, 40, 132, 0);
                    this.drawRegion(59, 0, 0, 28, 30, 0, 38, 213, 0);
                    this.drawRegion(59, 0, 30, 28, 30, 0, 252, 213, 0);
                    this.drawImage(60, 197, 200, 0);
                }
                break;
            case 1:
                graphics.setClip(0, 0, 320, 240);
                this.drawImage(4, 40, 0, 0);
                this.drawImage(47, 199, 75, 0);
                // Highlight band cut from image 51 at the selected row, 21 pixels per row.
                this.drawRegion(51, 0, this.menuIndex * 21, 210, 21, 0, 70, 76 + this.menuIndex * 21, 0);
                this.drawImage(36, 35, 0, 0);
                // Exit prompt box: the top edge, ten 9 pixel middle rows, then the top edge
                // mirrored and rotated as the bottom.
                if (this.showingExitDialog) {
                    this.drawImage(62, 85, 66, 0);
                    this.drawRegion(62, 0, 0, 150, 13, Sprite.TRANS_MIRROR_ROT180, 85, 169, 0);
                    int i = 0;
                    while (i < 10) {
                        this.drawImage(63, 85, 79 + i * 9, 0);
                        i++;
                    }
                    graphics.setColor(16777215);
                    // The question is 7 characters wide, so subtracting 7 character widths from
                    // 320 and halving centres it.
                    graphics.drawString("是否退出游戏？", (320 - 7 * charWidth) >> 1, 95, 0);
                    graphics.drawString("是", 95, 156, 0);
                    graphics.drawString("否", 207, 156, 0);
                }
                break;
            case 2:
                graphics.setClip(0, 0, 320, 240);
                this.drawImage(4, 40, 0, 0);
                this.drawImage(36, 35, 0, 0);
                this.drawRegion(59, 0, 60, 28, 30, 0, 40, 213, 0);
                this.drawRegion(59, 0, 90, 28, 30, 0, 252, 213, 0);
                this.drawImage(49, 199, 98, 0);
                // Mode highlight from image 48: rows 0 to 19 for the dance entry, rows 20 to 57
                // for the beat entry.
                if (this.menuSelect == 0) {
                    this.drawRegion(48, 0, 0, 210, 20, 0, 70, 98, 0);
                } else {
                    this.drawRegion(48, 0, 20, 210, 38, 0, 70, 118, 0);
                }
                break;
            case 3:
                graphics.setClip(0, 0, 320, 240);
                this.drawImage(42, 40, 0, 0);
                // Dance result: the song title strip from image 22 at 13 pixels per song, then the
                // counting score, best combo, perfect count and level.
                this.drawRegion(22, 0, this.songIndex * 13, 65, 13, 0, 151, 69, 0);
                this.drawNumber(2, 210, 191, this.displayScore, 4, 5, false);
                this.drawNumber(2, 210, 162, this.bestCombo, 4, 5, false);
                this.drawNumber(2, 210, 132, this.comboTotal, 4, 5, false);
                this.drawNumber(2, 210, 101, this.playerRecords[this.songIndex].level, 4, 5, false);
                this.drawRegion(59, 0, 90, 28, 30, 0, 252, 213, 0);
                drawSpriteAt(0, 160, 120, 0);
                // The badge appears only after the score has finished counting and sprite 0 has
                // passed frame 17.
                if (this.displayScore == this.score && this.rankReady) {
                    this.drawRegion(44, 0, this.rank * 52, 53, 52, 0, this.rankX, this.rankY, 0);
                }
                break;
            case 5:
                graphics.setClip(0, 0, 320, 240);
                this.drawImage(4, 40, 0, 0);
                // A locked song shows the locked disc; otherwise the disc cycles through three
                // images, one per paint.
                if (this.practiceRecords[this.songIndex].locked) {
                    this.drawImage(26, 124, 70, 0);
                } else {
                    this.animFrame = (this.animFrame + 1 + 3) % 3;
                    switch (this.animFrame) {
                        case 0:
                            this.drawImage(23, 124, 70, 0);
                            break;
                        case 1:
                            this.drawImage(24, 124, 70, 0);
                            break;
                        case 2:
                            this.drawImage(25, 124, 70, 0);
                            break;
                    }
                }
                for (int i=0; i<3; i++) {
                    this.drawRegion(21, 0, i << 4, 31, 16, 0, 92, 145 + i * 18, 0);
                }
                // Song name row from image 50, 16 pixels per song.
                this.drawRegion(50, 0, this.songIndex << 4, 76, 16, 0, 140, 145, 0);
                // The left arrow shifts left and the mirrored right arrow shifts right as
                // armOffset toggles.
                this.drawImage(46, 130 - this.armOffset, 148, 0);
                this.drawRegion(46, 0, 0, 7, 11, Sprite.TRANS_MIRROR, 220 + this.armOffset, 148, 0);
                this.drawWideNumber(52, 190, 168, this.practiceRecords[this.songIndex].score, false);
                this.drawImage(71, 140, 180, 0);
                this.drawImage(69, 170, 187, 0);
                this.drawWideNumber(52, 190, 185, this.practiceRecords[this.songIndex].level, false);
                this.drawRegion(59, 0, 60, 28, 30, 0, 40, 213, 0);
                this.drawRegion(59, 0, 90, 28, 30, 0, 252, 213, 0);
                this.drawImage(0, 22, -18, 0);
                // Unlock rule popup, shown for unlockPopupTimer paints. The second line names the
                // rank needed on the song before.
                if (this.unlockPopupTimer > 0) {
                    this.drawImage(62, 45, 66, 0);
                    this.drawRegion(62, 0, 0, 150, 13, Sprite.TRANS_MIRROR_ROT180, 45, 133, 0);
                    int i = 0;
                    while (i < 6) {
                        this.drawImage(63, 45, 79 + i * 9, 0);
                        i++;
                    }
                    graphics.setColor(16777215);
                    drawWrappedText(graphics, "解锁条件：前一", 120, 80, 180, 1);
                    switch (this.songIndex) {
                        case 1: case 6:
                            drawWrappedText(graphics, "首歌曲达到A级", 120, 110, 150, 1);
                            break;
                        default:
                            drawWrappedText(graphics, "首歌曲达到S级", 120, 110, 150, 1);
                            break;
                    }
                    this.unlockPopupTimer = this.unlockPopupTimer - 1;
                }
                break;
            case 6:
                graphics.setClip(0, 0, 320, 240);
                this.drawImage(4, 40, 0, 0);
                if (this.playerRecords[this.songIndex].locked) {
                    this.drawImage(26, 124, 70, 0);
                } else {
                    this.animFrame = (this.animFrame + 1 + 3) % 3;
                    switch (this.animFrame) {
                        case 0:
                            this.drawImage(23, 124, 70, 0);
                            break;
                        case 1:
                            this.drawImage(24, 124, 70, 0);
                            break;
                        case 2:
                            this.drawImage(25, 124, 70, 0);
                            break;
                    }
                }
                for (int i=0; i<3; i++) {
                    this.drawRegion(21, 0, i << 4, 31, 16, 0, 92, 145 + i * 18, 0);
                }
                this.drawRegion(50, 0, this.songIndex << 4, 76, 16, 0, 140, 145, 0);
                this.drawImage(46, 130 - this.armOffset, 148, 0);
                this.drawRegion(46, 0, 0, 7, 11, Sprite.TRANS_MIRROR, 220 + this.armOffset, 148, 0);
                this.drawWideNumber(52, 190, 168, this.playerRecords[this.songIndex].score, false);
                this.drawImage(71, 140, 180, 0);
                this.drawImage(69, 170, 187, 0);
                this.drawWideNumber(52, 190, 185, this.playerRecords[this.songIndex].level, false);
                this.drawRegion(59, 0, 60, 28, 30, 0, 40, 213, 0);
                this.drawRegion(59, 0, 90, 28, 30, 0, 252, 213, 0);
                this.drawImage(68, 40, -16, 0);
                if (this.unlockPopupTimer > 0) {
                    this.drawImage(62, 85, 66, 0);
                    this.drawRegion(62, 0, 0, 150, 13, Sprite.TRANS_MIRROR_ROT180, 85, 133, 0);
                    int i = 0;
                    while (i < 6) {
                        this.drawImage(63, 85, 79 + i * 9, 0);
                        i++;
                    }
                    graphics.setColor(16777215);
                    drawWrappedText(graphics, "解锁条件：前一", 120, 80, 180, 1);
                    switch (this.songIndex) {
                        case 1: case 3: case 4: case 5: case 7: case 9:
                            drawWrappedText(graphics, "首歌曲达到A级", 120, 110, 150, 1);
                            break;
                        case 8:
                            drawWrappedText(graphics, "首歌曲达到B级", 120, 110, 150, 1);
                            break;
                        default:
                            drawWrappedText(graphics, "首歌曲达到S级", 120, 110, 150, 1);
                            break;
                    }
                    this.unlockPopupTimer = this.unlockPopupTimer - 1;
                }
                break;
            // Beat play screen, drawn in this order: lane glow for held keys, falling notes, hit
            // bar, grade text, lane effects, streak pop, bonus meter, score, level, banner and
            // dancer poses. The pause overlay comes last so it covers the rest.
            case 7:
                drawImage(20, 40, 0, 0);

                for (int i=0; i<3; i++) {
                    if (this.laneHeld[i] != -1) {
                        drawRegion(70, i * 28, 0, 28, 195, 0, 42 + i * 28, 2, 0);
                    }
                }

                // Notes from head up to tail. pos.y is a note's bottom: a cap from image 30 sits
                // at pos.y - 8 * (length - 1), then length - 1 body pieces 8 pixels tall, and the
                // end piece from image 31 at pos.y + 4. A length 3 note at y 100 puts caps at 84
                // and 104 and bodies at 88 and 96.
                for (byte laneIndex=0; laneIndex<3; laneIndex++) {
                    int idx = lanes[laneIndex].head;
                    while (idx != lanes[laneIndex].tail) {
                        if (lanes[laneIndex].notes[idx].length > 0) {
                            drawRegion(30, laneIndex*26, 0, 26, 4, 0,
                                       lanes[laneIndex].notes[idx].pos.x,
                                       lanes[laneIndex].notes[idx].pos.y - ((lanes[laneIndex].notes[idx].length-1)<<3), 0);
                            drawRegion(31, laneIndex*26, 0, 26, 4, 0,
                                       lanes[laneIndex].notes[idx].pos.x,
                                       lanes[laneIndex].notes[idx].pos.y + 4, 0);
                            if (lanes[laneIndex].notes[idx].length > 1) {
                                for (int j=0; j<lanes[laneIndex].notes[idx].length-1; j++) {
                                    drawRegion(32, laneIndex*26, 0, 26, 8, 0,
                                               lanes[laneIndex].notes[idx].pos.x,
                                               lanes[laneIndex].notes[idx].pos.y - ((lanes[laneIndex].notes[idx].length-1)<<3) + 4 + (j<<3), 0);
                                }
                            }
                        }
                        idx = lanes[laneIndex].next(idx);
                    }
                }

                drawImage(13, 39, 196, 0);
                
                for (int i=0; i<3; i++) {
                    if (this.laneHeld[i] != -1) {

                        drawRegion(12, i*28, 0, 28, 26, 0, 42 + i*28, 201, 0);
                        
                    }
                }

                // Grade text has two looks: image 45 while feedbackTimer is 10 or 9, and image 16
                // from 8 down to 1, each with one row per feedbackType.
                if (this.feedbackTimer == 10 || this.feedbackTimer == 9) {
                    drawRegion(45, 0, this.feedbackType * 18, 50, 18, 0, 58, 96, 0);
                }

                if (this.feedbackTimer > 0 && this.feedbackTimer < 9) {
                    drawRegion(16, 0, this.feedbackType * 24, 68, 24, 0, 50, 93, 0);
                }

                drawSpriteAt(8, 56, 200, 0);
                drawSpriteAt(8, 83, 200, 1);
                drawSpriteAt(8, 113, 200, 2);

                if (this.streak >= 2 && this.comboTimer > 0) {
                    // For comboTimer 8 down to 3 the offset is -4, -2, 0, 2, 4, 6, so the number
                    // drops to y 60, rises to 50, and sits at 56 for the last two frames. x moves
                    // right as the count gains digits, because drawNumber puts the units digit at
                    // x.
                    byte yOffset = (byte) (this.comboTimer > 2 ? (6 - this.comboTimer) << 1 : 0);
                    if (this.streak < 10) {
                        drawNumber(2, 72, 56 - yOffset, this.streak, 0, 5, false);
                    }
                    if (this.streak > 99) {
                        drawNumber(2, 95, 56 - yOffset, this.streak, 0, 5, false);
                    }
                    if (this.streak > 9 && this.streak < 100) {
                        drawNumber(2, 85, 56 - yOffset, this.streak, 0, 5, false);
                    }
                }

                // Bonus meter bar: streakProgress + 5 pixels of image 33.
                drawRegion(33, 0, 0, this.streakProgress + 5, 8, 0, 40, 228, 0);
                drawNumber(2, 263, 43, this.score, 2, 5, false);
                drawRegion(9, 0, 0, 41, 21, 0, 223, 23, 0);
                drawNumber(2, 263, 23, this.practiceRecords[this.songIndex].level, 2, 5, false);
                // Difficulty banner row from image 8, chosen through levelIcon.
                drawRegion(8, 0, 22 * this.levelIcon[this.songIndex], 88, 22, 0, 190, 1, 0);

                drawSpriteAt(6, 205, 195, 0);
                drawSpriteAt(this.activeSprite, 205, 195, 0);
                drawImage(58, 264, 219, 0);
                drawSpriteAt(0, 160, 120, 0);

                if (this.inPauseMenu) {
                    drawImage(77, 71, 52, 0);
                    drawRegion(27, 0, 0, 15, 8, Sprite.TRANS_ROT90, 205, 77 + this.menuCursor * 34, 0);
                }
                break;
            // Dance play screen: background, poses, timing bar and ball, the row of keys to enter
            // with the entered ones overlaid, grade text, combo, score, bursts, falling items and
            // the pause overlay.
            case 8:
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 320, 240);
                switch (this.stageKind) {
                    case 0:
                        drawImage(66, 40, 0, 0);
                        // Background 0 flashes image 67 on every third paint while the ball is
                        // past 140 on even passes.
                        if (this.progress > 140 && this.beatCount % 2 == 0) {
                            this.animFrame = (this.animFrame + 1 + 3) % 3;
                            if (this.animFrame == 0) {
                                drawImage(67, 40, 0, 0);
                            }
                        }
                        break;
                    case 1: case 3:
                        drawImage(65, 40, 0, 0);
                        break;
                    case 2:
                        drawImage(3, 40, 0, 0);
                        break;
                }
                drawSpriteAt(6, 160, 195, 0);
                switch (this.activeSprite) {
                    case 1:
                        drawSpriteAt(this.activeSprite, 160, 195, 0);
                        break;
                    case 4:
                        drawSpriteAt(this.activeSprite, 160, 195, 0);
                        break;
                    case 5:
                        drawSpriteAt(this.activeSprite, 160, 195, 0);
                        break;
                }
                drawRegion(7, 0, 20, 106, 15, 0, 131, 186, 0);
                drawSpriteAt(2, 215, 195, 0);
                // The live ball is the first 12 pixels of image 5 and is hidden at the start of a
                // pass. The spent ball, the next 12 pixels, stays at hitProgress while effectTimer
                // runs.
                if (this.progress >= 130) {
                    drawRegion(5, 0, 0, 12, 11, 0, this.progress, 190, 0);
                }
                if (this.effectTimer > 0) {
                    drawRegion(5, 12, 0, 12, 11, 0, this.hitProgress, 190, 0);
                }
                drawRegion(7, 0, 0, 160, 20, 0, 80, 204, 0);
                // The row shows from the third pass on, unless it was missed or a hit effect is
                // running. Cells are 17 wide with 5 pixel gaps and centred: a 4 key row is 83
                // wide, so startX is (320 - 83) / 2 = 118 and the cells sit at 118, 140, 162 and
                // 184. Blank cells (5) are skipped.
                if (this.judgement != -1 && this.effectTimer == 0 && this.beatCount > 1) {
                    int startX = (320 - ChartData.patterns[this.songIndex][this.noteIndex].length * 17 - (ChartData.patterns[this.songIndex][this.noteIndex].length - 1) * 5) / 2;
                    byte i = 0;
                    while (i < ChartData.patterns[this.songIndex][this.noteIndex].length) {
                        this.patternValue = ChartData.patterns[this.songIndex][this.noteIndex][i];
                        if (this.patternValue != 5) {
                            drawRegion(64, this.patternValue * 17, 0, 17, 17, 0, startX + i * 22, 205, 0);
                        }
                        i = (byte)(i+1);
                    }
                }
                // Entered cells are redrawn from image 41 in the same places. While hitFlash runs,
                // the last one also gets the 19 pixel highlight, one pixel up and left of the
                // cell.
                if (this.judgement != -1 && this.effectTimer == 0 && this.beatCount > 1) {
                    int startX = (320 - ChartData.patterns[this.songIndex][this.noteIndex].length * 17 - (ChartData.patterns[this.songIndex][this.noteIndex].length - 1) * 5) / 2;
                    byte i = 0;
                    while (i < this.patternPos) {
                        this.slotIndex = i;
                        this.patternValue = ChartData.patterns[this.songIndex][this.noteIndex][i];
                        if (this.patternValue != 5) {
                            drawRegion(41, this.patternValue * 17, 0, 17, 17, 0, startX + i * 22, 205, 0);
                        }
                        i = (byte)(i+1);
                    }
                    if (this.hitFlash > 0) {
                        drawRegion(40, 0 + this.patternValue * 19, 0, 19, 19, 0, startX + -1 + this.slotIndex * 22, 204, 0);
                    }
                }
                // Grade text beside the dancer: image 61 while feedbackTimer is 10 or 9, image 39
                // from 8 to 1.
                if (this.feedbackTimer > 0 && this.feedbackTimer < 9) {
                    drawRegion(39, 0, this.feedbackType * 15, 56, 15, 0, 155, 165, 0);
                }
                if (this.feedbackTimer == 10 || this.feedbackTimer == 9) {
                    drawRegion(61, 0, this.feedbackType * 12, 44, 12, 0, 157, 167, 0);
                }
                // The combo shows from 2 up while grade text is visible. The true flag makes x the
                // leading digit's position, so the number grows rightward from the icon.
                if (this.feedbackTimer > 0 && this.combo >= 2) {
                    drawNumber(2, 219, 163, this.combo, 2, 5, true);
                    drawRegion(9, 63, 0, 21, 21, 0, 205, 163, 0);
                }
                if (this.beatCount > 0) {
                    drawSpriteAt(3, 158, 150, 0);
                }
                drawNumber(2, 263, 43, this.score, 2, 5, false);
                drawRegion(9, 0, 0, 41, 21, 0, 223, 23, 0);
                drawNumber(2, 263, 23, this.playerRecords[this.songIndex].level, 2, 5, false);
                drawRegion(8, 0, 22 * this.levelIcon[this.songIndex], 88, 22, 0, 193, 1, 0);
                // Bursts use a 25 pixel pitch, centred as for a row of 20 pixel cells, and sit 10
                // pixels into each cell.
                int drawX = (320 - ChartData.patterns[this.songIndex][this.noteIndex].length * 20 - (ChartData.patterns[this.songIndex][this.noteIndex].length - 1) * 5) >> 1;
                if (this.judgement != -1) {
                    byte i = 0;
                    while (i < this.patternPos) {
                        drawSpriteAt(7, drawX + 10 + i * 25, 214, i);
                        i = (byte)(i+1);
                    }
                }
                drawImage(58, 264, 219, 0);
                // Falling items draw only for backgrounds 1 and 3, each as a 17 pixel cell of
                // image 19 chosen by kind.
                if (this.stageKind == 1 || this.stageKind == 3) {
                    int i = 0;
                    while(i < fallingItems.length) {
                        if (fallingItems[i].isActive()) {
                            drawRegion(19, fallingItems[i].getKind() * 17, 0, 17, 17, 0, fallingItems[i].getX(), fallingItems[i].getY(), 0);
                        }
                        i = i+1;
                    }
                }
                drawSpriteAt(0, 160, 120, 0);
                if (this.inPauseMenu) {
                    drawImage(77, 71, 52, 0);
                    drawRegion(27, 0, 0, 15, 8, Sprite.TRANS_ROT90, 205, 77 + this.menuCursor * 34, 0);
                }
                break;
            // Both loading screens share this bar. barWidth is (introStep + 2) * 5 up to 156, with
            // the other rows 3 wider and 3 narrower, so introStep 10 gives rows of 63, 60 and 57.
            // From introStep 28 (width 150) the whole image is drawn three times.
            case 9:
            case 10:
                graphics.setClip(0, 0, 320, 240);
                drawImage(4, 40, 0, 0);
                drawImage(36, 111, 78, 0);
                barWidth = (this.introStep + 2) * 5;
                if (barWidth >= 156) {
                    barWidth = 156;
                }
                this.topBarWidth = barWidth + 3;
                this.bottomBarWidth = barWidth - 3;

                if (this.topBarWidth >= 156) {
                    this.topBarWidth = 156;
                }
                if (this.bottomBarWidth <= 0) {
                    this.bottomBarWidth = 0;
                }
                // The bar image comes through loadImage so its corner colour turns transparent;
                // the lazy load in drawImage does not key colours.
                if (this.images[28] == null) {
                    this.images[28] = loadImage(28);
                }
                if (barWidth >= 148) {
                    drawImage(28, 82, 168, 0);
                    drawImage(28, 82, 177, 0);
                    drawImage(28, 82, 186, 0);
                    break;
                } else {
                    drawRegion(28, 0, 0, this.topBarWidth, 6, 0, 82, 168, 0);
                    drawRegion(28, 0, 0, barWidth, 6, 0, 82, 177, 0);
                    drawRegion(28, 0, 0, this.bottomBarWidth, 6, 0, 82, 186, 0);
                    break;
                }
            // Info screen: a box of twelve 9 pixel rows, with text lines one font height apart.
            case 11:
                drawImage(4, 40, 0, 0);
                drawRegion(59, 0, 90, 28, 30, 0, 252, 213, 0);
                drawImage(10, 80, 66, 0);
                for (byte i=0; i<12; i++) {
                    drawImage(11, 80, 71 + i *9, 0);
                }
                drawRegion(10, 0, 0, 160, 14, Sprite.TRANS_MIRROR_ROT180, 80, 179, 0);
                graphics.setColor(255, 255, 255);
                drawImage(36, 35, 0, 0);
                drawWrappedText(graphics, "游戏名称:劲舞乐队", 90, 75, 155, 1);
                
                drawWrappedText(graphics, "V1.0", 90, 75 + lineHeight, 155, 1);
                drawWrappedText(graphics, "开发商:示例工作室", 90, 75 + lineHeight * 2, 155, 1);// 显示开发商
                drawWrappedText(graphics, "发行商:示例发行方", 90, 75 + lineHeight * 3, 155, 1);// 显示发行商
                drawWrappedText(graphics, "客服电话:000-00000000", 90, 75 + lineHeight * 4, 135, 1);
                break;
            case 12:
                drawImage(4, 40, 0, 0);
                drawImage(36, 35, 0, 0);
                drawRegion(59, 0, 90, 28, 30, 0, 252, 213, 0);
                drawImage(10, 80, 66, 0);
                for (byte i=0; i<10; i++) {
                    drawImage(11, 80, 80 + i * 9, 0);
                }
                drawRegion(10, 0, 0, 160, 14, Sprite.TRANS_MIRROR_ROT180, 80, 170, 0);
                graphics.setColor(255, 255, 255);
                // Help pages: page 0 shows only the lower arrow, page 1 both arrows, page 2 only
                // the upper arrow. Both arrows bob by letterPhase.
                switch (this.helpPage) {
                    case 0:
                        drawWrappedText(graphics, "优美音乐、激情乐队。劲舞乐队将给您送去一份全新的视听盛宴。", 90, 78, 140, 1);
                        drawImage(27, 152, 190 + this.letterPhase, 0);
                        break;
                    case 1:
                        drawImage(27, 152, 190 + this.letterPhase, 0);
                        drawWrappedText(graphics, "舞林争霸：", 90, 78, 155, 1);
                        drawWrappedText(graphics, "正确按下每个音符：2/4/6/8键。并准确按下5键确认。", 90, 98, 140, 1);
                        drawRegion(27, 0, 0, 15, 8, Sprite.TRANS_MIRROR_ROT180, 152, 52 + this.letterPhase, 0);
                        break;
                    case 2:
                        drawWrappedText(graphics, "乐神传说：", 90, 78, 150, 1);
                        
                        drawWrappedText(graphics, "随着美妙的音符，按下对应节拍：4/5/6键", 90, 98, 140, 1);
                        drawRegion(27, 0, 0, 15, 8, Sprite.TRANS_MIRROR_ROT180, 152, 52 + this.letterPhase, 0);
                        break;
                }
                break;
            case 13:
                drawImage(4, 40, 0, 0);
                graphics.setColor(255, 255, 255);
                drawImage(36, 35, 0, 0);
                switch (this.settingsCursor) {
                    case 0:
                        drawImage(55, 45, 66, 0);
                        break;
                    case 1:
                        drawImage(55, 45, 121, 0);
                        break;
                }
                drawRegion(53, 0, 0, 70, 20, 0, 125, 70, 0);
                drawRegion(53, 0, 20, 70, 20, 0, 125, 125, 0);
                if (this.musicOn) {
                    drawRegion(38, 0, 0, 20, 20, 0, 150, 155, 0);
                } else {
                    drawRegion(38, 20, 0, 20, 20, 0, 150, 155, 0);
                }
                drawRegion(54, 0, 0, 5, 9, 0, 138, 160, 0);
                drawRegion(54, 5, 0, 5, 9, 0, 177, 160, 0);
                // Five empty volume pips from image 57, 8 pixels wide on a 10 pixel pitch.
                drawRegion(57, 0 + (0 << 3), 0, 8, 14, 0, 135 + 0 * 10, 100, 0);
                drawRegion(57, 0 + (1 << 3), 0, 8, 14, 0, 135 + 1 * 10, 100, 0);
                drawRegion(57, 0 + (2 << 3), 0, 8, 14, 0, 135 + 2 * 10, 100, 0);
                drawRegion(57, 0 + (3 << 3), 0, 8, 14, 0, 135 + 3 * 10, 100, 0);
                drawRegion(57, 0 + (4 << 3), 0, 8, 14, 0, 135 + 4 * 10, 100, 0);
                int j = 0;
                // Filled pips drawn over them, volume / 20 of them, so 60 fills three and 100
                // fills all five.
                while (j < this.volume / 20) {
                    drawRegion(56, 0 + (j << 3), 0, 8, 14, 0, 135 + j * 10, 100, 0);
                    j++;
                }
                drawRegion(59, 0, 60, 28, 30, 0, 40, 213, 0);
                drawRegion(59, 0, 90, 28, 30, 0, 252, 213, 0);
                break;
            case 14:
                graphics.setColor(255, 255, 255);
                drawImage(62, 85, 66, 0);
                drawRegion(62, 0, 0, 150, 13, Sprite.TRANS_MIRROR_ROT180, 85, 169, 0);
                for (int i=0; i<10; i++) {
                    drawImage(63, 85, 79 + i * 9, 0);
                }
                drawWrappedText(graphics, "点击开始游戏，除注册信息外所有资料均被清空，是否继续？", 100, 79, 125, 1);
                this.drawRegion(59, 0, 60, 28, 30, 0, 40, 213, 0);
                this.drawRegion(59, 0, 90, 28, 30, 0, 252, 213, 0);
                break;
            // Beat result: title, level, counting score, best streak, best bonus and the four
            // grade counts.
            case 15:
                graphics.setClip(0, 0, 320, 240);
                drawImage(37, 40, 0, 0);
                drawRegion(22, 0, this.songIndex * 13, 65, 13, 0, 161, 50, 0);
                drawNumber(2, 221, 71, this.practiceRecords[this.songIndex].level, 4, 5, false);
                drawNumber(2, 221, 92, this.displayScore, 4, 5, false);
                drawNumber(2, 221, 111, this.bestStreak, 4, 5, false);
                drawNumber(2, 221, 130, this.bestBonus, 4, 5, false);
                drawNumber(2, 221, 151, this.perfectCount, 4, 5, false);
                drawNumber(2, 221, 170, this.greatCount, 4, 5, false);
                drawNumber(2, 221, 189, this.goodCount, 4, 5, false);
                drawNumber(2, 221, 209, this.missCount, 4, 5, false);
                drawRegion(59, 0, 90, 28, 30, 0, 252, 213, 0);
                drawSpriteAt(0, 160, 120, 0);
                if (this.displayScore == this.score && this.rankReady) {
                    drawRegion(44, 0, this.rank * 52, 53, 52, 0, this.rankX, this.rankY, 0);
                }
                break;
            case 16:
                graphics.setClip(0, 0, getWidth(), getHeight());
                break;
            case 17:
                graphics.setClip(0, 0, getWidth(), getHeight());
                break;
            case 18:
                menuView.draw(graphics);
                break;
            case 19:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                graphics.setColor(16777215);
                // The 10 character notice is centred both ways.
                drawWrappedText(graphics, "请使用手机运行此游戏", (320 - (10) * charWidth) >> 1, (240 - lineHeight) >> 1, 320, 1);
                break;
        }
        // Masks everything outside the 240-pixel-wide play area at x 40 to 280, plus everything
        // below y 240. Screen 18 is left to draw its own frame.
        if (currentScreen != 18) {
            graphics.setColor(0);
            graphics.setClip(0, 0, getWidth(), this.getHeight());
            graphics.fillRect(0, 0, 40, 240);
            graphics.fillRect(280, 0, 40, 240);
            graphics.fillRect(0, 240, 320, 80);
        }
    }

    /**
     * When the canvas is hidden, the loop stops. In play, the pause key path runs, which stops the
     * music and opens the pause overlay unless the song has ended or the game is already paused.
     * On other screens the volume drops to 0. pausedByHide tells showNotify to undo this.
     */
    public final void hideNotify() {
        running = false;
        this.pausedByHide = true;
        if (currentScreen == 7) {
            handleBeatKey(1);
        }
        if (currentScreen == 8) {
            handleDanceKey(1);
            return;
        }
        if (currentScreen != 7 && currentScreen != 8) {
            this.sound.setVolume(0);
        }
    }

    /**
     * Acts only after hideNotify: it restarts the loop through the MIDlet's startApp and, outside
     * play with music on, sets the volume back to 60. Play screens stay paused until the player
     * picks an entry from the pause menu.
     */
    public final void showNotify() {
        if (this.pausedByHide) {
            running = true;
            this.midlet.startApp();
            if (!(currentScreen == 8 || currentScreen == 7 || !this.musicOn)) {
                this.sound.setVolume(60);
            }
        }
        this.pausedByHide = false;
    }

    /**
     * Frame loop. It spins on the clock until frameDelay ms have passed since the last frame, runs
     * the step for currentScreen, then repaints and waits for the paint through serviceRepaints,
     * so state and picture stay in step. It runs while running is set and exiting is not, and
     * returns exiting, which only saveRecords sets.
     */
    public final boolean runGameLoop() {
        long now;
        long lastFrameTime = 0;
        while (running && !exiting) {
            if (exiting) {
                return true;
            }
            now = System.currentTimeMillis();
            // Busy waiting, with no sleep between checks.
            if (now < lastFrameTime + this.frameDelay) {
                continue;
            }
            lastFrameTime = now;
            frameCounter = frameCounter < 9999 ? frameCounter + 1 : 0;
            if (this.loading) {
                continue;
            }
            switch (currentScreen) {
                case -1:
                    // The splash ends on count 31 and switches with clearAssets, so the logo
                    // images are dropped.
                    if (++this.loadTimer > 30) {
                        // More than five presses of key 1 on the splash set the three flags so
                        // menu rows 0 and 1 open the mode select.
                        if (this.exitCount > 5) {
                            this.isSimulator=false;
                            this.isSpecialMemory=false;
                            this.isEmulator=true;
                        }
                        this.loadTimer = 0;
                        // Saved records are loaded once, before a key on the title can open a menu.
                        loadRecords();
                        switchScreen(0, true);
                        break;
                    }
                    break;
                case 0:
                    // introProgress runs to 24; bgOffset grows 10 a frame for the first 23 frames
                    // and ends at 230.
                    this.introProgress++;
                    if (this.introProgress < 24) {
                        this.bgOffset += 10;
                    }
                    if (this.introProgress > 24) {
                        this.introProgress = 24;
                    }
                    break;
                case 3:
                    // The count-up adds score / 180 a frame, so it takes about 180 frames: a score
                    // of 36000 adds 200 a frame. A score of 180 or less shows at once, and an
                    // overshoot is clamped.
                    if (this.displayScore < this.score) {
                        this.displayScore += this.score / 180;
                    }
                    if (this.displayScore > this.score || this.score <= 180) {
                        this.displayScore = this.score;
                    }
                    if (this.sprites[0].getPos(0) == 17) {
                        this.rankReady = true;
                    }
                    if (this.displayScore == this.score && this.rankReady) {
                        if (this.rankX < 189) {
                            this.rankX += 18;
                        }
                        if (this.rankY > 0) {
                            this.rankY -= 22;
                        }
                        if (this.rankX > 189) {
                            this.rankX = 189;
                        }
                        if (this.rankY < 0) {
                            this.rankY = 0;
                        }
                    }
                    // Sprite 0 keeps running on the result screen; reaching frame 17 lets the
                    // badge appear.
                    playSprite(0, 0);
                    break;
                case 5: case 6:
                    // transitionTimer counts down from 16 and reaches 2 after 14 frames, when the
                    // preview track songIndex + 10 starts.
                    this.armOffset = (this.armOffset + 1 + 2) % 2;
                    if (this.transitionTimer > 0) {
                        this.transitionTimer--;
                        if (this.transitionTimer == 2) {
                            this.sound.play(this.songIndex + 10, 0, false);
                        }
                    }
                    break;
                case 7:
                    // Beat play step, skipped entirely while paused.
                    if (!this.inPauseMenu) {
                        // After the music ends, sprite 6 plays its ending anim 0 to the last
                        // frame. Sprite 0 then runs to frame 10 and the results open.
                        if (this.waitingEnd) {
                            playSprite(6, 0);
                            if (isSpriteDone(6, 0) && this.sprites[6].getAnim(0) == 0) {
                                playSprite(0, 0);
                                if (this.sprites[0].getPos(0) == 10) {
                                    this.sound.stop();
                                    // The results open with clearAssets; sprite 0 is reloaded and
                                    // carries on from frame 10.
                                    switchScreen(15, true);
                                    ensureSpriteLoaded(0);
                                    this.sprites[0].setFrame(10, 0);
                                    // Rank bands per song, from 3 lowest to 0 highest. Bands share
                                    // their top bound and the later test wins, so song 0 at
                                    // exactly 23500 gets rank 0. Rank 0, and for songs 0 and 5
                                    // rank 1 too, unlocks the next song's beat record; song 9
                                    // unlocks nothing.
                                    switch (this.songIndex) {
                                        case 0:
                                            if (this.score <= 18000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 18000 && this.score <= 21000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 21000 && this.score <= 23500) {
                                                this.rank = 1;
                                                this.practiceRecords[this.songIndex + 1].locked = false;
                                            }
                                            if (this.score >= 23500) {
                                                this.rank = 0;
                                                this.practiceRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 1:
                                            if (this.score <= 33000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 33000 && this.score <= 36000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 36000 && this.score <= 39000) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 39000) {
                                                this.rank = 0;
                                                this.practiceRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 2:
                                            if (this.score <= 21000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 21000 && this.score <= 23000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 23000 && this.score <= 25000) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 25000) {
                                                this.rank = 0;
                                                this.practiceRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 3:
                                            if (this.score <= 31000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 31000 && this.score <= 33000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 33000 && this.score <= 35000) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 35000) {
                                                this.rank = 0;
                                                this.practiceRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 4:
                                            if (this.score <= 41000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 41000 && this.score <= 43000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 43000 && this.score <= 45000) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 45000) {
                                                this.rank = 0;
                                                this.practiceRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 5:
                                            if (this.score <= 54000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 54000 && this.score <= 58000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 58000 && this.score <= 60000) {
                                                this.rank = 1;
                                                this.practiceRecords[this.songIndex + 1].locked = false;
                                            }
                                            if (this.score >= 60000) {
                                                this.rank = 0;
                                                this.practiceRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 6:
                                            if (this.score <= 45000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 45000 && this.score <= 47000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 47000 && this.score <= 50000) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 50000) {
                                                this.rank = 0;
                                                this.practiceRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 7:
                                            if (this.score <= 16000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 16000 && this.score <= 16500) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 16500 && this.score <= 17200) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 17200) {
                                                this.rank = 0;
                                                this.practiceRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 8:
                                            if (this.score <= 36000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 36000 && this.score <= 38000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 38000 && this.score <= 39000) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 39000) {
                                                this.rank = 0;
                                                this.practiceRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 9:
                                            if (this.score <= 50000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 50000 && this.score <= 52000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 52000 && this.score <= 54000) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 54000) {
                                                this.rank = 0;
                                            }
                                            break;
                                    }
                                    // Only a higher score replaces the stored best; it reaches the
                                    // store when saveRecords runs.
                                    if (this.score > this.practiceRecords[this.songIndex].score) {
                                        this.practiceRecords[this.songIndex].score = this.score;
                                    }
                                    this.frameDelay = 60;
                                }
                            }
                            break;
                        }
                        // From a streak of 4 the dance chain shows. Below that the idle pose shows
                        // and the chain restarts on sprite 1, anim 0.
                        if (this.streak > 3) {
                            this.sprites[this.activeSprite].setActive(true, 0);
                            this.sprites[6].setActive(false, 0);
                        } else {
                            this.sprites[1].setActive(false, 0);
                            this.sprites[4].setActive(false, 0);
                            this.sprites[5].setActive(false, 0);
                            this.sprites[6].setActive(true, 0);
                            this.activeSprite = 1;
                            this.sprites[1].setAnim(0, 0);
                        }
                        if (this.score == 0) {
                            this.sprites[6].setActive(true, 0);
                        }
                        // When the pose's slot finishes, it steps once more and advanceSprite may
                        // pass the turn to the next pose.
                        if (this.sprites[this.activeSprite].isFinished(0)) {
                            this.sprites[this.activeSprite].advance(0);
                            advanceSprite(this.activeSprite);
                        }
                        playSprite(6, 0);
                        // When the music ends, the poses are hidden and sprite 6's anim 0 starts
                        // from frame 0; the waitingEnd branch above then waits for it.
                        if (this.sound.isFinished()) {
                            this.sound.stop();
                            this.sprites[1].setActive(false, 0);
                            this.sprites[4].setActive(false, 0);
                            this.sprites[5].setActive(false, 0);
                            this.sprites[6].setAnim(0, false, 0);
                            this.sprites[6].setFrame(0, 0);
                            this.sprites[6].setActive(true, 0);
                            this.waitingEnd = true;
                            break;
                        }
                        // Every queued note falls noteSpeed pixels. From the spawn y of -74, speed
                        // 4 reaches 207 in 71 frames (-74 + 71 * 4 = 210).
                        for (byte i=0; i<3; i++) {
                            int idx = lanes[i].head;
                            while (idx != lanes[i].tail) {
                                lanes[i].notes[idx].pos.y += noteSpeed;
                                idx = lanes[i].next(idx);
                            }
                            // A single note that reaches y 207 leaves the lane. A miss is charged
                            // only while its grade is still -1 and no streak is running; a long
                            // note is judged once, when it expires below. Each miss costs 10
                            // points, floored at 0 further down, and clears bonusCount and
                            // streakProgress.
                            if (lanes[i].notes[lanes[i].head].pos.y >= 207
                                    && lanes[i].notes[lanes[i].head].length == 1) {
                                if (this.lanes[i].notes[this.lanes[i].head].grade == -1
                                        && this.streak == 0) {
                                    this.feedbackType = 3;
                                    this.feedbackTimer = 10;
                                    this.missCount++;
                                    this.score -= 10;
                                    this.bonusCount = 0;
                                    this.streakProgress = 0;
                                }
                                lanes[i].removeHead();
                            }
                            // A long note of length L leaves when its bottom reaches 202 + 8L,
                            // which is 226 for L = 3, and its lane effect stops. It counts as a
                            // miss when no streak is running or when the key is still down at that
                            // point.
                            if (lanes[i].notes[lanes[i].head].length > 1
                                    && lanes[i].notes[lanes[i].head].pos.y >= 202 + (lanes[i].notes[lanes[i].head].length << 3)) {
                                lanes[i].removeHead();
                                this.sprites[8].setActive(false, i);
                                if (this.streak == 0 || this.laneHeld[i] != -1) {
                                    this.feedbackType = 3;
                                    this.feedbackTimer = 10;
                                    this.missCount++;
                                    this.score -= 10;
                                    this.bonusCount = 0;
                                    this.streakProgress = 0;
                                }
                            }

                        }
                        // A miss shown this frame, whether from a key handler or from the checks
                        // above, ends the streak before feedbackTimer counts down.
                        if (this.feedbackTimer == 10 && this.feedbackType == 3) {
                            this.streak = 0;
                        }
                        if (this.score < 0) {
                            this.score = 0;
                        }
                        // The next BeatMap row spawns every noteInterval + 1 frames. The index
                        // rises before use, so the first row spawned is row 1, and spawning stops
                        // past the last row. A non-zero cell gives the note's length in that lane.
                        intervalTick++;
                        if (this.intervalTick > this.noteInterval) {
                            this.intervalTick = 0;
                            if (++this.sectionIndex < BeatMap.beats.length) {
                                for (int laneIndex = 0; laneIndex < 3; laneIndex++) {
                                    if (BeatMap.beats[this.sectionIndex][laneIndex] != 0) {
                                        NoteLane lane = lanes[laneIndex];
                                        byte length = BeatMap.beats[this.sectionIndex][laneIndex];
                                        // New notes start at y -74, above the screen, at x 43, 71
                                        // or 99.
                                        int yPos = -74;
                                        int xPos = laneIndex * 28 + 43;
                                        // 队列未满时在尾部加入新音符
                                        if (lane.next(lane.tail) != lane.head) {
                                            lane.notes[lane.tail].grade = -1;
                                            lane.notes[lane.tail].length = length;
                                            lane.notes[lane.tail].pos.x = xPos;
                                            lane.notes[lane.tail].pos.y = yPos;
                                            lane.tail = lane.next(lane.tail);
                                        }
                                    }
                                }
                            }
                        }
                        if (this.feedbackTimer > 0) {
                            this.feedbackTimer--;
                        }
                        if (this.comboTimer > 0) {
                            this.comboTimer--;
                        }


                        // Each lane effect slot takes its step; a slot on its last frame that is
                        // no longer active is put back to anim 0.
                        for (int i=0; i<6; i++) {
                            if (this.sprites[8].isFinished(i)) {
                                this.sprites[8].advance(i);
                            }
                            if (isSpriteDone(8, i) && !this.sprites[8].isActive(i)) {
                                this.sprites[8].setActive(false, i);
                                this.sprites[8].setAnim(0, false, i);

                            }
                        }
                        if (this.streak > this.bestStreak) {
                            this.bestStreak = this.streak;
                        }
                        if (this.bonusCount > this.bestBonus) {
                            this.bestBonus = this.bonusCount;
                        }
                    }
                    break;
                case 8:
                    // Dance play step, skipped while paused. It has the same ending sequence as
                    // beat mode, but the results go to screen 3.
                    if (!this.inPauseMenu) {
                        if (this.waitingEnd) {
                            playSprite(6, 0);
                            if (isSpriteDone(6, 0) && this.sprites[6].getAnim(0) == 0) {
                                playSprite(0, 0);

                                if (this.sprites[0].getPos(0) == 10) {
                                    this.sound.stop();
                                    switchScreen(3, true);
                                    ensureSpriteLoaded(0);
                                    this.sprites[0].setFrame(10, 0);
                                    // Dance rank bands per song, with shared bounds resolved to
                                    // the better rank as in beat mode. Unlocks of the next dance
                                    // song: rank 0 for songs 2 and 5; ranks 0 and 1 for songs 3,
                                    // 4, 6 and 8; ranks 0 to 2 for song 7; none for songs 0, 1 and
                                    // 9.
                                    switch (this.songIndex) {
                                        case 0:
                                            if (this.score <= 20000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 20000 && this.score <= 24000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 24000 && this.score <= 29000) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 29000) {
                                                this.rank = 0;
                                            }
                                            break;
                                        case 1:
                                            if (this.score <= 40000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 40000 && this.score <= 45000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 45000 && this.score <= 53000) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 53000) {
                                                this.rank = 0;
                                            }
                                            break;
                                        case 2:
                                            if (this.score <= 28000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 28000 && this.score <= 38000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 38000 && this.score <= 47000) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 47000) {
                                                this.rank = 0;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 3:
                                            if (this.score <= 38000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 38000 && this.score <= 47000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 47000 && this.score <= 50000) {
                                                this.rank = 1;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            if (this.score >= 50000) {
                                                this.rank = 0;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 4:
                                            if (this.score <= 20000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 20000 && this.score <= 24000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 24000 && this.score <= 28000) {
                                                this.rank = 1;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            if (this.score >= 28000) {
                                                this.rank = 0;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 5:
                                            if (this.score <= 23000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 23000 && this.score <= 30000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 30000 && this.score <= 38000) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 38000) {
                                                this.rank = 0;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 6:
                                            if (this.score <= 28000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 28000 && this.score <= 35000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 35000 && this.score <= 40000) {
                                                this.rank = 1;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            if (this.score >= 40000) {
                                                this.rank = 0;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 7:
                                            if (this.score <= 17000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 17000 && this.score <= 28000) {
                                                this.rank = 2;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            if (this.score > 28000 && this.score <= 35000) {
                                                this.rank = 1;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            if (this.score >= 35000) {
                                                this.rank = 0;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 8:
                                            if (this.score <= 38000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 38000 && this.score <= 50000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 50000 && this.score <= 70000) {
                                                this.rank = 1;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            if (this.score >= 70000) {
                                                this.rank = 0;
                                                this.playerRecords[this.songIndex + 1].locked = false;
                                            }
                                            break;
                                        case 9:
                                            if (this.score <= 40000) {
                                                this.rank = 3;
                                            }
                                            if (this.score > 40000 && this.score <= 60000) {
                                                this.rank = 2;
                                            }
                                            if (this.score > 60000 && this.score <= 80000) {
                                                this.rank = 1;
                                            }
                                            if (this.score >= 80000) {
                                                this.rank = 0;

                                            }
                                            break;
                                    }
                                    if (this.score > this.playerRecords[this.songIndex].score) {
                                        this.playerRecords[this.songIndex].score = this.score;
                                        
                                    }
                                }
                            }
                            break;
                        }
                        if (this.sound.isFinished()) {
                            this.sound.stop();
                            this.sprites[1].setActive(false, 0);
                            this.sprites[4].setActive(false, 0);
                            this.sprites[5].setActive(false, 0);
                            this.sprites[6].setAnim(0, false, 0);
                            this.sprites[6].setFrame(0, 0);
                            this.sprites[6].setActive(true, 0);
                            this.waitingEnd = true;
                            break;
                        }
                        // The ball advances, and on reaching 227 it wraps to 120, ending a pass.
                        // From the third pass on, a non-blank row that was never judged counts as
                        // a miss and the next row comes up; after the last row the chart starts
                        // over at row 0.
                        this.progress += this.speed;
                        if (this.progress >= 227) {
                            this.progress = 120;
                            this.effectTimer = 0;
                            this.beatCount++;
                            if (this.beatCount > 2) {
                                if (this.judgement == 0 && ChartData.patterns[this.songIndex][this.noteIndex][0] != 5) {
                                    this.feedbackTimer = 10;
                                    this.feedbackType = 3;
                                    this.combo = 0;
                                    showMissPose();
                                }
                                this.judgement = 0;
                                this.noteIndex++;
                                this.patternPos = 0;
                                this.pressedKey = 5;
                                if (this.noteIndex == ChartData.patterns[this.songIndex].length) {
                                    this.noteIndex = 0;
                                }
                            }
                        }
                        if (this.feedbackTimer > 0) {
                            this.feedbackTimer--;
                        }
                        // Best dance combo, tracked every frame for the results.
                        if (this.combo > this.bestCombo) {
                            this.bestCombo = this.combo;
                        }
                        
                        playSprite(2, 0);
                        if (this.beatCount > 0) {
                            playSprite(3, 0);
                        }
                        
                        // Once sprite 6 finishes a stumble, it goes back to anim 1.
                        if (this.isSpriteDone(6, 0)) {
                            this.sprites[6].setAnim(1, true, 0);
                        }
                        if (this.score == 0) {
                            this.sprites[6].setActive(true, 0);
                        }
                        if (this.sprites[this.activeSprite].isFinished(0)) {
                            this.sprites[this.activeSprite].advance(0);
                            advanceSprite(this.activeSprite);
                        }
                        playSprite(6, 0);
                        if (this.progress % 5 == 0) {
                            this.beatPhase = (this.beatPhase + 1) % 4;// 节拍阶段，0-3循环
                        }
                        if (this.hitFlash > 0) {
                            this.hitFlash--;
                        }
                        if (this.effectTimer > 0) {
                            this.effectTimer--;
                        }

                        // Burst slots take their step and hide themselves on their last frame.
                        for (int i=0; i<7; i++) {
                            if (this.sprites[7].isFinished(i)) {
                                this.sprites[7].advance(i);
                            }
                            if (isSpriteDone(7, i)) {
                                this.sprites[7].setActive(false, i);
                            }
                        }

                        // Falling items for backgrounds 1 and 3. Every 11 frames, 0 to 3 items
                        // spawn at y -10 and x 100 to 319; items right of 240 get size 2, others 1
                        // or 2. Kind 0 gets speed 1 to 3 and kind 1 gets speed 1 to 2.
                        if (this.stageKind == 1 || this.stageKind == 3) {
                            if (++this.fallTick > 10) {
                                this.fallTick = 0;
                                int count = abs(this.random.nextInt() % 4);
                                byte i = 0;
                                while (i < count) {
                                    int kind = abs(this.random.nextInt() % 2);
                                    int x = 100 + abs(this.random.nextInt() % 220);
                                    int size = x > 240 ? 2 : 1 + abs(this.random.nextInt() % 2);
                                    int speed = kind == 0 ? 1 + abs(this.random.nextInt() % 3) : 1 + abs(this.random.nextInt() % 2);
                                    byte j = 0;
                                    while (j < fallingItems.length) {
                                        if (!fallingItems[j].isActive()) {
                                            fallingItems[j].spawn(kind, x, -10, size, speed);
                                            break;
                                        }
                                        j = (byte) (j + 1);
                                    }
                                    i = (byte) (i + 1);
                                }
                            }
                            // Finished items go back to the pool; the others move one step.
                            int i = 0;
                            while (i < fallingItems.length) {
                                if (fallingItems[i].isFinished()) {
                                    fallingItems[i].deactivate();
                                } else {
                                    fallingItems[i].move();
                                }
                                i = i + 1;
                            }
                        }
                    }
                    break;
                // Beat loading, one step per frame as in dance loading: stop the music, load the
                // poses, lane effects, play images and the chart, then reset the beat stats and
                // start at step 30.
                case 9: {
                    if (this.introStep < 30) {
                        this.introStep++;
                        switch (this.introStep) {
                            case 1:
                                this.sound.stop();
                                this.waitingEnd = false;
                                break;
                            case 2:
                                ensureSpriteLoaded(1);
                                this.activeSprite = 1;
                                this.sprites[this.activeSprite].setActive(false, 0);
                                break;
                            case 3:
                                ensureSpriteLoaded(4);
                                break;
                            case 4:
                                ensureSpriteLoaded(5);
                                break;
                            case 5:
                                ensureSpriteLoaded(6);
                                this.sprites[6].setAnim(1, 0);
                                break;
                            case 6:
                                try {
                                    this.images[20] = Image.createImage(this.imagePaths[20]);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 7:
                                try {
                                    this.images[70] = Image.createImage(this.imagePaths[70]);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 8:
                                ensureSpriteLoaded(8);
                                // All 6 lane effect slots start hidden.
                                for (int i=0; i<6; i++) {
                                    this.sprites[8].setActive(false, i);
                                }
                                break;
                            case 9:
                                this.images[2] = loadImage(2);
                                break;
                            case 10:
                                ensureSpriteLoaded(0);
                                this.sprites[0].setFrame(0, 0);
                                break;
                            case 11:
                                try {
                                    this.images[8] = Image.createImage(this.imagePaths[8]);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 12:
                                try {
                                    this.images[16] = Image.createImage(this.imagePaths[16]);
                                    this.images[45] = Image.createImage(this.imagePaths[45]);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 13:
                                try {
                                    this.images[30] = Image.createImage(this.imagePaths[30]);
                                    this.images[31] = Image.createImage(this.imagePaths[31]);
                                    this.images[32] = Image.createImage(this.imagePaths[32]);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 14:
                                try {
                                    this.images[13] = Image.createImage(this.imagePaths[13]);
                                    this.images[12] = Image.createImage(this.imagePaths[12]);
                                    this.images[9] = Image.createImage(this.imagePaths[9]);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 15:
                                try {
                                    this.images[58] = Image.createImage(this.imagePaths[58]);
                                    this.images[33] = Image.createImage(this.imagePaths[33]);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 16:
                                // Per-song fall speed, row spacing in frames and frame time. Song
                                // 1 spawns a row every 2 frames of 75 ms, with notes falling 5
                                // pixels a frame, so rows land 10 pixels and 150 ms apart.
                                switch (this.songIndex) {
                                    case 0:
                                        this.noteInterval = 3;
                                        this.noteSpeed = 4;
                                        this.frameDelay = 61;
                                        this.songData.load("Kge");
                                        break;
                                    case 1:
                                        this.noteInterval = 1;
                                        this.noteSpeed = 5;
                                        this.frameDelay = 75;
                                        this.songData.load("Jiandan");
                                        break;
                                    case 2:
                                        this.noteInterval = 2;
                                        this.noteSpeed = 4;
                                        this.frameDelay = 74;
                                        this.songData.load("Buxiang");
                                        break;
                                    case 3:
                                        this.noteInterval = 1;
                                        this.noteSpeed = 6;
                                        this.frameDelay = 75;
                                        this.songData.load("Kexi");
                                        break;
                                    case 4:
                                        this.noteInterval = 3;
                                        this.noteSpeed = 5;
                                        this.frameDelay = 63;
                                        this.songData.load("Pengyou");
                                        break;
                                    case 5:
                                        this.noteInterval = 1;
                                        this.noteSpeed = 7;
                                        this.frameDelay = 62;
                                        this.songData.load("Just");
                                        break;
                                    case 6:
                                        this.noteInterval = 1;
                                        this.noteSpeed = 8;
                                        this.frameDelay = 62;
                                        this.songData.load("Qili");
                                        break;
                                    case 7:
                                        this.noteInterval = 2;
                                        this.noteSpeed = 8;
                                        this.frameDelay = 62;
                                        this.songData.load("Qinghua");
                                        break;
                                    case 8:
                                        this.noteInterval = 3;
                                        this.noteSpeed = 10;
                                        this.frameDelay = 62;
                                        this.songData.load("Poker");
                                        break;
                                    case 9:
                                        this.noteInterval = 1;
                                        this.noteSpeed = 14;
                                        this.frameDelay = 73;
                                        this.songData.load("Believe");
                                        break;
                                }
                                break;
                        }
                    }
                    // The beat stats are reset only here, so a restart from the pause menu clears
                    // them by coming back through this screen.
                    if (this.introStep >= 30) {
                        this.sectionIndex = 0;
                        this.streak = 0;
                        this.score = 0;
                        this.displayScore = 0;
                        this.feedbackTimer = 0;
                        this.rankReady = false;
                        this.bonusCount = 0;
                        this.streakProgress = 0;
                        this.rankReady = false;
                        this.bestStreak = 0;
                        this.bestBonus = 0;
                        this.perfectCount = 0;
                        this.greatCount = 0;
                        this.goodCount = 0;
                        this.missCount = 0;
                        this.images[4] = null;
                        this.images[28] = null;
                        this.images[36] = null;
                        this.inPauseMenu = false;
                        this.returnScreen = 7;
                        switchScreen(7, false);
                        this.sound.play(this.songIndex, 0, false);
                    }
                    break;
                }
                case 10:
                    updateIntro();
                    break;
                // Screens 12, 16 and 17 only flip letterPhase each frame.
                case 12:
                    advanceLetterPhase();
                    break;
                case 15:
                    if (this.displayScore < this.score) {
                        this.displayScore += this.score / 180;
                    }
                    if (this.displayScore > this.score || this.score <= 180) {
                        this.displayScore = this.score;
                    }
                    if (this.sprites[0].getPos(0) == 17) {
                        this.rankReady = true;
                    }
                    if (this.displayScore == this.score && this.rankReady) {
                        if (this.rankX < 189) {
                            this.rankX += 18;
                        }
                        if (this.rankY > 0) {
                            this.rankY -= 22;
                        }
                        if (this.rankX > 189) {
                            this.rankX = 189;
                        }
                        if (this.rankY < 0) {
                            this.rankY = 0;
                        }
                    }
                    playSprite(0, 0);
                    break;
                case 16:
                    advanceLetterPhase();
                    break;
                case 17:
                    advanceLetterPhase();
                    break;
                default:
                    break;
            }

            // serviceRepaints makes paint finish before the next frame starts.
            repaint();
            serviceRepaints();
        }
        return exiting;
    }

    // 把按键码和方向键统一转换为内部键值
    private int mapKey(int keyCode) {
        // Game actions take priority over raw codes: up, left, right, down and fire become the
        // digits 2, 4, 6, 8 and 5 before the table below.
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            action = -1;
        }
        switch (action) {
            case UP:
                keyCode = '2';
                break;
            case LEFT:
                keyCode = '4';
                break;
            case RIGHT:
                keyCode = '6';
                break;
            case DOWN:
                keyCode = '8';
                break;
            case FIRE:
                keyCode = '5';
                break;
        }

        // Mapped values: -7 gives 1, -6 gives 0, and the digits 1, 2, 3, 4, 5, 6, 8 give 7, 4, 8,
        // 2, 6, 3, 5. Any other code also gives 0, the same as -6.
        switch (keyCode) {
            case -7:
                return 1;
            case -6:
                return 0;
            case '1':
                return 7;
            case '2':
                return 4;
            case '3':
                return 8;
            case '4':
                return 2;
            case '5':
                return 6;
            case '6':
                return 3;
            case '8':
                return 5;
            default:
                return 0;
        }
    }

/**
 * Records a mapped key: the value itself is ORed into or masked out of keyMask, and keyState holds
 * one flag per value 0 to 8.
 */
private static void setKeyState(int keyCode, boolean pressed) {
	
    if(pressed)
    {
            	keyMask |= keyCode;	
     }
    else
    	{
            	keyMask &= ~keyCode;	
     }
	keyState[keyCode] = pressed;
}

    /**
     * Routes a key by currentScreen. The key is mapped once for the state tables and again for the
     * switch, and nothing else happens while a screen change is in progress.
     */
    protected final void keyPressed(int keyCode){
	   	setKeyState(mapKey(keyCode), true);
	  	if(loading)
	  		return;
        int mappedKey = mapKey(keyCode);
        switch(currentScreen){
            case -1:
                if (mappedKey == 7) {
                    exitCount++;
                }
                break;
            case 0:
                // Title: mapped key 0 starts with music at volume 60 and mapped key 1 starts
                // muted. Both open the menu only once the title animation is done, though the
                // volume choice is stored either way; fire skips the animation.
                switch (mappedKey) {
                    case 0:
                        volume = 60;
						musicOn = true;
                        if (introProgress == 24) {
                            switchScreen(1, false);
	  						sound.setVolume(volume);
		  					sound.play(20, 0, true);
                            // The menu cursor starts on row 1 when any song in either mode has a
                            // score, and on row 0 otherwise.
                            for (int i=0; i<10; i++) {
                                if (playerRecords[i].score != 0 || practiceRecords[i].score != 0) {// 检查成绩
                                    noScoreSaved = false;
                                }
                            }
                            if (noScoreSaved) {
                                menuIndex = 0; 
                            } else {
		  						menuIndex = 1;
                            } 
                        }
                    break;
                    case 1:// 按键1：静音模式
                        volume = 0;// 音量0
						musicOn = false;
                        if (introProgress == 24) {
                            switchScreen(1, false);
	  						sound.setVolume(volume);
		  					sound.play(20, 0, true);
                            for (int i=0; i<10; i++) {
                                if (playerRecords[i].score != 0 || practiceRecords[i].score != 0) {
                                    noScoreSaved = false;
                                }
                            }
                            if (noScoreSaved) {
                                menuIndex = 0;
                            } else {
		  						menuIndex = 1;
                            } 
                        }

                    break;
                    case 6:
                        introProgress = 24;// 跳过动画
                    break;
                }
            break;
            case 1:
                switch (mappedKey) {
                    case 0:
                        // Key 0 saves and exits only while the exit prompt is up.
                        if (this.showingExitDialog) {
                            saveRecords();
                            return;
                        }
                        return;
                    case 1:
                        this.showingExitDialog = false;
                        return;
                    case 2:
                    case 4:
                        // Pre-decrement, then +6 mod 6, wraps the row: from 0 it gives 5.
                        menuIndex = (--menuIndex + 6) % 6;
                        return;
                    case 3:
                    case 5:
                        menuIndex = (++menuIndex + 6) % 6;
                        return;
                    case 6:
                        switch (menuIndex) {
                            case 0:
                                // Rows 0 and 1 open play only when isEmulator is set and the other
                                // two flags are clear. Otherwise the notice screen 19 opens and,
                                // with music on, the menu music stops.
                                if (!isSimulator && !isSpecialMemory && isEmulator)
                                {  
                                    // Starting over when scores exist goes through the reset
                                    // prompt first.
                                    if (noScoreSaved) {
                                        menuSelect = 0;
                                        switchScreen(2, false);
                                    } else {
                                        switchScreen(14, false);
                                    }
                                }
                                else
                                {
                                    switchScreen(19,false);
                                    if(musicOn)
                                        sound.stop();
                                }
                                return;
                            case 1:
                                if (!isSimulator && !isSpecialMemory && isEmulator)
                                {  
                                    menuSelect = 0;
                                    switchScreen(2, false);
                                }
                                else
                                {
                                    switchScreen(19,false);
                                    if(musicOn)
                                        sound.stop();
                                }
                                return;
                            case 2:
                                switchScreen(13, false);
                                settingsCursor = 0;
                                return;
                            case 3:
                                switchScreen(12, false);
                                helpPage = 0;
                                return;
                            case 4:
                                switchScreen(11, false);
                                return;
                            case 5:
                                this.showingExitDialog = true;
                                return;
                            default:
                                return;
                        }
                }
            break;
            case 2:
                switch (mappedKey) {
                    case 0:
                    case 6:
                        sound.stop();
                        // Opens the mode's song list at song 0 if menuView reports the mode
                        // unlocked, otherwise screen 18. transitionTimer is set either way.
                        switch (menuSelect) {
                            case 0:
                                if(this.menuView.isUnlocked(0))
                                {
                                	songIndex = 0; // 选择第一首歌
                                switchScreen(6, false);
                                }
                                else
                                {
                                	switchScreen(18, false);
                                	sound.stop();
                                }
                                
                                break;
                            case 1:
                                if(this.menuView.isUnlocked(1))
                                {
                                	songIndex = 0; // 选择第一首歌
                                	switchScreen(5, false);
                                }
                                else
                                {
                                	switchScreen(18, false);
                                	sound.stop();
                                }
                                break;
                        }
                        transitionTimer = 16; // 设置切换过渡时间
                        break;
                    case 1:
                        switchScreen(1, false);
                        // Recounted from scratch; this is the only place that sets it back to
                        // true.
                        noScoreSaved = true;
                        for (int i=0; i<10; i++) {
                            if (playerRecords[i].score != 0 || practiceRecords[i].score != 0) {
                                noScoreSaved = false;
                            }
                        }
                        if (!noScoreSaved) {
                            menuIndex = 1;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:                    
                        // Any direction key toggles between the two modes.
                        menuSelect = (++menuSelect + 2) % 2;
                        break;
                }
                break;
            case 3:
            case 15:
                switch (mappedKey) {
                    case 0:
                        break;
                    case 1:
                        // Back works only after the score count-up ends, and fire ends it at once.
                        // It returns to the current mode's song list at song 0, drops assets and
                        // sets the badge start for the next result. Beat mode also empties the
                        // lanes.
                        if (this.displayScore == this.score) {
                            songIndex = 0; // 重置歌曲索引（从第一首开始）
                            switch (menuSelect) {
                                case 0:
                                    switchScreen(6, true);
                                    break;
                                case 1:
                                    switchScreen(5, true);
                                    for (int i=0; i<3; i++) {// 清空3个轨道的音符
                                        while (!lanes[i].isEmpty()) 
                                        {
                                            lanes[i].removeHead();// 移除所有剩余音符
                                        }
                                    }
                                    break;
                            }
                            feedbackTimer = 0;
                            rankX = 93;
                            rankY = 94;
                            return;
                        }
                        break;
                    case 6:
                        this.displayScore = this.score;// 直接显示最终分数
                        break;
                }
                break;
            case 5:                
            case 6:                
				
                // Input pauses while the unlock popup is up and during the two frames around the
                // preview start.
                if (this.unlockPopupTimer > 0 || this.transitionTimer == 1 || this.transitionTimer == 2) 
                {
                    return;                
                }
				switch(mappedKey){
                    case 0:
                    case 6:  
                        // Confirm enters the mode's loading screen from step 0 and drops the menu
                        // assets.
                        switch (menuSelect) 
                        {
                            case 0:
                                introStep = 0;            // 重置加载步骤  
                                sound.stop();
                                switchScreen(10, true);     // 进入加载界面并释放图片资源
                                
                            break;
                            case 1:
                                introStep = 0;            // 重置加载步骤  
                                sound.stop();
                                switchScreen(9, true);      // 进入加载界面并释放图片资源
                            break;
                        }
					break;
					case 1:
                        for (int i=0; i<10; i++) 
                        {                            
                            if (playerRecords[i].score != 0 || practiceRecords[i].score != 0) 
                            {
                                noScoreSaved = false;
                            }
                        }
                        sound.play(20, 0, true);
                        switchScreen(2, false);
					break;
                    case 2:
                    case 4:
						sound.stop();
                        transitionTimer = 16;
						// Song changes wrap from 0 to 9 and back, and restart the preview
						// countdown.
						songIndex = (--songIndex + 10) % 10;
					break;
                    case 3:
                    case 5:
						sound.stop();
						transitionTimer = 16;
						songIndex = (++songIndex + 10) % 10;
					break;    
				}
            break;
            case 7:// 乐神传说游戏界面
                handleBeatKey(mappedKey);// 处理键盘事件
            break;
            case 8:// 舞林争霸游戏界面
                handleDanceKey(mappedKey);// 处理键盘事件
            break;
            case 11:// 游戏信息界面
                switch (mappedKey) {
                    case 1:
                        switchScreen(1, false);// 返回主菜单
                        break;
                }
            break;
            case 12:// 游戏帮助界面
                switch (mappedKey) {
                    case 1:
                        if (!this.inPauseMenu) {
                            switchScreen(1, false); // 返回主菜单
                        } else {
                            switchScreen(this.returnScreen, false); // 返回暂停前的界面
                        }
                        break;
                    case 4:// 键4：上一页
                        this.helpPage--;
                        if (this.helpPage < 0) {
                            this.helpPage = 0; // 第一页不可再向上
                        }
                        break;
                    case 5:// 键5：下一页
                        this.helpPage++;
                        if (this.helpPage > 2) { 
                            this.helpPage = 2; // 最后一页不可再向下
                        }
                        break;
                }
            break;
            case 13:// 设置界面
                switch (mappedKey) {
                    case 0:
                    case 1:
                        if (!this.inPauseMenu) {
                            switchScreen(1, false);// 返回主菜单
                        } else {
                            switchScreen(this.returnScreen, false);// 返回暂停前的界面
                        } 
                        
                    break;
                    case 2:// 按键4：减少
                        switch (this.settingsCursor) {// 根据当前选项调整
                            case 0:
                                // 音量调整 volume=0~100
                                this.volume -= 20;// 减少音量20
                                // Driving the volume to 0 also turns the music switch off, and
                                // raising it turns the switch on. From 60, three presses give 40,
                                // 20, then 0.
                                if (this.volume <= 0) {
                                    this.volume = 0;
                                    musicOn = false;
                                }
                            break;
                            case 1:
                                // 音乐开关调节
								musicOn = !musicOn;// 切换音乐开关状态
								// Toggling the switch sets the volume to 60 or 0, so the earlier
								// volume is not kept.
								if(musicOn)
								volume = 60;
								else
								volume = 0;
                            break;
                        }
						// The volume is passed to the player after every change in this branch.
						sound.setVolume(volume);
                    break;
                    case 3:// 按键6：增加
                        switch (this.settingsCursor) {// 根据当前选项调整
                            case 0:
                            musicOn = true;
                                // 音量调节
                                this.volume += 20;// 增加音量20
                                if (this.volume > 100) {// 限制最大音量
                                    this.volume = 100;// 最大音量100
                                }
                            break;
                            case 1: 
                                // 音乐开关调节 
                                musicOn = !musicOn;
                                if(musicOn)
                                volume = 60;
                                else
                                volume = 0;
                            break;
                        }
                        sound.setVolume(volume);
                    break;
                    case 4:// 按键2：上移
                        this.settingsCursor = (--this.settingsCursor + 2) % 2;// 选项循环上移
                    break;
                    case 5:// 按键8：下移
                        this.settingsCursor = (++this.settingsCursor + 2) % 2;// 选项循环下移
                    break;
                    case 6:// 按键5：确认键
                        switch (this.settingsCursor) {
                            case 1:
                           // 音乐开关调节
							musicOn = !musicOn;// 切换音乐开关状态
							if(musicOn)
							volume = 60;
							else
							volume = 0;
                        break;
                        }
					sound.setVolume(volume);
                break;
                }
                
            break;
            case 14:
                switch (mappedKey) {
                    case 0:
                        // Confirming the reset rebuilds both record arrays in memory with their
                        // defaults. The store keeps the old data until saveRecords runs.
                        for (int i=0; i<10; i++) {// 重置所有记录
                            // 初始化玩家记录
                            this.playerRecords[i] = null;
                            this.playerRecords[i] = new PlayerRecord(this);
                            this.playerRecords[i].score = 0;
                            this.playerRecords[i].locked = false;
                            // 初始化练习记录
                            this.practiceRecords[i] = null;
                            this.practiceRecords[i] = new PracticeRecord(this);
                            this.practiceRecords[i].score = 0;
                            this.practiceRecords[i].locked = false;
                        }
                        this.playerRecords[0].level   = 1;
                        this.playerRecords[1].level   = 2;
                        this.playerRecords[2].level   = 2;
                        this.playerRecords[3].level   = 3;
                        this.playerRecords[4].level   = 3;
                        this.playerRecords[5].level   = 5;
                        this.playerRecords[6].level   = 5;
                        this.playerRecords[7].level   = 7;
                        this.playerRecords[8].level   = 7;
                        this.playerRecords[9].level  = 9;
                        this.practiceRecords[0].level   = 1;
                        this.practiceRecords[1].level  = 2;
                        this.practiceRecords[2].level  = 2;
                        this.practiceRecords[3].level   = 3;
                        this.practiceRecords[4].level  = 3;
                        this.practiceRecords[5].level   = 5;
                        this.practiceRecords[6].level  = 5;
                        this.practiceRecords[7].level   = 7;
                        this.practiceRecords[8].level  = 7;
                        this.practiceRecords[9].level  = 9;
						this.playerRecords[0].locked = false;
           				this.practiceRecords[0].locked = false;
                        menuSelect = 0;
                        switchScreen(2, false);
                        break;
                    case 1:// 按键1：取消
                        switchScreen(1, false);
                        break;
                }
            break;
            case 16:
            case 17:
                switch (mappedKey) {
                    case 0:
                    case 1:
                    case 6:
                        // Screens 16 and 17 lead to the dance and beat song lists at song 0.
                        switch (currentScreen) {
                            case 16:
								songIndex = 0;
                            switchScreen(6, false);
                            break;
                            case 17:
								songIndex = 0;
        						switchScreen(5, false);
                        break;
                        }

                }
            break;
            case 18:
            	this.menuView.handleKey(mappedKey);
            break;
        }
    }

    /**
     * Repeats only update the held key state; no screen action repeats.
     */
    protected final void keyRepeated(int keyCode)
    {
    	setKeyState(mapKey(keyCode), true);
    }
    
    /**
     * Only beat play reacts to releases, and only for a lane marked held. If the head note still
     * carries a grade from its press, which by then means a long note, it is graded again by its
     * tail, counted and removed. A note with grade -1 stays in place, and the lane is released in
     * every case.
     */
    protected final void keyReleased(int keyCode)
    {
        setKeyState(mapKey(keyCode), false);
        int mappedKey = mapKey(keyCode);
        if (loading)
            return;

        switch (currentScreen) {
            case 7:
                int laneIndex = laneForKey(mappedKey);
                if (laneIndex != -1 && laneHeld[laneIndex] != -1) {
                    if (lanes[laneIndex].notes[lanes[laneIndex].head].grade != -1) {
                        // The release must come before the note's bottom reaches 224 + 8L; a later
                        // release drops the note ungraded.
                        if (lanes[laneIndex].notes[lanes[laneIndex].head].pos.y < 224 +
                            (lanes[laneIndex].notes[lanes[laneIndex].head].length << 3)) {
                            Note note = lanes[laneIndex].notes[lanes[laneIndex].head];
                            // 长音符按音尾位置重新评定
                            if (note.length > 1) {
                                // The tail sits 8 * length pixels above the bottom and is graded
                                // on the press windows: a length 3 note at y 210 has its tail at
                                // 186, a perfect.
                                int tailOffset = note.length << 3;
                                if (note.pos.y - tailOffset >= 179 && note.pos.y - tailOffset <= 203) {
                                    note.grade = 2;
                                } else if (note.pos.y - tailOffset >= 163 && note.pos.y - tailOffset <= 183) {
                                    note.grade = 1;
                                } else if (note.pos.y - tailOffset >= 122 && note.pos.y - tailOffset <= 162) {
                                    note.grade = 0;
                                } else if (note.pos.y - tailOffset >= 204 && note.pos.y - tailOffset <= 213) {
                                    note.grade = 0;
                                } else {
                                    note.grade = -1;
                                }
                                this.sprites[8].setActive(false, laneIndex);
                            }

                            switch (lanes[laneIndex].notes[lanes[laneIndex].head].grade) {
                                case -1:
                                    this.feedbackType = 3;
                                    this.feedbackTimer = 10;
                                    this.score -= 10;
                                    this.streak = 0;
                                    this.streakProgress = 0;
                                    this.bonusCount = 0;
                                    this.missCount++;
                                    laneHeld[laneIndex] = -1;
                                    lanes[laneIndex].removeHead();
                                    this.streak = 0;
                                    return;
                                // Grades -1 and 0 on release remove the note here and return, so
                                // the removal further down is skipped.
                                case 0:
                                    this.feedbackType = 2;
                                    this.feedbackTimer = 10;
                                    this.goodCount++;
                                    laneHeld[laneIndex] = -1;
                                    lanes[laneIndex].removeHead();
                                    this.streak = 0;
                                    return;
                                case 1:
                                    this.feedbackType = 1;
                                    this.feedbackTimer = 10;
                                    this.greatCount++;
                                    break;
                                case 2:
                                    this.feedbackType = 0;
                                    this.feedbackTimer = 10;
                                    this.perfectCount++;
                                    break;
                            }
                        }

                        lanes[laneIndex].removeHead();// 移除当前音符
                    }
                    // The lane is marked released whether or not a note was graded.
                    laneHeld[laneIndex] = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates the store if needed. The first save adds record 1, and later saves overwrite record
     * 1; errors are printed and the data is not written.
     */
    static void saveRecord(byte[] data, String recordStoreName) {
    	try {
    		RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
    		if(rs.getNumRecords() == 0) {  
                rs.addRecord(data, 0, data.length);
    		} else {
			rs.setRecord(1, data, 0, data.length);
    		} 
    		rs.closeRecordStore();
    	} 
            
    catch (RecordStoreNotOpenException e)
    {
    	System.out.println(e);
    	e.printStackTrace();
    }
    catch (InvalidRecordIDException e)
    {
    	System.out.println(e);
    	e.printStackTrace();
    }
    catch (RecordStoreFullException e)
    {
    	System.out.println(e);
    	e.printStackTrace();
    }
    catch (RecordStoreNotFoundException e)
    {
    	System.out.println(e);
    	e.printStackTrace();
    }
    catch (RecordStoreException e)
    {
    	System.out.println(e);
    	e.printStackTrace();
    }
    }

    /**
     * Reads record 1 of the named store. Returns null when the suite has no stores, when the store
     * does not exist (it is opened without create) or on any other store error.
     */
    static byte[] readRecord(String recordStoreName) {
    	RecordStore rs;
    	byte[] data = null;
    	try 
    	{
    		String[] s = RecordStore.listRecordStores();
    		if(s == null) 
    		{
    			System.out.println("the stores is null");
    			return null;
    		}
    		rs = RecordStore.openRecordStore(recordStoreName, false);
    		data = rs.getRecord(1); 
            rs.closeRecordStore();
    	}
    	catch (RecordStoreException e)
    	{
    		System.out.println(e);
    		e.printStackTrace();
    		return null;
    	}
    	return data;
    }

    /**
     * Fills the records in the order saveRecords wrote them. No store leaves the constructor
     * defaults. Data shorter than 100 bytes throws at the first missing field, which is caught
     * below, so fields read before it keep their new values.
     */
    private void loadRecords() {
        try {
            byte[] data = readRecord("jwyddata");
            if (data == null) {
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            for (int i=0; i<10; i++) {
                this.playerRecords[i].score = dis.readInt();
                this.practiceRecords[i].score = dis.readInt();
                this.playerRecords[i].locked = dis.readBoolean();
                this.practiceRecords[i].locked = dis.readBoolean();
            }
            bais.close();
            dis.close();
        } catch (Throwable t) {
            System.out.println(t.getMessage());
        }
    }

    /**
     * Breaks lines per character rather than at spaces, so it also works for CJK text. When the
     * run from startIndex to i gets wider than maxWidth, the text up to i - 1 is drawn and the
     * next line starts at i - 1. Line pitch is the font height plus one. Returns the y just below
     * the last line drawn.
     */
    private static int drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int extra) {
        g.setFont(font);
        // Shadows the static lineHeight with a pitch one pixel larger.
        int lineHeight = font.getHeight() + 1;
        int yOffset = 0;
        int startIndex = 0;
        for (int i=1; i<text.length(); i++) {
            // Example: ten characters 12 pixels wide with maxWidth 100. At i = 9 the run of 9
            // characters is 108 wide, so characters 0 to 7 are drawn and the next line starts at 8
            // with the last two. Text of one character never enters the loop and is drawn whole.
            if (font.substringWidth(text, startIndex, i - startIndex) > maxWidth) {
                g.drawString(text.substring(startIndex, i - 1), x, y + yOffset * lineHeight, Graphics.TOP | Graphics.LEFT);
                startIndex = i - 1;
                yOffset ++;
            }
        }
        g.drawString(text.substring(startIndex, text.length()), x, y + yOffset * lineHeight, Graphics.TOP | Graphics.LEFT);
        return y + (yOffset + 1) * lineHeight;
    }

    /**
     * Fills the pool with inactive items before the first spawn wave.
     */
    private void initFallingItems() {
        for (int i=0; i<fallingItems.length; i++) {
            fallingItems[i] = new FallingItem();
        }
    }

    /**
     * Static accessors that let other classes read and change the beat streak, bonus meter, bonus
     * count and score of a given canvas.
     */
    static int getStreak(GameCanvas canvas) {
        return canvas.streak;
    }

    static void setStreak(GameCanvas canvas, int streak) {
        canvas.streak = streak;
    }

    static int getStreakProgress(GameCanvas canvas) {
        return canvas.streakProgress;
    }

    static void setStreakProgress(GameCanvas canvas, int streakProgress) {
        canvas.streakProgress = streakProgress;
    }

    static int getBonusCount(GameCanvas canvas) {
        return canvas.bonusCount;
    }

    static void setBonusCount(GameCanvas canvas, int bonusCount) {
        canvas.bonusCount = bonusCount;
    }

    static int getScore(GameCanvas canvas) {
        return canvas.score;
    }

    static void setScore(GameCanvas canvas, int score) {
        canvas.score = score;
    }

    /**
     * Sets comboTimer to 8, the pop length handleBeatKey uses.
     */
    static void resetComboTimer(GameCanvas canvas, int value) {
        canvas.comboTimer = 8;
    }
	
	 
	 // 以左上角像素颜色作为透明色重建图片
	 private Image loadImage(int index) {
		Image image;
		try {
			// Images 14, 15, 18 and 43, the sheets of sprites 7, 8, 0 and 3, are kept exactly as
			// loaded.
			Image src = Image.createImage(this.imagePaths[index]);
			switch (index) {
				case 14:
				case 15:
				case 18:
				case 43:
					image = src;
					break;
					
				default:
					int width = src.getWidth();
					int height = src.getHeight();
					int[] pixels = new int[width * height];
					src.getRGB(pixels, 0, width, 0, 0, width, height);
					// Every pixel that equals the top-left ARGB value gets alpha 0, and
					// createRGBImage with processAlpha true makes those pixels transparent; other
					// pixels keep their colour and alpha. A load error returns null.
					int maskRGB = pixels[0];
					for (int i = 0; i < pixels.length; i++)
						if (pixels[i] == maskRGB)
							pixels[i] &= 0xffffff;

					image = Image.createRGBImage(pixels, width, height, true);
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
			image = null;
		}
		return image;
	}

     /**
      * Writes the digits of the absolute value into digits, least significant first, and returns
      * how many there are. 407 gives 7, 0, 4 and a count of 3, and 0 gives one digit 0; there are
      * at most 16.
      */
     private int splitDigits(int value) {
		for (int i = 0; i < 16; i++)
			this.digits[i] = 0;

		if (value < 0)
			value = -value;
		int length = 0;
		do
			this.digits[length++] = value % 10;
		while ((value /= 10) > 0 && length < 16);
		return length;
	}

	 /**
	  * Draws from image 2, loaded with transparency on first use. The image holds 5 rows of
	  * digits; theme picks the row and the cell width (image width / 10 for theme 0, then 16, 14,
	  * 8 and 8 for themes 1 to 4). Without the flag, x is the units digit and the rest go left;
	  * with it, x is the leading digit, so 3 digits 14 wide put the units at x + 28.
	  */
	 private void drawNumber(int imageId, int x, int y, int value,
			int theme, int anchor, boolean rightAlign) {
		if (this.images[2] == null)
			this.images[2] = loadImage(2);
		int cellWidth = 0;
		switch (theme) {
			case 0:
				cellWidth = this.images[2].getWidth() / 10;
				break;
			case 1:
				cellWidth = 16;
				break;

			case 2:
				cellWidth = 14;
				break;

			case 3:
			case 4:
				cellWidth = 8;
				break;
		}
		int rowHeight = this.images[2].getHeight() / 5;
		int count = splitDigits(value);
		if (rightAlign)
			x += (count - 1) * cellWidth;
		for (int i = 0; i < count; i++) {
			graphics.drawRegion(this.images[2], this.digits[i] * cellWidth,
					rowHeight * theme, cellWidth, rowHeight, 0, x - i * cellWidth,
					y, 0);
		}
	}
	 /**
	  * Digits from image 52, ten glyphs across its width, with the least significant at x 190 and
	  * the rest going left.
	  */
	 private void drawWideNumber(int imageId, int x, int y, int value,
			boolean flag) {
		if (this.images[52] == null)
			this.images[52] = loadImage(52);
		int glyphWidth = this.images[52].getWidth() / 10;
		int height = this.images[52].getHeight();
		int count = splitDigits(value);
		for (int i = 0; i < count; i++) {
			graphics.drawRegion(this.images[52], this.digits[i] * glyphWidth, 0, glyphWidth, height,
					0, 190 - i * glyphWidth, y, 0);
		}
	}

	 /**
	  * Loads the slot on first use without colour keying, then draws with anchor 0, which MIDP
	  * treats as top left.
	  */
	 private void drawImage(int index, int x, int y, int anchor) {
		if (this.images[index] == null)
			try {
				this.images[index] = Image.createImage(this.imagePaths[index]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		graphics.drawImage(this.images[index], x, y, 0);
	}

	 /**
	  * Same lazy load as drawImage, then draws the source rectangle with the given transform,
	  * top-left anchored.
	  */
	 private void drawRegion(int index, int srcX, int srcY, int width,
			int height, int transform, int dstX, int dstY, int anchor) {
		if (this.images[index] == null)
			try {
				this.images[index] = Image.createImage(this.imagePaths[index]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		graphics.drawRegion(this.images[index], srcX, srcY, width, height,
				transform, dstX, dstY, 0);
	}

	 /**
	  * Creates the sprite with the given number of slots, every slot on anim 0 with the given
	  * loop flag.
	  */
	 private void initSprite(int index, int startFrame, boolean loop, int slots) {
		this.sprites[index] = new AnimatedSprite(this.spritePaths[index], null,
				slots);
		for (int i = 0; i < slots; i++) {
			this.sprites[index].setAnim(0, loop, i);
		}
	}

	 /**
	  * Loads the sprite sheet through loadImage, hands it to the sprite and clears the cache slot,
	  * so the sheet is held by the sprite alone and a cache clear in switchScreen does not touch
	  * it.
	  */
	 private void ensureSpriteLoaded(int index) {
		if (this.sprites[index].getImage() == null) {
			this.images[this.spriteImageIds[index]] = loadImage(this.spriteImageIds[index]);
			this.sprites[index].setImage(this.images[this.spriteImageIds[index]]);
			this.images[this.spriteImageIds[index]] = null;
		}
	}

	 /**
	  * Loads the sprite's image on demand, then draws the given slot.
	  */
	 private void drawSpriteAt(int index, int x, int y, int slot) {
		if (this.sprites[index].getImage() == null)
			ensureSpriteLoaded(index);
		this.sprites[index].draw(graphics, x, y, slot);
	}

	 /**
	  * Loads the sprite's image on demand, then steps slot 0 by one frame.
	  */
	 private void playSprite(int index, int anim) {
		if (this.sprites[index].getImage() == null)
			ensureSpriteLoaded(index);
		this.sprites[index].advance(0);
	}

}
