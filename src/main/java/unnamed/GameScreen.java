/*
 * Runs every game menu on one full-screen canvas: splash, main menu, activation and sync menus,
 * dog stats, online ranking, level choice, a mailbox and a dog picker, each chosen by the static
 * screenMode and reset through enterMode. Key presses change cursor and subState, and paint draws
 * the current mode from those two values plus layout fields that both enterMode and paint set.
 * Network jobs run on a new thread whose job is picked by the task field before start; run
 * dispatches to a request method that posts through QDogMIDlet, parses the reply byte by byte on
 * '|', '^', '$' and '~' markers, and sets subState for paint. Player, dog and score data are read
 * and written by slot number through HighScoreStore, and release clears the singleton before
 * another screen takes over.
 */
package unnamed;

import QDog.QDogMIDlet;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * At most one canvas is kept, in instance; the private constructor is reached only through
 * getScreen and getScreenWithDogs.
 */
public final class GameScreen extends FullCanvas implements Runnable {
  /**
   * Static so the star animation thread in run sees a mode change and stops; enterMode is its only
   * writer in this class.
   */
  public static int screenMode;
  /**
   * 0 shows the first splash image and 1 the second; the splash thread in run advances it.
   */
  public int splashStep = 0;
  /**
   * Highlighted row, whose range depends on mode and subState: 0–4 on the main menu, 0–5 on level
   * select, and 0 to mailCount in mail management, where mailCount itself is the send entry.
   */
  private int cursor;
  /**
   * Phase within a mode, with a different meaning per mode; worker threads usually set it and
   * paint reads it.
   */
  private int subState;
  /**
   * Index 0–2 into starPositions of the star drawn highlighted, advanced every 500 ms by the
   * animation loop.
   */
  private int starFrame;
  private Thread worker;
  /**
   * Job for the next thread started on this Runnable; it must be set before start, because run
   * reads it once to pick its branch.
   */
  private int task = 0;
  /**
   * Sent to the server in the upload tail.
   */
  public static String version = "3.1.12";
  /**
   * Text origin and row spacing; enterMode sets them per mode, paint overwrites them for modes 1,
   * 2 and 6, and scroll moves textY in mode 3.
   */
  private int textX;
  private int textY;
  private int lineHeight;
  /**
   * True while an activation or upload thread runs; keyPressed drops every key in modes 1 and 2
   * until that thread clears it.
   */
  private boolean busy = false;
  /**
   * Holds the '|' fields of the latest reply: three from activation or five names from the
   * ranking.
   */
  private StringBuffer[] columns;
  /**
   * Ten '^' values from the ranking reply; paint draws value i right-aligned on row i and value
   * i+5 before the name.
   */
  private StringBuffer[] rankValues;
  /**
   * True when the upload went out with 'new' instead of a stored dog id, so the id in the reply
   * must be stored.
   */
  private boolean newDog;
  /**
   * Up to five names and 21 values parsed from the upload reply.
   */
  private StringBuffer[] resultNames;
  private StringBuffer[] resultValues;
  /**
   * Mails currently listed; it drops by one for each mail marked for deletion.
   */
  private int mailCount = 0;
  /**
   * Parallel arrays of up to 20 mails, where index k in each belongs to the same mail.
   */
  private StringBuffer[] mailTitles;
  private StringBuffer[] mailBodies;
  private StringBuffer[] mailIds;
  /**
   * Number of ids queued in deleteIds; a successful delete or a new fetch resets it to 0.
   */
  private int deleteCount;
  private StringBuffer[] deleteIds;
  /**
   * Device score for the ranking's game mode, shown under the list.
   */
  private int localScore;
  private String currentUser;
  /**
   * Attributes, skill levels, skill experience and attribute caps for the stats screen, all filled
   * by loadDogStats.
   */
  private int[] attributes;
  private int[] skills;
  private int[] experience;
  private int[] maxAttributes;
  private String userId;
  private String password;
  private String dogName;
  private int dogSex;
  private int dogId;
  /**
   * Top-left corner of each 9×9 star on the title art.
   */
  private final int[][] starPositions = {
    {
      33, 8
    }, {
      13, 18
    }, {
      108, 116
    }
  };
  /**
   * Dogs offered on the picker screen, each cast to MailEntry; static because getScreenWithDogs
   * fills it before an instance may exist.
   */
  private static Vector dogList;
  /**
   * Cursor index of the create-new-dog entry: the dog count capped at 5.
   */
  private int lastDogIndex = 0;
  public Image gameImage;
  public Image postImage;
  public Image skillImage;
  public Image starImage;
  public Image firstImage;
  public Image boxImage;
  /**
   * Singleton reference; while it is null, the next getScreen call builds a new canvas in the mode
   * passed.
   */
  public static Displayable instance;

  /**
   * Loads the images most modes share; a failed load leaves that field null, and drawing it later
   * throws, which paint's outer catch turns into a cut-short frame.
   */
  private void loadImages() {
    try {
      this.gameImage = Image.createImage("/images/ui/gameg.png");
      this.postImage = Image.createImage("/images/ui/postscreen.png");
      this.skillImage = Image.createImage("/images/ui/skill.png");
      this.starImage = Image.createImage("/images/ui/stars.png");
    } catch (Exception e) {}
  }

  /**
   * Clears the singleton and every large field so the heap can be reclaimed before the caller
   * shows another Displayable; the next getScreen call then builds a new canvas.
   */
  private void release() {
    instance = null;
    try {
      if (this.worker != null)
        this.worker.wait();
      this.worker = null;
    } catch (Exception e) {}
    this.gameImage = null;
    this.postImage = null;
    this.skillImage = null;
    this.starImage = null;

    this.columns = null;
    this.rankValues = null;
    this.resultNames = null;
    this.resultValues = null;
    this.mailTitles = null;
    this.mailBodies = null;
    this.mailIds = null;
    this.deleteIds = null;

    this.currentUser = null;
    this.userId = null;
    this.password = null;
    this.dogName = null;

    // Clearing the static list too means a later picker only shows dogs passed in again through
    // getScreenWithDogs.
    dogList = null;
    System.gc();
  }

  /**
   * Splash images load only for mode 8, since only the splash draws them, and run drops them when
   * it moves on to the main menu.
   */
  private GameScreen(int mode) {
    if (mode == 8) {
      this.splashStep = 0;
      try {
        this.firstImage = Image.createImage("/images/ui/first.png");
        this.boxImage = Image.createImage("/images/ui/box.png");
      } catch (Exception e) {}
    }
    loadImages();
    enterMode(mode);
  }

  /**
   * Returns the existing canvas if there is one; in that case mode is ignored and the screen stays
   * in its current mode.
   */
  public static Displayable getScreen(int mode) {
    if (instance == null) {
      instance = new GameScreen(mode);
    }
    System.gc();
    return instance;
  }

  /**
   * Copies the elements into a new list before reusing or creating the canvas, so later changes to
   * the caller's Vector don't reach the picker; lastDogIndex is only recomputed in enterMode(7).
   */
  public static Displayable getScreenWithDogs(int mode, Vector dogs) {
    dogList = new Vector();
    for (int i = 0; i < dogs.size(); i++) {
      dogList.addElement(dogs.elementAt(i));
    }
    if (instance == null) {
      instance = new GameScreen(mode);
    }
    return instance;
  }

  private static void pause(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {}
  }

