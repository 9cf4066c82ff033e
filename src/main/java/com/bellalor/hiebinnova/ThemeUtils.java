package com.bellalor.hiebinnova;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils
{
  private ThemeUtils()
  {
  }

  /**
   * The colour the theme gives attr, or 0 when the theme has none.
   */
  static int getAttrColor(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true))
      return 0;
    if (value.resourceId != 0)
      return context.getResources().getColor(value.resourceId, context.getTheme());
    return value.data;
  }

  /**
   * The resource id the theme gives attr, or 0 when the theme has none.
   */
  static int getAttrResourceId(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true))
      return 0;
    return value.resourceId;
  }

  static Context createThemedContext(Context context, int theme)
  {
    return new ContextThemeWrapper(context, theme);
  }

  static int getPrimaryTextColor(Context context)
  {
    return getAttrColor(context, android.R.attr.textColorPrimary);
  }

  /**
   * The theme's secondary text colour, or color at 70% opacity when the theme has none.
   */
  static int getSecondaryTextColor(Context context, int color)
  {
    int secondary = getAttrColor(context, android.R.attr.textColorSecondary);
    if (secondary != 0)
      return secondary;
    return Color.argb(179, Color.red(color), Color.green(color), Color.blue(color));
  }
}
