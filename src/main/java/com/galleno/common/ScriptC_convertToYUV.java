/*
 * Loads the "converttoyuv" RenderScript script and exposes its globals: eleven of them, from width
 * through yuvOut, plus one kernel. Each setter writes the value into the script at a fixed slot
 * and keeps a Java copy, and each getter returns only that copy, never reading the script back.
 * The globals take effect in the script when set, so they should all be set before
 * forEach_convertToYUV launches the kernel. The launch first checks that the input holds four
 * unsigned bytes per element.
 */
package com.galleno.common;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_convertToYUV extends ScriptC
{
    private static final String __rs_resource_name = "converttoyuv";

    // Constructor
    public ScriptC_convertToYUV(RenderScript rs)
    {
        // Both 32-bit and 64-bit bitcode are passed so the runtime can load the one that matches
        // the process.
        super(rs,
            __rs_resource_name,
            convertToYUVBitCode.getBitCode32(),
            convertToYUVBitCode.getBitCode64());

        // These element handles are made once per instance; __U8_4 is the one the launch compares
        // the input against.
        __I32 = Element.I32(rs);
        __BOOLEAN = Element.BOOLEAN(rs);
        __F32 = Element.F32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __U8_4 = Element.U8_4(rs);
    }

    /**
     * Slot numbers 0 to 10 must match the order of the script's exported globals, or values land
     * in the wrong variable.
     */
    private final static int mExportVarIdx_width = 0;
    private int mExportVar_width;
    /**
     * Synchronized with the other setters, so the script slot and the Java copy are updated
     * together for each call.
     */
    public synchronized void set_width(int v)
    {
        setVar(mExportVarIdx_width, v);
        mExportVar_width = v;
    }

    /**
     * Returns the Java copy, which is 0 until set_width has been called, whatever the script
     * itself starts with.
     */
    public int get_width()
    {
        return mExportVar_width;
    }

    /**
     * The FieldID lets this global be wired into a ScriptGroup; no element type is given for it.
     */
    public FieldID getFieldID_width()
    {
        return createFieldID(mExportVarIdx_width, null);
    }

    private final static int mExportVarIdx_height = 1;
    private int mExportVar_height;
    public synchronized void set_height(int v)
    {
        setVar(mExportVarIdx_height, v);
        mExportVar_height = v;
    }

    public int get_height()
    {
        return mExportVar_height;
    }

    public FieldID getFieldID_height()
    {
        return createFieldID(mExportVarIdx_height, null);
    }

    private final static int mExportVarIdx_yStride = 2;
    private int mExportVar_yStride;

    public synchronized void set_yStride(int v)
    {
        setVar(mExportVarIdx_yStride, v);
        mExportVar_yStride = v;
    }

    public int get_yStride()
    {
        return mExportVar_yStride;
    }

    public FieldID getFieldID_yStride()
    {
        return createFieldID(mExportVarIdx_yStride, null);
    }

    private final static int mExportVarIdx_uvStride = 3;
    private int mExportVar_uvStride;
    public synchronized void set_uvStride(int v)
    {
        setVar(mExportVarIdx_uvStride, v);
        mExportVar_uvStride = v;
    }

    public int get_uvStride()
    {
        return mExportVar_uvStride;
    }

    public FieldID getFieldID_uvStride()
    {
        return createFieldID(mExportVarIdx_uvStride, null);
    }

    private final static int mExportVarIdx_uStart = 4;
    private int mExportVar_uStart;

    /**
     * Like the other int setters, this sends the value at once and then keeps the copy used by the
     * getter.
     */
    public synchronized void set_uStart(int v)
    {
        setVar(mExportVarIdx_uStart, v);
        mExportVar_uStart = v;
    }

    public int get_uStart()
    {
        return mExportVar_uStart;
    }

    public FieldID getFieldID_uStart()
    {
        return createFieldID(mExportVarIdx_uStart, null);
    }

    private final static int mExportVarIdx_vStart = 5;
    private int mExportVar_vStart;

    public synchronized void set_vStart(int v)
    {
        setVar(mExportVarIdx_vStart, v);
        mExportVar_vStart = v;
    }

    public int get_vStart()
    {
        return mExportVar_vStart;
    }

    public FieldID getFieldID_vStart()
    {
        return createFieldID(mExportVarIdx_vStart, null);
    }

    private final static int mExportVarIdx_pixelFormat = 6;
    private int mExportVar_pixelFormat;

    public synchronized void set_pixelFormat(int v)
    {
        setVar(mExportVarIdx_pixelFormat, v);
        mExportVar_pixelFormat = v;
    }

    public int get_pixelFormat()
    {
        return mExportVar_pixelFormat;
    }

    public FieldID getFieldID_pixelFormat()
    {
        return createFieldID(mExportVarIdx_pixelFormat, null);
    }

    private final static int mExportVarIdx_adjustY = 7;
    private boolean mExportVar_adjustY;
    public synchronized void set_adjustY(boolean v)
    {
        // One single-byte packer is reused across calls; reset rewinds it so the boolean is
        // written at offset 0 again.
        if (__rs_fp_BOOLEAN != null)
        {
            __rs_fp_BOOLEAN.reset();
        }
        else
        {
            __rs_fp_BOOLEAN = new FieldPacker(1);
        }

        __rs_fp_BOOLEAN.addBoolean(v);
        setVar(mExportVarIdx_adjustY, __rs_fp_BOOLEAN);
        mExportVar_adjustY = v;
    }

    /**
     * Returns false until set_adjustY has been called.
     */
    public boolean get_adjustY()
    {
        return mExportVar_adjustY;
    }

    public FieldID getFieldID_adjustY()
    {
        return createFieldID(mExportVarIdx_adjustY, null);
    }

    private final static int mExportVarIdx_brightness = 8;
    private float mExportVar_brightness;

    /**
     * Floats go straight to setVar without a packer, unlike the boolean above.
     */
    public synchronized void set_brightness(float v)
    {
        setVar(mExportVarIdx_brightness, v);
        mExportVar_brightness = v;
    }

    public float get_brightness()
    {
        return mExportVar_brightness;
    }

    public FieldID getFieldID_brightness()
    {
        return createFieldID(mExportVarIdx_brightness, null);
    }

    private final static int mExportVarIdx_contrast = 9;
    private float mExportVar_contrast;
    public synchronized void set_contrast(float v)
    {
        setVar(mExportVarIdx_contrast, v);
        mExportVar_contrast = v;
    }

    public float get_contrast()
    {
        return mExportVar_contrast;
    }

    public FieldID getFieldID_contrast()
    {
        return createFieldID(mExportVarIdx_contrast, null);
    }

    private final static int mExportVarIdx_yuvOut = 10;
    private Allocation mExportVar_yuvOut;
    /**
     * Binds the allocation to the script global, and the Java side keeps the same reference; null
     * until set.
     */
    public synchronized void set_yuvOut(Allocation v)
    {
        setVar(mExportVarIdx_yuvOut, v);
        mExportVar_yuvOut = v;
    }

    public Allocation get_yuvOut()
    {
        return mExportVar_yuvOut;
    }

    public FieldID getFieldID_yuvOut()
    {
        return createFieldID(mExportVarIdx_yuvOut, null);
    }

    /**
     * Kernel slot shared by the launch methods and createKernelID.
     */
    private final static int mExportForEachIdx_convertToYUV = 1;
    public KernelID getKernelID_convertToYUV()
    {
        return createKernelID(mExportForEachIdx_convertToYUV,
                        57, null, null);
    }

    public void forEach_convertToYUV(Allocation ain)
    {
        // A null LaunchOptions runs the kernel over the whole input allocation.
        forEach_convertToYUV(ain, null);
    }

    public void forEach_convertToYUV(Allocation ain,
                                Script.LaunchOptions sc)
    {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8_4))
        {
            // An input whose element is not four unsigned bytes, such as F32, fails here before
            // anything is launched.
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // No output allocation or user data is passed; yuvOut, set beforehand, is the allocation
        // exposed to the script for results.
        forEach(mExportForEachIdx_convertToYUV, ain, null, null, sc);
    }

    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;
    /**
     * Created lazily by set_adjustY on its first call and reused afterwards.
     */
    private FieldPacker __rs_fp_BOOLEAN;
    private FieldPacker __rs_fp_F32;

    private Element __ALLOCATION;
    private Element __I32;
    private Element __BOOLEAN;
    private Element __U8_4;
    private Element __F32;
}