  /**
   * Sets the mode, resets subState and cursor to 0, applies that mode's layout and starts a worker
   * where needed; modes 1 and 2 need no setup here because paint sets their layout.
   */
  private void enterMode(int mode) {
    screenMode = mode;
    this.subState = 0;
    this.cursor = 0;
    switch (screenMode) {
    case 0:
      this.textX = 42;
      this.textY = 55;
      this.lineHeight = 15;
      this.task = 0;
      this.starFrame = 0;
      // The animation thread keeps running until screenMode leaves 0.
      this.worker = new Thread(this);
      this.worker.start();
      break;
    case 3:
      this.textX = 10;
      this.textY = 52;
      this.lineHeight = 20;
      loadDogStats();
      break;
    case 4:
      this.textY = 42;
      this.lineHeight = 14;
      this.textX = 15;

      // The stored user id is later compared with ranking names to highlight the player's row.
      this.currentUser = HighScoreStore.getName(17);
      // Without stored credentials no request is sent, and subState 3 asks the player to activate
      // first.
      if (isActivated()) {
        this.worker = null;
        this.task = 2;
        this.worker = new Thread(this);
        this.worker.start();
      } else {
        this.subState = 3;
      }
      break;
    case 5:
      this.textX = 51;
      this.textY = 30;
      this.lineHeight = 15;
      break;
    case 6:
      this.textX = 42;
      this.textY = 45;
      this.lineHeight = 16;
      this.subState = 0;
      // Painting before the thread starts puts the downloading text on screen while the request
      // runs.
      repaint();
      serviceRepaints();
      this.task = 4;
      new Thread(this).start();
      break;
    case 7:
      this.textX = 40;
      this.textY = 31;
      this.lineHeight = 15;

      // Example: 3 dogs give lastDogIndex 3, so rows 0–2 are dogs and row 3 creates a new one; 8
      // dogs give 5.
      if (dogList != null)
        this.lastDogIndex = (dogList.size() < 6 ? dogList.size() : 5);
      break;
    case 8:
      // The splash thread shows both images and then calls enterMode(0) itself.
      this.task = 6;
      new Thread(this).start();
      break;
    default:
      break;
    }
  }

