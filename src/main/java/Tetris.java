import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;

/**
 * An Applet implementing the well-known Tetris game.
 */
public class Tetris extends Applet
                             implements KeyListener, MouseListener {

  // web link
  private URL codeBase;               // the code URL (server)
  private MediaTracker mediaTracker;  // media tracker (images)
  private Rectangle linkInterjeux;    // position of the copyright link

  // i18n
  ResourceBundle    bundle;           // i18n bundle
  String            text;             // texts for display

  // threading
  private Thread timerThread;                           // Timer thread for level timing
  private volatile boolean noStopRequested;             // thread helper
  private boolean paused;                               // reflects the pause state of the thread
  private final Object pauseLock = new Object();        // thread helper

  // buffering
  private Image     bufImg;
  private Graphics  bufG;              // temporary buffer for Graphics

  // randomizer
  private static Random rnd = new Random();

  // images
  private Image     imgBackground;     // Background image
  private Image     imgTitle;          // Title image

  // level parameters
  private int       maxLevel = 50;
  private int       maxLevelLines = 10;

  // statistics
  private int       bestScore = 0;
  private int       score = 0;        // current score
  private int       level = 0;        // current level
  private int       linesDone = 0;

  private int       xMenu;            // X position of the menu

  // control options
  private boolean   isPlaying = false;
  private boolean   isSoundOn = false;
  private boolean   isHelpShowing = false;
  private boolean   isNextShowed = false;

  // area position & size
  private int       offX, offY;
  private final int sW = 20;

  // game - global variables
  private final int maxPieces = 7;

  // pieces - the 4 orientations of each piece, each one a 4x4 grid
  // stored in an int: bit (x + y*4) is set when the square (x, y) is filled
  private int[] piece0={0x4444, 0x00F0, 0x4444, 0x00F0};
  private int[] piece1={0x0622, 0x0E80, 0x0446, 0x02E0};
  private int[] piece2={0x0644, 0x08E0, 0x0226, 0x0E20};
  private int[] piece3={0x0262, 0x0E40, 0x08C8, 0x004E};
  private int[] piece4={0x0660, 0x0660, 0x0660, 0x0660};
  private int[] piece5={0x0264, 0x0C60, 0x0264, 0x0C60};
  private int[] piece6={0x0462, 0x06C0, 0x0462, 0x06C0};

  private int[][] pieces = {piece0, piece1, piece2, piece3, piece4, piece5, piece6};

  // Colors
  private int[] fillColors={0x000000, 0xEE0000, 0x00EE00, 0x0000EE, // background
                           0xEE00EE, 0xEE7700, 0x00EE77, 0x0077EE};
  private int[] borderColors={0x000000, 0xFF0000, 0x00FF00, 0x0000FF, // grid
                             0xFF00FF, 0xFF8800, 0x00FF88, 0x0088FF};

  // playing area: 10x20
  private final int bW=10;
  private final int bH=20;
  private byte[][] board=new byte[bH][bW];     // Playing-field
  private byte[] fill=new byte[bH];  // Content of each line of playing area

  // falling piece
  private int nextPieceId = -1;      // identifier of the next piece
  private int fallingPieceId = -1;   // identifier of the piece - between 0..6
  private int fallingPieceX = 0;     // position of the piece - x
  private int fallingPieceY = 0;     // position of the piece - y
  private int fallingPieceOri = 0;   // orientation of the piece - 0..3

  // start position - bound of x (exclusive)
  private final int maxEntryX=bW-3;


  // jumps to the game web site
  private void goInterjeux() {
    try {
      getAppletContext().showDocument(new URL("http://www.games.example/php/refout.php3?name=Tetris&url="+getDocumentBase()), "_blank");
    } catch (Exception e) { }
  }

  // draw the copyright link
  private Rectangle drawLink(Graphics g, String link, int x, int y) {
    FontMetrics fmt = g.getFontMetrics();
    Rectangle bound = fmt.getStringBounds(link, g).getBounds();
    // The text is drawn at its baseline y, so the box is moved up by its height to cover the
    // glyphs that mouseClicked() tests against.
    bound.setLocation(x,y-(int)bound.getHeight());
    g.setColor(new Color(0xF05000));
    g.drawString(link, x, y);
    g.drawLine(x, y + fmt.getDescent() - 1, x + fmt.stringWidth(link), y + fmt.getDescent() - 1);
    return(bound);
  }

  // Falling pieces handling

  private void plugPiece() {
    if (fallingPieceId >= 0) {
      for (int i=0; i<4; i++)
        for (int j=0; j<4; j++)
          if ((pieces[fallingPieceId][fallingPieceOri] & (1L << (j+i*4))) != 0)
            board[fallingPieceY + i][fallingPieceX + j] = (byte)(fallingPieceId+1);
      fallingPieceId = -1;
    }
  }


  private void explode() {
    for (int i=0; i<bH; i++) {
      boolean full = true;
      for (int j=0; j<bW; j++)
        if (0 == board[i][j])
          full = false;
      if (full) {
        linesDone++;
        for (int j=0; j<bW; j++)
          board[i][j]=0;
        // Each cleared row scores level*100; at level 3 that is 300 points per row.
        score += level*100;
        repaint();
      }
    }
  }

  private void compact() {
    for (int i=bH-1; i>0; i--) {
      boolean empty = true;
      for (int j=0; j<bW; j++)
        if (0 < board[i][j])
          empty = false;
      if (empty) {
        for (int ii=i; ii>0; ii--)
          System.arraycopy(board[ii-1], 0, board[ii], 0, bW);
        for (int j=0; j<bW; j++)
          board[0][j]=0;
      }
    }
  }

  /**
   * compact() shifts rows down only once per empty row it meets, so a run of adjacent cleared rows
   * needs more than one pass; four passes cover the most rows one piece can clear, since a piece
   * spans at most four rows.
   */
  private void compactMax() {
    for (int i=0; i<4; i++)
      compact();
  }


  private synchronized void evolution() {
    if (isPlaying) {
      if (fallingPieceId >= 0) {
        playMove(0,1,0);
      } else {
        // Every new piece scores level*10.
        score = score + level * 10;
        fallingPieceId = nextPieceId;               // identifier of the piece - between 0..6
        nextPieceId = rnd.nextInt(maxPieces);
        fallingPieceY = 0;                          // position of the piece - y
        // maxEntryX is bW-3 = 7, so the spawn column is 0..6 and the 4-wide grid spans at most
        // columns 6..9, inside the 10-column board.
        fallingPieceX = rnd.nextInt(maxEntryX);     // position of the piece - x
        fallingPieceOri=0;                          // orientation of the piece - 0..3
        repaint();
        if (!isMoveValid(0,0,0))
          endGame();
      }
    }
  }

  // initialize the game
  private void initGame() {
    bestScore = 0;
  }

  // handle when the level will proceed
  private void nextLevel() {
    level++;
    // Going past maxLevel restores level to maxLevel and ends the game instead of advancing.
    if (level > maxLevel) {
      level--;
      endGame();
    } else {
      linesDone = 0;
      // The board is cleared only when a new game reaches level 1; later levels keep the stack.
      if (level == 1) {
        // init
        fallingPieceId = -1;
        for (int i=0; i<bW; i++)
          for (int j=0; j<bH; j++)
            board[j][i]=0;
      }
    }
  }

  // initialize a new game
  private void newGame() {
    score = 0;
    level = 0;
    nextLevel();
    // This is set before isPlaying becomes true, so the first evolution() moves a real id into
    // fallingPieceId and never -1.
    nextPieceId = rnd.nextInt(maxPieces);
    isPlaying=true;
    repaint();
    setPaused(false);
  }

  // handle the end of the game
  private void endGame() {
    setPaused(true);
    isPlaying = false;
    if (score > bestScore) {
      bestScore = score;
    }
    repaint();
  }


  // action methods
  private void playFall() {
    while (playMove(0,1,0))
      ;
  }

  private boolean playMove(int dx, int dy, int drt) {
    boolean legal = isMoveValid(dx,dy,drt);
    if (legal) {
      doMove(dx,dy,drt);
    } else if (dx==0 && drt==0 && dy!=0) {
      plugPiece();
      explode();
      compactMax();
      if (linesDone>=maxLevelLines)
          nextLevel();
      evolution();
    } else {
      doInvalidMove(dx,dy,drt);
    }
    return legal;
  }

  private void doMove(int dx, int dy, int drt) {
    fallingPieceX += dx;
    fallingPieceY += dy;
    fallingPieceOri=(fallingPieceOri+drt)%4;
    repaint();
  }
  private void doInvalidMove(int dx, int dy, int drt) {
  }

  private boolean isMoveValid(int dx,int dy, int drt) {
    if (fallingPieceId >= 0) {
      boolean invalid=false;
      int newX = fallingPieceX+dx;
      int newY = fallingPieceY+dy;
      int newOri = (fallingPieceOri + drt) % 4;
      for (int i=0;i<4&&!invalid; i++)
       for (int j=0;j<4&&!invalid; j++)
        if ((pieces[fallingPieceId][newOri] & (1L << (j+i*4))) != 0) {
          // The bounds tests come before the board lookup, so short-circuit evaluation keeps the
          // array index inside 0..bH-1 and 0..bW-1.
          if ( newX+j<0 || newX+j>=bW ||
               newY+i<0 || newY+i>=bH   ||
               board[newY+i][newX+j] > 0 )
              invalid = true;
        }
      return(!invalid);
    } else
      return(false);
  }

  private boolean isMovePossible() {
    return(true);
  }

  // thread methods
  private void startThread() {
    // The timer starts paused and blocks in waitWhilePaused() until newGame() unpauses it;
    // endGame() pauses it again.
    paused = true;
    noStopRequested = true;
    Runnable r = new Runnable() {
      public void run() {
        runWork();
      }
    };

    timerThread = new Thread(r, "Timer");
    timerThread.start();
  }

  private void stopThread() {
    // The flag stops the loop, and the interrupt breaks out of a pending sleep or wait at once.
    noStopRequested = false;
    timerThread.interrupt();
  }

  private void runWork() {
    try {
      while (noStopRequested) {
        waitWhilePaused();
        if (isPlaying) {
          evolution();
        }
        // The tick shortens by 100 ms per level: level 1 waits 1900 ms, level 19 waits 100 ms, and
        // from level 20 on it stays at the 50 ms floor.
        Thread.sleep(Math.max(50,2000 - level*100));
      }
    } catch (InterruptedException x) {
      // This restores the interrupt status that was cleared by catching the exception; the run
      // method then returns and the thread ends.
      Thread.currentThread().interrupt();
      System.out.println("interrupt and return from run");
    }
  }

  private void setPaused(boolean state) {
    synchronized(pauseLock) {  // critical section
      // Waiters are notified only on a real change; the loop in waitWhilePaused() re-checks the
      // flag after each wake-up.
      if (paused != state) {
        paused = state;
        pauseLock.notifyAll(); // wake up the Timer thread
      }
    }
  }

  private void waitWhilePaused() throws InterruptedException {
    synchronized(pauseLock) {  // critical section
      while (paused) {
        pauseLock.wait();
      }
    }
  }

  // Listener
  public void mouseClicked(MouseEvent e) {
    if (linkInterjeux.contains(e.getPoint())) goInterjeux();
    else
    if (isPlaying)
      // action here
      ;
  }
  public void mouseEntered(MouseEvent e) {
  }
  public void mouseExited(MouseEvent e) {
  }
  public void mousePressed(MouseEvent e) {
  }
  public void mouseReleased(MouseEvent e) {
  }


  public void keyTyped(KeyEvent e) {
  }

  public synchronized void keyPressed(KeyEvent e) {
    if (isPlaying) {
      switch (e.getKeyCode()){
        case KeyEvent.VK_RIGHT :
          playMove(1,0,0);
          break;
        case KeyEvent.VK_LEFT :
          playMove(-1,0,0);
          break;
        case KeyEvent.VK_K :
          playMove(0,0,1);
          break;
        case KeyEvent.VK_DOWN :
          playFall();
          break;
        case KeyEvent.VK_N :
          isNextShowed = !isNextShowed;
          repaint();
          break;
        // Space does the same hard drop as the down arrow while playing; when no game is running
        // it starts one.
        case KeyEvent.VK_SPACE :
          playFall();
          break;
        case KeyEvent.VK_S :
          isSoundOn = !isSoundOn;
        	break;
        case KeyEvent.VK_H :
          isHelpShowing = !isHelpShowing;
          repaint();
        	break;
      }
    } else {
      switch (e.getKeyCode()){
        case KeyEvent.VK_S :
          isSoundOn = !isSoundOn;
          break;
        case KeyEvent.VK_H :
          isHelpShowing = !isHelpShowing;
          repaint();
          break;
        case KeyEvent.VK_SPACE :
        case KeyEvent.VK_G :
          newGame();
          break;
      }
    }
  }

  public void keyReleased(KeyEvent e) {
  }


  // display the help screen
  public void showHelp(Graphics g) {
    int helpWidth = Integer.parseInt(bundle.getString("HelpWidth"));
    int helpHeight = Integer.parseInt(bundle.getString("HelpHeight"));
    int helpLines = Integer.parseInt(bundle.getString("HelpLines"));
    // The help box is centred horizontally, and its text lines are 16 px apart and read from the
    // keys HelpMsg0.str up to HelpMsg<HelpLines-1>.str.
    int posxHelp = (this.getBounds().width-helpWidth)/2;
    int posyHelp = 50 + offY;
    g.setColor(new Color(0xE052ADDE, true));
    g.fillRoundRect(posxHelp, posyHelp, helpWidth, helpHeight, 10, 10);
    g.setColor(new Color(0xF0FFFFFF, true));
    int i;
    for (i = 0; i < helpLines ; i++ ) {
      text = bundle.getString("HelpMsg" + i + ".str");
      g.drawString(text, posxHelp + 10, posyHelp + 16 + i * 16);
    }
  }

  // Component Applet

  // handle copyright info
  public String getAppletInfo() {
    return "Copyright (c) 2002 John Smith \nhttp://www.games.example";
  }

  // handle paramters for the applet (load parameters from html file)

  public void init() {
    // variables. load the url where the applet was loaded from
    codeBase = getCodeBase();
    // get the media tracker - track the loading of the images
    mediaTracker = new MediaTracker(this);
    // parameters
    String[] paramStrings = new String[3];
    paramStrings[0] = getParameter("language");
    paramStrings[1] = getParameter("country");
    paramStrings[2] = getParameter("variant");
    // The language defaults to French and the country to empty. The variant is passed only when
    // the page supplies it.
    if (paramStrings[0] == null) paramStrings[0] = "fr";
    if (paramStrings[1] == null) paramStrings[1] = "";

    // i18n
    Locale currentLocale;
    if (paramStrings[2] == null) {
      currentLocale = new Locale(paramStrings[0], paramStrings[1]);
    } else {
      currentLocale = new Locale(paramStrings[0], paramStrings[1], paramStrings[2]);
    }
    bundle = ResourceBundle.getBundle("Tetris", currentLocale);

    // buffering
    requestFocus();
    // The buffer is sized once, to the applet size at init time.
    bufImg = createImage(getWidth(), getHeight());
    bufG = bufImg.getGraphics();

    // load images
    imgBackground = getImage(codeBase,getParameter("IMG_BACK"));
    mediaTracker.addImage(imgBackground, 0);
    imgTitle = getImage(codeBase,getParameter("IMG_TITLE"));
    mediaTracker.addImage(imgTitle, 0);
    try {
      // This blocks until both images are loaded, so the first update() draws them in full.
      mediaTracker.waitForAll();
    } catch (InterruptedException e) {
      System.err.println("Error while loading images." + e);
    }

    // compute some graphics parameters depending on size
    offX = 15;                              // offset X
    offY = 15;                              // offset Y
    xMenu = offX+bW*sW+offX;                // X position of the menu

    // init the game
    initGame();

    // Listeners
    addKeyListener(this);
    addMouseListener(this);

    // threading
    startThread();

    // first display
    repaint();
  }

  public void start() {
  }

  public void stop() {
  }

  public void destroy() {
    stopThread();
  }

  // draw one square of the board at column x, row y with the colors of id
  private void drawSquare(Graphics graphics, int x, int y, int id) {
    graphics.setColor(new Color(fillColors[id]));
    graphics.fillRect(offX+x*sW, offY+y*sW, sW, sW);
    graphics.setColor(new Color(borderColors[id]));
    graphics.drawRect(offX+x*sW, offY+y*sW, sW-1, sW-1);
    graphics.drawRect(offX+x*sW+1, offY+y*sW+1, sW-3, sW-3);
  }

  public void paint(Graphics graphics) {
    // Both paint paths draw into bufImg first and copy it in a single drawImage call, so the
    // screen never shows a half-drawn frame.
    update(graphics);
  }

  public synchronized void update(Graphics graphics) {
    Rectangle bound = this.getBounds();
    // background
    bufG.drawImage(imgBackground, 0, 0, this);
    bufG.drawImage(imgTitle, xMenu, 0, this);
    // playing area
    bufG.setColor(new Color(0x111111));
    bufG.fillRect(offX, offY, bW*sW, bH*sW);
    // This is the preview box. Preview cells sit at columns and rows 12..15, and the box starts
    // half a cell before them and spans 5 cells, leaving a half-cell margin on each side.
    bufG.fillRect(offX+12*sW-sW/2, offY+12*sW-sW/2, 5*sW, 5*sW);

    // draw pieces stored earlier
    for (int i=0; i<bH; i++)
      for (int j=0; j<bW; j++)
        if (board[i][j] > 0)
          drawSquare(bufG, j, i, board[i][j]);
    // draw the current moving piece
    if (fallingPieceId >= 0) {
      for (int i=0; i<4; i++)
        for (int j=0; j<4; j++)
          if ((pieces[fallingPieceId][fallingPieceOri] & (1L << (j+i*4))) != 0)
            drawSquare(bufG, j+fallingPieceX, i+fallingPieceY, fallingPieceId + 1);
    }
    if (isNextShowed) {
      // draw "next piece"
      for (int i=0; i<4; i++)
        for (int j=0; j<4; j++)
          if ((pieces[nextPieceId][0] & (1L << (j+i*4))) != 0)
            drawSquare(bufG, j+12, i+12, nextPieceId + 1);
    }
    // statistics
    bufG.setColor(new Color(0xEEEEEE));
    text = bundle.getString("Score.str");
    bufG.drawString(text + score,xMenu + 10,100);
    text = bundle.getString("BestScore.str");
    bufG.drawString(text + bestScore,xMenu + 10,120);
    text = bundle.getString("Level.str");
    bufG.drawString(text + level,xMenu + 10,140);
    text = bundle.getString("Lines.str");
    bufG.drawString(text + linesDone,xMenu + 10,160);
    // other text information
    if (!isPlaying) {
      bufG.setColor(new Color(0xE0E0E0));
      text = bundle.getString("StartMsg.str");
      bufG.drawString(text, xMenu + 10, bound.height-35);
      // The alpha of 0xA0 dims the board and the preview while no game runs.
      bufG.setColor(new Color(0xA0000000, true));
      bufG.fillRect(offX, offY, bW*sW, bH*sW);
      bufG.fillRect(offX+12*sW-sW/2, offY+12*sW-sW/2, 5*sW, 5*sW);
    }
    // draw the help window
    if (isHelpShowing) {
      showHelp(bufG);
    }
    // copyright link display
    linkInterjeux = drawLink(bufG, "(c) www.games.example", xMenu + 10, bound.height-10);
    // display final graphics
    graphics.drawImage(bufImg,0,0,this);
  }

}
