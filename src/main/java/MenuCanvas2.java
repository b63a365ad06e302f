/*
 * Shows a full-screen loading panel and hands control to the game after the player confirms. The
 * constructor copies the saved track and level-mode choices into the shared Street object, builds
 * a translucent pixel block and splits the language's text resource into lines. Each paint draws
 * the menu picture, an OK button, the panel with either a track list or one title line, and a
 * progress bar sized from Street's loadProgress. A key press starts a phase counter that paint
 * then advances once per frame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas2 extends Canvas {
	Image menuImage;
	String[] lines = new String[100];
	InputStream textStream;
	byte[] textBytes;
	StringBuffer textBuffer;
	int frameTick;
	int phase;
	int yOffset;
	int[] overlayPixels;


	public MenuCanvas2() {
		this.setFullScreenMode(true);
		// settings[7] stores the track as a zero-based index, so the default 0 selects track 1.
		Street.getInstance().trackToLoad = SaveManager.getInstance().settings[7] + 1;
		if(SaveManager.getInstance().settings[8] == 1){
			Street.getInstance().levelMode = true;
		}else {
			Street.getInstance().levelMode = false;
		}
		
		Runtime.getRuntime();
		Image overlayImage;
		Graphics graphics;
		(graphics = (overlayImage = Image.createImage(160, 125)).getGraphics()).setColor(0, 0, 0);
		graphics.fillRoundRect(0, 0, 160, 125, 20, 20);
		this.overlayPixels = new int[overlayImage.getWidth() * overlayImage.getHeight()];
		overlayImage.getRGB(this.overlayPixels, 0, overlayImage.getWidth(), 0, 0, overlayImage.getWidth(), overlayImage.getHeight());

		// semi-transparent black overlay
		for(int i = 0; i < overlayImage.getWidth() * overlayImage.getHeight(); ++i) {
			this.overlayPixels[i] = -1728053248;
		}

		try {
			 textStream = this.getClass().getResourceAsStream("/text" + Street.getInstance().languageCodes[Street.getInstance().languageIndex] + ".txt");
			
			 textBytes = new byte[textStream.available()];
			textStream.read(textBytes);
			textStream.close();
			textBuffer = new StringBuffer(new String(textBytes, "UTF-8"));
			// Index 0 of the text is skipped, so both the first line and the scan begin at index
			// 1.
			int offset = 1;

			int lineIndex = 0;
			int start = offset;
			this.lines[0] = "" + textBuffer.charAt(1);

			for(int i = 1; i < 46; ++i) {
				this.lines[i] = "";
			}

			// split the text into lines, dropping the character before each line break
			while(offset != textBuffer.length() && lineIndex != 46) {
				while(textBuffer.charAt(offset) != 10 && offset != textBuffer.length() - 1) {
					++offset;
				}

				// If indices 1 to 4 hold a, b, CR, LF, offset stops at 4 and the copy takes
				// indices 1 and 2, giving "ab".
				char[] data = new char[offset - start - 1];
				textBuffer.getChars(start, offset - 1, data, 0);
				this.lines[lineIndex] = new String(data);
				++lineIndex;
				++offset;
				start = offset;
			}

			this.menuImage = Image.createImage("/res/menu_pic.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void paint(Graphics graphics) {
		graphics.drawImage(this.menuImage, 0, 0, 20);
		graphics.setColor(0, 0, 0 );
		graphics.fillRoundRect(getWidth() - 2 - 60 - 6 - 10 - 6, 288, 82, 29, 18, 8);
		graphics.setColor(100, 100, 100);
		graphics.drawRoundRect(getWidth() - 2 - 60 - 6 - 10 - 6, 288, 82, 29, 18, 8);
		graphics.setColor(230, 230, 230);
		graphics.drawRoundRect(getWidth() - 1 - 60 - 6 - 10 - 6, 289, 80, 27, 18, 8);
		graphics.drawString("OK", getWidth() - 31 - 3 - 5 - 3, 310, 32 | 1);
		graphics.setColor(255, 255, 255);
		graphics.drawRGB(this.overlayPixels, 0, 160, 9 + 30 + 2, 58 + this.yOffset + 1 + 30, 160, 125, true);
		// Later coordinates are relative to (32, 30), which puts the frame at (38, yOffset+89)
		// around the overlay drawn at (41, yOffset+89).
		graphics.translate(32, 30);
		graphics.setColor(130, 130, 130);
		graphics.drawRoundRect(3 + 3, 58 + this.yOffset + 1, 160 + 3 + 3, 125, 20, 20);
		graphics.setColor(230, 230, 230);
		graphics.drawRoundRect(3 + 3 + 3, 58 + this.yOffset + 3, 160, 121, 20, 20);
		if(this.phase == 0) {
			graphics.setColor(255, 255, 255);
		} else {
			graphics.setColor(100, 100, 100);
		}

		graphics.setColor(255, 255, 255);

		if(Street.getInstance().raceMode) {
			graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			// trackToLoad counts from 1, so track 2 uses lines[44] as the title.
			graphics.drawString(lines[43+(Street.getInstance().trackToLoad-1)],  88, 70, 17);
			graphics.setColor(130, 130, 130);
			// The grey band sits behind the row of the current track; for example, track 2 gives y
			// 105, behind lines[39].
			graphics.fillRect(10, 90 + ((Street.getInstance().trackToLoad-1) * 15), 159, 15);  

	
			graphics.setColor(255, 255, 255);
			graphics.drawString(lines[38], 88, 90, 17);
			graphics.drawString(lines[39], 88, 105, 17);
			graphics.drawString(lines[40], 88, 120, 17);
		} else {
			graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			graphics.drawString(lines[1],  88, 70, 17);
		}

		graphics.setColor(255, 255, 255);
		// The bar grows 15 pixels per load step, so a loadProgress of 6 draws a 90-pixel bar.
		graphics.fillRect(25, 150, Street.getInstance().loadProgress * 15, 10); 
		graphics.setColor(0, 0, 0);
		graphics.drawRect(25, 150, Street.getInstance().loadProgress * 15, 10);
		
		++this.frameTick;
		// After a key press sets phase 1, the next paint raises it to 2. The paint after that
		// resumes a running game and raises it to 3, and the third paint shows the game screen.
		if(this.phase == 3){
			Street.getInstance().showGameScreen();
		}
		if(Street.getInstance().gameRunning && this.phase >= 2){
			Street.getInstance().resumeGame();
		}
		if(this.phase > 0) {
			++this.phase;
		}

		graphics.translate(-32, -30);
	}

	public final void keyPressed(int keyCode) {
		// Pressing any of these codes again before phase 3 sets the counter back to 1.
		if(keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) {
			this.phase = 1;
		}
	}
}
