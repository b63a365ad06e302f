/*
 * Drives a full-screen game menu. The constructor reads saved settings from SaveManager and shared
 * state from the Street singleton, then loads localized labels from a text resource and builds the
 * panel backdrop. paint draws whichever panel the boolean flags select: first-run text comes
 * first, then the language/sound prompt, then the main menu, and otherwise the title, options,
 * about and help sub-screens. keyPressed moves cursors, toggles settings and flips those flags, so
 * together the flags act as a small state machine. Labels are looked up by fixed index, so each
 * language file's line order must match those indices.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen whose panels share one rounded backdrop; the navigation state lives in the flags and
 * cursors below and is changed only by keyPressed.
 */
public final class MenuCanvas extends Canvas {
  /**
   * Set on every select press and cleared by the back key or when the about or help text is
   * painted.
   */
  private boolean redrawPending;
  private String[] creditLines;
  private String[] helpLines;
  private String[] aboutLines;
  /**
   * Three-letter player name kept in step with nameChars; the up key rebuilds nameChars from it,
   * so it must stay at least three characters long.
   */
  private String playerName;
  /**
   * One-shot copy of Street's first-run flag; while set, paint shows only the first-run text and
   * select hands off to a Street screen.
   */
  private boolean firstRun;
  private boolean initializing;
  private boolean paused;
  private boolean mainMenuOpen;
  private boolean titleShown;
  private boolean optionsOpen;
  private boolean aboutOpen;
  private boolean titleMode;
  private boolean helpOpen;
  /**
   * Vertical shift applied to every panel row; only the language list changes it, and then only
   * for the length of one paint.
   */
  private int yOffset;
  private int mainCursor;
  private int pauseCursor;
  private int languageCursor;
  private int titleCursor;
  private int optionCursor;
  private int nameCursor;
  /**
   * 1 while music is on and 0 while it is off; the options row shows labels[7 - musicState], and
   * the back key also handles a value of 2.
   */
  private int musicState;
  /**
   * Top visible row of the help text, capped at 39 by the down key; select on the about screen
   * also reads it to choose a track.
   */
  private int helpScroll;
  private int difficultyCursor;
  private int caseToggle;
  /**
   * Top visible row of the about/credits list, kept in the range 0 to 75 by the up and down keys.
   */
  private int aboutScroll;
  private boolean languageMenuOpen;
  private boolean nameEditing;
  private boolean toggleFlag;
  private boolean showNameCase;
  private boolean difficultyEnabled;
  private int soundCursor;
  private Image backgroundImage;
  /**
   * ARGB pixels of the 190x130 backdrop, drawn with alpha processing so the background image shows
   * through.
   */
  private int[] overlayPixels;
  private InputStream textStream;
  private byte[] textBytes;
  private StringBuffer textBuffer;
  private StringBuffer nameBuffer;
  /**
   * Localized strings read one per line from the language file; slots 0 to 124 are filled and the
   * rest stay null.
   */
  private String[] labels;
  /**
   * Working copy of the three name characters, seeded from settings[29] to settings[31].
   */
  private char[] nameChars;

  public MenuCanvas() {
    super();
    redrawPending = true;
    playerName =  "nnm";
    difficultyEnabled = true;
    labels =  new String[150];
    nameChars =  new char[3];
    setFullScreenMode(true);
    // showNameCase starts from Street's startInLanguage flag; the block below then clears that
    // flag so later menus don't see it.
    showNameCase = Street.getInstance().startInLanguage;
    // The language list is the first part of the language prompt, so confirming a language moves
    // on to the sound question.
    languageMenuOpen = true;
    // The stored track setting is offset by one before Street uses it as the track to load.
    Street.getInstance().trackToLoad = SaveManager.getInstance().settings[7] + 1;
    nameChars[0] = (char) SaveManager.getInstance().settings[29];
    nameChars[1] = (char) SaveManager.getInstance().settings[30];
    nameChars[2] = (char) SaveManager.getInstance().settings[31];
    // playerName is built from exactly three chars, which the up-key name edit relies on when it
    // calls getChars(0, 3).
    playerName = new String(nameChars);
    // initializing blocks the left and right keys until loading below has finished.
    initializing = true;
    musicState = Street.getInstance().musicEnabled ? 1 : 0;
    titleMode = true;
    if (Street.getInstance().startInLanguage) {
      showNameCase = true;
      Street.getInstance().startInLanguage = false;
    }
    // A load failure is only printed, so the canvas is still built; labels then hold whatever was
    // read before the failure.
    try {
        loadResources();
      }
    catch (Exception exception) {
      exception.printStackTrace();
    }
    titleMode = true;
    Street.getInstance().soundTest = false;
    initializing = false;
    mainMenuOpen = true;
    // Consumes Street's first-run flag so only this menu instance shows the first-run text.
    if (Street.getInstance().firstRunFlag) {
      firstRun = true;
      Street.getInstance().firstRunFlag = false;
    }
  }

