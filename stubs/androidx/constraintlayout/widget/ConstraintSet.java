// A small working stand-in for androidx ConstraintSet (in Java, as callers import its constants).
package androidx.constraintlayout.widget;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.View;
import java.util.HashMap;
import java.util.Map;
import kotlin.Pair;

public class ConstraintSet {
    public static final int PARENT_ID = 0, TOP = 3, BOTTOM = 4, START = 6, END = 7;

    private final Map<Integer, ConstraintLayout.LayoutParams> params = new HashMap<>();

    private ConstraintLayout.LayoutParams of(int id) {
        return params.computeIfAbsent(id, key -> new ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    }

    public void constrainWidth(int id, int size) {
        of(id).width = size;
    }

    public void constrainHeight(int id, int size) {
        of(id).height = size;
    }

    /** Connects startSide of view startId to endSide of view endId or of the parent. */
    public void connect(int startId, int startSide, int endId, int endSide) {
        of(startId).getAnchors().put(startSide, new Pair<>(endId, endSide));
    }

    public void applyTo(ConstraintLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (params.containsKey(child.getId())) child.setLayoutParams(params.get(child.getId()));
        }
    }
}
