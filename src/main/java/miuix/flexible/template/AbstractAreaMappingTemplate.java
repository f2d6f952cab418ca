/*
 * Moves the child views of a HyperCellLayout host into matching area containers of an inflated
 * template layout, then places that layout inside the host or in its place. init reads the
 * viewStub attribute, builds the level supplier and inflates the root, and onFinishInflate moves
 * each child into the container whose id equals its area id. Without stub mode the root is added
 * to the host right away; in stub mode the host is swapped for the root when it is attached to the
 * window. onFinishLayoutMapping runs once the root is in the tree, and applyLevel reports the
 * current level to any registered callback.
 */
package miuix.flexible.template;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import miuix.flexible.R;
import miuix.flexible.template.level.FontLevelSupplier;
import miuix.flexible.template.level.LevelSupplier;
import miuix.flexible.view.HyperCellLayout;

/**
 * this template change the layout and semantics of child views of
 * {@link HyperCellLayout} into an area such as head area, product area,
 * handle area and etc. There the number and mapping rules of areas defined
 * in R.id.xxx_area(such as <code>R.id.area_head</code>).
 *
 * @see miuix.flexible.template.IHyperCellTemplate
 */
public abstract class AbstractAreaMappingTemplate implements IHyperCellTemplate{
    protected Context mContext;
    //true to replace the host with the template root once attached to window,
    //false to add the template root into the host after onFinishInflate()
    private boolean mIsViewStub = true;
    //template's root specific layout used to mapping all added HyperCell views
    private ViewGroup mRoot;
    //manager level related stuff
    private LevelSupplier mLevelSupplier;
    //for change level and changing layout according new level.
    private HyperCellLayout.LevelCallback mLevelCallback;

    @Override
    public void init(ViewGroup parent, Context context, AttributeSet attrs) {
        this.mContext=context;
        if (attrs!=null){
            // Only attributes present in attrs are visited, so mIsViewStub keeps its true default
            // unless viewStub is set in XML.
            TypedArray ta=context.obtainStyledAttributes(attrs,R.styleable.HyperCellLayout);
            int attrsCount=ta.getIndexCount();
            for (int i=0;i<attrsCount;i++){
                int attr=ta.getIndex(i);
                switch (attr){
                    case R.styleable.HyperCellLayout_viewStub:
                        mIsViewStub=ta.getBoolean(attr,false);
                        break;
                    default:
                        break;
                }
            }
            ta.recycle();
        }
        // The supplier must exist before inflation because getTemplateResId may call getLevel, as
        // MessageTemplate does, which would otherwise dereference a null supplier.
        mLevelSupplier=createLevelSupplier();
        // The host is passed only to resolve the root's layout params; attachToRoot is false, so
        // the root is placed later by onFinishInflate or onAttachedToWindow.
        mRoot=(ViewGroup) LayoutInflater.from(context)
                .inflate(getTemplateResId(),parent,false);
    }

    /**
     * get asking layout resource id
     * @return size of layout res, normal or large.
     * @see LevelSupplier
     */
    public abstract int getTemplateResId();

    /**
     * get current level, which can be mapping to
     * {@link #getTemplateResId()}
     * @return current level given by the level supplier
     */
    public int getLevel(){
        // Valid only after init, which creates the supplier.
        return mLevelSupplier.getLevel();
    }

    public LevelSupplier createLevelSupplier(){
        return new FontLevelSupplier(mContext);
    }

    public void setLevelCallback(HyperCellLayout.LevelCallback callback){
        this.mLevelCallback=callback;
        // Applied at once so that a callback set after inflation still receives the current level.
        applyLevel();
    }

    public void applyLevel(){
        if (mLevelCallback!=null){
            mLevelCallback.onLevelApply(getLevel());
        }
    }

    @Override
    public void onConfigurationChanged(ViewGroup parent, Configuration config){
    }

    @Override
    public void onFinishInflate(ViewGroup parent) {
        // Children are copied into an array first because moving a child into its area removes it
        // from the host, which would shift indexes in a live loop.
        int childCount=parent.getChildCount();
        View[] childViews= new View[childCount];
        for (int i = 0; i < childCount; i++) {
            childViews[i]=parent.getChildAt(i);
        }

        for (final View childView : childViews) {
            // Every host child must carry HyperCellLayout.LayoutParams, because any other params
            // type fails this cast.
            final HyperCellLayout.LayoutParams childLayoutParams = (HyperCellLayout.LayoutParams) childView
                    .getLayoutParams();

            final int areaId = childLayoutParams.getAreaId();
            ViewGroup targetArea = (ViewGroup) mRoot.findViewById(areaId);
            // A child whose area id has no container in the template stays in the host untouched.
            if (targetArea!=null){
                if (childView.getParent()!=null){
                    ((ViewGroup)childView.getParent()).removeView(childView);
                }
                // Clears whatever the template put in the area, so each area holds one child; if
                // two children share an area id, the later one replaces the earlier, which is left
                // detached.
                targetArea.removeAllViews();
                targetArea.addView(childView,childLayoutParams);
            }
        }
        // Without stub mode the root becomes a child of the host, so mapping is finished here with
        // the host as the tree to search.
        if (!mIsViewStub){
            parent.addView(mRoot);
            onFinishLayoutMapping(parent);
        }

        applyLevel();
    }