  /**
   * Re-reads the label file for the current languageIndex and rewraps the about and credit text;
   * used after the language changes. Unlike loadResources, it leaves the images alone.
   */
  private void loadText() throws Exception {
    try {
        // The resource name is "/text" plus the language code plus ".txt"; the whole stream is
        // read in one call sized by available() and decoded as UTF-8.
        textStream = getClass().getResourceAsStream("/text" + 
          Street.getInstance().languageCodes[Street.getInstance().languageIndex] + 
          ".txt");
        textBytes = new byte[textStream.available()];
        textStream.read(textBytes);
        textStream.close();
        textBuffer = new StringBuffer(new String(textBytes, "UTF-8"));
        // i and j start at 1, so the character at index 0 is never part of any label.
        int i = 1;
        int lineCount = 0;
        int j = 1;
        // labels[0] gets a provisional one-character value, which the first parsed line then
        // replaces.
        labels[0] = "" + textBuffer.charAt(1);
        // Slots 1 to 124 are preset to empty, so a file with fewer lines leaves blank labels
        // rather than nulls or text from an earlier language.
        for (int index = 1; index < 125; index++) labels[index] = "";

        // each line of the text resource becomes one label
        while (i != textBuffer.length() && lineCount != 125) {
          // The scan stops on a '\n' or at the last index, so a final line without a newline still
          // ends the inner loop.
          while (textBuffer.charAt(i) != '\n' && i != textBuffer.length() - 1) {
            i++;
          }
   
          // The copy ends one character before i, dropping the character in front of each '\n'.
          // For "?AB\r\nCD\r\n", i stops at 4, length 4-1-1 = 2 gives "AB", and the next pass
          // starts at 5 and gives "CD".
          char[] oneLine = new char[i - j - 1];
          textBuffer.getChars(j, i - 1, oneLine, 0);
          labels[lineCount] = new String(oneLine);
          lineCount++;
          // Skips past the newline so the next label starts on the following line; the outer loop
          // ends when i reaches the text length or after 125 labels.
          i++;
          j = i;
        }
      }
    catch (Exception exception) {
      exception.printStackTrace();
    }
    // Wrapping runs even if reading failed, using a width of 132 pixels in the small bold
    // monospace font, the same font the about screen draws with.
    aboutLines = wrapText(labels[70], 132, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
    creditLines = wrapText(labels[67], 132, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
  }

  /**
   * Runs once from the constructor: it parses the label file the same way loadText does, then
   * loads the background image and builds the backdrop pixels.
   */
  private void loadResources() throws Exception {
    // A pending return from elsewhere is consumed here and lands straight on the main menu.
    if (Street.getInstance().returnFlag) {
      initializing = false;
      mainMenuOpen = true;
      Street.getInstance().returnFlag = false;
    }
    try {
        textStream = getClass().getResourceAsStream("/text" + 
          Street.getInstance().languageCodes[Street.getInstance().languageIndex] + 
          ".txt");
        textBytes = new byte[textStream.available()];
        textStream.read(textBytes);
        textStream.close();
        textBuffer = new StringBuffer(new String(textBytes, "UTF-8"));
        int i = 1;
        int lineCount = 0;
        int j = 1;
        labels[0] = "" + textBuffer.charAt(1);
        for (int index = 1; index < 125; index++) labels[index] = "";

        // each line of the text resource becomes one label
        while (i != textBuffer.length() && lineCount != 125) {
          while (textBuffer.charAt(i) != '\n' && i != textBuffer.length() - 1) {
            i++;
          }
      
          char[] oneLine = new char[i - j - 1];
          textBuffer.getChars(j, i - 1, oneLine, 0);
          labels[lineCount] = new String(oneLine);
          lineCount++;
          i++;
          j = i;
        }
        // Image loading sits inside the same try as the text parsing, so a text error also leaves
        // the images unloaded and paint would then have no background.
        backgroundImage = Image.createImage("/res/menu_pic.png");
        // A mutable 190x130 image serves only to get a pixel buffer of the panel size through
        // getRGB.
        Image overlayImage = Image.createImage(190, 130);
        Graphics overlayGraphics = overlayImage.getGraphics();
        overlayGraphics.setColor(0, 0, 0);
        overlayGraphics.fillRoundRect(0, 0, 190, 130, 20, 20);
        overlayPixels = new int[overlayImage.getWidth() * overlayImage.getHeight()];
        overlayImage.getRGB(overlayPixels, 0, overlayImage.getWidth(), 0, 0, overlayImage.getWidth(), overlayImage.getHeight());
        // semi-transparent black backdrop for the menu panel
        for (int z = 0; z < overlayImage.getWidth() * overlayImage.getHeight(); z++) {
          overlayPixels[z] = -1728053248;
        }
      }
    catch (Exception exception) {
      exception.printStackTrace();
    }
    aboutLines = wrapText(labels[70], 132, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
    creditLines = wrapText(labels[67], 132, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
  }

  /**
   * Greedy word wrap. Each output line starts with the next unused word, and words are appended
   * while the line is still narrower than maxWidth. When the line becomes too wide, its last
   * fitting form is kept and the overflowing word starts the next line.
   */
  private String[] wrapText(String text, int maxWidth, Font font) {
    Vector vector = null;
    String[] lines = null;
    // The text is split by splitWords, so repeated spaces give empty words that are kept in the
    // output.
    String[] textArray = splitWords(text);
    String oneLine = null;
    // i indexes words and j indexes output lines; vector slot j holds the line being built.
    int i = 0;
    int j = 0;
    vector = new Vector();
    boolean wordsLeft = true;
    while (wordsLeft) {
      if (i >= textArray.length) {
        break;
      }
      vector.addElement(textArray[i]);
      // a word wider than the line stands on a line of its own
      if (font.stringWidth(textArray[i]) >= maxWidth) {
        oneLine = textArray[i++];
      }
      while (wordsLeft && font.stringWidth((String) (vector.elementAt(j))) < maxWidth) {
        oneLine = (String) vector.elementAt(j);
        // On the last word there is nothing left to append, so wordsLeft ends both loops once the
        // current line fits.
        if (i < textArray.length - 1) {
          i++;
          vector.setElementAt(((String) vector.elementAt(j)).concat(" ").concat(textArray[i]), j);
        }
        else {
          wordsLeft = false;
        }
      }
      // Undoes the append that made the line too wide, leaving only the words that fit.
      vector.setElementAt(oneLine, j);
      j++;
    }
    // Empty input gives an empty array rather than null.
    vector.trimToSize();
    lines = new String[vector.size()];
    vector.copyInto(lines);
    return lines;
  }

  /**
   * Splits on single spaces. The first character always belongs to the first word, even if it is a
   * space, and "a  b" gives "a", "" and "b". A trailing space adds no extra word, and an empty
   * string gives an empty array.
   */
  private static String[] splitWords(String text) {
    StringBuffer buffer = new StringBuffer(text);
    int i = 1;
    int j = 0;
    Vector vector = new Vector();
    // Each outer pass copies the run from j up to the next space or the end of the text, then
    // steps past that space.
    while (i < buffer.length()) {
      while (i != buffer.length() && buffer.charAt(i) != ' ') {
        i++;
      }
  
      char[] onePiece = new char[i - j];
      buffer.getChars(j, i, onePiece, 0);
      vector.addElement(new String(onePiece));
      i++;
      j = i;
    }
    vector.trimToSize();
    String[] textArray = new String[vector.size()];
    vector.copyInto(textArray);
    return textArray;
  }

  /**
   * Draws the background, two softkey boxes with labels 22 and 23 at the bottom, and the
   * translucent panel. It then draws one panel body chosen by the flags, in priority order:
   * first-run text, language prompt, main menu, then any open sub-screens.
   */
  protected final void paint(Graphics graphics) {
    // Anchor 20 is TOP|LEFT; the softkey labels below use 33, which is BOTTOM|HCENTER, centring
    // them in their 82-pixel-wide boxes.
    graphics.drawImage(backgroundImage, 0, 0, 20);
    graphics.setColor(0, 0, 0);
    graphics.fillRoundRect(2, 288, 82, 29, 18, 8);
    graphics.setColor(100, 100, 100);
    graphics.drawRoundRect(2, 288, 82, 29, 18, 8);
    graphics.setColor(230, 230, 230);
    graphics.drawRoundRect(3, 289, 80, 27, 18, 8);
    graphics.setColor(0, 0, 0);
    // The right box starts at getWidth() - 84, mirroring the left box that starts at x = 2.
    graphics.fillRoundRect(getWidth() - 2 - 60 - 6 - 10 - 6, 288, 82, 29, 18, 8);
    graphics.setColor(100, 100, 100);
    graphics.drawRoundRect(getWidth() - 2 - 60 - 6 - 10 - 6, 288, 82, 29, 18, 8);
    graphics.setColor(230, 230, 230);
    graphics.drawRoundRect(getWidth() - 1 - 60 - 6 - 10 - 6, 289, 80, 27, 18, 8);
    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    graphics.setColor(255, 255, 255);
    graphics.drawString(labels[22], 43, 310, 33);
    graphics.drawString(labels[23], getWidth() - 31 - 3 - 5 - 3, 310, 33);
    graphics.setColor(0, 0, 0);
    // The backdrop goes down at screen position (28, 89 + yOffset) before the translate, matching
    // the outline at (-7, 58 + yOffset) after the 32,30 shift, which lands at (25, 88 + yOffset).
    graphics.drawRGB(overlayPixels, 0, 190, 28, 59 + yOffset + 30, 190, 130, true);
    // All panel coordinates below are relative to (32, 30) on screen until the translate is undone
    // at the end.
    graphics.translate(32, 30);
    graphics.setColor(130, 130, 130);
    graphics.drawRoundRect(-7, 59 + yOffset - 1, 194, 130, 20, 20);
    graphics.setColor(230, 230, 230);
    graphics.drawRoundRect(-5, 61 + yOffset - 1, 190, 126, 20, 20);
    if (firstRun) {
      graphics.setColor(100, 100, 100);
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      graphics.setColor(255, 255, 255);
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
      // Which three first-run lines appear depends on settings[8], the same setting that picks the
      // Street screen when select is pressed.
      if (SaveManager.getInstance().settings[8] == 0) {
        graphics.drawString(labels[16], 35, 65 + yOffset, 20);
        graphics.drawString(labels[17], 35, 77 + yOffset, 20);
        graphics.drawString(labels[18], 35, 89 + yOffset, 20);
      }
      else {
        graphics.drawString(labels[40], 35, 65 + yOffset, 20);
        graphics.drawString(labels[41], 35, 77 + yOffset, 20);
        graphics.drawString(labels[42], 35, 89 + yOffset, 20);
      }
    }
    else if (Street.getInstance().languagePrompt) {
      if (languageMenuOpen) {
        int i = 0;
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.drawString("Language", 3, 39, 20);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // The list is drawn 10 pixels higher and yOffset is put back afterwards, so other panels
        // keep their position.
        yOffset -= 10;
        graphics.setColor(130, 130, 130);
        // Rows are 12 pixels apart from y = 78, so the bar for cursor 0 spans 68 to 80 (with the
        // shifted yOffset) behind "English". The six names match the cursor range 0 to 5 used by
        // the up and down keys.
        graphics.fillRect(-2, 80 + yOffset + 12 * languageCursor - 2, 183, 12);
        graphics.setColor(255, 255, 255);
        graphics.drawString("English", 58, 78 + yOffset, 20);
        graphics.drawString("Russian", 58, 90 + yOffset, 20);
        graphics.drawString("Czech", 58, 102 + yOffset, 20);
        graphics.drawString("Deutsch", 58, 114 + yOffset, 20);
        graphics.drawString("Spanish", 58, 126 + yOffset, 20);
        graphics.drawString("Polish", 58, 138 + yOffset, 20);
        yOffset += 10;
      }
      else {
        graphics.setColor(255, 0, 0);
        graphics.setColor(130, 130, 130);
        // The bar is offset by one row, so soundCursor 0 highlights labels[6] at y = 85 and 1
        // highlights labels[7] at y = 105; the question itself has no bar.
        graphics.fillRect(-2, 64 + yOffset + 20 * (soundCursor + 1), 183, 20);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.drawString("Sound enable?", 51, 65 + yOffset, 20);
        graphics.drawString(labels[6], 51, 85 + yOffset, 20);
        graphics.drawString(labels[7], 51, 105 + yOffset, 20);
      }
    }
    else if (mainMenuOpen) {
      graphics.setColor(230, 230, 230);
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      graphics.drawString(labels[8], 3, 39, 20);
      graphics.setColor(255, 0, 0);
      graphics.setColor(130, 130, 130);
      // Six 20-pixel rows from y = 65 match mainCursor values 0 to 5.
      graphics.fillRect(-2, 64 + yOffset + 20 * mainCursor, 183, 20);
      graphics.setColor(255, 255, 255);
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      // The first main-menu item reads labels[0] or labels[12] depending on settings[10], which
      // select on the title screen resets to 0.
      if (SaveManager.getInstance().settings[10] == 1) {
        graphics.drawString(labels[0], 51, 65 + yOffset, 20);
      }
      else {
        graphics.drawString(labels[12], 51, 65 + yOffset, 20);
      }
      graphics.drawString(labels[1], 51, 85 + yOffset, 20);
      graphics.drawString(labels[2], 51, 105 + yOffset, 20);
      graphics.drawString(labels[3], 51, 125 + yOffset, 20);
      graphics.drawString(labels[4], 51, 145 + yOffset, 20);
      graphics.drawString(labels[21], 51, 165 + yOffset, 20);
      graphics.setColor(255, 255, 255);
    }
    else  {
      // Unlike the branches above, these sub-screen blocks are independent ifs, so more than one
      // could draw if several flags were set.
      if (titleShown) {
        if (titleMode) {
          graphics.setColor(230, 230, 230);
          graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
          graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
          graphics.drawString(labels[0], 4, 39, 20);
          graphics.setColor(255, 255, 255);
          graphics.drawString(labels[0], 64, 88, 20);
          graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          graphics.drawString(labels[26], 72, 106, 20);
          graphics.drawString(labels[27], 72, 120, 20);
          graphics.drawString(labels[28], 72, 134, 20);
          // A fourth title line appears only for language index 3.
          if (Street.getInstance().languageIndex == 3)
            graphics.drawString(labels[32], 72, 148, 20);
          graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        }
      }
      if (optionsOpen) {
        graphics.setColor(100, 100, 100);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        graphics.setColor(255, 0, 0);
        graphics.setColor(130, 130, 130);
        // 74 - 9 puts the bar at 65 + 20 * optionCursor, covering one of the five option rows
        // drawn below.
        graphics.fillRect(-2, 74 + 20 * optionCursor - 9 + yOffset, 183, 20);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.drawString(labels[15], 31, 65 + yOffset, 20);
        // Music and vibration both map to labels 6 and 7: musicState 1 and vibrationMode 0 show
        // labels[6], while musicState 0 and vibrationMode 1 show labels[7].
        graphics.drawString(labels[29] + ": " + labels[7 - musicState], 33, 85 + yOffset, 20);
        graphics.drawString(labels[30] + ": " + labels[6 + Street.getInstance().vibrationMode], 33, 105 + yOffset, 20);
        graphics.drawString(labels[5], 33, 125 + yOffset, 20);
        graphics.drawString(labels[10], 33, 145 + yOffset, 20);
        graphics.setColor(255, 0, 0);
        graphics.setColor(255, 255, 255);
      }
      if (aboutOpen) {
        graphics.setColor(100, 100, 100);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if (redrawPending) {
          redrawPending = false;
        }
        // Virtual rows are: labels[69], the wrapped about lines, labels[65], labels[66], then the
        // wrapped credit lines. Row i sits at y = 65 + 12 * (i - aboutScroll) and is drawn only
        // when that y is in 65..149, which gives eight visible rows.
        for (int i = 0; i < aboutLines.length + 3 + creditLines.length; i++) {
          if (i < 1) {
            if (74 + i * 12 - 9 - 12 * aboutScroll >= 65 && 74 + i * 12 - 9 - 12 * aboutScroll <= 149)
              graphics.drawString(labels[69], 28, 74 + i * 12 - 9 - 12 * aboutScroll + yOffset, 20);
          }
          // Example with two about lines: rows 1 and 2 are aboutLines, row 3 is labels[65], row 4
          // is labels[66], and row 5 maps to creditLines[5 - 2 - 3] = creditLines[0].
          if (i >= 1 && i < aboutLines.length + 1)
            if (74 + i * 12 - 9 - 12 * aboutScroll >= 65 && 74 + i * 12 - 9 - 12 * aboutScroll <= 149)
              graphics.drawString(aboutLines[i - 1], 28, 74 + i * 12 - 9 - 12 * aboutScroll + yOffset, 20);
          if (i == aboutLines.length + 1)
            if (74 + i * 12 - 9 - 12 * aboutScroll >= 65 && 74 + i * 12 - 9 - 12 * aboutScroll <= 149)
              graphics.drawString(labels[65], 28, 74 + i * 12 - 9 - 12 * aboutScroll + yOffset, 20);
          if (i == aboutLines.length + 2)
            if (74 + i * 12 - 9 - 12 * aboutScroll >= 65 && 74 + i * 12 - 9 - 12 * aboutScroll <= 149)
              graphics.drawString(labels[66], 28, 74 + i * 12 - 9 - 12 * aboutScroll + yOffset, 20);
          if (i > aboutLines.length + 2)
            if (74 + i * 12 - 9 - 12 * aboutScroll >= 65 && 74 + i * 12 - 9 - 12 * aboutScroll <= 149)
              graphics.drawString(creditLines[i - aboutLines.length - 2 - 1], 28, 74 + i * 12 - 9 - 12 * aboutScroll + yOffset, 20);
        }
      }
      if (helpOpen) {
        graphics.setColor(100, 100, 100);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if (redrawPending) {
          redrawPending = false;
        }
        // Same eight-row window as the about screen; helpLines is built when the help entry is
        // chosen in options, before helpOpen is set.
        for (int i = 0; i < helpLines.length; i++) {
          if (i < helpLines.length)
            if (74 + i * 12 - 9 - 12 * helpScroll >= 65 && 74 + i * 12 - 9 - 12 * helpScroll <= 149)
              graphics.drawString(helpLines[i], 28, 74 + i * 12 - 9 - 12 * helpScroll + yOffset, 20);
        }
      }
    }
    // Restores the origin so the drawing state after the panel is in screen coordinates again.
    graphics.translate(-32, -30);
    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    graphics.setColor(255, 255, 255);
    graphics.setColor(255, 0, 0);
    graphics.setColor(0, 0, 0);
    System.currentTimeMillis();
  }

  /**
   * Releases are ignored; all navigation happens on key presses.
   */
  public final void keyReleased(int i) {

  }

  /**
   * Groups of key codes act as right, down, up, left, select and back. Each group runs its own
   * independent if, and only down, up and select run while initializing or paused.
   */
  public final void keyPressed(int key) {
    // Right: moves the name cursor up to its last slot (2), toggles music or vibration, or steps
    // the language forward, depending on the open screen.
    if (key == -62 || key == KEY_NUM6 || key == -4) {
      if (!initializing) {
        if (!paused) {
          if (!mainMenuOpen) {
            if (titleShown)
              if (!titleMode) {
                if (nameCursor < 2) {
                  nameCursor++;
                }
              }
            // Right and left do the same thing for the music and vibration rows: each press flips
            // the setting.
            if (optionsOpen) {
              if (optionCursor == 1) {
                if (musicState == 0) {
                  musicState = 1;
                  Street.getInstance().musicEnabled = true;
                  Street.getInstance().startMusic();
                }
                else {
                  musicState = 0;
                  Street.getInstance().musicEnabled = false;
                  Street.getInstance().stopMusic();
                }
              }
              if (optionCursor == 2) {
                if (Street.getInstance().vibrationMode == 0) {
                  Street.getInstance().vibrationMode = 1;
                }
                else {
                  Street.getInstance().vibrationMode = 0;
                }
              }
              if (optionCursor == 3) {
                // Language index stops at 5 rather than wrapping. The new value is saved to
                // settings[0] and the labels are reloaded at once, so the options screen redraws
                // in the new language.
                if (Street.getInstance().languageIndex < 5) {
                  Street.getInstance().languageIndex++;
                }
                SaveManager.getInstance().settings[0] = (byte) Street.getInstance().languageIndex;
                SaveManager.getInstance().saveSettings();
                try {
                    loadText();
                  }
                catch (Exception localException) {
                  localException.printStackTrace();
                }
              }
            }
          }
        }
      }
    }
    // Down: the language list and main menu wrap after their last row, titleCursor wraps between 0
    // and 1, optionCursor wraps after 4, and the about and help screens scroll without wrapping.
    if (key == -60 || key == KEY_NUM8 || key == -2) {
      if (Street.getInstance().languagePrompt) {
        if (languageMenuOpen) {
          if (languageCursor < 5) {
            languageCursor++;
          }
          else {
            languageCursor = 0;
          }
        }
        else if (soundCursor == 0) {
          soundCursor++;
        }
        else {
          soundCursor--;
        }
      }
      else if (!Street.getInstance().languagePrompt) {
        if (mainMenuOpen) {
          if (mainCursor < 5) {
            mainCursor++;
          }
          else {
            mainCursor = 0;
          }
        }
        else {
          if (titleShown)
            if (titleMode) {
              if (titleCursor < 1) {
                titleCursor++;
              }
              else {
                titleCursor = 0;
              }
            }
          if (optionsOpen) {
            if (optionCursor < 4) {
              optionCursor++;
            }
            else {
              optionCursor = 0;
            }
          }
          if (aboutOpen)
            if (aboutScroll < 75) {
              aboutScroll++;
            }
          if (helpOpen)
            if (helpScroll < 39) {
              helpScroll++;
            }
        }
      }
    }
    // Up: mirrors down for the shared cursors. When the title screen is open but not in title
    // mode, it also steps the difficulty cursor, decrements the current name letter and flips
    // caseToggle.
    if (key == -59 || key == KEY_NUM2 || key == -1) {
      if (Street.getInstance().languagePrompt) {
        if (languageMenuOpen) {
          if (languageCursor > 0) {
            languageCursor--;
          }
          else {
            languageCursor = 5;
          }
        }
        else if (soundCursor == 0) {
          soundCursor++;
        }
        else {
          soundCursor--;
        }
      }
      else if (!Street.getInstance().languagePrompt) {
        if (mainMenuOpen) {
          if (mainCursor > 0) {
            mainCursor--;
          }
          else {
            mainCursor = 5;
          }
        }
        else {
          if (titleShown)
            if (titleMode) {
              if (titleCursor > 0) {
                titleCursor--;
              }
              else {
                titleCursor = 1;
              }
            }
            else {
              if (difficultyEnabled)
                if (difficultyCursor > 0) {
                  difficultyCursor--;
                }
                else {
                  // Wraps to one below the stored difficulty in settings[26], which select sets to
                  // 1, 2 or 3.
                  difficultyCursor = SaveManager.getInstance().settings[26] - 1;
                }
              if (nameEditing) {
                // The name is copied back into nameChars first, so the edit starts from
                // playerName.
                nameBuffer = new StringBuffer(playerName);
                nameBuffer.getChars(0, 3, nameChars, 0);
                // A letter only decreases while it is above 'a': 'b' becomes 'a', and 'a' stays
                // 'a'.
                if (nameChars[nameCursor] > 'a') {
                  nameChars[nameCursor]--;
                }
                playerName = new String(nameChars);
              }
              if (showNameCase)
                if (caseToggle == 0) {
                  caseToggle = 1;
                }
                else {
                  caseToggle = 0;
                }
            }
          if (optionsOpen) {
            if (optionCursor > 0) {
              optionCursor--;
            }
            else {
              optionCursor = 4;
            }
          }
          if (aboutOpen)
            if (aboutScroll > 0) {
              aboutScroll--;
            }
          if (helpOpen)
            if (helpScroll > 0) {
              helpScroll--;
            }
        }
      }
    }
    // Left: mirror of right, with the name cursor stopping at 0 and the language index at 0.
    if (key == -61 || key == KEY_NUM4 || key == -3) {
      if (!initializing) {
        if (!paused) {
          if (!mainMenuOpen) {
            if (titleShown)
              if (!titleMode)
                if (nameCursor > 0) {
                  nameCursor--;
                }
            if (optionsOpen) {
              if (optionCursor == 1) {
                if (musicState == 0) {
                  musicState = 1;
                  Street.getInstance().musicEnabled = true;
                  Street.getInstance().startMusic();
                }
                else {
                  musicState = 0;
                  Street.getInstance().musicEnabled = false;
                  Street.getInstance().stopMusic();
                }
              }
              if (optionCursor == 2) {
                if (Street.getInstance().vibrationMode == 0) {
                  Street.getInstance().vibrationMode = 1;
                }
                else {
                  Street.getInstance().vibrationMode = 0;
                }
              }
              if (optionCursor == 3) {
                if (Street.getInstance().languageIndex > 0) {
                  Street.getInstance().languageIndex--;
                }
                SaveManager.getInstance().settings[0] = (byte) Street.getInstance().languageIndex;
                SaveManager.getInstance().saveSettings();
                try {
                    loadText();
                  }
                catch (Exception localException) {
                  localException.printStackTrace();
                }
              }
            }
          }
        }
      }
    }
    // Select. firstRun, if set, calls a Street screen and then falls through to the chain below.
    // That chain is if/else-if, so the main-menu branch opening a sub-screen never also runs the
    // sub-screen handling in the same press.
    if (key == -26 || key == KEY_NUM5 || key == -5 || key == -7) {
      redrawPending = true;
      if (firstRun) {
        if (SaveManager.getInstance().settings[8] == 0) {
          Street.getInstance().showMenuScreen();
        }
        else {
          Street.getInstance().showCarView();
        }
      }
      if (Street.getInstance().languagePrompt) {
        if (languageMenuOpen) {
          // languageCursor only ranges from 0 to 5, so this check always passes; the saved
          // language and languageIndex follow the cursor.
          if (languageCursor < 7) {
            Street.getInstance().languageIndex = languageCursor;
          }
          SaveManager.getInstance().settings[0] = (byte) languageCursor;
          SaveManager.getInstance().settings[12] = 0;
          SaveManager.getInstance().saveSettings();
          // Closing the list turns the prompt into the sound question; reloading the text lets
          // that question show labels in the new language.
          languageMenuOpen = false;
          try {
              loadText();
            }
          catch (Exception exception) {
            exception.printStackTrace();
          }
        }
        else {
          // Answering the sound question ends the prompt. Choosing "no" turns music off without
          // changing musicState.
          Street.getInstance().languagePrompt = false;
          if (soundCursor == 0) {
            Street.getInstance().musicEnabled = true;
            Street.getInstance().startMusic();
            musicState = 1;
          }
          else {
            Street.getInstance().musicEnabled = false;
          }
        }
      }
      else if (paused) {
        paused = false;
        mainMenuOpen = true;
        // Resuming with pauseCursor 0 forces music on; otherwise music restarts only if it was
        // already enabled.
        if (pauseCursor == 0) {
          Street.getInstance().musicEnabled = true;
        }
        if (Street.getInstance().musicEnabled) {
          Street.getInstance().startMusic();
        }
      }
      else if (mainMenuOpen) {
        Street.getInstance().languagePrompt = false;
        // Main-menu rows map as: 0 starts a race, 1 leaves for Street's menu screen, 2 opens
        // options, 3 opens about, 4 calls Street's end screen, and 5 opens the URL held in
        // labels[9].
        if (mainCursor == 0) {
          Street.getInstance().raceMode = true;
          Street.getInstance().showCarView();
        }
        if (mainCursor == 1) {
          Street.getInstance().raceMode = false;
          titleMode = false;
          titleShown = false;
          Street.getInstance().raceMode = false;
          Street.getInstance().showMenuScreen();
        }
        if (mainCursor == 2) {
          optionsOpen = true;
        }
        if (mainCursor == 3) {
          aboutOpen = true;
        }
        if (mainCursor == 4) {
          Street.showEndScreen();
        }
        if (mainCursor == 5) {
          Street.getInstance().openUrl(labels[9]);
        }
        // The main menu is closed whatever the row, so each choice either opens a sub-screen or
        // leaves for Street.
        mainMenuOpen = false;
      }
      else {
        // The title screen advances one stage per select. Title mode starts a race; otherwise the
        // name is committed, then the case flag and the difficulty are cleared in turn, and once
        // all stages are done the car view is shown.
        if (titleShown) {
          if (titleMode) {
            SaveManager.getInstance().settings[10] = 0;
            titleMode = false;
            titleShown = false;
            Street.getInstance().raceMode = true;
            Street.getInstance().showCarView();
          }
          else if (nameEditing) {
            nameEditing = false;
            // The name goes into settings[29] to settings[31] here but saveSettings isn't called,
            // so it is only stored when something else saves.
            SaveManager.getInstance().settings[29] = (byte) nameChars[0];
            SaveManager.getInstance().settings[30] = (byte) nameChars[1];
            SaveManager.getInstance().settings[31] = (byte) nameChars[2];
          }
          else if (showNameCase) {
            showNameCase = false;
          }
          else if (difficultyEnabled) {
            difficultyEnabled = false;
            if (difficultyCursor == 0) {
              // difficultyCursor 0, 1 or 2 is stored as difficulty 1, 2 or 3.
              SaveManager.getInstance().settings[26] = 1;
            }
            if (difficultyCursor == 1) {
              SaveManager.getInstance().settings[26] = 2;
            }
            if (difficultyCursor == 2) {
              SaveManager.getInstance().settings[26] = 3;
            }
          }
          else {
            Street.getInstance().showCarView();
          }
        }
        if (optionsOpen) {
          if (optionCursor == 0) {
            // Reset starts at index 2, so settings[0] and settings[1] keep their values;
            // settings[0] is then set again from the current language before saving.
            for (int i = 2; i < SaveManager.getInstance().settings.length; i++) {
              SaveManager.getInstance().settings[i] = (byte) SaveManager.getInstance().defaultSettings[i];
            }
            // trackToLoad takes the reset settings[8] directly, without the +1 the constructor
            // applies to settings[7].
            Street.getInstance().trackToLoad = SaveManager.getInstance().settings [8];
            SaveManager.getInstance().settings[12] = 0;
            SaveManager.getInstance().settings[0] = (byte) Street.getInstance().languageIndex;
            SaveManager.getInstance().saveSettings();
          }
          if (optionCursor == 3) {
            if (toggleFlag) {
              toggleFlag = false;
            }
            else {
              toggleFlag = true;
            }
          }
          // Row 4 swaps options for the help screen. Any other row, including reset, closes
          // options and returns to the main menu.
          if (optionCursor == 4) {
            helpLines = wrapText(labels[64], 132, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            if (helpLines == null) {
              helpLines = new String[1];
              helpLines[0] = "ERROR";
            }
            helpOpen = true;
            optionsOpen = false;
          }
          else {
            optionsOpen = false;
            mainMenuOpen = true;
          }
        }
        if (aboutOpen) {
          aboutOpen = false;
          mainMenuOpen = true;
          // Leaving about sets the track from helpScroll: 0 to 2 give tracks 1 to 3 with levelMode
          // off, 3 to 5 give tracks 1 to 3 with it on, and 6 to 8 repeat the first set. For
          // example, helpScroll 4 gives track 2 with levelMode on, and values above 8 change
          // nothing.
          if (helpScroll == 0) {
            Street.getInstance().trackToLoad = 1;
            Street.getInstance().levelMode = false;
          }
          if (helpScroll == 1) {
            Street.getInstance().trackToLoad = 2;
            Street.getInstance().levelMode = false;
          }
          if (helpScroll == 2) {
            Street.getInstance().trackToLoad = 3;
            Street.getInstance().levelMode = false;
          }
          if (helpScroll == 3) {
            Street.getInstance().trackToLoad = 1;
            Street.getInstance().levelMode = true;
          }
          if (helpScroll == 4) {
            Street.getInstance().trackToLoad = 2;
            Street.getInstance().levelMode = true;
          }
          if (helpScroll == 5) {
            Street.getInstance().trackToLoad = 3;
            Street.getInstance().levelMode = true;
          }
          if (helpScroll == 6) {
            Street.getInstance().trackToLoad = 1;
            Street.getInstance().levelMode = false;
          }
          if (helpScroll == 7) {
            Street.getInstance().trackToLoad = 2;
            Street.getInstance().levelMode = false;
          }
          if (helpScroll == 8) {
            Street.getInstance().trackToLoad = 3;
            Street.getInstance().levelMode = false;
          }
        }
      }
    }
    // Back does nothing during initializing, while paused or on the main menu. It otherwise
    // returns title, options and about to the main menu, and help to options.
    if (key == -6) {
      redrawPending = false;
      if (initializing) {
       return;
      }
      if (paused) {
       return;
      }
      if (mainMenuOpen) {
       return;
      }
      if ((titleShown) &&
        (titleMode)) {
        titleShown = false;
        mainMenuOpen = true;
      }
      if (optionsOpen) {
        // For options rows 0 to 2, soundEnabled becomes true only when musicState is 0; states 1
        // and 2 clear it.
        if ((optionCursor == 0) || (optionCursor == 1) || (optionCursor == 2)) {
          if (musicState == 0) {
            Street.getInstance().soundEnabled = true;
          }
          if (musicState == 1) {
            Street.getInstance().soundEnabled = false;
          }
          if (musicState == 2) {
            Street.getInstance().soundEnabled = false;
          }
        }
        optionsOpen = false;
        mainMenuOpen = true;
      }
      if (aboutOpen) {
        aboutOpen = false;
        mainMenuOpen = true;
      }
      // Help is checked after options, so the optionsOpen it sets isn't closed again by the same
      // press; swapping these blocks would send back from help straight to the main menu.
      if (helpOpen) {
        helpOpen = false;
        optionsOpen = true;
      }
    }
  }
}
