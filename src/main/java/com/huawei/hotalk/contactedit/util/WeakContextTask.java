/*
 * AsyncTask that holds its target only through a WeakReference and passes it into subclass hooks:
 * beforeRun before the work, runInBackground on the worker thread, and afterRun with its result.
 * Each callback re-reads the reference and skips its hook once the target has been collected.
 */
package com.huawei.hotalk.contactedit.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakContextTask extends AsyncTask
{

	private WeakReference target;

	public WeakContextTask( Object target )
	{
		this.target = new WeakReference( target );
	}

	protected abstract Object runInBackground( Object target, Object ...params );

	protected void beforeRun( Object target )
	{

	}

	protected void afterRun( Object target, Object result )
	{

	}

	@Override
	protected final Object doInBackground( Object ...params )
	{
		Object target = this.target.get();
		if( target != null )
			return runInBackground( target, params );
		return null;
	}

	@Override
	protected final void onPostExecute( Object result )
	{
		Object target = this.target.get();
		if( target != null )
			afterRun( target, result );
	}

	@Override
	protected final void onPreExecute()
	{
		Object target = this.target.get();
		if( target != null )
			beforeRun( target );
	}
}
