// Stand-in: plain JSR-184 RayIntersection (the game only constructs it).
package javax.microedition.m3g;

public class RayIntersection {
}
