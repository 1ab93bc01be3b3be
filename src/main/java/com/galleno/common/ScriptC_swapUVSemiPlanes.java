/*
 * Wraps a RenderScript kernel loaded from the "swapuvsemiplanes" resource, with bitcode from
 * swapUVSemiPlanesBitCode. Width, height and the output allocation are written to script globals
 * by slot index through synchronized setters, which also cache the value for the getters.
 * forEach_swapUVSemiPlanes accepts only an allocation of single unsigned 8-bit cells and launches
 * kernel slot 1 over it with no output allocation. The globals are sent to the script when set, so
 * they must be assigned before the launch for the launch to see them.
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
public class ScriptC_swapUVSemiPlanes extends ScriptC {
    private static final String __rs_resource_name = "swapuvsemiplanes";
    // Constructor
    public  ScriptC_swapUVSemiPlanes(RenderScript rs) {
        super(rs,
              __rs_resource_name,
              swapUVSemiPlanesBitCode.getBitCode32(),
              swapUVSemiPlanesBitCode.getBitCode64());
        // These elements are created per instance; only __U8 is used, in the input type check.
        __I32 = Element.I32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __U8 = Element.U8(rs);
    }

    private Element __I32;
    private Element __ALLOCATION;
    private Element __U8;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;
    private final static int mExportVarIdx_actualWidth = 0;
    private int mExportVar_actualWidth;
    // Synchronized so the setVar call and the cached field change together.
    public synchronized void set_actualWidth(int v) {
        setVar(mExportVarIdx_actualWidth, v);
        mExportVar_actualWidth = v;
    }

    // The cached value is returned here, not a value read back from the script.
    public int get_actualWidth() {
        return mExportVar_actualWidth;
    }

    public FieldID getFieldID_actualWidth() {
        return createFieldID(mExportVarIdx_actualWidth, null);
    }

    private final static int mExportVarIdx_actualHeight = 1;
    private int mExportVar_actualHeight;
    public synchronized void set_actualHeight(int v) {
        setVar(mExportVarIdx_actualHeight, v);
        mExportVar_actualHeight = v;
    }

    public int get_actualHeight() {
        return mExportVar_actualHeight;
    }

    public FieldID getFieldID_actualHeight() {
        return createFieldID(mExportVarIdx_actualHeight, null);
    }

    private final static int mExportVarIdx_swappedOut = 2;
    private Allocation mExportVar_swappedOut;
    // The script holds the allocation given here, and the getter returns the same reference.
    public synchronized void set_swappedOut(Allocation v) {
        setVar(mExportVarIdx_swappedOut, v);
        mExportVar_swappedOut = v;
    }

    public Allocation get_swappedOut() {
        return mExportVar_swappedOut;
    }

    public FieldID getFieldID_swappedOut() {
        return createFieldID(mExportVarIdx_swappedOut, null);
    }

    // The kernel launched here uses slot 1, not 0, and getKernelID and forEach both use this same
    // index.
    private final static int mExportForEachIdx_swapUVSemiPlanes = 1;
    public KernelID getKernelID_swapUVSemiPlanes() {
        // The returned handle lets this kernel be wired into a ScriptGroup.
        return createKernelID(mExportForEachIdx_swapUVSemiPlanes, 57, null, null);
    }

    public void forEach_swapUVSemiPlanes(Allocation aIn) {
        forEach_swapUVSemiPlanes(aIn, null);
    }

    public void forEach_swapUVSemiPlanes(Allocation aIn, Script.LaunchOptions sc) {
        // check aIn
        if (!aIn.getType().getElement().isCompatible(__U8)) {
            // An RSRuntimeException is thrown before launch when the input cells are not single
            // unsigned bytes.
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        forEach(mExportForEachIdx_swapUVSemiPlanes, aIn, null, null, sc);
        }

}
