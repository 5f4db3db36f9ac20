/*
 * Downloads a URL to a local file on an async task and then calls afterDownload or failedDownload.
 * Only target names whose last dot-separated part is dat, in any case, are accepted.
 */
package com.Quarilor.CMI.utils;

import com.Quarilor.CMI.CMI;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;

public class FileDownloader {

    static List<String> validTypes = new ArrayList<String>(Arrays.asList("dat"));

    public void downloadUsingStream(final String urlStr, final String file) {

	try {
	    // "player.DAT" passes as dat, while "notes.txt" or a name without a dot returns; a null
	    // name throws inside the try and also returns.
	    if (!validTypes.contains(file.split("\\.")[file.split("\\.").length - 1].toLowerCase()))
		return;
	} catch (Exception e) {
	    return;
	}

	Bukkit.getScheduler().runTaskAsynchronously(CMI.getInstance(), new Runnable() {
	    @Override
	    public void run() {
		try {
		    URL url = new URL(urlStr);
		    try (BufferedInputStream bis = new BufferedInputStream(url.openStream());
			FileOutputStream fis = new FileOutputStream(file)) {
		    byte[] buffer = new byte[1024];
		    int count = 0;
		    while ((count = bis.read(buffer, 0, 1024)) != -1) {
			fis.write(buffer, 0, count);
		    }
		    fis.close();
		    bis.close();
		    }
		    // Reached on the async thread after both streams are closed; any IOException,
		    // including a malformed URL, goes to failedDownload instead.
		    afterDownload();
		} catch (IOException e) {
		    e.printStackTrace();
		    failedDownload();
		}
	    }
	});
    }

    /**
     * Called once the file is written.
     */
    public void afterDownload() {
    }

    /**
     * Called when the download fails.
     */
    public void failedDownload() {
    }
}
