/*
 * Wraps a RenderScript kernel loaded from the "rotate" resource, with its 32- and 64-bit bitcode
 * taken from rotateBitCode. Each setter writes one script global by its fixed slot index through
 * setVar and keeps a Java-side copy for its getter. The forEach methods check that the input is
 * made of four-channel unsigned 8-bit cells and then launch kernel slot 1 over it. setVar sends
 * each value to the script when it is called, so a launch sees the globals as they were last set.
 */
package com.galleno.common;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

@SuppressWarnings({"UnusedDeclaration", "deprecation"})
public class ScriptC_rotate extends ScriptC {
    private static final String __rs_resource_name = "rotate";
    // Constructor
    public  ScriptC_rotate(RenderScript rs) {
        // The resource name and both bitcode variants are passed so the runtime can load whichever
        // one matches the device.
        super(rs,
              __rs_resource_name,
              rotateBitCode.getBitCode32(),
              rotateBitCode.getBitCode64());
        // These elements are created once per instance; __U8_4 is the one the input check compares
        // against.
        __I32 = Element.I32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __I32;
    private Element __ALLOCATION;
    private Element __U8_4;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;
    private final static int mExportVarIdx_width = 0;
    private int mExportVar_width;
    // The method is synchronized so the script value and the cached copy are updated as a pair and
    // two concurrent setters cannot leave them out of step.
    public synchronized void set_width(int v) {
        setVar(mExportVarIdx_width, v);
        mExportVar_width = v;
    }

    // This returns the cached copy and never reads the value back from the script, so it only
    // reflects calls made through this wrapper.
    public int get_width() {
        return mExportVar_width;
    }

    // The FieldID points at the same slot index as set_width, so the global can be bound when
    // building a ScriptGroup.
    public FieldID getFieldID_width() {
        return createFieldID(mExportVarIdx_width, null);
    }

    private final static int mExportVarIdx_height = 1;
    private int mExportVar_height;
    public synchronized void set_height(int v) {
        setVar(mExportVarIdx_height, v);
        mExportVar_height = v;
    }

    public int get_height() {
        return mExportVar_height;
    }

    public FieldID getFieldID_height() {
        return createFieldID(mExportVarIdx_height, null);
    }

    private final static int mExportVarIdx_rotation = 2;
    private int mExportVar_rotation;
    public synchronized void set_rotation(int v) {
        setVar(mExportVarIdx_rotation, v);
        mExportVar_rotation = v;
    }

    public int get_rotation() {
        return mExportVar_rotation;
    }

    public FieldID getFieldID_rotation() {
        return createFieldID(mExportVarIdx_rotation, null);
    }

    private final static int mExportVarIdx_rotatedOut = 3;
    private Allocation mExportVar_rotatedOut;
    public synchronized void set_rotatedOut(Allocation v) {
        setVar(mExportVarIdx_rotatedOut, v);
        mExportVar_rotatedOut = v;
    }

    public Allocation get_rotatedOut() {
        return mExportVar_rotatedOut;
    }

    public FieldID getFieldID_rotatedOut() {
        return createFieldID(mExportVarIdx_rotatedOut, null);
    }

    // The slot index is shared by getKernelID_rotate and forEach_rotate, so both refer to the same
    // kernel.
    private final static int mExportForEachIdx_rotate = 1;
    public KernelID getKernelID_rotate() {
        // The KernelID is a handle for ScriptGroup connections and launches the same kernel slot
        // as forEach_rotate.
        return createKernelID(mExportForEachIdx_rotate, 57, null, null);
    }

    public void forEach_rotate(Allocation aIn) {
        forEach_rotate(aIn, null);
    }

    public void forEach_rotate(Allocation aIn, Script.LaunchOptions sc) {
        // check aIn
        if (!aIn.getType().getElement().isCompatible(__U8_4)) {
            // The input is rejected before launch unless its element is compatible with four
            // unsigned 8-bit channels.
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // No output allocation is passed, so the launch has only the input allocation plus
        // whatever globals were set beforehand.
        forEach(mExportForEachIdx_rotate, aIn, null, null, sc);
        }

}
