package com.bellalor.hiebinnova;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inflates AspectRatioImageView from layout aspect_ratio_example (a 200 x 100 picture inside a
 * 400 x 300 ancestor, capped at half its width), measures it and prints the size it took.
 *
 * mvn -q test -Dtest=AspectRatioExample [-Dancestor=400x60]
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioExample
{
  @Test
  public void run()
  {
    Context context = RuntimeEnvironment.getApplication();
    View ancestor = LayoutInflater.from(context).inflate(R.layout.aspect_ratio_example, new FrameLayout(context), false);
    ViewGroup.LayoutParams params = ancestor.getLayoutParams();
    String[] size = System.getProperty("ancestor", params.width + "x" + params.height).split("x");
    params.width = Integer.parseInt(size[0]);
    params.height = Integer.parseInt(size[1]);
    ancestor.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
    View image = ancestor.findViewById(R.id.aspect_image);
    System.out.println("Ancestor " + params.width + " x " + params.height + ", picture 200 x 100, width share 0.5, height share 1.0");
    System.out.println("AspectRatioImageView measured " + image.getMeasuredWidth() + " x " + image.getMeasuredHeight());
  }
}
