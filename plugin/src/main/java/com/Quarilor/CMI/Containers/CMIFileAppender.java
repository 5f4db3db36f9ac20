/*
 * Appends timestamped lines to a file under the plugin's data folder, which the constructor opens
 * once in append mode. If opening fails, the writer stays null and every later call does nothing.
 */
package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;

public class CMIFileAppender {

    private FileWriter writer;

    public CMIFileAppender(String filePath) {
        try {
            writer = new FileWriter(CMI.getInstance().getDataFolder() + File.separator + filePath, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefixes each line with the time, for example "[14:03:07] ".
     */
    private final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("[HH:mm:ss] ");

    public void appendData(Object data) {
        if (writer == null)
            return;
        // Each line is written and flushed on a common-pool task. Locking the writer keeps lines
        // from interleaving, but lines from separate calls can land in any order.
        CompletableFuture.runAsync(() -> {
            synchronized (writer) {
                try {
                    writer.write(LocalTime.now().format(formatter) + data + System.lineSeparator());
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void close() {
        if (writer == null)
            return;
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
