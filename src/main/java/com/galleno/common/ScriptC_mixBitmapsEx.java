/*
 * Wraps a compiled script that combines up to eight input images into one, driven by per-image
 * parameter arrays. The constructor loads the script and caches the I32, ALLOCATION and U8_4
 * elements. bitmapCount, the eight image allocations and mixedOut are set through synchronized
 * setters that call setVar and keep a Java copy. xFrom, xTo, yFrom, yTo, adjustImage, brightness
 * and contrast are instead bound as allocations backing pointer globals. After all of these are in
 * place, forEach_mixBitmapsEx launches the kernel on a U8_4 input.
 */
package com.galleno.common;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_mixBitmapsEx extends ScriptC {
    /**
     * The name under which the script's resource is found; it must match the resource name the
     * bitcode was built as.
     */
    private static final String __rs_resource_name = "mixbitmapsex";
    // Constructor
    public  ScriptC_mixBitmapsEx(RenderScript rs) {
        super(rs,
              __rs_resource_name,
              mixBitmapsExBitCode.getBitCode32(),
              mixBitmapsExBitCode.getBitCode64());
        // Created only after super has attached rs to the script, so that they come from the same
        // RenderScript context.
        __I32 = Element.I32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __I32;
    private Element __ALLOCATION;
    private Element __U8_4;
    private FieldPacker __rs_fp_I32;
    private FieldPacker __rs_fp_ALLOCATION;
    /**
     * An int slot sent directly with setVar; the Java side does not bound it against the eight
     * bitmapIn slots.
     */
    private final static int mExportVarIdx_bitmapCount = 0;
    private int mExportVar_bitmapCount;
    public synchronized void set_bitmapCount(int v) {
        setVar(mExportVarIdx_bitmapCount, v);
        mExportVar_bitmapCount = v;
    }
    public int get_bitmapCount() {
        return mExportVar_bitmapCount;
    }
    public Script.FieldID getFieldID_bitmapCount() {
        return createFieldID(mExportVarIdx_bitmapCount, null);
    }
    private final static int mExportVarIdx_xFrom = 1;
    private Allocation mExportVar_xFrom;
    /**
     * Binding attaches the allocation's memory to the script's pointer global, so later writes to
     * the allocation are what the kernel reads. The method is not synchronized and offers no
     * FieldID.
     */
    public void bind_xFrom(Allocation v) {
        // The Java copy is stored before bindAllocation, so if binding throws, get_xFrom still
        // returns the new allocation.
        mExportVar_xFrom = v;
        // A null v is passed on as null, which detaches the pointer global from any earlier
        // allocation.
        if (v == null) bindAllocation(null, mExportVarIdx_xFrom);
        else bindAllocation(v, mExportVarIdx_xFrom);
    }
    public Allocation get_xFrom() {
        return mExportVar_xFrom;
    }
    private final static int mExportVarIdx_xTo = 2;
    private Allocation mExportVar_xTo;
    public void bind_xTo(Allocation v) {
        mExportVar_xTo = v;
        if (v == null) bindAllocation(null, mExportVarIdx_xTo);
        else bindAllocation(v, mExportVarIdx_xTo);
    }
    public Allocation get_xTo() {
        return mExportVar_xTo;
    }
    private final static int mExportVarIdx_yFrom = 3;
    private Allocation mExportVar_yFrom;
    public void bind_yFrom(Allocation v) {
        mExportVar_yFrom = v;
        if (v == null) bindAllocation(null, mExportVarIdx_yFrom);
        else bindAllocation(v, mExportVarIdx_yFrom);
    }
    public Allocation get_yFrom() {
        return mExportVar_yFrom;
    }
    private final static int mExportVarIdx_yTo = 4;
    private Allocation mExportVar_yTo;
    public void bind_yTo(Allocation v) {
        mExportVar_yTo = v;
        if (v == null) bindAllocation(null, mExportVarIdx_yTo);
        else bindAllocation(v, mExportVarIdx_yTo);
    }
    public Allocation get_yTo() {
        return mExportVar_yTo;
    }
    private final static int mExportVarIdx_adjustImage = 5;
    private Allocation mExportVar_adjustImage;
    /**
     * Same bind pattern as xFrom, for slot 5; the element type of v is not checked here.
     */
    public void bind_adjustImage(Allocation v) {
        mExportVar_adjustImage = v;
        if (v == null) bindAllocation(null, mExportVarIdx_adjustImage);
        else bindAllocation(v, mExportVarIdx_adjustImage);
    }
    public Allocation get_adjustImage() {
        return mExportVar_adjustImage;
    }
    private final static int mExportVarIdx_brightness = 6;
    private Allocation mExportVar_brightness;
    /**
     * Bound like the other per-image arrays, unlike the single float brightness value used by the
     * camera-and-screen script.
     */
    public void bind_brightness(Allocation v) {
        mExportVar_brightness = v;
        if (v == null) bindAllocation(null, mExportVarIdx_brightness);
        else bindAllocation(v, mExportVarIdx_brightness);
    }
    public Allocation get_brightness() {
        return mExportVar_brightness;
    }
    private final static int mExportVarIdx_contrast = 7;
    private Allocation mExportVar_contrast;
    public void bind_contrast(Allocation v) {
        mExportVar_contrast = v;
        if (v == null) bindAllocation(null, mExportVarIdx_contrast);
        else bindAllocation(v, mExportVarIdx_contrast);
    }
    public Allocation get_contrast() {
        return mExportVar_contrast;
    }
    private final static int mExportVarIdx_bitmapIn0 = 8;
    private Allocation mExportVar_bitmapIn0;
    /**
     * The eight input slots 8 to 15 are ordinary allocation globals set by value through setVar,
     * not bound pointers like slots 1 to 7.
     */
    public synchronized void set_bitmapIn0(Allocation v) {
        setVar(mExportVarIdx_bitmapIn0, v);
        mExportVar_bitmapIn0 = v;
    }
    public Allocation get_bitmapIn0() {
        return mExportVar_bitmapIn0;
    }
    public Script.FieldID getFieldID_bitmapIn0() {
        return createFieldID(mExportVarIdx_bitmapIn0, null);
    }
    private final static int mExportVarIdx_bitmapIn1 = 9;
    private Allocation mExportVar_bitmapIn1;
    public synchronized void set_bitmapIn1(Allocation v) {
        setVar(mExportVarIdx_bitmapIn1, v);
        mExportVar_bitmapIn1 = v;
    }
    public Allocation get_bitmapIn1() {
        return mExportVar_bitmapIn1;
    }
    public Script.FieldID getFieldID_bitmapIn1() {
        return createFieldID(mExportVarIdx_bitmapIn1, null);
    }
    private final static int mExportVarIdx_bitmapIn2 = 10;
    private Allocation mExportVar_bitmapIn2;
    public synchronized void set_bitmapIn2(Allocation v) {
        setVar(mExportVarIdx_bitmapIn2, v);
        mExportVar_bitmapIn2 = v;
    }
    public Allocation get_bitmapIn2() {
        return mExportVar_bitmapIn2;
    }
    public Script.FieldID getFieldID_bitmapIn2() {
        return createFieldID(mExportVarIdx_bitmapIn2, null);
    }
    private final static int mExportVarIdx_bitmapIn3 = 11;
    private Allocation mExportVar_bitmapIn3;
    public synchronized void set_bitmapIn3(Allocation v) {
        setVar(mExportVarIdx_bitmapIn3, v);
        mExportVar_bitmapIn3 = v;
    }
    public Allocation get_bitmapIn3() {
        return mExportVar_bitmapIn3;
    }
    public Script.FieldID getFieldID_bitmapIn3() {
        return createFieldID(mExportVarIdx_bitmapIn3, null);
    }
    private final static int mExportVarIdx_bitmapIn4 = 12;
    private Allocation mExportVar_bitmapIn4;
    public synchronized void set_bitmapIn4(Allocation v) {
        setVar(mExportVarIdx_bitmapIn4, v);
        mExportVar_bitmapIn4 = v;
    }
    public Allocation get_bitmapIn4() {
        return mExportVar_bitmapIn4;
    }
    public Script.FieldID getFieldID_bitmapIn4() {
        return createFieldID(mExportVarIdx_bitmapIn4, null);
    }
    private final static int mExportVarIdx_bitmapIn5 = 13;
    private Allocation mExportVar_bitmapIn5;
    public synchronized void set_bitmapIn5(Allocation v) {
        setVar(mExportVarIdx_bitmapIn5, v);
        mExportVar_bitmapIn5 = v;
    }
    public Allocation get_bitmapIn5() {
        return mExportVar_bitmapIn5;
    }
    public Script.FieldID getFieldID_bitmapIn5() {
        return createFieldID(mExportVarIdx_bitmapIn5, null);
    }
    private final static int mExportVarIdx_bitmapIn6 = 14;
    private Allocation mExportVar_bitmapIn6;
    public synchronized void set_bitmapIn6(Allocation v) {
        setVar(mExportVarIdx_bitmapIn6, v);
        mExportVar_bitmapIn6 = v;
    }
    public Allocation get_bitmapIn6() {
        return mExportVar_bitmapIn6;
    }
    public Script.FieldID getFieldID_bitmapIn6() {
        return createFieldID(mExportVarIdx_bitmapIn6, null);
    }
    private final static int mExportVarIdx_bitmapIn7 = 15;
    private Allocation mExportVar_bitmapIn7;
    public synchronized void set_bitmapIn7(Allocation v) {
        setVar(mExportVarIdx_bitmapIn7, v);
        mExportVar_bitmapIn7 = v;
    }
    public Allocation get_bitmapIn7() {
        return mExportVar_bitmapIn7;
    }
    public Script.FieldID getFieldID_bitmapIn7() {
        return createFieldID(mExportVarIdx_bitmapIn7, null);
    }
    private final static int mExportVarIdx_mixedOut = 16;
    private Allocation mExportVar_mixedOut;
    /**
     * Slot 16; forEach passes no output allocation, so this and the bound arrays are the only
     * buffers this class hands to the kernel.
     */
    public synchronized void set_mixedOut(Allocation v) {
        setVar(mExportVarIdx_mixedOut, v);
        mExportVar_mixedOut = v;
    }
    public Allocation get_mixedOut() {
        return mExportVar_mixedOut;
    }
    public Script.FieldID getFieldID_mixedOut() {
        return createFieldID(mExportVarIdx_mixedOut, null);
    }
    private final static int mExportForEachIdx_mixBitmapsEx = 1;
    public Script.KernelID getKernelID_mixBitmapsEx() {
        // Builds a KernelID for kernel index 1 with the signature argument passed as given.
        return createKernelID(mExportForEachIdx_mixBitmapsEx, 57, null, null);
    }
    public void forEach_mixBitmapsEx(Allocation ain) {
        // Null launch options run the kernel over the whole of ain.
        forEach_mixBitmapsEx(ain, null);
    }
    public void forEach_mixBitmapsEx(Allocation ain, Script.LaunchOptions sc) {
        // Fails with RSRuntimeException before launching when ain's element is not compatible with
        // four unsigned bytes.
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(mExportForEachIdx_mixBitmapsEx, ain, null, null, sc);
    }
}
