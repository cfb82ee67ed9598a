/*
 * Maps image URLs to files under one cache root, grouped into subfolders named by a date string so
 * that whole days can be removed at once. Every lookup goes through getPeriodOfValidityDir, which
 * normalizes the date text with formatDateString and creates the folder if it is missing.
 * deleteOverdue does the reverse: it turns each folder name back into a Date and removes folders
 * from strictly earlier days. A name that is not date-shaped lands in the shared "tmp" folder,
 * which expiry skips.
 */
package com.rallefen.framework.app.ImageLoader;

import android.content.Context;
import android.os.Environment;

import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.PackageUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileCache {
    
    private static final String TMP_DIR_NAME = "tmp";
    
    private static final String TAG = "FileCache";
    
    /**
     * Cache root. clearAll deletes this directory itself, so getFile recreates it before building
     * a path.
     */
    private File mCacheDir;
 
    public FileCache(Context context){
        // With external storage mounted, the root is a folder under the storage root named by the
        // "image_dir" config value; otherwise it is the app's private cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            this.mCacheDir = new File(android.os.Environment.getExternalStorageDirectory(),
                    PackageUtil.getConfigString("image_dir"));
        } else {
            this.mCacheDir = context.getCacheDir();
        }
        
        if(!mCacheDir.exists()){
            mCacheDir.mkdirs();
        }
    }
    

    public File getFile(String periodOfValidity, String url){
        if(!mCacheDir.exists()){
            mCacheDir.mkdirs();
        }
        
        File dir = getPeriodOfValidityDir(periodOfValidity);
        // The name is the string form of Md5Util.strToMd5(url), so one url always resolves to the
        // same file within a folder, but to separate files under different dates.
        String filename=String.valueOf(Md5Util.strToMd5(url));
        return new File(dir, filename);
    }
    
    public boolean deleteFile(String periodOfValidity, String url) {
        // A null url gives false. A file that is already absent counts as success. Resolving the
        // path still creates the dated folder.
        boolean result;
        if (url == null)
            result = false;
        else {
            File f = getFile(periodOfValidity, url);
            if (f.exists())
                result = f.delete();
            else
                result = true;
        }
        return result;
    }
    
    public void clearAll() {
        deleteFileRecursive(this.mCacheDir);
    }
    
    /**
     * Acts only on existing directories. Files inside are deleted and subfolders recurse, then the
     * emptied directory is removed. A plain file passed in directly is left alone, and the
     * directory is also kept when listFiles returns null.
     */
    protected void deleteFileRecursive(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile())
                            f.delete();
                        else
                            deleteFileRecursive(f);
                    }
                    file.delete();
                }
            }
        }
    }
    
    protected void deleteOverdue(Date curDate) {
        String[] subFileNames = mCacheDir.list();
        if (subFileNames == null || subFileNames.length == 0)
            return;
        
        for (int i = 0; i < subFileNames.length; i++) {
            String fileName = formatDateString(subFileNames[i]);
            // Non-date names come back as "tmp", so they are never parsed or expired here.
            if (fileName != null && !fileName.equals(TMP_DIR_NAME)) {
                Date date = convertToDate(fileName);
                if (date != null && isOverdue(date, curDate)) {
                    // 删除这天的文件夹, by its own name, which may have a one-digit month or day
                    deleteFileRecursive(new File(mCacheDir, subFileNames[i]));
                }
            }
        }
    }
    
    /**
     * Compares year, then month, then day of month, ignoring the time of day. Any earlier day is
     * overdue, while the same day or a later one is not. A null on either side is never overdue.
     */
    private boolean isOverdue(Date target, Date cur) {
        boolean result = true;
        if (cur == null || target == null)
            result = false;
        else if (target.getYear() < cur.getYear())
            result = true;
        else if (target.getYear() > cur.getYear())
            result = false;
        else if (target.getMonth() < cur.getMonth())
            result = true;
        else if (target.getMonth() > cur.getMonth())
            result = false;
        else if (target.getDate() < cur.getDate())
            result = true;
        else
            result = false;
        
        return result;
    }
    
    private Date convertToDate(String dateString) {
        Date date = null;
        try {
            // Splits the text before the first space on "-", so both "yyyy-m-d" and "yyyy-mm-dd"
            // parse. A missing or non-numeric part is logged and yields null, which deleteOverdue
            // treats as not overdue.
            String[] datestringArr = dateString.split(" ")[0].split("-");
            int year = Integer.parseInt(datestringArr[0]);
            int month  = Integer.parseInt(datestringArr[1]);
            int day = Integer.parseInt(datestringArr[2]);
            date = new Date(year - 1900, month - 1, day);
        } catch (Exception ex) {
            EvtLog.e(TAG, ex);
        }
        
        return date;
    }
    
    private String convertToString(Date date) {
        String periodOfValidity = null;
        try {
            // Zero-pads to "yyyy-mm-dd". A null date is logged and yields null, which
            // formatDateString then maps to the "tmp" folder.
            String year = new DecimalFormat("0000").format(date.getYear() + 1900);
            String month = new DecimalFormat("00").format(date.getMonth() + 1);
            String day = new DecimalFormat("00").format(date.getDate());
            periodOfValidity = new StringBuilder(year).append("-")
                    .append(month).append("-")
                    .append(day).toString();
        } catch (Exception ex) {
            EvtLog.e(TAG, ex);
        }
        
        return periodOfValidity;
    }
    
    private String formatDateString(String dateString) {
        if (dateString == null) {
            dateString = TMP_DIR_NAME;
        } else {
            Pattern strPattern;
            Matcher matcher;
            // Accepts a four-digit year not starting with 0, a one- or two-digit month and day,
            // and any trailing text. Month and day ranges are not checked.
            strPattern = Pattern.compile("[1-9][0-9]{3}-[0-9]{1,2}-[0-9]{1,2}[\\s\\S]*");
            matcher = strPattern.matcher(dateString);
            if (matcher.matches()){
                // 是日期格式
                if (dateString.indexOf(" ") != -1) {
                    // Drops the time part, so "yyyy-mm-dd hh:mm" and "yyyy-mm-dd" share one
                    // folder. With no space, the whole string becomes the folder name, suffix
                    // included.
                    dateString = dateString.substring(0, dateString.indexOf(" "));
                }
            } else {
                dateString = TMP_DIR_NAME;
            }
        }
        return dateString;
    }
    
    protected File getPeriodOfValidityDir(String periodOfValidity) {
        periodOfValidity = formatDateString(periodOfValidity);
        
        String dirName = new StringBuilder(mCacheDir.getPath()).append("/")
                .append(periodOfValidity).toString();
        File dir = new File(dirName);
        if(!dir.exists()){
            dir.mkdirs();
        }
        return dir;
    }
    
    protected File getPeriodOfValidityDir(Date date) {
        String periodOfValidity = convertToString(date);
        return getPeriodOfValidityDir(periodOfValidity);
    }
}
