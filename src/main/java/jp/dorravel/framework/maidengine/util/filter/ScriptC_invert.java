package jp.dorravel.framework.maidengine.util.filter;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Reflected class of invert.rs (its root kernel), as the RenderScript compiler generates it.
 * The bitcode is loaded from the raw resource given by the caller (R.raw.invert).
 */
public class ScriptC_invert extends ScriptC {

    /**
     * Slot of root in the script's exported forEach table; must match the bitcode in the resource.
     */
    private static final int mExportForEachIdx_root = 0;

    public ScriptC_invert(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    /**
     * Runs root once per element of ain into aout; null launch options cover the whole allocation.
     */
    public void forEach_root(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_root, ain, aout, null);
    }
}
