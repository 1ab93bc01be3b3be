package com.galleno.capture;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.galleno.common.PacketBuffer;

//Interface exposed by the image processor or surface compositing manager
public interface IImageProcessor2 {
    //PROPERTIES
    int outputWidth();
    /**
     * Unlike IImageProcessor, only output size and pixel format are fixed properties. Inputs are
     * added as sources addressed by kind and id.
     */
    void outputWidth(int value);

    int outputHeight();
    void outputHeight(int value);

    /**
     * Inputs are pushed per source id, either as packet buffers or bitmaps, and the composite
     * result is passed through renderFrame.
     */
    int outputPixelFormat();
    void outputPixelFormat(int value);

    //PUBLIC METHODS
    //Start image processing thread
    void start();

    //Configure a new video capture/processing source which produces texture updates
    void setSource(VideoSourceKind kind, String sourceId, VideoCaptureMode captureSettings, VideoSourceAdditionalParameters additionalSettings) throws Exception;

    //Remove specific image processor
    void removeSource(String sourceId) throws Exception;

    //Set frame buffer for the specified image processor
    //"imageProcessorId" - processor buffer that would be updated by using the frame buffer copies
    void setInputFrame(String imageProcessorId, PacketBuffer buffer);

    //Set frame buffer for the specified image processor
    //"imageProcessorId" - processor buffer that would be updated by using the frame buffer
    void setInputFrame(String imageProcessorId, Bitmap image);

    //Set capture preview texture where surface texture preview can be displayed
    void setPreviewTexture(SurfaceTexture texture);

    //Set rendered frame of the resulting composite
    //"data" the byte array containing the new frame data
    void renderFrame(byte[] data, int width, int height);

    //Release the resources allocated by the processor
    void close();
}
