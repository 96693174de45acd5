/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, changing the width, the height or
 * both. The constructor reads an adjust bit set, an optional ancestor view id and width and height
 * ratios. onMeasure first lets that ancestor's size, scaled by the ratios, shrink the space
 * available to the image. It then turns the drawable's intrinsic size into EXACTLY specs and
 * passes them to ImageView's measurement. With no drawable, no adjust flag, or no positive
 * intrinsic size for the chosen case, the incoming specs pass through unchanged.
 */
package com.teldazo.kisahmotivasihidup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    
    /**
     * Each flag chooses a branch in onMeasure; when both are false the image is measured with the
     * incoming specs.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Id of an ancestor whose size, scaled by the two ratios, can shrink the space the image may
     * use.
     */
    private final int referenceViewId;
    /**
     * When both ratios are 1.0, the reference view is ignored even if an id is set, because
     * onMeasure tests the ratios before searching.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // The TypedArray must be recycled once every value below has been read, which happens at
        // the end of the constructor.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Bit 1: adjust width, bit 2: adjust height
        int adjustBoundsBitSet = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // An attribute value of 3 sets both flags, which selects the branch that fits the image
        // inside both base sizes.
        adjustWidth = ((adjustBoundsBitSet & 1) == 1);
        adjustHeight = ((adjustBoundsBitSet & 2) == 2);
        
        // View.NO_ID means no reference view, and onMeasure then skips the ancestor search.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int newWidthMeasureSpec = widthMeasureSpec;
        int newHeightMeasureSpec = heightMeasureSpec;
        
        int horizontalpadding = getPaddingLeft() + getPaddingRight();
        int verticalpadding = getPaddingTop() + getPaddingBottom();
        
        // Base sizes are content sizes, the spec size minus padding; with padding larger than the
        // spec size they go negative.
        double baseWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalpadding;
        double baseHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalpadding;
        
        // Limit baseWidth and baseHeight using the size of the reference view
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Find the reference view among the ancestors
            ViewParent root = getParent();
            View found = null;
            // Walks up the parent chain and stops at a match, a null parent, or the first parent
            // that is not a View.
            while (root instanceof View)
            {
                View view = (View) root;
                if (view.getId() == referenceViewId)
                {
                    found = view;
                    break;
                }
                root = view.getParent();
            }
            if (found != null)
            {
                ViewGroup.LayoutParams params = found.getLayoutParams();
                if (params != null)
                {
                    // A positive layout size is used as is; otherwise (match or wrap content, or
                    // 0) the ancestor's last measured size is used. For example, a width of 400,
                    // widthRatio 0.5 and horizontal padding 20 give a new base width of 180.
                    double measuredWidth = (params.width > 0) ? params.width : found.getMeasuredWidth();
                    double measuredHeight = (params.height > 0) ? params.height : found.getMeasuredHeight();
                    double newBaseWidth = measuredWidth * widthRatio - horizontalpadding;
                    double newBaseHeight = measuredHeight * heightRatio - verticalpadding;
                    // The reference view can only shrink the base size, never enlarge it, and a
                    // non-positive result such as an unmeasured ancestor is ignored.
                    if (newBaseWidth > 0 && baseWidth > newBaseWidth)
                        baseWidth = newBaseWidth;
                    if (newBaseHeight > 0 && baseHeight > newBaseHeight)
                        baseHeight = newBaseHeight;
                }
            }
        }
        
        Drawable d = getDrawable();
        if (d != null)
        {
            if (adjustWidth && adjustHeight)
            {
                // Both width and height can be adjusted independently
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    // Calculate a new width and height by keeping the aspect ratio of the image
                    // while both width and height must not exceed baseWidth and baseHeight, respectively.
                    double widthScale = Math.abs(baseWidth / intrinsicWidth);
                    double heightScale = Math.abs(baseHeight / intrinsicHeight);
                    // The smaller scale makes the image fit both limits. For a 300x300 base and a
                    // 200x100 image, the scales are 1.5 and 3.0, so the result is 300x150.
                    double scale = Math.min(widthScale, heightScale);
                    double adjustedWidth = scale * intrinsicWidth;
                    double adjustedHeight = scale * intrinsicHeight;
                    
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
                    // is added back because spec sizes include it.
                    newWidthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (adjustedWidth + 0.5) + horizontalpadding, MeasureSpec.EXACTLY);
                    newHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (adjustedHeight + 0.5) + verticalpadding, MeasureSpec.EXACTLY);
                    
                    super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
                    
                    return;
                }
            }
            else
            {
                if (adjustWidth)
                {
                    // Adjust width only and set height = originalHeight * newWidth / originalWidth
                    double intrinsicWidth = d.getIntrinsicWidth();
                    if (intrinsicWidth > 0)
                    {
                        double intrinsicHeight = d.getIntrinsicHeight();
                        
                        // The incoming width spec is kept, and only the height is forced. A base
                        // width of 300 and a 200x100 image give a height of 150 plus the vertical
                        // padding.
                        double adjustedHeight = baseWidth * intrinsicHeight / intrinsicWidth;
                        newHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (adjustedHeight + 0.5) + verticalpadding, MeasureSpec.EXACTLY);
                        
                        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
                        
                        return;
                    }
                }
                else if (adjustHeight)
                {
                    // Adjust height only and set width = originalWidth * newHeight / originalHeight
                    double intrinsicHeight = d.getIntrinsicHeight();
                    if (intrinsicHeight > 0)
                    {
                        double intrinsicWidth = d.getIntrinsicWidth();
                        
                        // The incoming height spec is kept, and only the width is forced. A base
                        // height of 150 and a 200x100 image give a width of 300 plus the
                        // horizontal padding.
                        double adjustedWidth = baseHeight * intrinsicWidth / intrinsicHeight;
                        newWidthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (adjustedWidth + 0.5) + horizontalpadding, MeasureSpec.EXACTLY);
                        
                        super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
                        
                        return;
                    }
                }
            }
        }
        
        // Reached when no adjusting branch returned; both specs are still the originals here.
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }
}
