/*
 * Keeps every setting it is given in a private field and returns it through a getter of the same
 * name, with no range or null checks. No pixels are processed: both processCameraFrame overloads,
 * updateScreen and updateOverlayImage return without reading their arguments. The only lifecycle
 * state is the started flag, which start sets, close clears and isStarted reads. Calls may
 * therefore come in any order, and a closed object can be started again.
 */
package com.galleno.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Stand-in for the OpenGL image processor (ImageProcessingType.OpenGL in VideoCaptureSource, a path
 * nothing selects). It keeps the settings it is given and renders nothing: no GL renderer runs here.
 */
public class OpenGLImageProcessor implements IImageProcessor {
    /**
     * Until a setter runs, the numeric fields read 0, the flags read false and the rectangles are
     * null.
     */
    private float brightness, contrast;
    private int blurSize, cameraWidth, cameraHeight, cameraZOrder, cameraPixelFormat, cameraRotation;
    private int screenWidth, screenHeight, screenZOrder, outputWidth, outputHeight, overlayImageZOrder, outputPixelFormat;
    private Rect cameraLocation, screenLocation;
    private boolean cameraEnabled, screenEnabled, haveOverlayImage, started;

    public float cameraBrightness() { return brightness; }
    public void cameraBrightness(float value) { brightness = value; }
    public float cameraContrast() { return contrast; }
    public void cameraContrast(float value) { contrast = value; }
    public int cameraBlurSize() { return blurSize; }
    public void cameraBlurSize(int value) { blurSize = value; }
    public int cameraWidth() { return cameraWidth; }
    public void cameraWidth(int value) { cameraWidth = value; }
    public int cameraHeight() { return cameraHeight; }
    public void cameraHeight(int value) { cameraHeight = value; }
    /**
     * The caller's Rect itself is stored, not a copy, so later edits to it show through this
     * getter.
     */
    public Rect cameraLocation() { return cameraLocation; }
    public void cameraLocation(Rect value) { cameraLocation = value; }
    public int cameraZOrder() { return cameraZOrder; }
    public void cameraZOrder(int value) { cameraZOrder = value; }
    public int cameraPixelFormat() { return cameraPixelFormat; }
    public void cameraPixelFormat(int value) { cameraPixelFormat = value; }
    public boolean isCameraEnabled() { return cameraEnabled; }
    public void setCameraEnabled(boolean value) { cameraEnabled = value; }
    public int screenWidth() { return screenWidth; }
    public void screenWidth(int value) { screenWidth = value; }
    public int screenHeight() { return screenHeight; }
    public void screenHeight(int value) { screenHeight = value; }
    public Rect screenLocation() { return screenLocation; }
    public void screenLocation(Rect value) { screenLocation = value; }
    public int screenZOrder() { return screenZOrder; }
    public void screenZOrder(int value) { screenZOrder = value; }
    public boolean isScreenEnabled() { return screenEnabled; }
    public void setScreenEnabled(boolean value) { screenEnabled = value; }
    public int outputWidth() { return outputWidth; }
    public void outputWidth(int value) { outputWidth = value; }
    public int outputHeight() { return outputHeight; }
    public void outputHeight(int value) { outputHeight = value; }
    /**
     * Only this setter changes the flag; updateOverlayImage leaves it as it is.
     */
    public boolean haveOverlayImage() { return haveOverlayImage; }
    public void setHaveOverlayImage(boolean value) { haveOverlayImage = value; }
    public int overlayImageZOrder() { return overlayImageZOrder; }
    public void overlayImageZOrder(int value) { overlayImageZOrder = value; }
    public int outputPixelFormat() { return outputPixelFormat; }
    public void outputPixelFormat(int value) { outputPixelFormat = value; }
    public void cameraRotation(int value) { cameraRotation = value; }
    public int cameraRotation() { return cameraRotation; }

    public void start() { started = true; }
    public boolean isStarted() { return started; }
    /**
     * Neither overload reads or keeps the buffers, so they stay wholly with the caller.
     */
    public void processCameraFrame(ByteBuffer yData, ByteBuffer uvData) { }
    public void processCameraFrame(byte[] yData, byte[] uvData, int bytesPerRowY, int bytesPerRowUV) { }
    public void updateScreen(ByteBuffer overlayImage, int bytesPerRow) { }
    public void updateOverlayImage(Bitmap bitmap) { }
    /**
     * Clears only the started flag; every setting keeps its value for a later start.
     */
    public void close() { started = false; }
}