  /**
   * Draws the current mode on a 128×128 area from screenMode, subState and cursor; anchor 20 is
   * TOP|LEFT, 24 is TOP|RIGHT and 3 centres an image. Any exception silently ends the rest of the
   * frame.
   */
  public final void paint(Graphics graphics) {
    try {
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

      // Modes 0 and 8 paint their own full background instead.
      if ((screenMode != 0) && (screenMode != 8)) {
        graphics.setColor(94, 229, 254);
        graphics.fillRect(0, 0, 128, 128);
      }

      // Default text colour for the modes that don't pick one.
      graphics.setColor(137, 110, 54);
      switch (screenMode) {
      case 0: {
        graphics.setColor(1, 54, 65);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(this.postImage, 15, 0, 20);
        // stars that are not highlighted use the first frame of the strip
        for (int i = 0; i < 3; i++) {
          if (i != this.starFrame) {
            graphics.setClip(this.starPositions[i][0], this.starPositions[i][1], 9, 9);
            graphics.drawImage(this.starImage, this.starPositions[i][0], this.starPositions[i][1], 20);
          }
        }
        // The highlighted star draws the strip 9 pixels further left under a 9×9 clip, so the
        // strip's second frame shows; starFrame 1 draws the strip from x 4 at the star at (13,
        // 18).
        graphics.setClip(this.starPositions[this.starFrame][0], this.starPositions[this.starFrame][1], 9, 9);
        graphics.drawImage(this.starImage, this.starPositions[this.starFrame][0] - 9, this.starPositions[this.starFrame][1], 20);
        // Clip is restored before the text, or the menu would be cut to the last star.
        graphics.setClip(0, 0, 128, 128);
        // The arrow is right-anchored 5 pixels left of the text on the cursor row; cursor 2 puts
        // it at y 55 + 30 + 1 = 86.
        graphics.drawImage(QDogMIDlet.arrowImage, this.textX - 5, this.textY + this.lineHeight * this.cursor + 1, 24);
        graphics.setColor(255, 255, 255);
        graphics.drawString("Q狗城堡时代", 0, 0, 20);
        String[] items = {
          "开始游戏", "我的Qdog", "游戏帮助", "关于游戏", "退出游戏"
        };
        for (int i = 0; i < 5; i++) {
          graphics.drawString(items[i], this.textX, this.textY + this.lineHeight * i - 2, 20);
        }
        break;
      }
      case 1:
      case 2: {
        graphics.drawImage(this.gameImage, 0, 0, 20);
        // Rows to draw for each subState: 0 menu, 1 working, 2 success, 3 failure; the sync menu
        // raises the first count to 5.
        int[] lineCounts = {
          3, 2, 1, 2
        };

        String[][] texts;
        if (screenMode == 1) {
          texts = new String[][] {
            {
              "体检中心", "激活游戏", "取回已有小狗"
            }, {
              "正在激活", "请稍候..."
            }, {
              "激活成功"
            }, {
              "激活失败！", "请稍后再试。"
            }
          };
          // Layout is set here rather than in enterMode, so it is right every time either mode
          // draws.
          this.textX = 50;
          this.textY = 47;
          this.lineHeight = 20;
        } else {
          texts = new String[][] {
            {
              "体检中心", "上传成绩", "打开邮箱", "取回小狗", "更改名字"
            }, {
              "正在同步", "请稍候..."
            }, {
              "同步成功！"
            }, {
              "同步失败！", "请稍后再试。"
            }
          };
          lineCounts[0] = 5;
          this.textX = 44;
          this.textY = 32;
          this.lineHeight = 19;
        }
        for (int i = 0; i < lineCounts[this.subState]; i++)
          graphics.drawString(texts[this.subState][i], this.textX, this.textY + this.lineHeight * i, 20);
        if (this.subState == 0)
          graphics.drawImage(QDogMIDlet.arrowImage, this.textX - 5, this.textY + this.lineHeight * this.cursor + 1, 24);
        // Success also tells the player where more features can be used.
        if (this.subState == 2) {
          graphics.drawString("使用Q狗更多功能：", 5, 65, 20);
          graphics.drawString("wap: wap.petgame.example", 0, 80, 20);
          graphics.drawString("web: www.petgame.example", 0, 95, 20);
        }
        // Back is hidden while a request runs, matching the busy lock on keys.
        if (this.subState != 1) {
          graphics.drawString("返回", 100, 113, 20);
        }
        if (this.subState == 0) {
          graphics.drawString("确定", 28, 113, 24);
        }
        break;
      }
      case 3: {
        graphics.drawImage(this.skillImage, 60, 5, 20);

        graphics.drawString("返回", 100, 113, 20);

        // Clip spans y 46 to 111, so scrolled lines stay out of the picture above and the labels
        // at y 113.
        graphics.setClip(this.textX - 5, 46, 128 - this.textX + 5, 65);

        // Each skill shows its level, its current experience and the amount needed for the next
        // level, 100 + level² × 20; level 3 gives 100 + 180 = 280.
        String[] lines = {
          "力量:\t" + this.attributes[0],
          "体质:\t" + this.attributes[1],
          "敏捷:\t" + this.attributes[2],
          "智力:\t" + this.attributes[3],
          "跑:  " + this.skills[0] + "  " + this.experience[0] + "/" + (100 + this.skills[0] * this.skills[0] * 20),
          "跳:  " + this.skills[1] + "  " + this.experience[1] + "/" + (100 + this.skills[1] * this.skills[1] * 20),
          "斗:  " + this.skills[2] + "  " + this.experience[2] + "/" + (100 + this.skills[2] * this.skills[2] * 20),
          "抓:  " + this.skills[3] + "  " + this.experience[3] + "/" + (100 + this.skills[3] * this.skills[3] * 20),
          "寻:  " + this.skills[4] + "  " + this.experience[4] + "/" + (100 + this.skills[4] * this.skills[4] * 20),
          "狗ID:  " + this.dogId,
          "狗名:  " + this.dogName,
          "性别:  " + (this.dogSex == 0 ? "公" : "母"),
          "用户ID:" + this.userId,
          "密码:  " + this.password,
          "手机访问WAP站:", "wap.petgame.example",
          "电脑访问WEB站:", "www.petgame.example",
          "使用Q狗全部功能"
        };

        // Row i is drawn at textY + 20·i − 3; scroll keeps textY between −270 and 52, and at −270
        // the last of the 19 rows lands at y 87, inside the clip.
        for (int i = 0; i < lines.length; i++)
          graphics.drawString(lines[i], this.textX, this.textY + this.lineHeight * i - 3, 20);
        break;
      }
      case 4:
        graphics.drawImage(this.gameImage, 0, 0, 20);
        // subState 1 is the result list, 0 connecting, 2 failure, and anything else (3) the
        // not-activated notice.
        if (this.subState == 1) {
          try {
            for (int i = 0; i < 5; i++) {
              graphics.setColor(137, 110, 54);

              // highlight the player's own entry
              if (this.currentUser.equals(this.columns[i].toString())) {
                graphics.setColor(255, 0, 0);
              }

              // Row i shows value i+5 and the name on the left, and value i right-anchored at x
              // 126.
              graphics.drawString(this.rankValues[i + 5].toString() + "   " + this.columns[i].toString(), this.textX, this.textY + this.lineHeight * i, 20);

              graphics.drawString(this.rankValues[i].toString(), 126, this.textY + this.lineHeight * i, 24);
            }
          } catch (Exception e) {}
        } else if (this.subState == 0) {
          graphics.drawString("正在连接", this.textX + 10, 70, 20);
          graphics.drawString("请稍候...", this.textX + 10, 70 + this.lineHeight, 20);
        } else if (this.subState == 2) {
          graphics.drawString("连接失败！", this.textX + 10, 70, 20);
        } else {
          graphics.drawString("请先激活游戏！", this.textX + 6, 70, 20);
        }
        graphics.drawString("返回", 100, 113, 20);
        graphics.drawString("本机:  " + this.localScore, 40, 113, 20);
        break;
      case 5: {
        graphics.drawImage(this.gameImage, 0, 0, 20);
        // The arrow sits at textY + 15·cursor; the selected mode keeps the brown colour and the
        // others are drawn grey.
        graphics.drawImage(QDogMIDlet.arrowImage, this.textX - 5, this.textY + this.lineHeight * this.cursor, 24);
        String[] modes = {
          "云梯", "滚木檑石", "撞城车", "啄木鸟", "飞来的南瓜", "混合模式"
        };
        for (int i = 0; i < 6; i++) {
          if (i != this.cursor) {
            graphics.setColor(186, 186, 186);
          }
          graphics.drawString(modes[i], this.textX, this.textY + this.lineHeight * i - 1, 20);
          graphics.setColor(137, 110, 54);
        }
        graphics.drawString("确定", 28, 113, 24);
        graphics.drawString("返回", 100, 113, 20);
        break;
      }
      case 6:
        graphics.drawImage(this.gameImage, 0, 0, 20);

        // Layout is reset every frame because subState 1 below switches it to the menu layout.
        this.textX = 42;
        this.textY = 45;
        this.lineHeight = 16;

        if (this.subState == 0) {
          graphics.drawString("正在下载", this.textX, 70, 20);
          graphics.drawString("请稍候...", this.textX, 70 + this.lineHeight, 20);
        }

        if (this.subState == 1) {
          this.textX = 50;
          this.textY = 47;
          this.lineHeight = 20;
          graphics.drawImage(QDogMIDlet.arrowImage, this.textX - 5, this.textY + this.lineHeight * this.cursor, 24);
          graphics.drawString("收件箱", this.textX, this.textY + this.lineHeight * 0 - 3, 20);
          graphics.drawString("发件箱", this.textX, this.textY + this.lineHeight * 1 - 3, 20);
          graphics.drawString("管理", this.textX, this.textY + this.lineHeight * 2 - 3, 20);
        } else if (this.subState == 2) {
          // The arrow uses cursor % 5 because one page of five mails is drawn; cursor 7 puts it on
          // the third row.
          graphics.drawImage(QDogMIDlet.arrowImage, this.textX - 5, this.textY + this.lineHeight * (this.cursor % 5) - 2, 24);

          // one page holds five mails
          int start = 5 * (this.cursor / 5);
          // Example: cursor 7 and mailCount 8 give start 5, so mails 5–7 are drawn, numbered 6–8.
          for (int k = start; k < (start + 5 > this.mailCount ? this.mailCount : start + 5); k++)
            try {
              // The parsers store one byte per char, so reading the chars back as ISO-8859-1 bytes
              // restores the raw bytes, and multibyte titles then decode as UTF-8.
              String title = new String(this.mailTitles[k].toString().getBytes("ISO-8859-1"), "UTF-8");
              graphics.drawString(k + 1 + "  " + title, this.textX, this.textY + this.lineHeight * (k % 5) - 3, 20);
            } catch (Exception e) {}
        } else if (this.subState == 3) {
          graphics.drawString("未发现新邮件！", this.textX, 70, 20);
        } else if (this.subState == 4) {
          graphics.drawString("连接错误！", this.textX, 70, 20);
        } else if (this.subState == 5) {
          graphics.drawImage(QDogMIDlet.arrowImage, this.textX - 5, this.textY + this.lineHeight * (this.cursor % 5) - 2, 24);
          int start = 5 * (this.cursor / 5);
          int k;
          for (k = start; k < (start + 5 > this.mailCount ? this.mailCount : start + 5); k++)
            try {
              String title = new String(this.mailTitles[k].toString().getBytes("ISO-8859-1"), "UTF-8");
              graphics.drawString(k + 1 + "  " + title, this.textX, this.textY + this.lineHeight * (k % 5) - 3, 20);
            } catch (Exception e) {}
          // The send entry appears only on the last page, on the row after the last mail; with 7
          // mails the last page starts at 5, and the entry sits on row 2.
          if (this.cursor >= this.mailCount / 5 * 5) {
            graphics.drawString("上传全部操作", this.textX, this.textY + this.lineHeight * (k % 5) - 3, 20);
          }
          graphics.drawString("删除", 2, 113, 20);
        } else if (this.subState == 6) {
          graphics.drawString("正在删除", this.textX, 70, 20);
          graphics.drawString("请稍候...", this.textX, 70 + this.lineHeight, 20);
        } else if (this.subState == 7) {
          graphics.drawString("删除成功", this.textX, 70, 20);
        } else if (this.subState == 8) {
          graphics.drawString("删除失败", this.textX, 70, 20);
        }
        // OK is drawn only where FIRE opens something; the management list draws its own delete
        // label.
        if ((this.subState == 1) || (this.subState == 2)) {
          graphics.drawString("确定", 28, 113, 24);
        }

        // During the download, back is neither drawn nor handled.
        if (this.subState != 0)
          graphics.drawString("返回", 100, 113, 20);
        break;
      case 7: {
        graphics.drawImage(this.gameImage, 0, 0, 20);
        int i = 0;
        if (this.subState == 0) {
          graphics.drawImage(QDogMIDlet.arrowImage, this.textX - 5, this.textY + this.lineHeight * this.cursor, 24);
          if (dogList != null) {
            // Rows 0 to size−1 list the dogs, and the entry after the loop creates a new dog; with
            // no list, that entry alone sits on row 0.
            for (i = 0; i < dogList.size(); i++) {
              MailEntry entry = (MailEntry) dogList.elementAt(i);
              graphics.drawString(i + 1 + "  " + entry.name, this.textX, this.textY + this.lineHeight * i - 3, 20);
            }
          }
          graphics.drawString(i + 1 + "  " + "创建新狗", this.textX, this.textY + this.lineHeight * i - 3, 20);
          graphics.drawString("确定", 28, 113, 24);
        } else {
          graphics.drawString("设置成功！", this.textX, 70, 20);
        }
        graphics.drawString("返回", 100, 113, 20);
        break;
      }
      case 8:
        // Fills white (0xFFFFFF), then centres the splash image at (64, 64).
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        if (this.splashStep == 0) {
          graphics.drawImage(this.firstImage, 64, 64, 3);
          break;
        }
        if (this.splashStep == 1) {
          graphics.drawImage(this.boxImage, 64, 64, 3);
        }
        break;
      default:
        break;
      }
    } catch (Exception e) {}
  }

