/*
 * Wraps a compiled script that blends camera and screen images so Java code can set its inputs and
 * launch its kernel. The constructor loads the script from a named resource with 32-bit and 64-bit
 * bitcode, then caches the Element types used later. Each exported script variable has a setter
 * that pushes the value into the script's slot and records it in a Java field, a getter that
 * returns that recorded copy, and a FieldID accessor. Callers set the flags, pixel bounds,
 * brightness, contrast and allocations first, then call forEach_mixBitmaps, which rejects any
 * input whose element is not four unsigned bytes.
 */
package com.galleno.common;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_mixBitmaps extends ScriptC {
    /**
     * The resource name and both bitcode arrays go to the ScriptC constructor, which loads the
     * script matching the device's pointer size.
     */
    private static final String __rs_resource_name = "mixbitmaps";
    // Constructor
    public  ScriptC_mixBitmaps(RenderScript rs) {
        // super must run first so that rs is attached to the script before the Element instances
        // below are created from the same context.
        super(rs,
              __rs_resource_name,
              mixBitmapsBitCode.getBitCode32(),
              mixBitmapsBitCode.getBitCode64());
        __BOOLEAN = Element.BOOLEAN(rs);
        __I32 = Element.I32(rs);
        __F32 = Element.F32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        // Cached so that every forEach call can compare against it without building a new Element
        // each time.
        __U8_4 = Element.U8_4(rs);
    }

    private Element __BOOLEAN;
    private Element __I32;
    private Element __F32;
    private Element __ALLOCATION;
    private Element __U8_4;
    /**
     * One packer per element type is created lazily and reused, so it is shared by every setter
     * that packs that type.
     */
    private FieldPacker __rs_fp_BOOLEAN;
    private FieldPacker __rs_fp_I32;
    private FieldPacker __rs_fp_F32;
    private FieldPacker __rs_fp_ALLOCATION;
    /**
     * Each index is the script's export slot for that variable; setVar and createFieldID address
     * variables only by this number, so it must follow the script's export order.
     */
    private final static int mExportVarIdx_cameraFirst = 0;
    private boolean mExportVar_cameraFirst;
    /**
     * Booleans go through a one-byte FieldPacker rather than a direct setVar overload; the method
     * is synchronized because every boolean setter resets and refills the same packer.
     */
    public synchronized void set_cameraFirst(boolean v) {
        FieldPacker fp = __rs_fp_BOOLEAN;
        if ((fp != null)) {
            // reset rewinds the shared packer so addBoolean writes at offset 0 instead of past the
            // single byte it holds.
            fp.reset();
        } else {
            fp = new FieldPacker(1);
            __rs_fp_BOOLEAN = fp;
        }
        fp.addBoolean(v);
        setVar(mExportVarIdx_cameraFirst, fp);
        // The Java copy is updated only after setVar returns, so get_cameraFirst reflects the last
        // value sent, never a value read back from the script.
        mExportVar_cameraFirst = v;
    }
    public boolean get_cameraFirst() {
        return mExportVar_cameraFirst;
    }
    /**
     * Returns a handle to slot 0 for linking this global into script groups; it carries no value
     * of its own.
     */
    public Script.FieldID getFieldID_cameraFirst() {
        return createFieldID(mExportVarIdx_cameraFirst, null);
    }
    private final static int mExportVarIdx_haveCamera = 1;
    private boolean mExportVar_haveCamera;
    /**
     * Uses the same shared boolean packer as set_cameraFirst, so the two calls are serialized on
     * this object's lock.
     */
    public synchronized void set_haveCamera(boolean v) {
        FieldPacker fp = __rs_fp_BOOLEAN;
        if ((fp != null)) {
            fp.reset();
        } else {
            fp = new FieldPacker(1);
            __rs_fp_BOOLEAN = fp;
        }
        fp.addBoolean(v);
        setVar(mExportVarIdx_haveCamera, fp);
        mExportVar_haveCamera = v;
    }
    public boolean get_haveCamera() {
        return mExportVar_haveCamera;
    }
    public Script.FieldID getFieldID_haveCamera() {
        return createFieldID(mExportVarIdx_haveCamera, null);
    }
    private final static int mExportVarIdx_cameraXFrom = 2;
    private int mExportVar_cameraXFrom;
    /**
     * Ints and floats use setVar's direct overloads, so these setters need no packer; the script
     * sees the value as sent, with no range check on the Java side.
     */
    public synchronized void set_cameraXFrom(int v) {
        setVar(mExportVarIdx_cameraXFrom, v);
        mExportVar_cameraXFrom = v;
    }
    public int get_cameraXFrom() {
        return mExportVar_cameraXFrom;
    }
    public Script.FieldID getFieldID_cameraXFrom() {
        return createFieldID(mExportVarIdx_cameraXFrom, null);
    }
    private final static int mExportVarIdx_cameraXTo = 3;
    private int mExportVar_cameraXTo;
    public synchronized void set_cameraXTo(int v) {
        setVar(mExportVarIdx_cameraXTo, v);
        mExportVar_cameraXTo = v;
    }
    public int get_cameraXTo() {
        return mExportVar_cameraXTo;
    }
    public Script.FieldID getFieldID_cameraXTo() {
        return createFieldID(mExportVarIdx_cameraXTo, null);
    }
    private final static int mExportVarIdx_cameraYFrom = 4;
    private int mExportVar_cameraYFrom;
    public synchronized void set_cameraYFrom(int v) {
        setVar(mExportVarIdx_cameraYFrom, v);
        mExportVar_cameraYFrom = v;
    }
    public int get_cameraYFrom() {
        return mExportVar_cameraYFrom;
    }
    public Script.FieldID getFieldID_cameraYFrom() {
        return createFieldID(mExportVarIdx_cameraYFrom, null);
    }
    private final static int mExportVarIdx_cameraYTo = 5;
    private int mExportVar_cameraYTo;
    public synchronized void set_cameraYTo(int v) {
        setVar(mExportVarIdx_cameraYTo, v);
        mExportVar_cameraYTo = v;
    }
    public int get_cameraYTo() {
        return mExportVar_cameraYTo;
    }
    public Script.FieldID getFieldID_cameraYTo() {
        return createFieldID(mExportVarIdx_cameraYTo, null);
    }
    private final static int mExportVarIdx_cameraAdjustY = 6;
    private boolean mExportVar_cameraAdjustY;
    /**
     * Same pack, send and record sequence as the other boolean setters, writing into slot 6.
     */
    public synchronized void set_cameraAdjustY(boolean v) {
        FieldPacker fp = __rs_fp_BOOLEAN;
        if ((fp != null)) {
            fp.reset();
        } else {
            fp = new FieldPacker(1);
            __rs_fp_BOOLEAN = fp;
        }
        fp.addBoolean(v);
        setVar(mExportVarIdx_cameraAdjustY, fp);
        mExportVar_cameraAdjustY = v;
    }
    public boolean get_cameraAdjustY() {
        return mExportVar_cameraAdjustY;
    }
    public Script.FieldID getFieldID_cameraAdjustY() {
        return createFieldID(mExportVarIdx_cameraAdjustY, null);
    }
    private final static int mExportVarIdx_cameraBrightness = 7;
    private float mExportVar_cameraBrightness;
    /**
     * A float slot; until this setter is called, get_cameraBrightness returns 0.0f whatever the
     * script holds as its initial value.
     */
    public synchronized void set_cameraBrightness(float v) {
        setVar(mExportVarIdx_cameraBrightness, v);
        mExportVar_cameraBrightness = v;
    }
    public float get_cameraBrightness() {
        return mExportVar_cameraBrightness;
    }
    public Script.FieldID getFieldID_cameraBrightness() {
        return createFieldID(mExportVarIdx_cameraBrightness, null);
    }
    private final static int mExportVarIdx_cameraContrast = 8;
    private float mExportVar_cameraContrast;
    public synchronized void set_cameraContrast(float v) {
        setVar(mExportVarIdx_cameraContrast, v);
        mExportVar_cameraContrast = v;
    }
    public float get_cameraContrast() {
        return mExportVar_cameraContrast;
    }
    public Script.FieldID getFieldID_cameraContrast() {
        return createFieldID(mExportVarIdx_cameraContrast, null);
    }
    private final static int mExportVarIdx_haveScreen = 9;
    private boolean mExportVar_haveScreen;
    /**
     * Shares the boolean packer with the other three boolean setters.
     */
    public synchronized void set_haveScreen(boolean v) {
        FieldPacker fp = __rs_fp_BOOLEAN;
        if ((fp != null)) {
            fp.reset();
        } else {
            fp = new FieldPacker(1);
            __rs_fp_BOOLEAN = fp;
        }
        fp.addBoolean(v);
        setVar(mExportVarIdx_haveScreen, fp);
        mExportVar_haveScreen = v;
    }
    public boolean get_haveScreen() {
        return mExportVar_haveScreen;
    }
    public Script.FieldID getFieldID_haveScreen() {
        return createFieldID(mExportVarIdx_haveScreen, null);
    }
    private final static int mExportVarIdx_screenXFrom = 10;
    private int mExportVar_screenXFrom;
    public synchronized void set_screenXFrom(int v) {
        setVar(mExportVarIdx_screenXFrom, v);
        mExportVar_screenXFrom = v;
    }
    public int get_screenXFrom() {
        return mExportVar_screenXFrom;
    }
    public Script.FieldID getFieldID_screenXFrom() {
        return createFieldID(mExportVarIdx_screenXFrom, null);
    }
    private final static int mExportVarIdx_screenXTo = 11;
    private int mExportVar_screenXTo;
    public synchronized void set_screenXTo(int v) {
        setVar(mExportVarIdx_screenXTo, v);
        mExportVar_screenXTo = v;
    }
    public int get_screenXTo() {
        return mExportVar_screenXTo;
    }
    public Script.FieldID getFieldID_screenXTo() {
        return createFieldID(mExportVarIdx_screenXTo, null);
    }
    private final static int mExportVarIdx_screenYFrom = 12;
    private int mExportVar_screenYFrom;
    public synchronized void set_screenYFrom(int v) {
        setVar(mExportVarIdx_screenYFrom, v);
        mExportVar_screenYFrom = v;
    }
    public int get_screenYFrom() {
        return mExportVar_screenYFrom;
    }
    public Script.FieldID getFieldID_screenYFrom() {
        return createFieldID(mExportVarIdx_screenYFrom, null);
    }
    private final static int mExportVarIdx_screenYTo = 13;
    private int mExportVar_screenYTo;
    public synchronized void set_screenYTo(int v) {
        setVar(mExportVarIdx_screenYTo, v);
        mExportVar_screenYTo = v;
    }
    public int get_screenYTo() {
        return mExportVar_screenYTo;
    }
    public Script.FieldID getFieldID_screenYTo() {
        return createFieldID(mExportVarIdx_screenYTo, null);
    }
    private final static int mExportVarIdx_cameraIn = 14;
    private Allocation mExportVar_cameraIn;
    /**
     * The Allocation is handed to setVar as an object reference; null is passed through unchanged,
     * and the Java field keeps whatever reference was given.
     */
    public synchronized void set_cameraIn(Allocation v) {
        setVar(mExportVarIdx_cameraIn, v);
        mExportVar_cameraIn = v;
    }
    public Allocation get_cameraIn() {
        return mExportVar_cameraIn;
    }
    public Script.FieldID getFieldID_cameraIn() {
        return createFieldID(mExportVarIdx_cameraIn, null);
    }
    private final static int mExportVarIdx_screenIn = 15;
    private Allocation mExportVar_screenIn;
    public synchronized void set_screenIn(Allocation v) {
        setVar(mExportVarIdx_screenIn, v);
        mExportVar_screenIn = v;
    }
    public Allocation get_screenIn() {
        return mExportVar_screenIn;
    }
    public Script.FieldID getFieldID_screenIn() {
        return createFieldID(mExportVarIdx_screenIn, null);
    }
    private final static int mExportVarIdx_mixedOut = 16;
    private Allocation mExportVar_mixedOut;
    /**
     * Slot 16 is the last exported variable; the kernel launch below passes no output allocation,
     * so this reference is the only output buffer this class hands to the script.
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
    /**
     * The kernel's forEach index, used both by the launch and by the KernelID below.
     */
    private final static int mExportForEachIdx_mixBitmaps = 1;
    public Script.KernelID getKernelID_mixBitmaps() {
        // Builds a KernelID for script-group use; the signature argument is passed exactly as
        // given.
        return createKernelID(mExportForEachIdx_mixBitmaps, 57, null, null);
    }
    /**
     * With null launch options, the kernel runs over every cell of ain.
     */
    public void forEach_mixBitmaps(Allocation ain) {
        forEach_mixBitmaps(ain, null);
    }
    public void forEach_mixBitmaps(Allocation ain, Script.LaunchOptions sc) {
        // The check runs before the launch, so an allocation with, for example, F32 elements
        // throws RSRuntimeException and the script is never called.
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Output and user-data arguments are both null, so the kernel gets only ain plus the
        // globals set earlier.
        forEach(mExportForEachIdx_mixBitmaps, ain, null, null, sc);
    }
}
