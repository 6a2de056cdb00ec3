package com.cytavel.djsenorita.senorita;

import android.os.AsyncTask;

/** A background load of a track's information, which the screen cancels when it no longer waits. */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
