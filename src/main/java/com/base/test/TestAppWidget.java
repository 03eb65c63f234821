/*
 * An app widget provider that logs its lifecycle and shows download progress. onUpdate pushes the
 * bare widget layout. onReceive, after the normal widget dispatch, rewrites the widget text
 * whenever a TestDownloadService progress broadcast arrives.
 */
package com.base.test;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.base.R;
import com.base.log.BaseLog;

public class TestAppWidget extends AppWidgetProvider
{
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
	}
	@Override
	public void onDisabled(Context context)
	{
		BaseLog.print("widget onDisabled");
		super.onDisabled(context);
	}
	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		BaseLog.print("widget onEnabled");
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		BaseLog.print("widget receive = "+intent.getAction());
		// The superclass call keeps the standard widget actions routed to onUpdate and the other
		// callbacks; the download action is checked after it.
		super.onReceive(context, intent);
		if (TestDownloadService.ACTION_DOWNLOADSERVICE.equals(intent.getAction()))
		{
			Bundle bundle = intent.getExtras();
			long havedown = bundle.getLong("haveDown");
			long needdown = bundle.getLong("needDown");
			BaseLog.print("havedown=" + havedown);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
			views.setTextViewText(R.id.TextView_widget, "haveDown = " + havedown + ",needDown = " + needdown);
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			// Updating by ComponentName refreshes every placed instance of this widget at once, so
			// no widget ids are needed.
			ComponentName componentName = new ComponentName(context, TestAppWidget.class);
			widgetManager.updateAppWidget(componentName, views);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		BaseLog.print("widget updata");
		// Only the layout is set here, so the text stays as the layout declares it until a
		// progress broadcast arrives.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
	
	

}
