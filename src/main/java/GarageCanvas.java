/*
 * Runs a car-selection garage screen: it shows a rotating 3D car model with a flipped second copy,
 * and draws 2D controls, stat bars and a lock marker over it. The constructor calls loadScene,
 * which builds the M3G world, loads the first car, the overlay images and the localized text
 * lines, and then adds an ambient light. keyPressed never loads models itself; it only sets
 * switchPending and switchNext, and the next paint call runs switchCar before rendering. The
 * selected car index lives in the shared Street singleton, and its unlock flag is read from
 * SaveManager settings.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class GarageCanvas extends Canvas {
	private Graphics3D graphics3D;
	private Light light;
	private Camera camera = new Camera();	
	private Background background = new Background();
	/**
	 * loadScene replaces this with the world loaded from rot.m3g, so the light added in the
	 * constructor goes into that loaded world.
	 */
	World world = new World();	
	Image carTextureImage;
	InputStream datafile;
	byte[] bytes;
	Texture2D carTexture;
	Image2D carImage2D;
	float [] posVector;	
	Mesh tableMesh;
	/**
	 * Sized two per car name, but only slots 0 and 1 are ever filled: they hold the two copies of
	 * the current car.
	 */
	Mesh[] carBodyMeshes;
	Mesh[] carInteriorMeshes;
	Appearance carAppearance;
	StringBuffer sb;
	/**
	 * loadScene fills at most 114 entries from the language file, and paint reads entries 22 and
	 * 23 as button labels.
	 */
	String[] strings;	
	/**
	 * Indexed by Street.selectedCar; paint draws this many indicator icons per row, so each value
	 * is a bar length from 1 to 5 for car indices 0 to 4.
	 */
	int[] maxSpeed;
	int[] acceleration;
	int[] handling;
	Image right;
	Image left;
	Image lockImage;
	Image indicatorImage;
	Image parImage;
	Image selectImage;
	float transY;
	float transX;
	Group carGroup;
	Group[] groups;
	/**
	 * keyPressed sets this, and paint clears it right after calling switchCar. switchNext picks
	 * direction 1 (next) when true and 0 (previous) when false.
	 */
	boolean switchPending;
	boolean switchNext;
	/**
	 * Degrees about Z added to carGroup on every paint, so one full turn takes 72 frames.
	 */
	float rotation = 5F;

	public GarageCanvas() {
		new Camera();

		posVector = new float[3];
		carBodyMeshes = new Mesh[2 * Street.getInstance().carNames.length];
		carInteriorMeshes = new Mesh[2 * Street.getInstance().carNames.length];
		strings = new String[150];
		Runtime.getRuntime();
		carGroup = new Group();
		groups = new Group[2 * Street.getInstance().carNames.length];
		maxSpeed = new int[] {2, 3, 3, 4, 5};
		acceleration = new int[] {1, 2, 3, 3, 5};
		handling = new int[] {2, 2, 2, 3, 5};

		// Hide status bar.
		setFullScreenMode(true);

		// A loading failure is only printed, so the constructor still goes on to add the light.
		try {
			loadScene();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.currentTimeMillis();

		light = new Light();
		light.setColor(0xffffff);
		light.setIntensity(1.9f);
		light.setMode(Light.AMBIENT);
		world.addChild(light);
	}
	
	private void loadScene() throws Exception {
		Street.getInstance().selectedCar = 0;
		
		graphics3D = Graphics3D.getInstance();

		world = (World) Loader.load("/res/rot.m3g")[0];

		// An aspect of 0.75 matches the 132x176 viewport set in paint (132/176 = 0.75); the clip
		// planes are at 1 and 200.
		camera.setPerspective(55, 0.75f, 1, 200);
		world.setActiveCamera(camera);

		// i is 0 or 1, so i / 2 is 0 both times: both copies load car 0, matching the selectedCar
		// reset above.
		for (int i = 0; i < 2; i++) {
			groups[i] = new Group();
			
			World carWorld = ((World) Loader.load("/res/cars/" + Street.getInstance().carNames[i / 2] + ".m3g")[0]);

			// Car index 4 stores its body under user ID 22 and its interior under 12, the reverse
			// of the others. Car 2 has no interior extracted. The interior is detached but never
			// attached to a group, so only the body is drawn.
			if((i / 2) != 4)
				carBodyMeshes[i] = (Mesh) carWorld.find(12);
			else carBodyMeshes[i] = (Mesh) carWorld.find(22);
			
			if((i / 2) != 2) {
				if((i / 2) != 4)
					carInteriorMeshes[i] = (Mesh) carWorld.find(22);
				else carInteriorMeshes[i] = (Mesh) carWorld.find(12);
				carWorld.removeChild(carInteriorMeshes[i]);
			}

			// An M3G node can have only one parent, so the body must leave carWorld before
			// groups[i].addChild accepts it.
			carWorld.removeChild(carBodyMeshes[i]);

			groups[i].addChild(carBodyMeshes[i]);
			carGroup.addChild(groups[i]);
			groups[i].setRenderingEnable(false);
			groups[i].setTranslation(0f, 0f, 0);
			groups[i].setScale(0.16f, 0.16f, 0.16f);
			
			// The second copy is mirrored
			if (i % 2 != 0) {
				groups[i].setOrientation(180f, 1, 0, 0);
				groups[i].setTranslation(0, 0, 0.4f);
			}
			
			datafile = this.getClass().getResourceAsStream(
					"/res/cars/" + Street.getInstance().carImageNames[i / 2] + "_" + ".png");
			// available() is taken as the whole resource size, and one read call is expected to
			// fill the buffer.
			bytes = new byte[datafile.available()];
			datafile.read(bytes);
			datafile.close();
			// The image data starts 100 bytes into the file
			carTextureImage = Image.createImage(bytes, 100, bytes.length - 100);
			carImage2D = new Image2D(Image2D.RGB, carTextureImage);
			carTexture = new Texture2D(carImage2D);
			// The mesh's own appearance is changed in place so that its other settings are kept,
			// and only texture unit 0 is replaced.
			carAppearance = carBodyMeshes[i].getAppearance(0);
			carAppearance.setTexture(0, carTexture);
			carBodyMeshes[i].setAppearance(0, carAppearance);
		}
		groups[0].setRenderingEnable(true);
		groups[1].setRenderingEnable(true);
		Street.getInstance().selectedCar = 0;
		// User ID 12 is looked up in the rot.m3g world, not in a car world.
		tableMesh = (Mesh) world.find(12);

		world.addChild(camera);
		world.addChild(carGroup);

		indicatorImage = Image.createImage("/res/indikator" + ".png");
		parImage = Image.createImage("/res/par" + ".png");
		selectImage = Image.createImage("/res/select" + ".png");
		Image.createImage("/res/part_garage" + ".png");
		lockImage = Image.createImage("/res/locked" + ".png");
		left = Image.createImage("/res/s_left" + ".png");
		right = Image.createImage("/res/s_right" + ".png");

		try {
			// The file name comes from the current language code: code X gives /textX.txt.
			String textPath = "/text"
					+ Street.getInstance().languageCodes[Street.getInstance().languageIndex] + ".txt";
			datafile = this.getClass().getResourceAsStream(textPath);
			bytes = new byte[datafile.available()];
			datafile.read(bytes);
			datafile.close();
			sb = new StringBuffer(new String(bytes, "UTF-8"));
			int pos = 1;
			int lineIndex = 0;
			int lineStart = 1;
			int lineLength = 0;
			// Parsing starts at index 1, so the first character of the file is never part of a
			// line; this placeholder is then overwritten by the first parsed line.
			strings[0] = "" + sb.charAt(1);
			for (int i = 1; i < 114; i++) {
				strings[i] = "";
			}

			// Split the text into lines, dropping the last character before each line break
			while(pos != sb.length() && lineIndex != 114) {
				// Stops at a newline or at the last character, so a final line with no trailing
				// newline still ends. For "#Go!\nUp!\n", pos stops at 4, lineLength = 4 - 1 - 1 =
				// 2, and the copy takes indices 1 to 2, giving "Go".
				while(sb.charAt(pos) != '\n'&& pos != sb.length() - 1) {
					pos++;
				}
				lineLength = pos - lineStart - 1;
				char []lineChars = new char[lineLength];
				sb.getChars(lineStart, pos - 1, lineChars, 0);
				strings[lineIndex] = new String(lineChars);
				lineIndex++;
				pos++;
				lineStart = pos;
			}
		} catch(Exception e) {
		}
		
		camera.setOrientation(90, 1, 0, 0);

		camera.getTranslation(posVector);
		transX = posVector[0];
		transY = posVector[1];
		transX = 0;
		transY = 0;

		Image backgroundImage;
		Image tableImage = null;
		Graphics g;
		// 64 is a power of two, as Texture2D requires; the image is filled mid grey and becomes
		// the table texture.
		tableImage = Image.createImage(64, 64);
		g = tableImage.getGraphics();
		g.setColor(100, 100, 100);
		g.fillRect(0, 0, 64, 64);			
		int[] pixels = new int[tableImage.getWidth() * tableImage.getHeight()];
		tableImage.getRGB(pixels, 0, tableImage.getWidth(), 0, 0, tableImage.getWidth(),
				tableImage.getHeight());
		for (int i = 0; i < tableImage.getWidth() * tableImage.getHeight(); i++) {
			pixels[i] = 0xBB666666;
		}

		backgroundImage = Image.createImage(176, 208);
		g = backgroundImage.getGraphics();

		background.setColor(0);
		world.setBackground(background);

		// Position the table
		tableMesh.setTranslation(0, -57, 0f);
		tableMesh.setScale(0.85F, 0.55F, 0.85F);
		tableMesh.postRotate(90, 0, 0, 1);
		camera.setTranslation(0, -28f, 11.5f);
		camera.postRotate(-15, 1, 0, 0);

		Image2D image2D = new Image2D(Image2D.RGB, tableImage);
		Texture2D texture = new Texture2D(image2D);
		
		Appearance appearance = tableMesh.getAppearance(0);
		appearance.setTexture(0, texture);
		CompositingMode compositingMode = new CompositingMode();
		// ALPHA_ADD adds the table colour onto what is behind it instead of covering it.
		compositingMode.setBlending(CompositingMode.ALPHA_ADD);
		appearance.setCompositingMode(compositingMode);
		tableMesh.setAppearance(0, appearance);
		
		// The table is fully set up but left hidden.
		tableMesh.setRenderingEnable(false);
	}

	/** Selects the previous (direction 0) or next car and loads its model and texture. */
	private void switchCar(int direction) {
		try {
			// The index wraps around: with five names, previous from 0 gives 4 and next from 4
			// gives 0.
			if (direction == 0) {
				if (Street.getInstance().selectedCar > 0) {
					Street.getInstance().selectedCar--;
				} else {
					Street.getInstance().selectedCar = Street.getInstance().carNames.length - 1;
				}
			} else if (Street.getInstance().selectedCar < Street.getInstance().carNames.length - 1) {
				Street.getInstance().selectedCar++;
			} else {
				Street.getInstance().selectedCar = 0;
			}
			// The old copies are detached first so that the two new groups replace them instead of
			// piling up.
			carGroup.removeChild(groups[0]);
			carGroup.removeChild(groups[1]);
			for (int i = 0; i < 2; i++) {
				groups[i] = new Group();

				World carWorld = ((World) Loader.load("/res/cars/"
						+ Street.getInstance().carNames[Street.getInstance().selectedCar] + ".m3g")[0]);

				if(Street.getInstance().selectedCar != 4)
					carBodyMeshes[i] = (Mesh) carWorld.find(12);
				else carBodyMeshes[i] = (Mesh) carWorld.find(22);

				if(Street.getInstance().selectedCar != 2) {
					if(Street.getInstance().selectedCar != 4)
						carInteriorMeshes[i] = (Mesh) carWorld.find(22);
					else carInteriorMeshes[i] = (Mesh) carWorld.find(12);
					carWorld.removeChild(carInteriorMeshes[i]);
				}

				carWorld.removeChild(carBodyMeshes[i]);

				groups[i].addChild(carBodyMeshes[i]);
				// Unlike in loadScene, rendering is not disabled here, so the new copies show on
				// this same paint.
				carGroup.addChild(groups[i]);
				groups[i].setTranslation(0f, 0f, 0);
				groups[i].setScale(0.16f, 0.16f, 0.16f);

				if (i % 2 != 0) {
					groups[i].setOrientation(180f, 1, 0, 0);
					groups[i].setTranslation(0, 0, 0.4f);
				}

				datafile = this.getClass().getResourceAsStream(
						"/res/cars/" + Street.getInstance().carImageNames[Street.getInstance().selectedCar] + "_" + ".png");
				bytes = new byte[datafile.available()];
				datafile.read(bytes);
				datafile.close();
				carTextureImage = Image.createImage(bytes, 100, bytes.length - 100);
				carImage2D = new Image2D(Image2D.RGB, carTextureImage);
				carTexture = new Texture2D(carImage2D);
				carAppearance = carBodyMeshes[i].getAppearance(0);
				carAppearance.setTexture(0, carTexture);
				carBodyMeshes[i].setAppearance(0, carAppearance);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void paint(Graphics g) {
		carGroup.postRotate(rotation,0f,0f,1f);
		// Any pending switch runs here, before rendering, so the frame drawn already shows the new
		// car.
		if(switchPending) {
			if(!switchNext) {
				switchCar(0);
				switchPending = false;
			}
			else {
				switchCar(1);
				switchPending = false;
			}
		}

		// bindTarget and releaseTarget must enclose render; the viewport is fixed at 132x176
		// whatever the canvas size.
		graphics3D.bindTarget(g);			
		graphics3D.setViewport(0, 0, 132, 176);
		graphics3D.render(world);
		graphics3D.releaseTarget();

		g.setColor(0, 0, 0);
		g.fillRoundRect(2, 152, 55, 21, 18, 8);
		g.setColor(100, 100, 100);
		g.drawRoundRect(2, 152, 55, 21, 18, 8);
		g.setColor(230, 230, 230);
		g.drawRoundRect(3, 153, 53, 19, 18, 8);

		g.setColor(0, 0, 0);
		// The right button mirrors the left one: on a 176 pixel wide canvas it starts at 176 - 2 -
		// 60 + 5 = 119.
		g.fillRoundRect(getWidth() - 2 - 60 + 5, 152, 55, 21, 18, 8);
		g.setColor(100, 100, 100);
		g.drawRoundRect(getWidth() - 2 - 60 + 5, 152, 55, 21, 18, 8);
		g.setColor(230, 230, 230);
		g.drawRoundRect(getWidth() - 1 - 60 + 5, 153, 53, 19, 18, 8);

		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.setColor(255, 255, 255);
		g.drawString(strings[22], 30, 170, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString(strings[23], getWidth() - 31 + 2, 170, Graphics.BOTTOM | Graphics.HCENTER);

		System.currentTimeMillis();
		
		g.drawImage(left, 2, 103, Graphics.TOP | Graphics.LEFT);
		g.drawImage(right, getWidth() - 12, 103, Graphics.TOP | Graphics.LEFT);
		
		// Unlock flags begin at settings[2], so car 0 uses settings[2]; a value of 0 draws the
		// lock icon.
		if(SaveManager.getInstance().settings[Street.getInstance().selectedCar+2] == 0){
			g.drawImage(lockImage, getWidth()/2, getHeight()/2, Graphics.TOP|Graphics.HCENTER);
		}

		g.translate(0, -7);
		g.drawImage(parImage, getWidth() / 2, 42, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(selectImage, getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
		// Each row starts 44 pixels right of the par image's left edge, and icons sit side by
		// side. For car 3, maxSpeed gives four icons on the row at y 46 (39 after the shift).
		for (int i = 0; i < maxSpeed[Street.getInstance().selectedCar]; i++) {
			g.drawImage(indicatorImage, getWidth() / 2 + 44 + i * indicatorImage.getWidth() - parImage.getWidth() / 2, 46, Graphics.TOP | Graphics.LEFT);
		}
		
		for (int i = 0; i < acceleration[Street.getInstance().selectedCar]; i++){
			g.drawImage(indicatorImage, i * indicatorImage.getWidth() + getWidth() / 2 + 44 - parImage.getWidth() / 2, 56, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < handling[Street.getInstance().selectedCar]; i++) {
			g.drawImage(indicatorImage, i * indicatorImage.getWidth() + getWidth() / 2 + 44 - parImage.getWidth() / 2, 66, Graphics.TOP | Graphics.LEFT);
		}			
		g.translate(0, 7);
	}

	public void keyReleased(int code) {		
	}

	public void keyPressed(int code) {
		// Next car
		if (code == -62 || code == KEY_NUM6) {
			// Presses are ignored while a switch is pending, so repeated presses before the next
			// paint move only one car. Both branches below set the same flags.
			if(!switchPending) {
				if(Street.getInstance().selectedCar <2) {
					switchPending = true;
					switchNext = true;
				}
				else {
					switchPending = true;
					switchNext = true;
				}
			}
        }
		// Previous car
		if ((code == -61) || (code == KEY_NUM4)|| (code == -3)) {
			if(!switchPending) {
				if (Street.getInstance().selectedCar > 0) {
					switchPending = true;
					switchNext = false;
				} 
				else {
					switchPending = true;
					switchNext = false;
				}
			}
		}
		
		// Select the car if it is unlocked
		if (code == -26 || code == KEY_NUM5 || code == -5 || code == -4) {
			// The car is confirmed only when its flag is exactly 1; otherwise the key does
			// nothing.
			if(SaveManager.getInstance().settings[Street.getInstance().selectedCar + 2] == 1) Street.getInstance().showMenuScreen();
		}

		// Key code -1 goes back to the select screen.
		if(code == -1) Street.getInstance().showSelectScreen();
	}
}
