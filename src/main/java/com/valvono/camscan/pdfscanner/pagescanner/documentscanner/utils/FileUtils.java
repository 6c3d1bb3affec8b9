package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils;

/** The temporary camera photo, deleted once the editor has read it. */
public class FileUtils {
    public static String tempPath;
}
