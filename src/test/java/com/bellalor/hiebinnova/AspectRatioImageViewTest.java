/*
 * Robolectric tests of how AspectRatioImageView sizes itself to its 200 x 100 picture. Each helper
 * builds a view from attributes, measures it or an ancestor with exact specs, and returns the size
 * as "WxH". measure checks the plain fit within a given space. measureInAncestor inflates an
 * example layout, and measureCapped limits one side to half of an ancestor found by id. The single
 * test asserts these sizes and then checks the case where no ancestor carries the id.
 */
package com.bellalor.hiebinnova;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
  private final Context context = RuntimeEnvironment.getApplication();

  /** Measures a view matching by flags against a width x height space; the picture is 200 x 100. */
  private String measure(String flags, boolean picture, int width, int height)
  {
    AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, flags).build());
    if (picture)
      view.setImageResource(R.drawable.example_picture);
    // Exact specs make width by height a hard bound, so the result shows only how the view fits
    // the picture's 2:1 ratio into it.
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  private String measureInAncestor(int width, int height)
  {
    View ancestor = LayoutInflater.from(context).inflate(R.layout.aspect_ratio_example, new FrameLayout(context), false);
    ViewGroup.LayoutParams params = ancestor.getLayoutParams();
    // The inflated params are overwritten so that they agree with the exact specs measured next.
    params.width = width;
    params.height = height;
    ancestor.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    View image = ancestor.findViewById(R.id.aspect_image);
    return image.getMeasuredWidth() + "x" + image.getMeasuredHeight();
  }

  /** A view matching by flags within half the ancestor's share side, filling a 400 x 300 ancestor. */
  private String measureCapped(String flags, int share)
  {
    AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, flags)
        .addAttribute(R.attr.ratioViewId, "@id/ratio_ancestor").addAttribute(share, "0.5").build());
    view.setImageResource(R.drawable.example_picture);
    FrameLayout ancestor = new FrameLayout(context);
    ancestor.setId(R.id.ratio_ancestor);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
    // MATCH_PARENT makes the FrameLayout hand the full 400 x 300 to the view as its space.
    ancestor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    ancestor.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  @Test
  public void sizesToThePictureRatioWithinTheSpaceAndTheAncestorShare()
  {
    // In a 300 x 300 space the 2:1 picture is limited by width: 300 wide gives 150 high. Without a
    // picture, the view keeps the whole space.
    assertEquals("300x150", measure("width|height", true, 300, 300));
    assertEquals("200x100", measure("width", true, 200, 500));
    assertEquals("100x50", measure("height", true, 300, 50));
    assertEquals("300x300", measure("width|height", false, 300, 300));
    // Half the ancestor's width caps the space; a low ancestor caps the height instead.
    assertEquals("200x100", measureInAncestor(400, 300));
    // Here the 60 of height sets the size: 60 high at 2:1 gives 120 wide.
    assertEquals("120x60", measureInAncestor(400, 60));
    // Matching one side, the capped side keeps the capped size.
    assertEquals("200x100", measureCapped("width", R.attr.widthRatio));
    assertEquals("300x150", measureCapped("height", R.attr.heightRatio));
    // No ancestor carries the id: the walk ends at the window's root and the space stays.
    Activity activity = Robolectric.setupActivity(Activity.class);
    AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width|height")
        .addAttribute(R.attr.ratioViewId, "@id/ratio_ancestor").addAttribute(R.attr.widthRatio, "0.5").build());
    view.setImageResource(R.drawable.example_picture);
    activity.setContentView(view);
    // Idling the main looper lets the activity lay out the view, so getWidth and getHeight are
    // set.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    // The view fills the 320-wide window, and the 2:1 ratio gives 160 high.
    assertEquals("320x160", view.getWidth() + "x" + view.getHeight());
  }
}
