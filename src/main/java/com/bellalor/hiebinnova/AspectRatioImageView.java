/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, and XML attributes
 * choose which side follows the drawable. The constructor reads the flags and ratios once into
 * final fields, and every onMeasure pass uses them. onMeasure takes the offered space minus
 * padding and may shrink it to a fraction of a chosen ancestor's size. It then computes the side
 * or sides that follow the drawable and hands specs to ImageView. ImageView measures as usual when
 * there is no drawable, no usable intrinsic size or no flag set.
 */
package com.bellalor.hiebinnova;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Constructor used by layout inflation; it passes 0, so no default style attribute is applied.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of the flags attribute turns on width matching and bit 2 turns on height matching,
        // so a value of 3 sets both.
        matchWidth      = ((array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1);
        matchHeight     = ((array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2);
        // NO_ID means no ancestor cap. The block in onMeasure is skipped in that case.
        ratioViewId     = array.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        // Both ratios default to 1.0, and when both stay at 1.0 onMeasure skips the ancestor cap
        // even if ratioViewId is set.
        widthRatio      = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio     = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        array.recycle();
    }

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int     ratioViewId;
    private final double  widthRatio;
    private final double  heightRatio;

    @Override
    protected void onMeasure(int iWidthMeasureSpecParameter, int iHeightMeasureSpecParameter)
    {
        // A side that keeps its mode still takes the capped size when only the other side follows
        // the drawable.
        int     iMeasureSpecWidthMode   = MeasureSpec.getMode(iWidthMeasureSpecParameter);
        int     iMeasureSpecHeightMode  = MeasureSpec.getMode(iHeightMeasureSpecParameter);
        int     horizontalPadding       = getPaddingLeft() + getPaddingRight();
        int     verticalPadding         = getPaddingTop() + getPaddingBottom();
        // Available sizes exclude padding, and the padding is added back when the specs for super
        // are built.
        double  iAvailableSpaceWidth    = MeasureSpec.getSize(iWidthMeasureSpecParameter) - horizontalPadding;
        double  iAvailableSpaceHeight   = MeasureSpec.getSize(iHeightMeasureSpecParameter) - verticalPadding;

        /*
         * Take into account the size of other views.
         */
        if ((ratioViewId != View.NO_ID) && ((widthRatio != 1.0f) || (heightRatio != 1.0f)))
        {
            // Walks up from the direct parent to the first ancestor whose id equals ratioViewId,
            // and only that ancestor is used.
            View parent = getParent() instanceof View ? (View) getParent() : null;

            while (parent != null)
            {
                if (parent.getId() == ratioViewId)
                {
                    double  parentWidth     = 0.0f;
                    double  parentHeight    = 0.0f;
                    ViewGroup.LayoutParams param = parent.getLayoutParams();

                    if (param != null)
                    {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's current measured width is
                        // used for those. Example: an ancestor 1000 wide with widthRatio 0.5 and
                        // padding 20 gives a cap of 480, so an available 600 becomes 480.
                        if (param.width > 0)
                            parentWidth = param.width;
                        else
                            parentWidth = parent.getMeasuredWidth();

                        parentWidth *= widthRatio;
                        parentWidth -= horizontalPadding;

                        if (param.height > 0)
                            parentHeight = param.height;
                        else
                            parentHeight = parent.getMeasuredHeight();

                        parentHeight *= heightRatio;
                        parentHeight -= verticalPadding;

                        // The cap can only shrink the space; a result of zero or less, such as
                        // from an ancestor not yet measured, leaves the space unchanged.
                        if (parentWidth > 0.0f && (iAvailableSpaceWidth > parentWidth))
                        {
                            iAvailableSpaceWidth = parentWidth;
                        }
                        if (parentHeight > 0.0f && (iAvailableSpaceHeight > parentHeight))
                        {
                            iAvailableSpaceHeight = parentHeight;
                        }
                    }
                    // The walk stops at the matching ancestor whether or not that ancestor had
                    // layout params.
                    break;
                }
                // The root's parent is not a view, which ends the walk.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable    drawable        = getDrawable();

        if (drawable != null)
        {
            double  iSelectedSpaceWidth         = 0.0f;
            double  iSelectedSpaceHeight        = 0.0f;

            if (matchWidth && matchHeight)
            {
                double  iDrawableWidth      = drawable.getIntrinsicWidth();
                double  iDrawableHeight     = drawable.getIntrinsicHeight();
                double  iMultiplier         = 0.0f;

                // A drawable with no intrinsic size reports a non-positive value, which falls
                // through to plain ImageView measuring.
                if (iDrawableWidth > 0.0f && iDrawableHeight > 0.0f)
                {
                    // Scaling by the smaller ratio makes the image fit both sides. Example:
                    // 300x400 available and a 100x50 drawable give ratios 3 and 8, so the result
                    // is 300x150. Math.abs keeps the multiplier positive when padding is larger
                    // than the offered size.
                    double  iRatioWidth     = Math.abs(iAvailableSpaceWidth / iDrawableWidth);
                    double  iRatioHeight    = Math.abs(iAvailableSpaceHeight / iDrawableHeight);

                    iMultiplier = Math.min(iRatioWidth, iRatioHeight);

                    iSelectedSpaceWidth     = iDrawableWidth * iMultiplier;
                    iSelectedSpaceHeight    = iDrawableHeight * iMultiplier;

                    // Adding 0.5 before the int cast rounds the positive size to the nearest
                    // pixel.
                    super.onMeasure( MeasureSpec.makeMeasureSpec( (int)(iSelectedSpaceWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec( (int)(iSelectedSpaceHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY) );
                    return;
                }
            }
            else if (matchWidth)
            {
                double  iDrawableWidth      = drawable.getIntrinsicWidth();
                double  iDrawableHeight     = drawable.getIntrinsicHeight();

                if (iDrawableWidth > 0.0f)
                {
                    // Height follows width: 200 available and a 400x300 drawable give 200 * 300 /
                    // 400 = 150.
                    iSelectedSpaceHeight    = iAvailableSpaceWidth * iDrawableHeight / iDrawableWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec( (int) Math.round(iAvailableSpaceWidth) + horizontalPadding, iMeasureSpecWidthMode), MeasureSpec.makeMeasureSpec( (int)(iSelectedSpaceHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (matchHeight)
            {
                double  iDrawableWidth      = drawable.getIntrinsicWidth();
                double  iDrawableHeight     = drawable.getIntrinsicHeight();

                if (iDrawableHeight > 0.0f)
                {
                    // Mirror of the width case: 150 of available height and a 300x100 drawable
                    // give a width of 450.
                    iSelectedSpaceWidth     = iAvailableSpaceHeight * iDrawableWidth / iDrawableHeight;

                    super.onMeasure( MeasureSpec.makeMeasureSpec( (int)(iSelectedSpaceWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec( (int) Math.round(iAvailableSpaceHeight) + verticalPadding, iMeasureSpecHeightMode));
                    return;
                }
            }
        }

        super.onMeasure(iWidthMeasureSpecParameter, iHeightMeasureSpecParameter);
    }
}