  /**
   * True only when both user id (slot 17) and password (slot 18) are stored and non-empty;
   * activate writes both after a successful reply.
   */
  public static boolean isActivated() {
    String user = HighScoreStore.getName(17);
    String pass = HighScoreStore.getName(18);
    return (user != null) && (pass != null) && (user.length() > 0) && (pass.length() > 0);
  }

  /**
   * Dispatches on task, read once when the thread starts; every network branch runs off the event
   * thread and reports back through subState and repaint.
   */
  public final void run() {
    switch (this.task) {
    case 0:
      // The loop rereads the static screenMode on each pass, so leaving the main menu stops the
      // animation within about 500 ms.
      while (screenMode == 0) {
        repaint();
        pause(500);
        System.gc();
        // Cycles 0, 1, 2 so each star is highlighted in turn.
        this.starFrame = ((this.starFrame + 1) % 3);
      }
      break;
    case 1:
      activate();
      break;
    case 2:
      fetchRanking();
      break;
    case 3:
      uploadScores();
      break;
    case 4:
      fetchMail();
      break;
    case 5:
      deleteMail();
      break;
    case 6:
      try {
        this.splashStep = 0;
        repaint();
        Thread.sleep(2000L);
        this.splashStep = 1;
        repaint();
        Thread.sleep(2000L);
        // Splash images are dropped before the main menu starts its own thread.
        this.firstImage = null;
        this.boxImage = null;
        enterMode(0);
      } catch (Exception e) {}
      break;
    default:
      break;
    }
  }

  /**
   * -6 and -7 are the FullCanvas left and right soft keys.
   */
  public final void keyPressed(int keyCode) {
    // Each mode handles its own keys; most branches end in repaint, so cursor and subState changes
    // show at once.
    switch (screenMode) {
    case 0:
      switch (keyCode) {
      case -6:
        selectMainMenu();
        break;
      default:
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
          // Adding 4 before % 5 moves up with wrap-around: cursor 0 becomes 4.
          this.cursor = ((this.cursor + 4) % 5);
          break;
        case Canvas.DOWN:
          this.cursor = (++this.cursor % 5);
          break;
        case Canvas.FIRE:
          selectMainMenu();
          break;
        default:
          break;
        }
        break;
      }

      repaint();
      break;
    case 1:
      // Keys are dropped while activation runs.
      if (this.busy) return;
      switch (keyCode) {
      case -7:
      case Canvas.KEY_NUM0:
        enterMode(0);
        break;
      case -6:
        selectActivateMenu();
        break;
      default:
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
          if (this.subState == 0)
            this.cursor = ((this.cursor + 2) % 3);
          break;
        case Canvas.DOWN:
          if (this.subState == 0)
            this.cursor = (++this.cursor % 3);
          break;
        case Canvas.FIRE:
          selectActivateMenu();
          break;
        default:
          break;
        }
        break;
      }

