/*
 * Edits a short name with phone-keypad multi-tap input and draws it with a letter popup. Each
 * frame update reads the keypad bits in GameCanvas.keysPressed: a new key appends the first letter
 * of its group, the same key again swaps the last letter for the next one, and an idle pause or
 * the delete key ends the cycle. draw shows the text, an underscore cursor while there is room,
 * and the active group with the current letter boxed. The timing fields are static, so every
 * instance shares one idle clock.
 */
import javax.microedition.lcdui.Graphics;

public final class NameEntry
{
  public String text = "";
  public static long prevTime;
  public static long lastTime;
  public static long holdTime;
  /**
   * The groups follow the phone keypad. GameCanvas.keysPressed bits 0x4 to 0x200 are keys '2' to '9' in
   * keyCodeToMask.
   */
  public static String[][] letterGroups = {
    { "A", "B", "C" }, { "D", "E", "F" }, { "G", "H", "I" }, { "J", "K", "L" }, { "M", "N", "O" }, { "P", "Q", "R", "S" }, { "T", "U", "V" }, { "W", "X", "Y", "Z" } };
  /**
   * Group pressed in this update, or -1.
   */
  public int pressedGroup = -1;
  /**
   * Group being cycled; -1 means the next key press starts a new letter.
   */
  public int activeGroup = -1;
  public int letterIndex = 0;
  public String currentLetter = "";
  public boolean cursorVisible = true;
  public int posX = 70;
  public int posY = 138;
  
  public NameEntry(String initialName)
  {
    text = initialName;
    activeGroup = -1;
  }
  
  // Multi-tap text entry: keys 2-9 cycle through their letter group
  public final void update(long idleTimeout, int prevKey, int maxLetters)
  {
    prevTime = lastTime;
    lastTime = System.currentTimeMillis();
    // holdTime counts milliseconds since the last key press and is compared with idleTimeout at
    // the end.
    holdTime += lastTime - prevTime;
    pressedGroup = -1;
    if (GameCanvas.keysPressed != 0) {
      holdTime = 0L;
    }
    // When several keys go down together, only the lowest bit from 0x4 to 0x200 counts.
    if ((GameCanvas.keysPressed & 0x4) != 0) {
      pressedGroup = 0;
    } else if ((GameCanvas.keysPressed & 0x8) != 0) {
      pressedGroup = 1;
    } else if ((GameCanvas.keysPressed & 0x10) != 0) {
      pressedGroup = 2;
    } else if ((GameCanvas.keysPressed & 0x20) != 0) {
      pressedGroup = 3;
    } else if ((GameCanvas.keysPressed & 0x40) != 0) {
      pressedGroup = 4;
    } else if ((GameCanvas.keysPressed & 0x80) != 0) {
      pressedGroup = 5;
    } else if ((GameCanvas.keysPressed & 0x100) != 0) {
      pressedGroup = 6;
    } else if ((GameCanvas.keysPressed & 0x200) != 0) {
      pressedGroup = 7;
    } else if ((GameCanvas.keysPressed & prevKey) != 0) {
      letterIndex = 0;
      activeGroup = -1;
      if (text.length() > 0) {
        text = text.substring(0, text.length() - 1);
      }
    }
    // A new letter that does not fit is ignored, so pressing its key again cycles no other letter.
    if (pressedGroup != activeGroup && text.length() >= maxLetters) {
      pressedGroup = -1;
    }
    if (pressedGroup >= 0)
    {
      holdTime = 0L;
      // Example with group 5 (P Q R S): four presses show P, Q, R, S, each replacing the last
      // character, and a fifth wraps back to P.
      if (activeGroup == pressedGroup)
      {
        letterIndex += 1;
        if (letterIndex >= letterGroups[pressedGroup].length) {
          letterIndex = 0;
        }
        if (text.length() > 0) {
          text = text.substring(0, text.length() - 1);
        }
      }
      else
      {
        letterIndex = 0;
      }
      currentLetter = letterGroups[pressedGroup][letterIndex];
      // Cycling still works at full length because the old letter was removed first.
      if (text.length() < maxLetters) {
        text += currentLetter;
      }
    }
    if (pressedGroup >= 0) {
      activeGroup = pressedGroup;
    }
    // After idleTimeout milliseconds without a key the letter is committed, so the next press of
    // the same key appends instead of cycling.
    if ((holdTime > idleTimeout) && (text.length() <= maxLetters))
    {
      activeGroup = -1;
      holdTime = 0L;
    }
  }
  
  public final void draw(Graphics g, BitmapFont textFont, int maxLetters)
  {
    g.setClip(0, 0, 240, 297);
    g.setColor(275827);
    g.fillRect(posX, posY, 100, 20);
    textFont.drawText(g, text, 120, posY + 15, 5);
    if (text.length() >= maxLetters) {
      cursorVisible = false;
    } else {
      cursorVisible = true;
    }
    if (cursorVisible) {
      // The cursor moves 4 px right of x 120 for each character.
      textFont.drawText(g, "_", 120 + text.length() * 4, posY + 15, 4);
    }
    int groupWidth = 0;
    if (activeGroup >= 0)
    {
      for (int i = 0; i < letterGroups[activeGroup].length; i++) {
        // Each letter takes its width plus 8 px. The popup is 20 px wider than that and centred on
        // x 120.
        groupWidth += 8 + textFont.measureWidth(letterGroups[activeGroup][i]);
      }
      // Example: three letters each 5 px wide give groupWidth 39, x 101 and a popup from 101 to
      // 160.
      int x = 120 - groupWidth / 2;
      g.setColor(2238266);
      g.fillRect(x, posY + 20, groupWidth + 20, 10);
      g.setColor(0);
      g.drawRect(x, posY + 20, groupWidth + 20, 10);
      g.setColor(16711680);
      int cursorX = 0;
      for (int i = 0; i < letterGroups[activeGroup].length; i++)
      {
        int w = textFont.measureWidth(letterGroups[activeGroup][i]);
        if (i == letterIndex) {
          // The current letter is framed 4 px on each side of its width.
          g.drawRect(x + 10 + cursorX - 4, posY + 20, w + 8, 10);
        }
        textFont.drawText(g, letterGroups[activeGroup][i], x + 10 + cursorX, posY + 30, 4);
        cursorX += 8 + w;
      }
    }
  }
}
