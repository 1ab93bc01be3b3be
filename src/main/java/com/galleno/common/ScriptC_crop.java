/*
 * Loads the "crop" RenderScript script and exposes five globals: the ints xFrom, xTo, yFrom and
 * yTo and the croppedOut allocation, plus one kernel. Each setter writes its value into the script
 * at a fixed slot and keeps a Java copy that the getter returns; the script's value is never read
 * back. All five should be set before forEach_crop, which checks that the input holds four
 * unsigned bytes per element and then launches the kernel over it.
 */
package com.galleno.common;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_crop extends ScriptC {
    private static final String __rs_resource_name = "crop";

    // Constructor
    public  ScriptC_crop(RenderScript rs) {
        // The runtime loads the 32-bit or 64-bit bitcode to match the process.
        super(rs, __rs_resource_name, cropBitCode.getBitCode32(), cropBitCode.getBitCode64());
        __I32 = Element.I32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __U8_4 = Element.U8_4(rs);
    }

    /**
     * Slots 0 to 4 must follow the order of the script's exported globals.
     */
    private final static int mExportVarIdx_xFrom = 0;
    private int mExportVar_xFrom;
    public synchronized void set_xFrom(int v) {
        setVar(mExportVarIdx_xFrom, v);
        mExportVar_xFrom = v;
    }

    /**
     * Returns the Java copy, so it is 0 until set_xFrom has been called.
     */
    public int get_xFrom() {
        return mExportVar_xFrom;
    }

    public FieldID getFieldID_xFrom() {
        return createFieldID(mExportVarIdx_xFrom, null);
    }

    private final static int mExportVarIdx_xTo = 1;
    private int mExportVar_xTo;
    public synchronized void set_xTo(int v) {
        setVar(mExportVarIdx_xTo, v);
        mExportVar_xTo = v;
    }

    public int get_xTo() {
        return mExportVar_xTo;
    }

    public FieldID getFieldID_xTo() {
        return createFieldID(mExportVarIdx_xTo, null);
    }

    private final static int mExportVarIdx_yFrom = 2;
    private int mExportVar_yFrom;
    public synchronized void set_yFrom(int v) {
        setVar(mExportVarIdx_yFrom, v);
        mExportVar_yFrom = v;
    }

    public int get_yFrom() {
        return mExportVar_yFrom;
    }

    public FieldID getFieldID_yFrom() {
        return createFieldID(mExportVarIdx_yFrom, null);
    }

    private final static int mExportVarIdx_yTo = 3;
    private int mExportVar_yTo;
    public synchronized void set_yTo(int v) {
        setVar(mExportVarIdx_yTo, v);
        mExportVar_yTo = v;
    }

    public int get_yTo() {
        return mExportVar_yTo;
    }

    public FieldID getFieldID_yTo() {
        return createFieldID(mExportVarIdx_yTo, null);
    }

    private final static int mExportVarIdx_croppedOut = 4;
    private Allocation mExportVar_croppedOut;
    /**
     * Binds the allocation into the script and keeps the same reference for get_croppedOut; null
     * until set.
     */
    public synchronized void set_croppedOut(Allocation v) {
        setVar(mExportVarIdx_croppedOut, v);
        mExportVar_croppedOut = v;
    }

    public Allocation get_croppedOut() {
        return mExportVar_croppedOut;
    }

    /**
     * The FieldID lets croppedOut be wired into a ScriptGroup.
     */
    public FieldID getFieldID_croppedOut() {
        return createFieldID(mExportVarIdx_croppedOut, null);
    }

    private final static int mExportForEachIdx_crop = 1;
    public KernelID getKernelID_crop() {
        return createKernelID(mExportForEachIdx_crop, 57, null, null);
    }

    public void forEach_crop(Allocation ain) {
        // A null LaunchOptions processes every element of the input allocation.
        forEach_crop(ain, null);
    }

    public void forEach_crop(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            // Any input whose element is not four unsigned bytes is rejected before launch.
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // No output allocation is passed; croppedOut, set beforehand, is the allocation exposed to
        // the script for results.
        forEach(mExportForEachIdx_crop, ain, null, null, sc);
    }

    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;

    private Element __ALLOCATION;
    private Element __I32;
    private Element __U8_4;
}
