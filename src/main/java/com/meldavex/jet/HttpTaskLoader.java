package com.meldavex.jet;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import app.net.HttpDownloadLoader;

/**
 * Loader callbacks of JetJniLib.cppCreateNetworkLoader: runs the request in an HttpDownloadLoader
 * and hands its result to the engine through JetJniLib.networkFinished.
 */
public class HttpTaskLoader implements LoaderManager.LoaderCallbacks<byte[]> {
    public Context context;

    @Override
    public Loader<byte[]> onCreateLoader(int id, Bundle args) {
        return new HttpDownloadLoader(context, id, args);
    }

    @Override
    public void onLoadFinished(Loader<byte[]> loader, byte[] data) {
        HttpDownloadLoader download = (HttpDownloadLoader) loader;
        // responseCode is the HTTP status, or the loader's 9xx code when the request failed.
        // The header arrays stay null when no response came; the engine gets empty ones then.
        Object[] names = download.m_responseHeaderNames != null ? download.m_responseHeaderNames : new String[0];
        Object[] values = download.m_responseHeaderValues != null ? download.m_responseHeaderValues : new String[0];
        JetJniLib.networkFinished(download.m_requestId, download.responseCode, 0, data, data.length,
                download.retryCount, (int) (download.updateTime - download.startTime), names, values);
    }

    @Override
    public void onLoaderReset(Loader<byte[]> loader) {
    }
}
