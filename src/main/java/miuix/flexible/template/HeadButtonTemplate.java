/*
 * Gives each area of a head-and-button cell its layout options from one of two static tables
 * chosen by the current level. Before the view tree is built, it copies gravity, margin and
 * priority from those options onto each child's own params, and it adds one auxiliary view whose
 * id both tables key.
 */
package miuix.flexible.template;

import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import miuix.flexible.R;
import miuix.flexible.view.HyperCellLayout;

public class HeadButtonTemplate extends AbstractMarkTemplate {

    /**
     * Both tables are static, so every instance shares the same LayoutParams objects; they key the
     * same seven ids but give them different values.
     */
    private static final SparseArray<HyperCellLayout.LayoutParams> NORMAL_PARAMS = new SparseArray<>();
    private static final SparseArray<HyperCellLayout.LayoutParams> LARGE_PARAMS = new SparseArray<>();

    static {

        NORMAL_PARAMS.put(R.id.area_head, generateLayoutParams(1, 0, 0, Gravity.CENTER_VERTICAL, 0).setMargin(0, 0, 16, 0));
        NORMAL_PARAMS.put(R.id.view_auxiliary, generateLayoutParams(2, 0, 1f, Gravity.CENTER_VERTICAL, 1));
        NORMAL_PARAMS.put(R.id.area_title, generateLayoutParams(3, 0, 0, Gravity.CENTER_VERTICAL, 2).setMargin(0, 0, 0, 0));
        NORMAL_PARAMS.put(R.id.area_title_comment, generateLayoutParams(3, 0, 0, Gravity.CENTER_VERTICAL, 3).setMargin(8, 0, 0, 0).setPriority(1));
        NORMAL_PARAMS.put(R.id.area_content, generateLayoutParams(2, 0, 0, Gravity.NO_GRAVITY, 4).setMargin(0, 10, 0, 0));
        NORMAL_PARAMS.put(R.id.area_text_button, generateLayoutParams(1, 0, 0, Gravity.END | Gravity.CENTER_VERTICAL, 5).setMargin(10, 0, 0, 0));
        NORMAL_PARAMS.put(R.id.area_end, generateLayoutParams(1, 0, 0, Gravity.END | Gravity.CENTER_VERTICAL, 6).setMargin(10, 0, 0, 0));

        LARGE_PARAMS.put(R.id.view_auxiliary, generateLayoutParams(2, 0, 1f, Gravity.CENTER_VERTICAL, 0));
        LARGE_PARAMS.put(R.id.area_head, generateLayoutParams(3, 0, 0, Gravity.CENTER_VERTICAL, 1).setMargin(0, 0, 16, 0));
        LARGE_PARAMS.put(R.id.area_title, generateLayoutParams(3, 0, 0, Gravity.CENTER_VERTICAL, 2).setMargin(0, 0, 0, 0));
        LARGE_PARAMS.put(R.id.area_title_comment, generateLayoutParams(2, 0, 0, Gravity.NO_GRAVITY, 3).setMargin(0, 4, 0, 0).setPriority(1));
        LARGE_PARAMS.put(R.id.area_content, generateLayoutParams(2, 0, 0, Gravity.NO_GRAVITY, 4).setMargin(0, 10, 0, 0));
        LARGE_PARAMS.put(R.id.area_text_button, generateLayoutParams(2, 0, 0, Gravity.NO_GRAVITY, 5).setMargin(0, 10, 0, 0));
        LARGE_PARAMS.put(R.id.area_end, generateLayoutParams(1, 0, 0, Gravity.END | Gravity.CENTER_VERTICAL, 6).setMargin(10, 0, 0, 0));
    }

    @Override
    public void onAddAuxiliaryViews(ViewGroup parent) {
        super.onAddAuxiliaryViews(parent);
        // Added after the superclass's own auxiliary views, under an id that has an entry in both
        // tables.
        addAuxiliaryView(parent, mContext, R.id.view_auxiliary);
    }

    @Override
    public void onPreBuildViewTree(final ViewGroup parent) {
        super.onPreBuildViewTree(parent);

        final int childCount = parent.getChildCount();

        // Each child's own params receive gravity, margin and priority from the options for the
        // current level.
        for (int i = 0; i < childCount; i++) {
            final View childView = parent.getChildAt(i);
            final HyperCellLayout.LayoutParams params = getChildViewLayoutParamsSafe(childView);
            final HyperCellLayout.LayoutParams options = getLayoutParams(childView); // get options layoutParams

            setGravity(params, options);
            setMargin(params, options);
            setPriority(params, options);
        }
    }

    @Override
    public HyperCellLayout.LayoutParams getLayoutParams(View childView) {
        final HyperCellLayout.LayoutParams childParams = getChildViewLayoutParamsSafe(childView);
        final int areaId = childParams.getAreaId();

        HyperCellLayout.LayoutParams options;

        // Level 1 selects NORMAL_PARAMS, and every other level selects LARGE_PARAMS.
        if (getLevel() == 1) {
            options = NORMAL_PARAMS.get(areaId);
        } else {
            options = LARGE_PARAMS.get(areaId);
        }

        // An area id missing from the table falls back to the child's own params, so that child
        // keeps its own settings.
        if (options == null) {
            options = childParams;
        }

        return options;
    }
}
