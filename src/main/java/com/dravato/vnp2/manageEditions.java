/*
 * Deletes files in the download folder that are older than RETENTION_DAYS and start with the PDF
 * signature. Other downloads are left alone.
 */
package com.dravato.vnp2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import manage.Utility;
import manage.downloadmanager.DownloadManager;

/**
 * Downloaded editions (the PDFs among the downloads) are kept for RETENTION_DAYS, then removed.
 */
public class manageEditions {
    private static final manageEditions sharedInstance = new manageEditions();
    public static final int RETENTION_DAYS = 30;

    public static manageEditions getSharedInstance() {
        return sharedInstance;
    }

    public void purgeEditions() {
        // The 24L makes the product a long: 30 days is 2,592,000,000 ms, more than an int holds.
        long limit = System.currentTimeMillis() - RETENTION_DAYS * 24L * 3600 * 1000;
        for ( File file : DownloadManager.getInstance().folder().listFiles() ) {
            // The age test runs first, so recent files are never opened to read their header, and
            // a file is deleted only when it passes both tests.
            if ( file.lastModified() < limit && isPdf(file) && file.delete() ) {
                Utility.Log("Edition removed " + file.getName());
            }
        }
    }

    private boolean isPdf(File file) {
        byte[] head = new byte[4];
        try ( FileInputStream in = new FileInputStream(file) ) {
            // A file shorter than four bytes gives a short read and counts as not a PDF.
            return in.read(head) == 4 && Arrays.equals(head, "%PDF".getBytes());
        } catch ( IOException e ) {
            return false;
        }
    }
}