    @Override
    public void onAttachedToWindow(ViewGroup parent){
        if (mIsViewStub){
            // The host must already have a ViewGroup parent; the root takes the host's slot there,
            // and mapping is finished against that parent because the host has left the tree.
            ViewGroup grandParent=(ViewGroup) parent.getParent();
            replaceSelfWithView(mRoot,parent,
                    grandParent);

            onFinishLayoutMapping(grandParent);
        }
    }

    @Override
    public void onDetachedFromWindow(ViewGroup parent){

    }

    @Override
    public void onViewAdded(ViewGroup parent, View child) {

    }

    @Override
    public void onViewRemoved(ViewGroup parent, View child) {

    }

    private void replaceSelfWithView( View child,ViewGroup self,ViewGroup parent) {
        // The root goes in at the host's former index with the host's layout params; e.g. a host
        // at index 2 is replaced by the root at index 2. removeViewInLayout does not request a
        // layout, but the following addView does.
        int index = parent.indexOfChild(self);
        parent.removeViewInLayout(self);

        final ViewGroup.LayoutParams layoutParams = self.getLayoutParams();
        if (layoutParams != null) {
            parent.addView(child, index, layoutParams);
        } else {
            parent.addView(child, index);
        }
    }

    /**
     * Hook for subclasses, called once the root is in the view tree, with the ViewGroup that now
     * contains it.
     */
    public void onFinishLayoutMapping(ViewGroup parent){};

    @Override
    public int[] onMeasure(ViewGroup parent,int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        int width = 0;
        int height = 0;

        final int count = parent.getChildCount();

        int maxChildWidth = 0;
        int maxChildHeight = 0;

        int childWidthMeasureSpec;
        int childHeightMeasureSpec;

        // Children may use the space inside the host's padding and inherit the host's measure
        // modes unchanged.
        final int childBoundWidth = widthSpecSize - parent.getPaddingStart()
                - parent.getPaddingEnd();
        final int childBoundHeight = heightSpecSize
                - parent.getPaddingTop() - parent.getPaddingBottom();

        for (int i = 0; i < count; i++) {
            final View child = parent.getChildAt(i);

            childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    childBoundWidth, widthMode);
            childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    childBoundHeight, heightMode);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            maxChildWidth = Math.max(maxChildWidth, childWidth);
            maxChildHeight = Math.max(maxChildHeight, childHeight);
        }

        // Sizes that are not exact wrap the widest and tallest child plus padding; e.g. AT_MOST
        // 500 with 16 padding on each side and children 200 and 300 wide gives the children a 468
        // bound and a width of 300 + 32 = 332.
        if(widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSpecSize;
        } else {
            width = maxChildWidth + parent.getPaddingStart() + parent.getPaddingEnd();
        }

        if(heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSpecSize;
        } else {
            height = maxChildHeight + parent.getPaddingTop() + parent.getPaddingBottom();
        }

        return new int[]{ width,height };
    }

    @Override
    public void onLayout(ViewGroup parent, boolean changed,
                         int l, int t, int r, int b) {
        // Children are positioned on every layout pass, also when only a child asked for one.
        // All of them stack at the top-start padding corner.
        final int count = parent.getChildCount();
        final boolean isRtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Child positions are relative to the host, so r - l is the host width used to mirror
        // children in RTL.
        final int childBoundWidth = r - l;
        for (int i = 0; i < count; i++) {
            int childLeft = parent.getPaddingStart();
            int childRight = childLeft;
            int childTop = parent.getPaddingTop();
            int childBottom = childTop;

            final View child = parent.getChildAt(i);

            childRight += child.getMeasuredWidth();
            childBottom += child.getMeasuredHeight();

            layoutChildView(child, isRtl, childBoundWidth, childLeft, childTop, childRight, childBottom);
        }
    }

    /**
     * layout child view dependent on Rtl
     */
    private void layoutChildView( View childView,boolean isRtl,int childBoundWidth,int childLeft,int childTop,int childRight,int childBottom){
        // In RTL both edges are mirrored across the host width; e.g. width 400, paddingStart 16
        // and a child 100 wide give left 16 and right 116 in LTR, but left 284 and right 384 in
        // RTL.
        childView.layout(isRtl ? childBoundWidth - childRight
                        : childLeft, childTop,
                isRtl ? childBoundWidth - childLeft
                        : childRight, childBottom);
    }

    /**
     * Find Target view by area's id
     */
    protected  View findViewByAreaId(ViewGroup parent, int areaId) {
        // Returns null when the host is not a HyperCellLayout; otherwise the host's own lookup
        // answers.
        if (parent instanceof HyperCellLayout) {
            return ((HyperCellLayout) parent).findViewByAreaId(areaId);
        }

        return null;
    }
}
