/*
 * A racing screen for an M3G scene that turns key presses and releases into driving state, menu
 * moves and camera changes, while other code reads these fields to move and draw the car.
 * keyReleased and keyPressed share a latch: a release zeroes dirX/dirY and sets brakePressed or
 * rightHeld, and the next press of a direction key only sets moveDir and a heading-based direction
 * when that latch is set. Key -6 suspends a race by storing speed, gear, rpm and a timestamp, and
 * resuming restores them. Menu choices go through the Street singleton and SaveManager.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Mesh;

public final class RaceCanvas extends Canvas {
    boolean running = true;
    int levelIndex;
    int stage;
    float frameTimer;
    /**
     * Per-gear linear term of the rpm model, read as gearBaseTorque[gear-1] after an upshift, so
     * gears 1 to 6 map to indices 0 to 5.
     */
    float[] gearBaseTorque = new float[] { 0.03F, 0.05F, 0.07F, 0.08F, 0.09F, 0.10F };
    /**
     * Per-gear quadratic term of the same rpm model, indexed like gearBaseTorque; the first entry
     * is zero.
     */
    float[] dragCoeffs = new float[] {
        0.0F, 0.00005F * 1.0F, 0.00008F * 1.0F, 0.00013F * 1.0F, 0.00017F * 1.0F, 0.00021F * 1.0F
    };
    boolean drifting;
    boolean finished;
    boolean canRestart;
    float liftHeight;
    int cameraMode;
    Mesh bodyMesh;
    boolean cameraFrozen;
    boolean inMenu;
    int mode;
    float cameraYawOffset;
    float dirX;
    float dirY;
    int menuIndex;
    /**
     * Adds each suspended interval during resume, computed as the difference of two int-truncated
     * timestamps; int subtraction still gives the right interval because it is taken modulo 2^32.
     */
    int elapsedTime;
    int finishMillis;
    int currentTime;
    private Background background;
    private Camera camera;

    int gear;
    int rpm;
    float speed;
    float peakValue;
    float falloffRange;
    float carX;
    float carY;
    float carZ;
    float heading;
    float moveDir;
    float steerAngle;
    float cameraDistance;
    float baseLength;
    float heightOffset;
    boolean automaticTransmission;
    boolean racing;
    boolean locked;
    boolean brakePressed;
    boolean rightHeld;
    boolean brakeOn;
    boolean needsRedraw;
    boolean canTurn;
    Mesh farMeshLeft;
    Mesh farMeshRight;
    Mesh carMesh;
    /**
     * Horizontal start of the background crop window, kept in steps of 2 between 2 and 122 by
     * scrollBackground.
     */
    int cropX;
    /**
     * Suspending with -6 only works once this exceeds 40.
     */
    int countdownTicks;
    boolean nitroButton;
    boolean finishing;
    boolean inOptions;
    boolean raceRunning;
    /**
     * Holds the speed while suspended, because speed is set to 0 until resume.
     */
    float savedSpeed;

    public final void keyReleased(int keyCode) {
        // Each group of three codes is handled as one key. On release, manual mode rearms
        // brakePressed and automatic mode rearms rightHeld, so the same physical key feeds a
        // different latch in each mode.
        if (keyCode == -62 || keyCode == 54 || keyCode == -4) {
            if (!automaticTransmission) {
                if (!brakePressed) {
                    dirY = 0;
                    dirX = 0;
                    brakePressed = true;
                }
            } else {
                if (!rightHeld) {
                    dirY = 0;
                    dirX = 0;
                    rightHeld = true;
                }
            }
        }
        // The meshes shown while this key is held are hidden again, and a redraw is requested only
        // if the car is still moving.
        if (keyCode == -60 || keyCode == 56 || keyCode == -2) {
            brakeOn = false;
            if (speed != 0) {
                needsRedraw = true;
            }
            bodyMesh.setRenderingEnable(false);
            farMeshLeft.setRenderingEnable(false);
            farMeshRight.setRenderingEnable(false);
        }
        // nitroButton is only cleared outside a running race, matching where keyPressed sets it.
        if ((keyCode == -59 || keyCode == 50 || keyCode == -1) && !raceRunning) {
            nitroButton = false;
        }
        // Mirror of the first group with the modes swapped, so the two direction keys share one
        // pair of latches.
        if (keyCode == -61 || keyCode == 52 || keyCode == -3) {
            if (automaticTransmission) {
                if (!brakePressed) {
                    dirY = 0;
                    dirX = 0;
                    brakePressed = true;
                }
            } else {
                if (!rightHeld) {
                    dirY = 0;
                    dirX = 0;
                    rightHeld = true;
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -62 || keyCode == 54 || keyCode == -4) {
            // On the fourth entry of the suspend menu, left and right flip Street's worldRoot
            // between 0 and 1; any other value becomes 1 only if it was 0.
            if (finishing && menuIndex == 3) {
                if (Street.getInstance().worldRoot == 0) {
                    Street.getInstance().worldRoot = 1;
                }
                else {
                    Street.getInstance().worldRoot = 0;
                }
            }
            // No driving input is taken before the race runs or after it has finished.
            if (!raceRunning || finished) {
            }
            else if (!automaticTransmission) {
                // A direction is only set if the key was released since the last press; clearing
                // brakePressed lets keyReleased rearm it. For example, heading 90 gives dirX of
                // about 0 and dirY of 1. When locked, the latch is used up but the direction stays
                // unchanged.
                if (rightHeld) {
                    if (!locked) {
                        moveDir = -1;
                        dirX = (float) Math.cos(Math.toRadians(heading));
                        dirY = (float) Math.sin(Math.toRadians(heading));
                    }
                    brakePressed = false;
                }
            }
            else if (brakePressed) {
                if (!locked) {
                    moveDir = 1;
                    dirX = (float) Math.cos(Math.toRadians(heading));
                    dirY = (float) Math.sin(Math.toRadians(heading));
                }
                rightHeld = false;
            }
        }
        if (keyCode == -60 || keyCode == 56 || keyCode == -2) {
            if (!finishing && !inOptions) {
                if (!automaticTransmission) {
                    if (!finished) {
                        brakeOn = true;
                        bodyMesh.setRenderingEnable(true);
                        farMeshLeft.setRenderingEnable(true);
                        farMeshRight.setRenderingEnable(true);
                        needsRedraw = false;
                    }
                    // At standstill in a running race, heading turns 180 degrees while
                    // cameraYawOffset turns -180, so heading + cameraYawOffset, the camera angle,
                    // does not change, and the mode switches to automatic.
                    if (speed == 0) {
                        if (raceRunning) {
                            heading += 180;
                            cameraYawOffset -= 180;
                            automaticTransmission = true;
                            racing = true;
                            locked = false;
                            needsRedraw = true;
                            brakeOn = false;
                            canTurn = false;
                        }
                    }
                }
                else {
                    racing = true;
                    locked = false;
                    needsRedraw = true;
                    canTurn = false;
                }
            }
            // The same key toggles cameraMode on the options screen.
            if (!finishing) {
                if (inOptions) {
                    if (cameraMode == 1) {
                        cameraMode = 0;
                    }
                    else {
                        cameraMode = 1;
                    }
                }
            }
            else if (!inMenu) {
                // In the suspend menu, menuIndex wraps forward 3 to 0. In the other menu, it only
                // moves from 0 to 1, and only when bigSprites is set.
                if (menuIndex < 3) {
                    menuIndex++;
                }
                else {
                    menuIndex = 0;
                }
            }
            else if (Street.getInstance().bigSprites && menuIndex == 0) {
                menuIndex = 1;
            }
        }
        if (keyCode == -59 || keyCode == 50 || keyCode == -1) {
            if (inOptions) {
                if (cameraMode == 1) {
                    cameraMode = 0;
                }
                else {
                    cameraMode = 1;
                }
            }
            // Mirror of the key above: in automatic mode at standstill it flips heading and camera
            // offset by 180 and switches back to manual.
            if (!finishing && !inOptions) {
                if (!raceRunning && !inOptions) {
                    nitroButton = true;
                }
                if (!automaticTransmission) {
                    if (speed == 0 || !canTurn) {
                        if (raceRunning && !finished) {
                            racing = true;
                            locked = false;
                            needsRedraw = true;
                            canTurn = false;
                        }
                    }
                }
                else {
                    brakeOn = true;
                    needsRedraw = false;
                    if (speed == 0) {
                        heading += 180;
                        cameraYawOffset -= 180;
                        automaticTransmission = false;
                        brakeOn = false;
                        racing = true;
                        locked = false;
                        needsRedraw = true;
                        canTurn = false;
                    }
                }
            }
            else if (!inMenu) {
                // Moves backward through the suspend menu, wrapping 0 to 3.
                if (menuIndex > 0) {
                    menuIndex--;
                }
                else {
                    menuIndex = 3;
                }
            }
            else if (Street.getInstance().bigSprites && menuIndex == 1) {
                menuIndex = 0;
            }
        }
        if (keyCode == -61 || keyCode == 52 || keyCode == -3) {
            if (finishing && menuIndex == 3) {
                if (Street.getInstance().worldRoot == 0) {
                    Street.getInstance().worldRoot = 1;
                }
                else {
                    Street.getInstance().worldRoot = 0;
                }
            }
            if (!raceRunning || finished) {
            }
            else if (automaticTransmission) {
                if (rightHeld) {
                    if (!locked) {
                        moveDir = -1;
                        dirX = (float) Math.cos(Math.toRadians(heading));
                        dirY = (float) Math.sin(Math.toRadians(heading));
                    }
                    brakePressed = false;
                }
            }
            else if (brakePressed) {
                if (!locked) {
                    moveDir = 1;
                    dirX = (float) Math.cos(Math.toRadians(heading));
                    dirY = (float) Math.sin(Math.toRadians(heading));
                }
                rightHeld = false;
            }
        }
        if (keyCode == -26 || keyCode == 53 || keyCode == -5) {
            if (!finishing) {
                if (inOptions) {
                    if (Street.getInstance().smallSprites) {
                        handleMenuAction();
                    }
                    else {
                        Street.getInstance().showSelectScreen();
                    }
                }
            }
            else if (!inMenu) {
                // Resume mirrors the -6 path but does not restore gear and rpm from levelIndex and
                // stage.
                if (menuIndex == 0 || menuIndex == 3 || menuIndex == 4) {
                    currentTime = (int) System.currentTimeMillis();
                    elapsedTime += currentTime - finishMillis;
                    finishing = false;
                    speed = savedSpeed;
                    raceRunning = true;
                }
                if (menuIndex == 1) {
                    Street.getInstance().showMenuScreen();
                }
                if (menuIndex == 2) {
                    if (Street.getInstance().mediumSprites) {
                        Street.getInstance().startMusic();
                    }
                    Street.getInstance().showSelectScreen();
                }
            }
            else {
                if (menuIndex == 0) {
                    Street.getInstance().showMenuScreen();
                }
                if (menuIndex == 1) {
                    Street.getInstance().showSelectScreen();
                }
            }
        }
        // Toggles between suspend and resume. Suspending copies gear and rpm into levelIndex and
        // stage, and resuming copies them back, so gear and rpm are back to their suspend-time
        // values after the toggle.
        if (keyCode == -6) {
            mode = 0;
            if (!inMenu && !inOptions && countdownTicks > 40) {
                if (!finishing) {
                    finishMillis = (int) System.currentTimeMillis();
                    finishing = true;
                    savedSpeed = speed;
                    speed = 0;
                    raceRunning = false;
                    mode = 0;
                    levelIndex = gear;
                    stage = rpm;
                }
                else {
                    currentTime = (int) System.currentTimeMillis();
                    elapsedTime += currentTime - finishMillis;
                    finishing = false;
                    speed = savedSpeed;
                    raceRunning = true;
                    gear = levelIndex;
                    rpm = stage;
                }
            }
        }
        if (keyCode == 51) {
            // Upshift needs rpm above 900 and a gear below 6.
            if (gear < 6 && rpm > 900) {
                gear++;
                // recompute rpm for the new gear at the current speed
                rpm = (int) ((gearBaseTorque[gear-1] + 1500 * dragCoeffs[gear-1]) * (1.0 - Math.sqrt(1 -       4 * dragCoeffs[gear-1] * speed * 40.0F / ((gearBaseTorque[gear-1] + 1500 * dragCoeffs[gear-1]) * (gearBaseTorque[gear-1] + 1500 * dragCoeffs[gear-1])))) / (2 * (dragCoeffs[gear-1])));
                // Integer division happens before the float conversion, so rpm 376 gives 7, not
                // 7.52.
                frameTimer = rpm / 50;
            }
        }
        if (keyCode == -7) {
            if (raceRunning) {
                // Freezing lowers the car and heightOffset by liftHeight, sets the camera distance
                // to 0 and hides the car mesh, so the camera sits at the car's position.
                // Unfreezing undoes the same liftHeight shift, so toggles must alternate to keep
                // the heights consistent.
                if (!cameraFrozen) {
                    cameraFrozen = true;
                    carZ -= liftHeight;
                    heightOffset -= liftHeight;
                    cameraDistance = 0.0f;
                    carMesh.setRenderingEnable(false);
                    camera.setTranslation(carX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - steerAngle))), carY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - steerAngle))), carZ);
                }
                else {
                    cameraFrozen = false;
                    carZ += liftHeight;
                    heightOffset += liftHeight;
                    // The distance grows with speed. For example, baseLength 0 at speed 20 gives
                    // (5 + 0)·(1 + 1) = 10 units behind the car, along heading + cameraYawOffset −
                    // steerAngle.
                    cameraDistance = (5.0f + baseLength) * (1.0f + speed / 20.0f);
                    carMesh.setRenderingEnable(true);
                    camera.setTranslation(carX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - steerAngle))), carY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - steerAngle))), carZ);
                }
            }
        }
    }
    /**
     * Runs only when Street's sfxOn flag is set. A positive dirX moves the crop left by 2 and
     * wraps 2 to 122; otherwise it moves right and wraps 122 to 2. Starting from cropX 0, either
     * direction jumps straight into that range.
     */
    private void scrollBackground(float dirX) {
        if (Street.getInstance().sfxOn) {
            if (dirX > 0) {
                if (cropX > 2) {
                    cropX -= 2;
                }
                else {
                    cropX = 122;
                }
            }
            else {
                if (cropX < 122) {
                    cropX += 2;
                }
                else {
                    cropX = 2;
                }
            }
            // Sets the background image modes, then a 128 by 187 crop starting at cropX.
            background.setImageMode(33, 32);
            background.setCrop(cropX, 0, 128, 187);
        }
    }

    /**
     * Starts music when mediumSprites is set and saves settings before any screen change, so the
     * saved state covers what the options screen just changed.
     */
    private void handleMenuAction() {
        if (Street.getInstance().mediumSprites) {
            Street.getInstance().startMusic();
        }
        SaveManager.getInstance().saveSettings();
        // Outside a level start, the select screen is shown only for an in-menu call without
        // bigSprites, and showMenuScreen is then called on both branches.
        if (!Street.getInstance().startLevel) {
            if (!Street.getInstance().bigSprites) {
                if (inMenu) {
                    Street.getInstance().showSelectScreen();
                }
            }
            if (Street.getInstance().bigSprites) {
                Street.getInstance().showMenuScreen();
            }
            else {
                Street.getInstance().showMenuScreen();
            }
        }
        else {
            // startLevel is consumed here, so the next call takes the other branch; canRestart
            // picks the car view over the menu.
            Street.getInstance().startLevel = false;
            if (canRestart) {
                Street.getInstance().showCarView();
            }
            else {
                Street.getInstance().showMenuScreen();
            }
        }
    }

    /**
     * Falls from peakValue at distance 0 to zero at falloffRange, and is negative beyond it. For
     * example, falloffRange 100 and distance 25 give √0.25 = 0.5, so half of peakValue. A
     * falloffRange of 0 makes the division undefined.
     */
    private float computeDecay(float distance) {
        return peakValue * (1.0F - (float) Math.sqrt(distance / falloffRange));
    }

}
