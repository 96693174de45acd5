package com.teldazo.kisahmotivasihidup;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * The base screen: sets the subclass's layout, makes its toolbar the action bar and hands the
 * toolbar's colour to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	private Toolbar toolbar;
	/**
	 * Tells whether a parent screen named by getParentClassNamesArray is an activity of this app.
	 */
	public static class ParentChecker
	{
		/**
		 * The style names the family of screens asking; every family checks the same way here.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			String[] names= activity.getParentClassNamesArray();
			if (names == null)
				return false;
			String pkg= activity.getPackageName();
			for (String name : names)
			{
				if (name == null || name.length() == 0)
					continue;
				try
				{
					activity.getPackageManager().getActivityInfo(new ComponentName(pkg, name), 0);
					return true;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// not declared in this app: try the next name
				}
			}
			return false;
		}
	}
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	/**
	 * True when the subclass colours the window itself; the base screen does not read it.
	 */
	protected abstract boolean getHandleCustomWindowColor();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isDetailActivity();
	/**
	 * Decides the toolbar's up arrow.
	 */
	protected abstract boolean isParentReachable();
	/**
	 * False hides the layout's toolbar and leaves the screen without an action bar.
	 */
	protected abstract boolean isToolbarEnabled();
	/**
	 * Sets the subclass's layout; called first in onCreate.
	 */
	protected abstract void setContentView();
	/**
	 * Called once the toolbar's colour is known, or -1 for none. A tint of -1 asks the subclass to
	 * take its tint from the toolbar theme.
	 */
	protected void onToolbarSwatchReady(int color, int screenContentTintColor) { }
	/**
	 * Called once after the first frame is laid out; subclasses load their ads here.
	 */
	public void onDelayedAdLoad() { }
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		toolbar= findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			if (isToolbarEnabled())
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar= getSupportActionBar();
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
			{
				toolbar.setVisibility(View.GONE);
				toolbar= null;
			}
		}
	}
	/**
	 * The subclass's views exist now, so the toolbar colour is handed over: its background colour,
	 * else the theme's colorPrimary.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		int color= -1;
		if (toolbar != null)
		{
			if (toolbar.getBackground() instanceof ColorDrawable)
				color= ((ColorDrawable)toolbar.getBackground()).getColor();
			else
				color= ThemeHelper.resolveColor(this, R.attr.colorPrimary);
		}
		onToolbarSwatchReady(color, -1);
		getWindow().getDecorView().post(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isFinishing())
						onDelayedAdLoad();
				}
			});
	}
	/**
	 * Titles both the window and the toolbar.
	 */
	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
		ActionBar actionBar= getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleId);
	}
	/**
	 * The subclass's options menu ends here. The base screen adds no items of its own, whatever
	 * addBaseItems says.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}
}