      repaint();
      break;
    case 2:
      if (this.busy) return;
      switch (keyCode) {
      case -7:
      case Canvas.KEY_NUM0:
        // Back from the sync menu goes to the main menu, and from a result screen returns to the
        // sync menu.
        if (this.subState == 0) {
          this.busy = false;
          enterMode(0);
        } else {
          this.subState = 0;
        }
        break;
      case -6:
        selectSyncMenu();
        break;
      default:
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
          if (this.subState == 0)
            this.cursor = ((this.cursor + 4) % 5);
          break;
        case Canvas.DOWN:
          if (this.subState == 0)
            this.cursor = (++this.cursor % 5);
          break;
        case Canvas.FIRE:
          selectSyncMenu();
          break;
        default:
          break;
        }
        break;
      }

      repaint();
      break;
    case 3:
      switch (keyCode) {
      case -7:
      case Canvas.KEY_NUM0:
        if (isActivated()) {
          // Slot 36 holds score 1 once selectDog has stored a dog name there; without it the
          // player goes to InputForm(3, 0), the same form the picker's create entry opens.
          int hasDog = HighScoreStore.getScore(36);
          if (hasDog != 1) {
            release();

            InputForm form = new InputForm(3, 0);
            Display.getDisplay(QDogMIDlet.instance).setCurrent(form);
          } else {
            enterMode(2);
          }
        } else {
          enterMode(1);
        }
        break;
      default:
        scroll(keyCode);
        break;
      }

      repaint();
      break;
    case 4:
      switch (keyCode) {
      case -7:
      case Canvas.KEY_NUM0:
        // Ranking returns to MenuCanvas rather than to this class's main menu.
        release();
        Display.getDisplay(QDogMIDlet.instance).setCurrent(MenuCanvas.getInstance());
        break;
      default:
        break;
      }

      repaint();
      break;
    case 5:
      Displayable next;
      switch (keyCode) {
      case -7:
      case Canvas.KEY_NUM0:
        enterMode(0);
        break;
      case -6:
        // The cursor, 0–5, goes to MenuCanvas.openMode before release, so the next screen is built
        // first.
        if ((this.cursor >= 0) && (this.cursor <= 5)) {
          next = MenuCanvas.openMode(this.cursor);
          release();
          Display.getDisplay(QDogMIDlet.instance).setCurrent(next);
        }
        break;
      default:
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
          this.cursor = ((this.cursor + 5) % 6);
          break;
        case Canvas.DOWN:
          this.cursor = (++this.cursor % 6);
          break;
        case Canvas.FIRE:
          if ((this.cursor >= 0) && (this.cursor <= 5)) {
            next = MenuCanvas.openMode(this.cursor);
            release();
            Display.getDisplay(QDogMIDlet.instance).setCurrent(next);
          }
          break;
        default:
          break;
        }
        break;
      }

      repaint();
      break;
    case 6:
      switch (keyCode) {
      case -7:
      case Canvas.KEY_NUM0:
        // Back is ignored during the download, on the connection-error screen, which moves on by
        // itself, and during deletion.
        if ((this.subState == 0) || (this.subState == 4) || (this.subState == 6)) {
          return;
        }
        // The lists, the empty-mailbox notice and the deleted notice return to the mailbox menu;
        // the menu itself and the delete failure leave to the sync screen.
        if ((this.subState == 2) || (this.subState == 3) || (this.subState == 5) || (this.subState == 7)) {
          this.subState = 1;
          this.cursor = 0;
        } else {
          enterMode(2);
        }
        break;
      case -6:
        selectMail();
        break;
      default:
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
          if (this.subState == 1)
            this.cursor = ((this.cursor + 2) % 3);
          if (this.subState == 2)
            this.cursor = ((this.cursor + this.mailCount - 1) % this.mailCount);
          // Management has mailCount + 1 entries including send; with 4 mails, UP from 0 lands on
          // 4, the send entry.
          if (this.subState == 5)
            this.cursor = ((this.cursor + this.mailCount) % (this.mailCount + 1));
          break;
        case Canvas.DOWN:
          if (this.subState == 1)
            this.cursor = (++this.cursor % 3);
          if (this.subState == 2)
            this.cursor = (++this.cursor % this.mailCount);
          if (this.subState == 5)
            this.cursor = (++this.cursor % (this.mailCount + 1));
          break;
        case Canvas.FIRE:
          selectMail();
          break;
        default:
          break;
        }
        break;
      }

      repaint();
      break;
    case 7:
      switch (keyCode) {
      case -7:
      case Canvas.KEY_NUM0:
        enterMode(0);
        break;
      case -6:
        selectDog();
        break;
      default:
        switch (getGameAction(keyCode)) {
        case -6:
        case Canvas.FIRE:
          selectDog();
          break;
        case Canvas.UP:
          if (this.subState == 0) {
            // The cursor ranges from 0 to lastDogIndex inclusive and wraps at both ends.
            if (this.cursor <= 0)
              this.cursor = this.lastDogIndex;
            else {
              this.cursor -= 1;
            }
          }
          break;
        case Canvas.DOWN:
          if (this.subState == 0) {
            if (this.cursor >= this.lastDogIndex)
              this.cursor = 0;
            else {
              this.cursor += 1;
            }
          }
          break;
        default:
          break;
        }
        break;
      }

      repaint();
      break;
    default:
      break;
    }
    System.gc();
  }

  /**
   * Only the stats list responds to repeats, so holding a direction keeps scrolling.
   */
  public final void keyRepeated(int keyCode) {
    if (screenMode == 3) {
      scroll(keyCode);
    }
  }

  /**
   * Moves the stats list 10 pixels per press, with textY kept between 52 at the top and −270 at
   * the bottom; at a limit it only repaints. serviceRepaints makes each repeated step draw.
   */
  private void scroll(int keyCode) {
    switch (getGameAction(keyCode)) {
    case Canvas.UP:
      if (this.textY >= 52) {
        repaint();
        return;
      }
      this.textY += 10;
      break;
    case Canvas.DOWN:
      if (this.textY <= -270) {
        repaint();
        return;
      }
      this.textY -= 10;
      break;
    default:
      break;
    }

    repaint();
    serviceRepaints();

    System.gc();
  }

  /**
   * Acts only in the menu phase; in any other subState, FIRE does nothing.
   */
  private void selectActivateMenu() {
    switch (this.subState) {
    case 0:
      switch (this.cursor) {
      case 0:
        enterMode(3);
        return;
      case 1:
        // busy is set before the thread starts so no key can start activation twice; activate
        // clears it.
        this.busy = true;
        this.subState = 1;
        repaint();
        this.task = 1;
        this.worker = new Thread(this);
        this.worker.start();
        return;
      case 2:
        this.subState = 0;
        this.busy = false;
        release();
        Display.getDisplay(QDogMIDlet.instance).setCurrent(new InputForm(2, 0));
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  /**
   * Row 1 leads to the sync menu only when the game is activated and a dog is stored, otherwise to
   * the activation menu or the new-dog form.
   */
  private void selectMainMenu() {
    switch (this.cursor) {
    case 0:
      enterMode(5);
      break;
    case 1:
      if (isActivated()) {
        int hasDog = HighScoreStore.getScore(36);
        if (hasDog != 1) {
          release();

          InputForm form = new InputForm(3, 0);
          Display.getDisplay(QDogMIDlet.instance).setCurrent(form);
        } else {
          enterMode(2);
        }
      } else {
        enterMode(1);
      }
      break;
    case 2:
      Display.getDisplay(QDogMIDlet.instance).setCurrent(new InputForm(4, 6));
      break;
    case 3:
      Display.getDisplay(QDogMIDlet.instance).setCurrent(new InputForm(4, 7));
      break;
    case 4:
      // Resources are released before the app exits.
      release();
      QDogMIDlet.exitApp();
      break;
    }

    repaint();
  }

  /**
   * Posts a fixed 'new' request through InputForm.transformParam; on success it stores the first
   * two reply fields in slots 17 and 18, which makes isActivated true, and the default dog type in
   * slot 25.
   */
  private void activate() {
    String encoded = InputForm.transformParam("2|1|new$");
    String param = "param=" + encoded;
    InputStream stream = null;
    try {
      stream = QDogMIDlet.postRequest(param);

      if (parseActivation(stream)) {
        HighScoreStore.recordScore(17, 1, this.columns[0].toString());
        HighScoreStore.recordScore(18, 1, this.columns[1].toString());
        HighScoreStore.recordScore(25, QDogMIDlet.defaultDogType, "dogtype");

        this.subState = 2;
      } else {
        this.subState = 3;
      }
    } catch (Exception e) {
      this.subState = 3;
    } finally {
      try {
        if (stream != null)
          stream.close();
      } catch (IOException e) {}
    }
    repaint();
    // Cleared last, so keys stay locked until the result state is set.
    this.busy = false;
  }

  // '~' marks a failure, '|' starts a field, '$' ends the reply
  private boolean parseActivation(InputStream stream) throws Exception {
    int field = 0;
    boolean inField = false;

    this.columns = new StringBuffer[3];
    for (int i = 0; i < 3; i++) {
      this.columns[i] = new StringBuffer();
    }

    int read;
    while ((read = stream.read()) != -1) {
      if (read == 126) {
        return false;
      }
      // '$' ends the reply only inside a field, so one before the first '|' is skipped.
      if ((field > 3) || (inField && (read == 36))) {
        break;
      }
      if (read == 124) {
        field += 1;
        inField = true;
        continue;
      }
      if (read == 10) {
        inField = false;
        continue;
      }
      if (inField && (field < 4) && (field > 0))
        this.columns[field - 1].append((char) read);
    }
    if (field > 0) {
      return true;
    }
    return false;
  }

  /**
   * Asks for the ranking of MenuCanvas.menuMode with the stored user id; on success the list shows
   * together with the device's own score for that mode.
   */
  private void fetchRanking() {
    InputStream stream = null;
    String encoded = InputForm.transformParam("3|6|" + MenuCanvas.menuMode + "|" + this.currentUser + "$");
    String param = "param=" + encoded;
    try {
      stream = QDogMIDlet.postRequest(param);

      if (parseRanking(stream)) {
        this.subState = 1;
        this.localScore = HighScoreStore.getScore(MenuCanvas.menuMode);
      } else {
        this.subState = 2;
      }
    } catch (Exception e) {
      this.subState = 2;
    } finally {
      try {
        if (stream != null)
          stream.close();
      } catch (IOException e) {}
    }
    repaint();
  }

  // '|' starts a name field, '^' starts a value field
  private boolean parseRanking(InputStream stream) throws Exception {
    int field = 0;
    int valueField = 0;
    boolean inField = false;
    boolean inValue = false;
    this.columns = new StringBuffer[5];
    this.rankValues = new StringBuffer[10];
    for (int i = 0; i < 5; i++) {
      this.columns[i] = new StringBuffer();
      this.rankValues[i] = new StringBuffer();
    }

    this.rankValues[5] = new StringBuffer();
    this.rankValues[6] = new StringBuffer();
    this.rankValues[7] = new StringBuffer();
    this.rankValues[8] = new StringBuffer();
    this.rankValues[9] = new StringBuffer();

    int read;
    while ((read = stream.read()) != -1) {
      if (read == 126) {
        return false;
      }
      // Stops once more fields arrive than the arrays hold.
      if ((field > 5) || (valueField > 10))
        break;
      if ((read == 10) || (read == 32)) {
        inField = false;
        inValue = false;
        continue;
      }
      if ((inField || inValue) && (read == 36))
        break;
      if (read == 124) {
        field += 1;
        inField = true;
        continue;
      }
      if (read == 94) {
        inField = false;
        valueField += 1;
        inValue = true;
        continue;
      }
      if (inField && (field < 6) && (field > 0)) {
        this.columns[field - 1].append((char) read);
        continue;
      }
      if (inValue && (valueField < 11) && (valueField > 0))
        this.rankValues[valueField - 1].append((char) read);
    }
    return true;
  }

  /**
   * Reads the dog from the store: attributes from slots 13–16, skills 8–12, experience 26–30, caps
   * 39–42, plus credentials, name, sex and id. Each attribute is clamped to between 0 and its cap,
   * so a cap of 50 turns a stored 70 into 50.
   */
  private void loadDogStats() {
    this.attributes = new int[4];
    this.skills = new int[5];
    this.experience = new int[5];
    this.maxAttributes = new int[4];

    for (int i = 0; i < 5; i++) {
      // Only four attribute slots exist, so the fifth pass loads skill and experience alone.
      if (i != 4)
        this.attributes[i] = HighScoreStore.getScore(13 + i);
      this.skills[i] = HighScoreStore.getScore(8 + i);
      this.experience[i] = HighScoreStore.getScore(26 + i);
    }

    this.userId = HighScoreStore.getName(17);
    this.password = HighScoreStore.getName(18);

    this.dogName = HighScoreStore.getName(36);
    this.dogSex = HighScoreStore.getScore(37);
    this.dogId = HighScoreStore.getScore(38);

    this.maxAttributes[0] = HighScoreStore.getScore(39);
    this.maxAttributes[1] = HighScoreStore.getScore(40);
    this.maxAttributes[2] = HighScoreStore.getScore(41);
    this.maxAttributes[3] = HighScoreStore.getScore(42);

    for (int i = 0; i < 4; i++) {
      if (this.attributes[i] < 0)
        this.attributes[i] = 0;
      else if (this.attributes[i] > this.maxAttributes[i])
        this.attributes[i] = this.maxAttributes[i];
    }
    repaint();
  }

  /**
   * Menu rows are stats, upload, mailbox, retrieve dog and rename; only the menu phase reacts.
   */
  private void selectSyncMenu() {
    switch (this.subState) {
    case 0:
      switch (this.cursor) {
      case 0:
        enterMode(3);
        return;
      case 1:
        this.busy = true;
        this.subState = 1;
        repaint();
        // serviceRepaints forces the syncing text onto the screen before the thread starts.
        serviceRepaints();
        this.task = 3;
        new Thread(this).start();
        return;
      case 2:
        this.subState = 0;
        this.busy = false;
        enterMode(6);
        return;
      case 3:
        this.subState = 0;
        this.busy = false;
        release();
        Display.getDisplay(QDogMIDlet.instance).setCurrent(new InputForm(2, 0));
        return;
      case 4:
        this.subState = 0;
        this.busy = false;
        release();
        Display.getDisplay(QDogMIDlet.instance).setCurrent(new InputForm(5, 0));
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  /**
   * Builds the sync request from store slots and posts it; on success it merges the reply into the
   * store, adding five values to slots 19–23, overwriting attributes, skills and experience, and
   * zeroing slots 31–35. Any exception, including a reply field that is not a number, sets
   * subState 3, and writes after the failing one are skipped.
   */
  private void uploadScores() {
    int[] values = new int[21];

    InputStream stream = null;
    try {
      values[0] = 3;
      // Attributes go out as slots 13, 15, 16, 14, the same order the caps use in the tail (39,
      // 41, 42, 40).
      values[1] = HighScoreStore.getScore(13);
      values[2] = HighScoreStore.getScore(15);
      values[3] = HighScoreStore.getScore(16);
      values[4] = HighScoreStore.getScore(14);
      values[5] = HighScoreStore.getScore(8);
      values[6] = HighScoreStore.getScore(9);
      values[7] = HighScoreStore.getScore(10);
      values[8] = HighScoreStore.getScore(11);
      values[9] = HighScoreStore.getScore(12);
      values[10] = HighScoreStore.getScore(0);
      values[11] = HighScoreStore.getScore(1);
      values[12] = HighScoreStore.getScore(2);
      values[13] = HighScoreStore.getScore(3);
      values[14] = HighScoreStore.getScore(4);
      values[15] = HighScoreStore.getScore(5);
      values[16] = HighScoreStore.getScore(31);
      values[17] = HighScoreStore.getScore(32);
      values[18] = HighScoreStore.getScore(33);
      values[19] = HighScoreStore.getScore(34);
      values[20] = HighScoreStore.getScore(35);

      String user = HighScoreStore.getName(17);
      String pass = HighScoreStore.getName(18);

      String stats = "29|" + values[0];
      for (int i = 1; i < 21; i++)
        stats = stats + "|" + values[i];
      String request = stats + "|" + user;
      request = request + "|" + pass;
      int storedDogId = HighScoreStore.getScore(38);
      // A dog without a stored id is sent as 'new', and the id from the reply is stored
      // afterwards.
      if (storedDogId <= 0) {
        this.newDog = true;
        request = request + "|new";
      } else {
        this.newDog = false;
        request = request + "|" + storedDogId;
      }
      System.out.println("");
      System.out.print(stats);

      String encodedRequest = InputForm.transformParam(request);

      String dogName = HighScoreStore.getName(36);

      System.out.print("|" + dogName);
      // letters and digits stay, everything else is sent as %XX bytes of its UTF-8 form
      String encodedName = "";
      // Example: the name 'Rex 2' keeps R, e, x and 2 and sends the space as %20; Chinese
      // characters go out byte by byte from their UTF-8 form.
      for (int i = 0; i < dogName.length(); i++) {
        char c = dogName.charAt(i);

        if ((!Character.isDigit(c)) && (!Character.isLowerCase(c)) && (!Character.isUpperCase(c))) {
          encodedName = encodedName + urlEncode(String.valueOf(c).getBytes("UTF-8"));
        } else {
          encodedName = encodedName + c;
        }
      }

      // The encoded dog name is placed between the transformed head and tail, wrapped in marker
      // text, so it does not pass through transformParam.
      String head = encodedRequest + "yG^O^D" + encodedName + "G^O^D";

      // Tail: dog sex, client version, four attribute caps and three zeros; '$' is added before
      // transforming.
      String tail = "|" + HighScoreStore.getScore(37);
      tail = tail + "|" + version;
      tail = tail + "|" + HighScoreStore.getScore(39);
      tail = tail + "|" + HighScoreStore.getScore(41);
      tail = tail + "|" + HighScoreStore.getScore(42);
      tail = tail + "|" + HighScoreStore.getScore(40);
      tail = tail + "|" + "0";
      tail = tail + "|" + "0";
      tail = tail + "|" + "0";
      System.out.println(tail);

      String encodedTail = InputForm.transformParam(tail + "$");
      String param = "param=" + head + encodedTail;
      stream = QDogMIDlet.postRequest(param);

      if (parseUpload(stream)) {
        // Reply values 0–4 are added to what slots 19–23 already hold, and each slot's name
        // becomes the matching '|' field.
        HighScoreStore.recordScore(19, Integer.parseInt(this.resultValues[0].toString()) + HighScoreStore.getScore(19), this.resultNames[0].toString());
        HighScoreStore.recordScore(20, Integer.parseInt(this.resultValues[1].toString()) + HighScoreStore.getScore(20), this.resultNames[1].toString());
        HighScoreStore.recordScore(21, Integer.parseInt(this.resultValues[2].toString()) + HighScoreStore.getScore(21), this.resultNames[2].toString());
        HighScoreStore.recordScore(22, Integer.parseInt(this.resultValues[3].toString()) + HighScoreStore.getScore(22), this.resultNames[3].toString());
        HighScoreStore.recordScore(23, Integer.parseInt(this.resultValues[4].toString()) + HighScoreStore.getScore(23), this.resultNames[4].toString());

        if (this.newDog) {
          // Value 6 becomes the dog id, but only for a new dog.
          HighScoreStore.recordScore(38, Integer.parseInt(this.resultValues[6].toString()), "dogid");
        }

        for (int i = 0; i < 4; i++) {
          HighScoreStore.recordScore(13 + i, Integer.parseInt(this.resultValues[7 + i].toString()), "attribute");
        }

        for (int i = 0; i < 5; i++) {
          HighScoreStore.recordScore(8 + i, Integer.parseInt(this.resultValues[11 + i].toString()), "skill");
        }

        for (int i = 0; i < 5; i++) {
          HighScoreStore.recordScore(26 + i, Integer.parseInt(this.resultValues[16 + i].toString()), "exp");
        }

        // Slots 31–35 were sent as values 16–20 and are cleared once the server has accepted them,
        // so they are not sent again.
        for (int i = 31; i < 36; i++) {
          HighScoreStore.recordScore(i, 0, "skillAdd");
        }

        this.subState = 2;
      } else {
        this.subState = 3;
      }
    } catch (Exception e) {
      this.subState = 3;
    } finally {
      try {
        if (stream != null)
          stream.close();
      } catch (IOException e) {}
    }
    repaint();
    serviceRepaints();

    // Unlocks keys only after the result state has been drawn.
    this.busy = false;
  }

  /**
   * Same marker scheme as parseRanking, except that only newlines close a field, so spaces stay in
   * values; up to five names and 21 values are kept. Every byte is echoed to standard output as it
   * arrives.
   */
  private boolean parseUpload(InputStream stream) throws Exception {
    int field = 0;
    int valueField = 0;
    boolean inField = false;
    boolean inValue = false;
    this.resultNames = new StringBuffer[5];
    for (int i = 0; i < 5; i++) {
      this.resultNames[i] = new StringBuffer();
    }
    this.resultValues = new StringBuffer[22];
    for (int i = 0; i < 22; i++) {
      this.resultValues[i] = new StringBuffer();
    }

    System.out.println("");

    int read;
    while ((read = stream.read()) != -1) {
      System.out.print((char) read);

      if (read == 126) {
        return false;
      }
      if ((field > 5) || (valueField > 21) || ((inField || inValue) && (read == 36)))
        break;
      if (read == 124) {
        field += 1;
        inField = true;
        continue;
      }
      if (read == 10) {
        inField = false;
        inValue = false;
        continue;
      }
      if (read == 94) {
        inField = false;
        valueField += 1;
        inValue = true;
        continue;
      }
      if (inField && (field < 6) && (field > 0)) {
        this.resultNames[field - 1].append((char) read);
        continue;
      }
      if (inValue && (valueField < 22) && (valueField > 0))
        this.resultValues[valueField - 1].append((char) read);
    }
    System.out.println("");

    return true;
  }

  /**
   * Writes each byte as '%' and its lowercase hex, masking with 0xFF so negative UTF-8 bytes read
   * as 128–255; for example, byte 0xE4 gives %e4.
   */
  private static String urlEncode(byte[] bytes) {
    StringBuffer buffer = new StringBuffer();
    try {
      for (int i = 0; i < bytes.length; i++) {
        if ((bytes[i] & 0xFF) < 16) {
          buffer.append("0");
        }
        buffer.append("%" + Integer.toHexString(bytes[i] & 0xFF));
      }
    } catch (Exception e) {}
    return String.valueOf(buffer);
  }

  /**
   * Downloads the mailbox with the stored credentials; success shows the mailbox menu, while
   * failure or a '~' reply shows the error for one second and then returns to the sync screen.
   */
  private void fetchMail() {
    String user = HighScoreStore.getName(17);
    String pass = HighScoreStore.getName(18);
    InputStream stream = null;
    String encoded = InputForm.transformParam("3|501|" + user + "|" + pass + "$");
    String param = "param=" + encoded;
    try {
      stream = QDogMIDlet.postRequest(param);
      if (parseMail(stream) == 2) {
        throw new IOException();
      }
      this.subState = 1;

      repaint();
      serviceRepaints();
    } catch (Exception e) {
      // Any exception, or the server's error marker, shows the error state for one second, then
      // returns to the sync screen.
      this.subState = 4;
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e1) {}
      enterMode(2);
    } finally {
      try {
        if (stream != null)
          stream.close();
      } catch (IOException e) {}
    }
  }

  // each mail: '|' id, '^' body, '^' title
  private int parseMail(InputStream stream) throws Exception {
    int idField = 0;
    int bodyField = 0;
    int titleField = 0;
    boolean inId = false;
    boolean inBody = false;
    boolean inTitle = false;

    this.mailTitles = new StringBuffer[20];
    for (int i = 0; i < 20; i++)
      this.mailTitles[i] = new StringBuffer();
    this.mailBodies = new StringBuffer[20];
    for (int i = 0; i < 20; i++)
      this.mailBodies[i] = new StringBuffer();
    this.mailIds = new StringBuffer[20];
    for (int i = 0; i < 20; i++)
      this.mailIds[i] = new StringBuffer();
    this.deleteIds = new StringBuffer[20];
    for (int i = 0; i < 20; i++) {
      this.deleteIds[i] = new StringBuffer();
    }
    this.deleteCount = 0;

    int read;
    while ((read = stream.read()) != -1) {
      if (read == 126) {
        return 2;
      }
      if ((idField > 20) || (bodyField > 20) || (titleField > 20) || ((inId || inBody || inTitle) && (read == 36)))
        break;
      if (read == 124) {
        idField += 1;
        inId = true;
        inBody = false;
        inTitle = false;
      } else if (read == 10) {
        inId = false;
        inBody = false;
        inTitle = false;
      } else if (read == 94) {
        if (inId && !inBody) {
          inId = false;
          bodyField += 1;
          inBody = true;
        } else if (inBody && !inTitle) {
          inBody = false;
          titleField += 1;
          inTitle = true;
        }
      } else if (inId && (idField < 21) && (idField > 0))
        this.mailIds[idField - 1].append((char) read);
      else if (inBody && (bodyField < 21) && (bodyField > 0))
        this.mailBodies[bodyField - 1].append((char) read);
      else if (inTitle && (titleField < 21) && (titleField > 0)) {
        this.mailTitles[titleField - 1].append((char) read);
      }
    }
    this.mailCount = idField;
    return 1;
  }

  /**
   * Sends all queued ids after the credentials in one request; success clears the queue and shows
   * subState 7, a '~' or empty reply shows 8, and an exception shows the error for one second,
   * then returns to the management list with the queue kept.
   */
  private void deleteMail() {
    String user = HighScoreStore.getName(17);
    String pass = HighScoreStore.getName(18);
    InputStream stream = null;

    String request = "0|501|" + user + "|" + pass;
    for (int i = 0; i < this.deleteCount; i++) {
      request = request + "|" + this.deleteIds[i];
    }
    String param = "param=" + InputForm.transformParam(request + "$");
    try {
      stream = QDogMIDlet.postRequest(param);

      if (parseDeleteResult(stream) == 1) {
        this.subState = 7;
        this.deleteCount = 0;
      } else {
        this.subState = 8;
      }

      repaint();
      serviceRepaints();
    } catch (Exception e) {
      this.subState = 4;
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e1) {}
      this.subState = 5;
      repaint();
      serviceRepaints();
    } finally {
      try {
        if (stream != null)
          stream.close();
      } catch (IOException e) {}
    }
  }

  /**
   * Only the first byte matters: any byte other than '~' counts as success, and an empty stream as
   * failure.
   */
  private static int parseDeleteResult(InputStream stream) throws Exception {
    int read;
    if ((read = stream.read()) != -1 && read != 126) {
      return 1;
    }
    return 0;
  }

  /**
   * Handles FIRE and the left soft key on the mailbox screens: the menu opens the inbox or
   * management list unless it is empty, or the outbox form; the inbox opens a mail; management
   * marks or sends deletions.
   */
  private void selectMail() {
    if (this.subState == 1) {
      if (this.cursor == 0) {
        if (this.mailCount == 0) {
          this.subState = 3;
        } else {
          this.cursor = 0;
          this.subState = 2;
        }
      } else if (this.cursor == 1) {
        // The outbox form is shown without calling release.
        InputForm form = new InputForm(6, 0);
        Display.getDisplay(QDogMIDlet.instance).setCurrent(form);
      } else if (this.cursor == 2) {
        if (this.mailCount == 0) {
          this.subState = 3;
        } else {
          this.cursor = 0;
          this.subState = 5;
        }
      }
    } else if (this.subState == 2) {
      Alert alert = new Alert(null);
      alert.setType(AlertType.INFO);
      // The body stays until dismissed.
      alert.setTimeout(Alert.FOREVER);
      try {
        // Same byte recovery as for titles, then the body decodes as UTF-8.
        alert.setString(new String(this.mailBodies[this.cursor].toString().getBytes("ISO-8859-1"), "UTF-8"));
      } catch (Exception e) {}
      Display.getDisplay(QDogMIDlet.instance).setCurrent(alert);
    } else if (this.subState == 5) {
      // the entry after the last mail sends all queued deletions
      if (this.cursor == this.mailCount) {
        // Choosing send with an empty queue does nothing.
        if (this.deleteCount == 0) {
          return;
        }
        this.subState = 6;
        repaint();

        this.task = 5;
        new Thread(this).start();
      } else {
        // Queues the id and removes the mail locally by shifting later entries down; with 3 mails
        // and cursor 1, the mail at index 2 moves to 1, mailCount becomes 2, and the cursor now
        // points at it. The server hears nothing until the send entry is chosen.
        this.deleteIds[this.deleteCount] = this.mailIds[this.cursor];
        this.deleteCount += 1;
        for (int i = this.cursor; i < this.mailCount - 1; i++) {
          this.mailTitles[i] = this.mailTitles[i + 1];
          this.mailBodies[i] = this.mailBodies[i + 1];
          this.mailIds[i] = this.mailIds[i + 1];
        }
        this.mailCount -= 1;
      }
    }
  }

  /**
   * The last entry starts a new dog through InputForm(3, 0); any other entry copies the chosen
   * MailEntry into the store slots that loadDogStats and uploadScores read, then shows the
   * confirmation.
   */
  private void selectDog() {
    if (this.subState == 0) {
      if (this.cursor == this.lastDogIndex) {
        HighScoreStore.recordScore(25, QDogMIDlet.defaultDogType, "dogtype");

        release();
        InputForm form = new InputForm(3, 0);
        Display.getDisplay(QDogMIDlet.instance).setCurrent(form);
      } else if (dogList != null) {
        MailEntry entry = (MailEntry) dogList.elementAt(this.cursor);

        HighScoreStore.recordScore(13, entry.strength, "str");
        HighScoreStore.recordScore(14, entry.vitality, "val");
        HighScoreStore.recordScore(15, entry.dexterity, "dex");
        HighScoreStore.recordScore(16, entry.intellect, "itl");

        HighScoreStore.recordScore(25, QDogMIDlet.defaultDogType, "dogtype");

        HighScoreStore.recordScore(38, entry.dogId, "dogid");
        // The dog name is stored as slot 36's name with score 1, the value the main menu checks
        // before allowing sync.
        HighScoreStore.recordScore(36, 1, entry.name);
        HighScoreStore.recordScore(37, entry.sex, "dogsex");

        HighScoreStore.recordScore(39, entry.maxStrength, "maxstr");
        HighScoreStore.recordScore(40, entry.maxVitality, "maxval");
        HighScoreStore.recordScore(41, entry.maxDexterity, "maxdex");
        HighScoreStore.recordScore(42, entry.maxIntellect, "maxitl");

        HighScoreStore.recordScore(8, entry.skill0, "skill0");
        HighScoreStore.recordScore(9, entry.skill1, "skill1");
        HighScoreStore.recordScore(10, entry.skill2, "skill2");
        HighScoreStore.recordScore(11, entry.skill3, "skill3");
        HighScoreStore.recordScore(12, entry.skill4, "skill4");

        HighScoreStore.recordScore(26, entry.exp0, "exp0");
        HighScoreStore.recordScore(27, entry.exp1, "exp1");
        HighScoreStore.recordScore(28, entry.exp2, "exp2");
        HighScoreStore.recordScore(29, entry.exp3, "exp3");
        HighScoreStore.recordScore(30, entry.exp4, "exp4");

        HighScoreStore.recordScore(26, entry.exp0, "exp0");
        HighScoreStore.recordScore(27, entry.exp1, "exp1");
        HighScoreStore.recordScore(28, entry.exp2, "exp2");
        HighScoreStore.recordScore(29, entry.exp3, "exp3");
        HighScoreStore.recordScore(30, entry.exp4, "exp4");
      }

      // Confirmation state; only back leaves it, since selectDog ignores every other subState.
      this.subState = 1;
      repaint();
    }
  }
}
