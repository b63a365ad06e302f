/*
 * Shows the pre-race menu. The constructor copies the track and level choices from the SaveManager
 * settings into Street, builds a translucent panel bitmap and splits a per-language UTF-8 text
 * resource into the lines array. paint draws the background picture, the panel, an OK box, then
 * either a track list with the current choice highlighted or a single title, and finally a load
 * progress bar fed by Street. A confirming key sets state to 1, and each later paint raises it by
 * one, so the third paint after the press switches Street to the game screen.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Canvas
{
	
	int frameCount;
	/**
	 * Stays 0 until a confirming key; it is 1 right after the press, then grows by one at the end
	 * of every paint.
	 */
	int state;
	int[] pixels;
	Image menuImage;
	InputStream textStream;
	byte[] textResourceData;
	StringBuffer textResourceString;
	/**
	 * The parser fills at most indices 0 to 45; higher slots stay null.
	 */
	String[] lines = new String[100];
	int scrollOffset;
	
	public MenuScreen()
	{
		setFullScreenMode(true);
		Street.getInstance().trackToLoad = 1 + SaveManager.getInstance().settings[7];
		// a level race when settings[8] is 1
		if (SaveManager.getInstance().settings[8] == 1) {
			Street.getInstance().levelMode = true;
		} else {
			Street.getInstance().levelMode = false;
		}
		Runtime.getRuntime();
		Image msgbg = Image.createImage(160, 110);
		Graphics msgbgGraphics = msgbg.getGraphics();
		msgbgGraphics.setColor(0,0,0);
		msgbgGraphics.fillRoundRect(0,0,160,110,20,20);
		
		pixels = new int[msgbg.getWidth() * msgbg.getHeight()];
		msgbg.getRGB(pixels, 0, msgbg.getWidth(), 0, 0, msgbg.getWidth(), msgbg.getHeight());
		
		// fill with semi-transparent black
		for (int loop = 0; loop < msgbg.getWidth() * msgbg.getHeight(); loop++)
		{
			// The whole 160x110 rectangle becomes uniform black with alpha 0x99, corners included;
			// paint blends it over the picture.
			pixels[loop] = 0x99<<24; 
		}
		
		// extract menu message from resource file into strings
		try {
			textStream = this.getClass().getResourceAsStream("/text" + Street.getInstance().languageCodes[Street.getInstance().languageIndex] + ".txt");
			textResourceData = new byte[textStream.available()];
			textStream.read(textResourceData);//read resource file to byte data
			textStream.close();
			textResourceString = new StringBuffer(new String(textResourceData,"UTF-8")); // put byte into stringbuffer encoded in UTF8
		
			int offsetpointer = 1;
			int oldoffset = 1;
			int stringcount = 0;
			
			
			lines[0] = textResourceString.charAt(1) + ""; // parsing starts at offset 1, skipping the first char of the file
			// Slots 1 to 45 start empty, so paint gets empty strings rather than null for lines
			// the file lacks.
			for (int loop = 1; loop < 46; loop++) {
				lines[loop] = "";
			}
			
			while (offsetpointer != textResourceString.length() && stringcount != 46) { // reading should stop at last char or max 46 strings
				// move offsetpointer until char is \n (next line) or last char
				while (textResourceString.charAt(offsetpointer) != '\n' && offsetpointer != textResourceString.length()-1) {		
					offsetpointer++;
				}
		
				// Each copy drops the character just before the '\n', so lines are expected to end
				// in a two-character break. For "#ab\r\ncd\r\n", the first pass stops at index 4
				// and copies indices 1 to 2 as "ab". The next pass copies 5 to 6 as "cd", then
				// offsetpointer reaches 9, the length, and parsing ends.
				char [] getstring = new char[offsetpointer-oldoffset-1];
				textResourceString.getChars(oldoffset,offsetpointer-1,getstring,0);
				lines[stringcount] = new String(getstring);
				stringcount++;
				offsetpointer++;
				oldoffset = offsetpointer;
			}
			
			// If any step above throws, this image stays null and the catch only prints the trace.
			menuImage = Image.createImage("/res/menu_pic.png");	
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected final void paint(Graphics g)
	{
		g.drawImage(menuImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		
		g.setColor(0,0,0);
		g.fillRoundRect(getWidth()-2-60-6, 184, 60 + 6, 19 + 2, 18, 8);
		g.setColor(100,100,100);
		g.drawRoundRect(getWidth()-2-60-6,184, 60 + 6, 19 + 2, 18, 8);
		g.setColor(230,230,230);
		g.drawRoundRect(getWidth()-1-60-6,185, 60 + 4, 19, 18, 8);
		
		g.setColor(0xFFFFFF);
		// Alpha processing is on, so the 0x99 alpha shows the picture through the panel. The panel
		// moves with scrollOffset, together with both borders below.
		g.drawRGB(pixels, 0, 160, 9, 59 + scrollOffset, 160, 110, true);
		
		g.setColor(130,130,130);
		g.drawRoundRect(6, 59 + scrollOffset, 164, 110, 20, 20);
	
		g.setColor(230,230,230);
		g.drawRoundRect(9, 61 + scrollOffset, 158, 106, 20, 20);
		
		if (state == 0) g.setColor(255,255,255);
		else g.setColor(100,100,100);
		g.drawString("OK", getWidth()-31, 200 + 2, Graphics.BOTTOM | Graphics.HCENTER);
		
		g.setColor(0xFFFFFF);
		if (Street.getInstance().raceMode) {
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			// Option titles start at lines[43]; trackToLoad is 1-based, taken from settings[7]
			// plus 1.
			g.drawString(lines[43 + (Street.getInstance().trackToLoad-1)], getWidth()/2, 70, Graphics.TOP | Graphics.HCENTER);
			g.setColor(130,130,130);
			// The bar sits behind the row of the current track. Track 1 puts it at y 90 behind
			// lines[38], and track 3 at y 120 behind lines[40].
			g.fillRect(18,90 +(Street.getInstance().trackToLoad-1) * 15,(3*getWidth()/5) + 38,15);
			g.setColor(0xFFFFFF);
			g.drawString(lines[38], getWidth()/2, 90, Graphics.TOP | Graphics.HCENTER);
			g.drawString(lines[39], getWidth()/2, 105, Graphics.TOP | Graphics.HCENTER);
			g.drawString(lines[40], getWidth()/2, 120, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.drawString(lines[1], getWidth()/2, 70, Graphics.TOP | Graphics.HCENTER);
		}
		
		g.setColor(0xFFFFFF);
		// The width grows 15 pixels per loadProgress step, so 4 gives 60.
		g.fillRect(25,150,Street.getInstance().loadProgress * 15,10);
		g.setColor(0x000000);
		g.drawRect(25,150,Street.getInstance().loadProgress * 15,10);
		
		
		frameCount ++;
	
		// After a press, the first paint only moves state to 2. The second resumes a running game.
		// The third also shows the game screen.
		if (state == 3) 
			Street.getInstance().showGameScreen();
		
		if (Street.getInstance().gameRunning && state >= 2) {
			Street.getInstance().resumeGame();
		}
		
		if (state > 0) state ++;	
	}
	
	public final void keyPressed(int keyCode)
	{
		
		// These keys restart the count at state 1, even during a count already under way; any
		// other key is ignored.
		if (keyCode == -26 || keyCode == -5 || keyCode == -7 || keyCode == KEY_NUM5)
			state = 1;
	}
}
