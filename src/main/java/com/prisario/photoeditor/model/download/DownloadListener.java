package com.prisario.photoeditor.model.download;

/**
 * Download events of one URL, called on the UI thread.
 */
public interface DownloadListener {

    void onDownloadStart(String url);

    void onDownloadProgress(String url, long current, long total);

    void onDownloadEnd(String url, boolean success);
}
