/*
 * Packs a directory tree into a zip archive and extracts one back to disk with Apache Commons
 * Compress. zip has getFiles walk the tree, listing each directory before its contents.
 * compressFilesZip then writes one entry per path, named relative to the root directory and using
 * forward slashes. unzip reads the entries in order: a name ending in a slash becomes a directory,
 * and any other name becomes a file holding the entry's bytes. Every error is printed and
 * swallowed, so callers get no sign of failure.
 */
package net.melterex.tongtongtongv5.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipUtil {
	/**
	 * dir must read exactly like the prefix of the absolute paths that getFiles returns, because
	 * getFilePathName removes that prefix as text to form the entry names.
	 */
	public static void zip(final String dir,final String zippath){
		List<String> paths = getFiles(dir);
		compressFilesZip(paths.toArray(new String[paths.size()]),zippath,dir);
	}
	
	/**
	 * Lists absolute paths depth first, with each directory placed before its children, so the
	 * archive gets a folder entry ahead of the files in it; the root itself is not listed.
	 */
	public static List<String> getFiles(String dir) {
        List<String> lstFiles = null;
        if (lstFiles == null) {
            lstFiles = new ArrayList<>();
        }
        File file = new File(dir);
        File[] files = file.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                lstFiles.add(f.getAbsolutePath());
                lstFiles.addAll(getFiles(f.getAbsolutePath()));
            } else {
                String path = f.getAbsolutePath();
                lstFiles.add(path);
            }
        }
        return lstFiles;
    }

    /**
     * Builds an entry name by deleting the root prefix plus separator and turning backslashes into
     * slashes; for example, dir /sdcard/out and path /sdcard/out/img/a.png give img/a.png.
     */
    public static String getFilePathName(String dir, String path) {
        return path.replace(dir + File.separator, "").replace("\\", "/");
    }
	
    /**
     * A null or empty list returns before any archive file is created. Directory entries carry no
     * data, and file entries are copied in 1 KB chunks between putArchiveEntry and
     * closeArchiveEntry.
     */
    public static void compressFilesZip(String[] fileList,String zipFilePath,String dir) {
        if (fileList != null && fileList.length > 0) {
            ZipArchiveOutputStream out = null;
            try {
                File zipFile = new File(zipFilePath);
                out = new ZipArchiveOutputStream(zipFile);
                // Use Zip64 extensions for all entries where they are required
                out.setUseZip64(Zip64Mode.AsNeeded);
                for (String filePath : fileList) {
                    File file = new File(filePath);
                    if (file != null) {
                        // 以移除根目录之后剩下的目录结构作为相对路径，而非仅仅文件名作为文件路径名
                        String name = getFilePathName(dir, filePath);
                        ZipArchiveEntry zipArchiveEntry = new ZipArchiveEntry(file, name);
                        out.putArchiveEntry(zipArchiveEntry);
                        if (!file.isDirectory()) {// 文件
                            InputStream input = null;
                            try {
                                // 向ArchiveEntry中写入实际的文件数据
                                input = new BufferedInputStream(new FileInputStream(file));
                                byte[] buffer = new byte[1024];
                                int len = -1;
                                while ((len = input.read(buffer)) != -1) {
                                    out.write(buffer, 0, len);
                                }
                                out.closeArchiveEntry();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (input != null) {
                                    input.close();
                                }
                            }
                        } else {
                            out.closeArchiveEntry();
                        }
                    }
                }
                // finish must follow the last entry so the archive's central directory is written
                // before the stream closes.
                out.finish();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
	/**
	 * Does nothing when the archive does not exist. A trailing separator is added first so entry
	 * names can be appended directly; for example, /data/x plus img/a.png gives /data/x/img/a.png.
	 */
	public static void unzip(String zipFilePath,String saveFileDir){
        if (!saveFileDir.endsWith("\\") && !saveFileDir.endsWith("/")) {
            saveFileDir += File.separator;
        }
        File dir = new File(saveFileDir);
        // 创建文件夹
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(zipFilePath);
        if (file.exists()) {
            InputStream is = null;
            ZipArchiveInputStream zais = null;
            try {
                is = new FileInputStream(file);
                zais = new ZipArchiveInputStream(is);
                ArchiveEntry archiveEntry = null;
                // getNextEntry also positions zais at that entry's data, so the read loop below
                // returns -1 at the end of the current entry, not the end of the archive.
                while ((archiveEntry = zais.getNextEntry()) != null) {
                    // 获取文件名
                    String entryFileName = archiveEntry.getName();
                    // 构造解压出来的文件存放路径
                    String entryFilePath = saveFileDir + entryFileName;
                    OutputStream os = null;
                    try {
                        // 把解压出来的文件写到指定路径
                        File entryFile = new File(entryFilePath);
                        // skip entries that would land outside the target directory
                        if (!entryFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                            // continue still runs the finally block, where os is still null, so
                            // nothing is flushed.
                            continue;
                        }
                        // 文件
                        if(!entryFileName.endsWith("/")){
                            // An archive may list a file without an entry for its folder.
                            entryFile.getParentFile().mkdirs();
                            os = new BufferedOutputStream(new FileOutputStream(entryFile));
                            byte[] buffer = new byte[1024];
                            int len = -1;
                            while ((len = zais.read(buffer)) != -1) {
                                os.write(buffer, 0, len);
                            }
                        }else{//目录
                            entryFile.mkdirs();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (os != null) {
                            os.flush();
                            os.close();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (zais != null) {
                        zais.close();
                    }
                    if (is != null) {
                        is.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
