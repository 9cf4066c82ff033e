/*
 * Builds every screen the same way: onCreate runs the base setup, asks the subclass for its
 * content view, takes the layout's toolbar as the action bar when enabled, turns on the Up arrow
 * when a parent is reachable, and finally calls onToolbarSwatchReady. Subclasses supply each
 * step's decision through the abstract hooks. ParentChecker is a standalone helper that tests
 * parent names against the app's declared activities; nothing here calls it.
 */
package com.bellalor.hiebinnova;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Frame of the app's screens: content view, toolbar, Up navigation and the hooks a screen fills
 * in.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  /**
   * A parent is reachable when another class named in getParentClassNamesArray() is an activity
   * of this app.
   */
  public static class ParentChecker
  {
    public boolean isReachable(AndromoActivity activity, String style)
    {
      String[] names = activity.getParentClassNamesArray();
      // With no parent list there is nothing to go back to, so Up stays off.
      if (names == null)
        return false;
      PackageManager packageManager = activity.getPackageManager();
      for (String name : names)
      {
        // Names are relative to the package; a name "Home" becomes com.bellalor.hiebinnova.Home.
        String className = activity.getPackageName() + "." + name;
        // Skipping its own class stops a screen from counting itself as its parent.
        if (className.equals(activity.getClass().getName()))
          continue;
        try
        {
          // getActivityInfo throws NameNotFoundException for a class that is not a declared
          // activity, so the first name that resolves ends the search.
          packageManager.getActivityInfo(new ComponentName(activity, className), 0);
          return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
          // not an activity of this app
        }
      }
      return false;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The content view must be set before the toolbar lookup, or findViewById would find nothing.
    setContentView();
    if (isToolbarEnabled())
    {
      Toolbar toolbar = findViewById(R.id.toolbar);
      // A layout without a toolbar leaves the window's own action bar, if the theme gives one.
      if (toolbar != null)
        setSupportActionBar(toolbar);
    }
    ActionBar actionBar = getSupportActionBar();
    if ((actionBar != null) && isParentReachable())
      actionBar.setDisplayHomeAsUpEnabled(true);
    // -1, -1: no swatch colours, so the screen takes its colours from the theme.
    onToolbarSwatchReady(-1, -1);
  }

  protected void setToolbarTitle(int titleRes)
  {
    // Without an action bar the title goes to the activity itself.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setTitle(titleRes);
    else
      setTitle(titleRes);
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
  {
    // Both the inflater and addDefaultItems are ignored here.
    return super.onCreateOptionsMenu(menu);
  }

  public void onDelayedAdLoad()
  {
  }

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);
}
