/*
 * Drives the Tetris applet from a test thread by standing in for its browser host: one dynamic
 * proxy answers as both AppletStub and AppletContext, serving page parameters, a code base under
 * src/main/web, images and a record of showDocument calls. Private fields and the private
 * evolution step are reached through reflection, so tests can place pieces, fill rows and read the
 * score directly. Most game tests call play, which runs start, then stopTimer, then Space, so
 * every tick comes from tick() on the test thread and no timer thread changes the game in between.
 * Painting runs on the AWT event thread into an image sized like the applet, and tests read pixels
 * from it.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import org.junit.After;
import org.junit.Test;

/** The jobs of the applet, driven through Tetris as its host joins it. */
public class TetrisTest {

  /**
   * Each entry is the argument array of one showDocument call: index 0 is the URL and index 1 is
   * the target window name.
   */
  private final List<Object[]> shown = new ArrayList<>();  // showDocument calls
  private Frame frame;
  private Tetris t;

  // host: the page's parameters, the placeholders' code base and a context
  private void start(String... page) throws Exception {
    Map<String, String> params = new HashMap<>();
    params.put("IMG_BACK", "back.png");
    params.put("IMG_TITLE", "title.png");
    // Arguments are read as name/value pairs added after the two image defaults, so a pair can
    // override them; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < page.length; i += 2) params.put(page[i], page[i + 1]);
    // Code base and document base both return this directory, so any URL the applet builds from
    // them points at files there.
    URL base = new File("src/main/web/").toURI().toURL();
    // getAppletContext returns the proxy itself, so context calls such as getImage and
    // showDocument reach the same handler; any other method answers null.
    Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, m, a) -> {
          switch (m.getName()) {
            case "getParameter": return params.get(a[0]);
            case "getCodeBase": case "getDocumentBase": return base;
            case "getAppletContext": return proxy;
            case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) a[0]);
            case "showDocument": shown.add(a); return null;
            case "isActive": return true;
            default: return null;
          }
        });
    // Destroys any applet and frame from an earlier start in the same test, so the language test's
    // second start leaves no old timer running.
    stop();
    t = new Tetris();
    t.setStub((AppletStub) host);
    frame = new Frame();
    // A null layout keeps the frame from resizing the applet, so the size set after pack stays at
    // 400 by 430, matching the image paint() draws into.
    frame.setLayout(null);
    frame.add(t);
    frame.pack();
    t.setSize(400, 430);
    t.init();
  }

  // no timer: the test makes each tick itself
  private void stopTimer() throws Exception {
    // Waits up to two seconds for the timer thread to end after destroy, so keys and tick() then
    // act without a second thread changing the game.
    t.destroy();
    ((Thread) get("timerThread")).join(2000);
  }

  private void play() throws Exception {
    start();
    stopTimer();
    key(KeyEvent.VK_SPACE);
  }

  @After
  public void stop() {
    if (t != null) t.destroy();
    if (frame != null) frame.dispose();
  }

  private Field field(String name) throws Exception {
    Field f = Tetris.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private Object get(String name) throws Exception {
    return field(name).get(t);
  }

  private void set(String name, Object value) throws Exception {
    field(name).set(t, value);
  }

  private void tick() throws Exception {
    Method m = Tetris.class.getDeclaredMethod("evolution");
    m.setAccessible(true);
    m.invoke(t);
  }

  private byte[][] board() throws Exception {
    return (byte[][]) get("board");
  }

  /**
   * The x position is for the piece's grid, not its cells: the square (id 4) at x -1 fills columns
   * 0 and 1, and the upright bar (id 0) at x -2 fills column 0.
   */
  private void piece(int id, int x, int y, int ori) throws Exception {
    set("fallingPieceId", id);
    set("fallingPieceX", x);
    set("fallingPieceY", y);
    set("fallingPieceOri", ori);
  }

  /**
   * Sets all ten columns of the row, then empties the listed columns, leaving gaps a piece can
   * complete.
   */
  private void fill(int row, int... except) throws Exception {
    for (int j = 0; j < 10; j++) board()[row][j] = 1;
    for (int j : except) board()[row][j] = 0;
  }

  private void key(int code) {
    // Calls the handler directly on the test thread instead of posting through the event queue.
    t.keyPressed(new KeyEvent(t, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
  }

  // on the event thread, as the host paints
  private BufferedImage paint() throws Exception {
    BufferedImage img = new BufferedImage(400, 430, BufferedImage.TYPE_INT_RGB);
    // invokeAndWait returns only after painting ends, so pixels can be read right away.
    EventQueue.invokeAndWait(() -> t.paint(img.getGraphics()));
    return img;
  }

  @Test
  public void loadDrawsTheImagesAndStartsThePausedTimer() throws Exception {
    start();
    assertTrue((Boolean) get("paused"));
    Thread timer = (Thread) get("timerThread");
    // Polls for up to one second (100 waits of 10 ms) for the paused timer to block.
    for (int i = 0; i < 100 && timer.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
    assertEquals(Thread.State.WAITING, timer.getState());
    // A width of 400 shows the background image has loaded, not merely been requested.
    assertEquals(400, ((Image) get("imgBackground")).getWidth(null));
    BufferedImage img = paint();
    assertEquals(0x303040, img.getRGB(5, 5) & 0xFFFFFF);     // background
    assertEquals(0x505070, img.getRGB(300, 40) & 0xFFFFFF);  // title
    assertNotNull(get("linkInterjeux"));
  }

  @Test
  public void languagePicksTheBundleAndHelpLinesFitTheirBox() throws Exception {
    // With no parameters the French bundle is expected; the second page asks for English.
    for (String[] page : new String[][] {{}, {"language", "en"}}) {
      start(page);
      ResourceBundle bundle = (ResourceBundle) get("bundle");
      assertEquals(page.length == 0 ? "Niveau : " : "Level: ", bundle.getString("Level.str"));
      Graphics g = paint().getGraphics();
      int width = Integer.parseInt(bundle.getString("HelpWidth"));
      int lines = Integer.parseInt(bundle.getString("HelpLines"));
      for (int i = 0; i < lines; i++)
        assertTrue(10 + g.getFontMetrics().stringWidth(bundle.getString("HelpMsg" + i + ".str")) < width);
      // Lines are 16 pixels apart; that height plus the font descent must fit in the box.
      assertTrue(16 * lines + g.getFontMetrics().getDescent() < Integer.parseInt(bundle.getString("HelpHeight")));
    }
  }

  @Test
  public void newGameClearsBoardAndScoreAndPiecesFallEachTick() throws Exception {
    start();
    stopTimer();
    set("score", 500);
    set("level", 7);
    // Puts a stone in the bottom-left cell so the test can show that G empties the board.
    board()[19][0] = 1;
    key(KeyEvent.VK_G);
    assertEquals(true, get("isPlaying"));
    assertEquals(false, get("paused"));
    assertEquals(0, get("score"));
    assertEquals(1, get("level"));
    assertEquals(0, board()[19][0]);
    // The first tick brings the new piece to row 0 and the second moves it down to row 1.
    tick();
    assertEquals(0, get("fallingPieceY"));
    tick();
    assertEquals(1, get("fallingPieceY"));
  }

  @Test
  public void movesStopAtTheWallsAndTheStack() throws Exception {
    play();
    piece(4, -1, 10, 0);  // the square, in columns 0 and 1
    key(KeyEvent.VK_LEFT);
    assertEquals(-1, get("fallingPieceX"));
    key(KeyEvent.VK_RIGHT);
    assertEquals(0, get("fallingPieceX"));
    set("fallingPieceX", 7);
    key(KeyEvent.VK_RIGHT);
    assertEquals(7, get("fallingPieceX"));
    // This stone takes the cell the square's right column would enter on moving right from x 1.
    board()[11][4] = 1;
    set("fallingPieceX", 1);
    key(KeyEvent.VK_RIGHT);
    assertEquals(1, get("fallingPieceX"));
  }

  @Test
  public void turnsAreRefusedOffTheBoardOrOnTheStack() throws Exception {
    play();
    piece(0, -2, 10, 0);  // the upright bar, in column 0
    // Turning at x -2 would put the bar off the left edge, so the orientation stays 0.
    key(KeyEvent.VK_K);
    assertEquals(0, get("fallingPieceOri"));
    set("fallingPieceX", 0);
    key(KeyEvent.VK_K);
    assertEquals(1, get("fallingPieceOri"));
    set("fallingPieceOri", 3);
    // From orientation 3 a turn wraps back to 0.
    key(KeyEvent.VK_K);
    assertEquals(0, get("fallingPieceOri"));
    board()[11][3] = 1;
    key(KeyEvent.VK_K);
    assertEquals(0, get("fallingPieceOri"));
  }

  @Test
  public void downAndSpaceDropThePieceToTheStack() throws Exception {
    play();
    piece(4, 3, 0, 0);
    key(KeyEvent.VK_DOWN);
    // The square lands in rows 18 and 19 and is stored as the value 5; a new piece starts at row
    // 0.
    assertEquals(5, board()[19][4]);
    assertEquals(0, get("fallingPieceY"));
    piece(4, 3, 0, 0);
    key(KeyEvent.VK_SPACE);
    // The second square stops on the first, in rows 16 and 17.
    assertEquals(5, board()[17][4]);
    piece(4, 3, 0, 0);
    Thread press = new Thread(() -> key(KeyEvent.VK_DOWN));
    // Holding the applet's monitor blocks the key handler: the board is unchanged after the 200 ms
    // join, and the drop completes once the lock is released.
    synchronized (t) {  // as a timer tick holds the game
      press.start();
      press.join(200);
      assertEquals(0, board()[15][4]);
    }
    press.join();
    assertEquals(5, board()[15][4]);
  }

  @Test
  public void landingClearsFullRowsForLevelPointsAndRowsAboveFall() throws Exception {
    play();
    set("level", 3);
    // Rows 16 to 19 are full except column 9, so the bar dropped in that column completes all
    // four.
    for (int row = 16; row < 20; row++) fill(row, 9);
    board()[15][0] = 1;
    piece(0, 7, 0, 0);  // the upright bar, in column 9
    key(KeyEvent.VK_DOWN);
    // At level 3 the expected 1230 is 4 rows at 300 apiece plus 30.
    assertEquals(4 * 300 + 30, get("score"));
    assertEquals(4, get("linesDone"));
    // The stone in row 15 falls four rows, to row 19, once the rows under it are cleared.
    assertEquals(1, board()[19][0]);
    for (int row = 15; row < 19; row++) assertEquals(0, board()[row][0]);
    assertEquals(0, get("fallingPieceY"));
  }

  @Test
  public void tenRowsRaiseTheLevelAndPastFiftyTheGameEnds() throws Exception {
    play();
    set("linesDone", 9);
    // The square at x 3 fills the gaps at columns 4 and 5, clearing one row; lines done go from 9
    // to 10, so the level rises to 2 and the count restarts at 0.
    fill(19, 4, 5);
    piece(4, 3, 0, 0);
    key(KeyEvent.VK_DOWN);
    assertEquals(2, get("level"));
    assertEquals(0, get("linesDone"));
    set("level", 50);
    set("linesDone", 9);
    fill(19, 4, 5);
    piece(4, 3, 0, 0);
    key(KeyEvent.VK_DOWN);
    assertEquals(50, get("level"));
    assertEquals(false, get("isPlaying"));
  }

  @Test
  public void noRoomEndsTheGameKeepsTheBestScoreAndDimsTheBoard() throws Exception {
    play();
    int lit = paint().getRGB(100, 200);
    set("score", 1000);
    // With rows 0 and 1 full there is no room for a piece, so the next tick ends the game.
    fill(0);
    fill(1);
    tick();
    assertEquals(false, get("isPlaying"));
    assertEquals(true, get("paused"));
    assertEquals(1010, get("bestScore"));
    assertNotEquals(lit, paint().getRGB(100, 200));
    key(KeyEvent.VK_SPACE);
    assertEquals(true, get("isPlaying"));
    fill(0);
    fill(1);
    // The second game ends with a lower score, so the best score stays at 1010.
    tick();
    assertEquals(1010, get("bestScore"));
  }

  @Test
  public void nTogglesTheNextPieceOnlyWhilePlaying() throws Exception {
    start();
    // Before a game starts, N leaves the preview hidden.
    key(KeyEvent.VK_N);
    assertEquals(false, get("isNextShowed"));
    stopTimer();
    key(KeyEvent.VK_SPACE);
    set("nextPieceId", 4);
    key(KeyEvent.VK_N);
    // This pixel lies in the preview box and takes the color drawn for piece 4.
    assertEquals(0xEE7700, paint().getRGB(285, 285) & 0xFFFFFF);
    key(KeyEvent.VK_N);
    assertEquals(false, get("isNextShowed"));
  }

  @Test
  public void hTogglesTheHelpBoxBeforeAndDuringAGame() throws Exception {
    play();
    int plain = paint().getRGB(70, 100);
    key(KeyEvent.VK_H);
    assertNotEquals(plain, paint().getRGB(70, 100));
    set("isPlaying", false);
    // Outside a game, H toggles again, hiding the box shown during play.
    key(KeyEvent.VK_H);
    assertEquals(false, get("isHelpShowing"));
  }

  @Test
  public void aClickOnlyOnTheLinkOpensTheSiteInANewWindow() throws Exception {
    start();
    // Paints once before any click, as the host would.
    paint();
    t.mouseClicked(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 100, 415, 1, false));
    assertTrue(shown.isEmpty());
    // Both clicks are at height 415; only the one at x 250 falls on the link.
    t.mouseClicked(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 250, 415, 1, false));
    assertEquals(1, shown.size());
    assertTrue(shown.get(0)[0].toString().startsWith("http://www.games.example/"));
    // The target "_blank" asks the host to open a new window.
    assertEquals("_blank", shown.get(0)[1]);
  }

  @Test
  public void appletInfoIsTheCopyrightLine() throws Exception {
    start();
    assertTrue(t.getAppletInfo().startsWith("Copyright (c) 2002"));
  }

  @Test
  public void destroyStopsTheTimer() throws Exception {
    start();
    Thread timer = (Thread) get("timerThread");
    t.destroy();
    // Waits up to two seconds for the timer to end after destroy.
    timer.join(2000);
    assertFalse(timer.isAlive());
  }
}
