// Stand-in: plain JSR-184 Loader; any existing resource gives a World with meshes 12 and 22.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) throw new IOException(name);
        in.close();
        World world = new World();
        world.addChild(new Mesh(12));
        world.addChild(new Mesh(22));
        return new Object3D[] {world};
    }
}
