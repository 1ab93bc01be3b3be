/*
 * Declares the operations for a component that takes camera frames as luma and chroma planes, a
 * screen image and an overlay bitmap, with per-layer size, placement, z-order and enable flags
 * plus an output size and pixel format. Properties are paired getter and setter methods sharing
 * one name, except the boolean flags, which use is/set or have/set names.
 */
package com.galleno.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

//Interface exposed by the image processing and overlay compositing
public interface IImageProcessor {
    //PROPERTIES
    float cameraBrightness();
    void cameraBrightness(float value);

    float cameraContrast();
    void cameraContrast(float value);

    int cameraBlurSize();
    void cameraBlurSize(int value);

    int cameraWidth();
    void cameraWidth(int value);

    int cameraHeight();
    void cameraHeight(int value);

    Rect cameraLocation();
    void cameraLocation(Rect value);

    int cameraZOrder();
    void cameraZOrder(int value);

    int cameraPixelFormat();
    void cameraPixelFormat(int value);

    boolean isCameraEnabled();
    void setCameraEnabled(boolean value);

    int screenWidth();
    void screenWidth(int value);

    int screenHeight();
    void screenHeight(int value);

    Rect screenLocation();
    void screenLocation(Rect value);

    int screenZOrder();
    void screenZOrder(int value);

    boolean isScreenEnabled();
    void setScreenEnabled(boolean value);

    int outputWidth();
    void outputWidth(int value);

    int outputHeight();
    void outputHeight(int value);

    boolean haveOverlayImage();
    void setHaveOverlayImage(boolean value);

    int overlayImageZOrder();
    void overlayImageZOrder(int value);

    int outputPixelFormat();
    void outputPixelFormat(int value);

    /**
     * Here the setter is declared before the getter, the reverse of every other property pair in
     * this interface.
     */
    void cameraRotation(int value);
    int cameraRotation();

    //PUBLIC METHODS
    void start();
    boolean isStarted();
    /**
     * Unlike the byte-array overload below, this one passes no per-row byte counts for the Y and
     * UV planes.
     */
    void processCameraFrame(ByteBuffer yData, ByteBuffer uvData);
    void processCameraFrame(byte[] yData, byte[] uvData, int bytesPerRowY, int bytesPerRowUV);
    /**
     * The row length in bytes is passed with the screen image, so it need not equal the width
     * times the pixel size.
     */
    void updateScreen(ByteBuffer overlayImage, int bytesPerRow);
    void updateOverlayImage(Bitmap bitmap);
    void close();
}
