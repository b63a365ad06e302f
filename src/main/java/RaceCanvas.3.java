/*
 * Places two car groups in an M3G scene and turns each about the Z axis to face a neighbouring
 * point on its path. Each placement resets the group's matrix to cameraTransform, sets a
 * translation and a fixed -90 degree Z orientation, then reads the translation back. It computes
 * the cosine and sine of the angle from a direction vector to the next point (or the previous one
 * when forward is false) and post-multiplies a Z rotation built from them. Both placements write
 * the scratch fields cosAngle, sinAngle and segmentLength, so those hold only the last placement's
 * values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

public final class RaceCanvas extends Canvas {
    boolean running = true;
    int levelIndex;
    boolean drifting;
    /**
     * Per-track x and y coordinates of the second car's path points, indexed [trackIndex][point];
     * the same index is read from both arrays.
     */
    int[][] gridA;
    int[][] gridB;
    Transform cameraTransform;
    float carX;
    float carY;
    float carZ;
    float heading;
    float heightOffset;
    Group carGroup;
    Group altCarGroup;
    /**
     * Per-track x and y coordinates of the main car's path points, read in pairs like gridA and
     * gridB.
     */
    int[][] checkpointA;
    int[][] checkpointB;
    int trackIndex;
    int pathIndex;
    int altPathIndex;
    int nextIndex2;
    int nextAltIndex;
    int prevIndex2;
    int prevAltIndex;
    /**
     * True turns a car toward the point after its index, false toward the point before it.
     */
    boolean forward;
    boolean orientationDirty;
    boolean altOrientationDirty;
    /**
     * Receive getOrientation output (angle, then axis), so each needs at least four elements.
     */
    float[] orientation;
    float[] altOrientation;
    /**
     * Receives getTranslation output and needs at least three elements; only x and y feed the
     * angle.
     */
    float[] carPos;
    float[] altTranslation;
    /**
     * Sixteen-entry row-major 4x4 matrices passed to Transform.set.
     */
    float[] carRotMatrix;
    float[] altRotationMatrix;
    Transform carTransform;
    Transform altTransform;
    Transform carRotTransform;
    Transform altRotation;
    /**
     * Scratch values shared by both placement methods and overwritten on every call.
     */
    float cosAngle;
    float sinAngle;
    float segmentLength;
    /**
     * Direction vectors the turn is measured from; reset to (0, 1) and replaced by the
     * unnormalised vector to the target afterwards.
     */
    float dirX2;
    float altDirX;
    float dirY2;
    float altDirY;

    private void placeCar(int i) {
      // setTransform replaces only the generic matrix component of the group, so the later
      // post-multiplied rotation lands inside cameraTransform while translation and orientation
      // stay separate components.
      this.carGroup.setTransform(this.cameraTransform);
      this.dirX2 = 0.0F;
      this.dirY2 = 1.0F;
      this.pathIndex = this.checkpointA[this.trackIndex].length - 1 - 0 - 3 * i;
      this.pathIndex = 0;
      // Race modes 1, 2 and 3 start at point 0 with next index 1 and previous index 0; other modes
      // keep the earlier next and previous indices.
      if (Street.getInstance().raceMode == 1)
      {
        this.pathIndex = 0;
        this.nextIndex2 = (this.pathIndex + 1);
        this.prevIndex2 = this.pathIndex;
      }
      if (Street.getInstance().raceMode == 2)
      {
        this.pathIndex = 0;
        this.nextIndex2 = (this.pathIndex + 1);
        this.prevIndex2 = this.pathIndex;
      }
      if (Street.getInstance().raceMode == 3)
      {
        this.pathIndex = 0;
        this.nextIndex2 = (this.pathIndex + 1);
        this.prevIndex2 = this.pathIndex;
      }
      // Offsets the car 3.5 units at right angles to heading; with heading 0 the angle is 90
      // degrees, so the car lands at (carX, carY + 3.5).
      this.carGroup.setTranslation(this.carX + (float)(3.5D * Math.cos(Math.toRadians(this.heading + 90.0F))), this.carY + (float)(3.5D * Math.sin(Math.toRadians(this.heading + 90.0F))), this.carZ - this.heightOffset);
      this.carGroup.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
      if (true == this.forward)
      {
        // Reads back the offset position, because the angle is measured from where the car
        // actually sits.
        this.carGroup.getTranslation(this.carPos);
        // The square root of the product equals |dir| times the distance to the target; with dir
        // (0, 1) it is just the distance. A target equal to the position gives 0 and makes the
        // cosine and sine NaN.
        this.segmentLength = ((float)Math.sqrt((this.dirX2 * this.dirX2 + this.dirY2 * this.dirY2) * ((this.checkpointA[this.trackIndex][(this.pathIndex + 1)] - this.carPos[0]) * (this.checkpointA[this.trackIndex][(this.pathIndex + 1)] - this.carPos[0]) + (this.checkpointB[this.trackIndex][(this.pathIndex + 1)] - this.carPos[1]) * (this.checkpointB[this.trackIndex][(this.pathIndex + 1)] - this.carPos[1]))));
        // Cosine is the dot product over segmentLength; sine is the 2D cross product dir x d,
        // positive when the target lies counterclockwise. Example: dir (0, 1), d (2, 0) gives
        // length 2, cosine 0, sine (0*0 - 2*1)/2 = -1, a -90 degree turn toward +X.
        this.cosAngle = (((this.checkpointA[this.trackIndex][(this.pathIndex + 1)] - this.carPos[0]) * this.dirX2 + (this.checkpointB[this.trackIndex][(this.pathIndex + 1)] - this.carPos[1]) * this.dirY2) / this.segmentLength);
        this.sinAngle = ((this.dirX2 * (this.checkpointB[this.trackIndex][(this.pathIndex + 1)] - this.carPos[1]) - (this.checkpointA[this.trackIndex][(this.pathIndex + 1)] - this.carPos[0]) * this.dirY2) / this.segmentLength);
        this.nextIndex2 = (this.pathIndex + 1);
        // Keeps the vector to the target as the new direction so a later turn is measured from it.
        this.dirX2 = (this.checkpointA[this.trackIndex][this.nextIndex2] - this.carPos[0]);
        this.dirY2 = (this.checkpointB[this.trackIndex][this.nextIndex2] - this.carPos[1]);
      }
      else {
        this.carGroup.getTranslation(this.carPos);
        // Uses point pathIndex - 1, so this branch needs pathIndex of at least 1.
        this.segmentLength = ((float)Math.sqrt((this.dirX2 * this.dirX2 + this.dirY2 * this.dirY2) * ((this.checkpointA[this.trackIndex][(this.pathIndex - 1)] - this.carPos[0]) * (this.checkpointA[this.trackIndex][(this.pathIndex - 1)] - this.carPos[0]) + (this.checkpointB[this.trackIndex][(this.pathIndex - 1)] - this.carPos[1]) * (this.checkpointB[this.trackIndex][(this.pathIndex - 1)] - this.carPos[1]))));
        this.cosAngle = (((this.checkpointA[this.trackIndex][(this.pathIndex - 1)] - this.carPos[0]) * this.dirX2 + (this.checkpointB[this.trackIndex][(this.pathIndex - 1)] - this.carPos[1]) * this.dirY2) / this.segmentLength);
        this.sinAngle = ((this.dirX2 * (this.checkpointB[this.trackIndex][(this.pathIndex - 1)] - this.carPos[1]) - (this.checkpointA[this.trackIndex][(this.pathIndex - 1)] - this.carPos[0]) * this.dirY2) / this.segmentLength);
        this.prevIndex2 = (this.pathIndex - 1);
        this.dirX2 = (this.checkpointA[this.trackIndex][this.prevIndex2] - this.carPos[0]);
        this.dirY2 = (this.checkpointB[this.trackIndex][this.prevIndex2] - this.carPos[1]);
      }
      // rotate the group about Z so it faces the neighbouring path point
      for (int i1 = 0; i1 < 16; ++i1) this.carRotMatrix[i1] = 0.0F;
      // Rows (cos, -sin) and (sin, cos) rotate counterclockwise about Z by the computed angle; Z
      // and W stay identity.
      this.carRotMatrix[0] = this.cosAngle;
      this.carRotMatrix[1] = (-this.sinAngle);
      this.carRotMatrix[4] = this.sinAngle;
      this.carRotMatrix[5] = this.cosAngle;
      this.carRotMatrix[10] = 1.0F;
      this.carRotMatrix[15] = 1.0F;
      // getTransform returns the matrix component still holding cameraTransform, and postMultiply
      // appends the rotation on its right.
      this.carGroup.getTransform(this.carTransform);
      this.carRotTransform.set(this.carRotMatrix);
      this.carTransform.postMultiply(this.carRotTransform);
      this.carGroup.setTransform(this.carTransform);
      // Orientation is a separate component, so this stores the -90 degree Z orientation, not the
      // rotation now held in the matrix.
      this.carGroup.getOrientation(this.orientation);
      this.orientationDirty = false;
    }

    private void placeAltCar(int i) {
      this.altCarGroup.setTransform(this.cameraTransform);
      this.altDirX = 0.0F;
      this.altDirY = 1.0F;
      // Slots sit three points apart counting back from the second-to-last point: with 20 points,
      // i = 0, 1, 2 give 18, 15, 12. The backward branch needs at least 3i + 3 points.
      this.altPathIndex = this.gridA[this.trackIndex].length - 1 - 1 - 3 * i;
      // Unlike the main car, this one sits exactly on the grid point with no sideways offset.
      this.altCarGroup.setTranslation(this.gridA[this.trackIndex][this.altPathIndex], this.gridB[this.trackIndex][this.altPathIndex], this.carZ - this.heightOffset);
      // Both neighbours are set first; the branch below reassigns the one for the current
      // direction.
      this.nextAltIndex = (this.altPathIndex + 1);
      this.prevAltIndex = (this.altPathIndex - 1);
      this.altCarGroup.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
      if (true == this.forward)
      {
        this.altCarGroup.getTranslation(this.altTranslation);
        // Because the group sits on the point, d is just the segment from this grid point to its
        // neighbour.
        this.segmentLength = ((float)Math.sqrt((this.altDirX * this.altDirX + this.altDirY * this.altDirY) * ((this.gridA[this.trackIndex][(this.altPathIndex + 1)] - this.altTranslation[0]) * (this.gridA[this.trackIndex][(this.altPathIndex + 1)] - this.altTranslation[0]) + (this.gridB[this.trackIndex][(this.altPathIndex + 1)] - this.altTranslation[1]) * (this.gridB[this.trackIndex][(this.altPathIndex + 1)] - this.altTranslation[1]))));
        this.cosAngle = (((this.gridA[this.trackIndex][(this.altPathIndex + 1)] - this.altTranslation[0]) * this.altDirX + (this.gridB[this.trackIndex][(this.altPathIndex + 1)] - this.altTranslation[1]) * this.altDirY) / this.segmentLength);
        this.sinAngle = ((this.altDirX * (this.gridB[this.trackIndex][(this.altPathIndex + 1)] - this.altTranslation[1]) - (this.gridA[this.trackIndex][(this.altPathIndex + 1)] - this.altTranslation[0]) * this.altDirY) / this.segmentLength);
        this.nextAltIndex = (this.altPathIndex + 1);
        this.altDirX = (this.gridA[this.trackIndex][this.nextAltIndex] - this.altTranslation[0]);
        this.altDirY = (this.gridB[this.trackIndex][this.nextAltIndex] - this.altTranslation[1]);
      }
      else {
        this.altCarGroup.getTranslation(this.altTranslation);
        this.segmentLength = ((float)Math.sqrt((this.altDirX * this.altDirX + this.altDirY * this.altDirY) * ((this.gridA[this.trackIndex][(this.altPathIndex - 1)] - this.altTranslation[0]) * (this.gridA[this.trackIndex][(this.altPathIndex - 1)] - this.altTranslation[0]) + (this.gridB[this.trackIndex][(this.altPathIndex - 1)] - this.altTranslation[1]) * (this.gridB[this.trackIndex][(this.altPathIndex - 1)] - this.altTranslation[1]))));
        this.cosAngle = (((this.gridA[this.trackIndex][(this.altPathIndex - 1)] - this.altTranslation[0]) * this.altDirX + (this.gridB[this.trackIndex][(this.altPathIndex - 1)] - this.altTranslation[1]) * this.altDirY) / this.segmentLength);
        this.sinAngle = ((this.altDirX * (this.gridB[this.trackIndex][(this.altPathIndex - 1)] - this.altTranslation[1]) - (this.gridA[this.trackIndex][(this.altPathIndex - 1)] - this.altTranslation[0]) * this.altDirY) / this.segmentLength);
        this.prevAltIndex = (this.altPathIndex - 1);
        this.altDirX = (this.gridA[this.trackIndex][this.prevAltIndex] - this.altTranslation[0]);
        this.altDirY = (this.gridB[this.trackIndex][this.prevAltIndex] - this.altTranslation[1]);
      }
      // rotate the group about Z so it faces the neighbouring path point
      for (int i1 = 0; i1 < 16; ++i1) this.altRotationMatrix[i1] = 0.0F;
      // Same counterclockwise Z rotation layout as the main car's matrix.
      this.altRotationMatrix[0] = this.cosAngle;
      this.altRotationMatrix[1] = (-this.sinAngle);
      this.altRotationMatrix[4] = this.sinAngle;
      this.altRotationMatrix[5] = this.cosAngle;
      this.altRotationMatrix[10] = 1.0F;
      this.altRotationMatrix[15] = 1.0F;
      this.altCarGroup.getTransform(this.altTransform);
      this.altRotation.set(this.altRotationMatrix);
      this.altTransform.postMultiply(this.altRotation);
      this.altCarGroup.setTransform(this.altTransform);
      // Stores the fixed orientation component and clears this car's dirty flag.
      this.altCarGroup.getOrientation(this.altOrientation);
      this.altOrientationDirty = false;
    }
}
