/*
 * Shows a car-choosing screen: a loaded 3D garage world with each car's body mesh placed twice
 * under one spinning group, and buttons, arrows, a lock mark and stat bars drawn over it. The
 * constructor sizes the per-car arrays and then calls loadScene, which fills them and reads the
 * text labels. keyPressed only queues a switch; paint turns the group one step, applies the queued
 * switch through selectCar, then renders. The current car index lives in the Street singleton and
 * the unlock flags in SaveManager.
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

public final class CarSelectCanvas extends Canvas
{

	/**
	 * Текущая сцена
	 */
	World scene = new World();

	/**
	 * Группа всех машин
	 */
	Group carGroup;

	/**
	 * Опоры машин
	 */
	Group[] carPivots;

	/**
	 * Фон
	 */
	private Background background;

	/**
	 * Вывод 3д графики
	 */
	private Graphics3D graphics3D;

	/**
	 * Свет
	 */
	private Light light;

	/**
	 * Камера
	 */
	private Camera camera;

	/**
	 * Смещение и скорость вращения
	 */
	float offsetX, offsetY, spinSpeed;

	/**
	 * Пол
	 */
	Mesh floorMesh;

	/**
	 * Кузов машины
	 */
	Mesh[] carBodyMeshes, carAltMeshes;

	/**
	 * Внешний вид
	 */
	Appearance appearance;

	// картинки
	Image arrowLeftIcon, arrowRightIcon, lockIcon, statsIcon, indicatorIcon, selectIcon, carImage, garagePanel;

	/**
	 * Переключение машин
	 */
	boolean switchNext, switchPending;

	Texture2D texture;

	/**
	 * Whole decoded text file, kept after loadScene splits it into labels.
	 */
	StringBuffer textBuffer;
	/**
	 * Text lines by index; loadScene fills at most entries 0 to 113, and paint reads entries 22
	 * and 23 for the button captions.
	 */
	String[] labels;

	Image2D image2D;
	InputStream stream;
	/**
	 * Stat bar lengths, indexed by selectedCar, so each array needs one entry per car.
	 */
	int[] speedLevels, handlingLevels, brakeLevels;
	byte[] buffer;

	public CarSelectCanvas(){
		background = new Background();
		camera = new Camera();
		spinSpeed = 5.0f;
		cameraTranslation = new float[3];
		// Each car gets two slots, 2c and 2c+1, so car 3 uses indexes 6 and 7 in these arrays.
		carBodyMeshes = new Mesh[Street.getInstance().carNames.length*2];
		carAltMeshes = new Mesh[Street.getInstance().carNames.length*2];
		labels = new String[150];
		Runtime.getRuntime();
		carGroup = new Group();
		carPivots = new Group[Street.getInstance().carNames.length*2];
		speedLevels = new int[]{2, 3, 3, 4, 5};
		handlingLevels = new int[] {1, 2, 3, 3, 5};
		brakeLevels = new int[] {2, 2, 2, 3, 5};
		setFullScreenMode(true);
		try{
			// If loading fails partway, the trace is printed and construction goes on with
			// whatever was filled.
			loadScene();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		System.currentTimeMillis();
		light = new Light();
		light.setColor(0xffffff);
		light.setIntensity(1.9f);
		light.setMode(Light.AMBIENT);
		// The light is added after loadScene because loadScene replaces scene with the loaded
		// world; added earlier, it would sit in the discarded World.
		scene.addChild(light);
	}

	private void loadScene() throws Exception {
		Street.getInstance().selectedCar = 0;

		graphics3D = Graphics3D.getInstance();
		// The loaded garage world replaces the empty World built at field initialisation.
		scene = (World)Loader.load("/res/rot.m3g")[0];
		camera.setPerspective(55, 0.8f, 1, 200.0f);
		scene.setActiveCamera(camera);

		for(int i=0;i<Street.getInstance().carNames.length*2;i++){
			carPivots[i] = new Group();
			// Each car file is loaded once per slot, so the two pivots of a car hold separate mesh
			// objects that can be textured independently.
			World carWorld = (World)Loader.load("/res/cars/" + Street.getInstance().carNames[i/2] + ".m3g")[0];
			// Car index 4 keeps its body under node 22 and its other mesh under node 12, the
			// reverse of the other cars; car index 2 has no second mesh to take.
			if(i/2 != 4)
				carBodyMeshes[i] =(Mesh)carWorld.find(12);
			else
				carBodyMeshes[i] =(Mesh)carWorld.find(22);
			if(i/2 != 2){
				if(i/2 != 4)
					carAltMeshes[i] = (Mesh)carWorld.find(22);
				else
					carAltMeshes[i] = (Mesh)carWorld.find(12);
				carWorld.removeChild(carAltMeshes[i]);
			}
			// A node can have only one parent, so the mesh is detached from its loaded world
			// before being added to the pivot.
			carWorld.removeChild(carBodyMeshes[i]);
			carPivots[i].addChild(carBodyMeshes[i]);
			carGroup.addChild(carPivots[i]);
			carPivots[i].setRenderingEnable(false);
			carPivots[i].setTranslation(0.0f, 0.0f, 0.0f);
			carPivots[i].setScale(0.16f, 0.16f, 0.16f);
			// Odd slots hold the second copy of a car, flipped 180 degrees about X and moved 0.4
			// along Z.
			if(i%2 != 0){
				carPivots[i].setOrientation(180, 1.0f, 0, 0);
				carPivots[i].setTranslation(0.0f, 0.0f, 0.4f);
			}
			// первые 100 байт файла текстуры пропускаются
			stream = getClass().getResourceAsStream("/res/cars/"+Street.getInstance().carImageNames[i/2]+"_.png");
			buffer = new byte[stream.available()];
			stream.read(buffer);
			stream.close();
			// Decoding starts at byte offset 100 and covers the remaining length.
			carImage = Image.createImage(buffer,100,buffer.length-100);
			image2D = new Image2D(Image2D.RGBA, carImage);
			texture = new Texture2D(image2D);
			appearance = carBodyMeshes[i].getAppearance(0);
			appearance.setTexture(0, texture);
			carBodyMeshes[i].setAppearance(0, appearance);
		}
		// Car 0 is shown first, matching selectedCar reset to 0.
		carPivots[0].setRenderingEnable(true);
		carPivots[1].setRenderingEnable(true);
		Street.getInstance().selectedCar = 0;

		floorMesh = (Mesh)scene.find(12);

		scene.addChild(camera);
		scene.addChild(carGroup);
		indicatorIcon = Image.createImage("/res/indikator.png");
		statsIcon = Image.createImage("/res/par.png");
		selectIcon = Image.createImage("/res/select.png");
		garagePanel = Image.createImage("/res/part_garage.png");
		lockIcon = Image.createImage("/res/locked.png");
		arrowLeftIcon = Image.createImage("/res/s_left.png");
		arrowRightIcon = Image.createImage("/res/s_right.png");
		try
		{
			// The text file name is built from the language code chosen by languageIndex.
			stream = getClass().getResourceAsStream("/text" + Street.getInstance().languageCodes[Street.getInstance().languageIndex] + ".txt");
			buffer = new byte[stream.available()];
			stream.read(buffer);
			stream.close();
			textBuffer = new StringBuffer(new String(buffer, "UTF-8"));
			// i scans for line ends, k marks the current line start and j counts stored lines;
			// scanning starts at index 1, so the first character of the file is never part of a
			// label.
			int i = 1;
			int j = 0;
			int k = 1;
			labels[0] = "" + textBuffer.charAt(1);
			for(int line = 1; line < 114; line++)
				labels[line] = "";

			// разбиваем текст на строки
			do
			{
				// Splitting stops at the end of the text or after 114 lines.
				if(i == textBuffer.length() || j == 114)
					break;
				for(; textBuffer.charAt(i) != '\n' && i != textBuffer.length() - 1; i++);
				// The character just before each newline is dropped, so lines are read as ending
				// in two characters; for "?Hi\r\n", i stops at 4 and chars 1 to 2 give "Hi".
				char lineChars[] = new char[(i - k) - 1];
				textBuffer.getChars(k, i - 1, lineChars, 0);
				labels[j] = new String(lineChars);
				j++;
				i++;
				k = i;
			} while(true);
		}
		catch(Exception e) { }
		camera.setOrientation(90, 1.0f, 0.0f, 0.0f);
		camera.getTranslation(cameraTranslation);
		offsetX = cameraTranslation[0];
		offsetY = cameraTranslation[1];
		// The values just read are overwritten with zero.
		offsetX=0; offsetY = 0;

		Image floorImage = Image.createImage(64,64);
		Graphics g = floorImage.getGraphics();
		g.setColor(100, 100, 100);
		g.fillRect(0, 0, 64, 64);
		int[] pixels = new int[floorImage.getWidth()*floorImage.getHeight()];
		floorImage.getRGB(pixels, 0, floorImage.getWidth(), 0, 0, floorImage.getWidth(), floorImage.getHeight());
		for(int i=0;i<floorImage.getWidth()*floorImage.getHeight();i++)
			pixels[i]=0xBB666666;
		Image backgroundImage;
		// No scene background is taken from this image; the background comes from garage_.png
		// below.
		backgroundImage = Image.createImage(176, 208);
		g = backgroundImage.getGraphics();
		Image2D bgImage2D = new Image2D(Image2D.RGBA, Image.createImage("/res/garage_.png"));
		background.setImage(bgImage2D);
		background.setColor(0x000000);
		scene.setBackground(background);
		floorMesh.setTranslation(0,-57,0);
		floorMesh.setScale(0.85f,0.55f,0.85f);
		floorMesh.postRotate(90,0,0,1);
		// With the earlier 90-degree turn about X, this -15 degree post-rotation gives a net
		// 75-degree tilt looking down on the cars.
		camera.setTranslation(0,-28,12.5f);
		camera.postRotate(-15,1,0,0);
		Image2D floorImage2D = new Image2D(Image2D.RGBA, floorImage);
		Texture2D texture2D = new Texture2D(floorImage2D);
		Appearance floorAppearance = floorMesh.getAppearance(0);
		floorAppearance.setTexture(0, texture2D);
		CompositingMode compositingMode = new CompositingMode();
		// Alpha-add blending adds the floor's colour onto what is already drawn.
		compositingMode.setBlending(CompositingMode.ALPHA_ADD);
		floorAppearance.setCompositingMode(compositingMode);
		floorMesh.setAppearance(0, floorAppearance);

	}

	/**
	 * Scratch array for Camera.getTranslation; it must hold three floats.
	 */
	float cameraTranslation[];



	/**
	 * Скрыть все машины
	 */
	private void hideCars(){
		for(int i=0;i<carPivots.length;i++)
			carPivots[i].setRenderingEnable(false);
	}

	/**
	 * Переключаем выбранную машину
	 * @param next - переключиться на следующий или предыдущий
	 */
	private void selectCar(int next){
		// 0 steps back, any other value steps forward, both wrapping around: with five cars, back
		// from 0 gives 4 and forward from 4 gives 0.
		if(next == 0){
			if(Street.getInstance().selectedCar > 0)
				Street.getInstance().selectedCar--;
			else
				Street.getInstance().selectedCar = Street.getInstance().carNames.length-1;
		}
		else{
			if(Street.getInstance().selectedCar < Street.getInstance().carNames.length - 1)
				Street.getInstance().selectedCar++;
			else
				Street.getInstance().selectedCar = 0;
		}
		// Hiding all pivots first ensures only the new car's two pivots stay visible.
		hideCars();
		carPivots[2*Street.getInstance().selectedCar].setRenderingEnable(true);
		carPivots[2*Street.getInstance().selectedCar+1].setRenderingEnable(true);
	}


	protected final void paint(Graphics g)
	{
		// The turn is cumulative, spinSpeed degrees about Z per paint call, so the spin rate
		// follows the repaint rate.
		carGroup.postRotate(spinSpeed, 0,0,1);
		// The switch queued by keyPressed is applied here, and switchPending is cleared so the
		// next key press is accepted.
		if(switchPending)
		{
			if(!switchNext)
			{
				selectCar(0);
				switchPending = false;
			} else
			{
				selectCar(1);
				switchPending = false;
			}
		}
		graphics3D.bindTarget(g);

		// 3D output covers only the top-left 128 by 160 pixels; everything below is drawn in 2D.
		graphics3D.setViewport(0, 0, 128, 160);

		graphics3D.render(scene);

		graphics3D.releaseTarget();

		// Anchor 36 is BOTTOM plus LEFT, so the panel's bottom edge sits at y 160.
		g.drawImage(garagePanel, 0, 160, 36);
		g.setColor(0,0,0);
		g.fillRoundRect(2, 136, 55, 21, 18, 8);
		g.setColor(100,100,100);
		g.drawRoundRect(2, 136, 55, 21, 18, 8);
		g.setColor(230,230,230);
		g.drawRoundRect(3, 137, 53, 19, 18, 8);
		g.setColor(0,0,0);
		// The right button mirrors the left one from the screen edge; on a 176-pixel-wide screen
		// it starts at x 119.
		g.fillRoundRect(getWidth()-2-60+5, 136, 55, 21, 18, 8);
		g.setColor(100,100,100);
		g.drawRoundRect(getWidth()-2-60+5, 136, 55, 21, 18, 8);
		g.setColor(230,230,230);
		g.drawRoundRect(getWidth()-1-60+5, 137, 53, 19, 18, 8);
		g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.setColor(0xffffff);
		g.drawString(labels[22], 30, 154, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString(labels[23], getWidth()-31+2, 154, Graphics.BOTTOM | Graphics.HCENTER);

		System.currentTimeMillis();
		g.drawImage(arrowLeftIcon, 2, 103, Graphics.TOP|Graphics.LEFT);
		g.drawImage(arrowRightIcon, 164, 103, Graphics.TOP|Graphics.LEFT);
		// Unlock flags for cars start at settings index 2; 0 means locked and shows the lock icon.
		if(SaveManager.getInstance().settings[Street.getInstance().selectedCar + 2] == 0)
			g.drawImage(lockIcon, getWidth() / 2, getHeight() / 2, Graphics.TOP|Graphics.HCENTER);
		g.drawImage(statsIcon, getWidth() / 2, 42, Graphics.TOP|Graphics.HCENTER);
		g.drawImage(selectIcon,getWidth() / 2, 10, Graphics.TOP|Graphics.HCENTER);
		// Each bar is a row of indicator icons laid side by side, starting at the same x offset
		// from the stats panel.
		for(int i = 0; i < speedLevels[Street.getInstance().selectedCar]; i++)
			g.drawImage(indicatorIcon, getWidth()/2+44 - statsIcon.getWidth()/2 + (i*indicatorIcon.getWidth()), 46, Graphics.TOP|Graphics.LEFT);

		for(int i = 0; i < handlingLevels[Street.getInstance().selectedCar]; i++)
			g.drawImage(indicatorIcon, (i*indicatorIcon.getWidth())+getWidth() / 2+44 - statsIcon.getWidth() / 2, 56, Graphics.TOP|Graphics.LEFT);

		for(int i = 0; i < brakeLevels[Street.getInstance().selectedCar]; i++)
			g.drawImage(indicatorIcon,  (i*indicatorIcon.getWidth())+getWidth() / 2+44 - statsIcon.getWidth() / 2, 66, Graphics.TOP|Graphics.LEFT);
	}

	public final void keyReleased(int keyCode)
	{
	}



	public final void keyPressed(int keyCode)
	{
		// Further presses are ignored until paint has applied the pending switch.
		if((keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4) && !switchPending)
		{
			if(Street.getInstance().selectedCar < 2)
			{
				switchPending = true;
				switchNext = true;
			} else
			{
				switchPending = true;
				switchNext = true;
			}

		}
		if((keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3) && !switchPending)
		{
			if(Street.getInstance().selectedCar > 0)
			{
				switchPending = true;
				switchNext = false;
			} else
			{
				switchPending = true;
				switchNext = false;
			}
		}

		// Confirming opens the menu only when the current car's flag is 1.
		if((keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) && SaveManager.getInstance().settings[Street.getInstance().selectedCar + 2] == 1){
			Street.getInstance().showMenuScreen();
		}
		if(keyCode == -6){
			Street.getInstance().showSelectScreen();
		}
	}

}
