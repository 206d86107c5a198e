/*
 * Builds and creates the on-disk cache layout under an "rpcache" root. The root comes from the
 * stored storage path if one is set, else the app's external files directory, else its internal
 * files directory. Path methods compose strings such as root/.items/<starId>/<partKey>, File
 * methods wrap them, and ensure* methods create directories once isMissing confirms the root can
 * be created. A part is written to a ".part" file, and commitPart renames it to its final name, so
 * itemExists sees only finished items. initCacheDirs stores a storage path when none is set, so
 * later rootPath calls resolve to it.
 */
package app.util2;

import android.radioparadise.com.core.app.App;
import android.radioparadise.com.core.data.UserPrefs;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;

public enum CacheDirs {
    INSTANCE;

    /**
     * Marks an item still being written; commitPart drops it by renaming the file.
     */
    private final String PART_SUFFIX="."+"part";
    /**
     * Gives every subdirectory a leading dot, e.g. ".albumart", so listings that skip dotfiles do
     * not show them.
     */
    private String hiddenPrefix = ".";

    public File albumArtDir()
    {
        return new File(albumArtPath());
    }

    public File gslideFile()
    {
        return new File(gslidePath());
    }

    /**
     * Returns null when the root cannot be created; otherwise calls mkdirs, whose result is
     * ignored, so the returned directory may still not exist.
     */
    public File ensureAlbumArtDir()
    {
        if(CacheDirs.INSTANCE.isMissing()) {
            return null;
        } else {
            File dir = albumArtDir();
            dir.mkdirs();
            return dir;
        }
    }
    /**
     * Treats the gslide path as a directory despite the gslideFile name; it has the same null and
     * mkdirs behaviour as ensureAlbumArtDir.
     */
    public File ensureGslideDir() {
        if(CacheDirs.INSTANCE.isMissing()) {
            return null;
        } else {
            File dir = gslideFile();
            dir.mkdirs();
            return dir;
        }
    }

    public String albumArtPath()
    {
        // Example: a storage path of "/sdcard/x" gives "/sdcard/x/rpcache/.albumart".
        return rootPath() + "/" + hiddenPrefix + "albumart";
    }
    public String gslidePath()
    {
        return rootPath() + "/" + hiddenPrefix + "gslide";
    }

    public File itemsDir()
    {
        return new File(itemsPath());
    }

    public File itemDir(String starId)
    {
        return new File(itemPath(starId));
    }

    public File partFile(String starId, String partKey)
    {
        return new File(partFilePath(starId, partKey));
    }

    public File itemFile(String starId, String partKey)
    {
        return new File(itemFilePath(starId, partKey));
    }

    public String itemsPath()
    {
        return rootPath() + "/" + hiddenPrefix + "items";
    }

    public String itemPath(String starId)
    {
        return itemsPath() + "/" + starId;
    }

    public String partFilePath(String starId, String partKey)
    {
        // Example: starId "42" and partKey "img" give ".../rpcache/.items/42/img.part";
        // itemFilePath gives the same path without the suffix.
        return itemPath(starId) + "/" + partKey + PART_SUFFIX;
    }
    public String itemFilePath(String starId, String partKey)
    {
        return itemPath(starId) + "/" + partKey;
    }



    public File ensureItemsDir()
    {
        if(CacheDirs.INSTANCE.isMissing()) {
            return null;
        }
        File dir = itemsDir();
        dir.mkdirs();
        return dir;
    }
    public File ensureItemDir(String starId)
    {
        if(CacheDirs.INSTANCE.isMissing()) {
            return null;
        }
        File dir = itemDir(starId);
        dir.mkdirs();
        return dir;
    }
    /**
     * Returns the existing root, or creates it and returns it if it now exists; returns null if
     * the path is null or creation failed. isMissing, isReadOnly and isUnavailable each call this
     * again and touch the file system.
     */
    public File ensureRootDir()
    {
        String path = rootPath();
        if(path != null) {
            File dir = new File(path);
            if (dir.exists()) {
                return dir;
            } else {
                dir.mkdirs();
                if (dir.exists()) {
                    return dir;
                }
            }
        }
        return null;
    }
    public String rootPath(){
        String prefsPath= UserPrefs.INSTANCE.getStoragePath();
        // A non-empty stored path wins; getStoragePath must not return null, since length() is
        // called on it.
        if(prefsPath.length()>0) {
            return prefsPath + "/rpcache";
        }
        // getExternalFilesDir(null) can return null when shared storage is unavailable, which
        // selects the internal files directory instead.
        File dir = App.instance.getExternalFilesDir(null);

        if(dir == null) {
            return App.instance.getFilesDir().getAbsolutePath() + "/rpcache";
        }
        return dir.getAbsolutePath() + "/rpcache";
    }

    /**
     * Reports false when the root is missing, so callers check isMissing first; isUnavailable
     * combines both checks.
     */
    public boolean isReadOnly() {
        File dir = ensureRootDir();
        if(dir == null) {
            return false;
        }
        return !dir.canWrite();
    }

    public boolean isMissing()
    {
        return ensureRootDir() == null;
    }
    /**
     * Deletes the children of dir but not dir itself, starting one "rm -r" process per child. exec
     * does not wait, so deletion may still be running when this returns. Every exception is
     * swallowed, including the case where listFiles returns null.
     */
    public void deleteRecursive(File dir)
    {
        try {
            File  [] list= dir.listFiles();
            for(File file:list){
                Runtime.getRuntime().exec(new String[]{"rm", "-r", file.getAbsolutePath()});
            }
        }catch(Exception e){
        }
    }
    public void clearCacheDirs()
    {
        File   [] list= App.instance.getApplicationContext().getExternalCacheDirs();
        for(File file:list){
            deleteRecursive(file);
        }
        deleteRecursive(App.instance.getApplicationContext().getCacheDir());
    }

    /**
     * Empties rpcache under each external files directory and under the internal files directory.
     * The two try blocks let the internal clear run even if the external pass fails; each failure
     * is reported to Sentry.
     */
    public void clearAllCaches()
    {
        try {
            File[] list = App.instance.getApplicationContext().getExternalFilesDirs(null);

            for (File file : list) {
                deleteRecursive(new File(file.getAbsolutePath() + "/rpcache"));
            }
        }
        catch(Exception e) {
            Sentry.captureException(e);
        }
        try {

            deleteRecursive(new File(App.instance.getApplicationContext().getFilesDir().getAbsolutePath() + "/rpcache"));
        }
        catch(Exception e) {
            Sentry.captureException(e);
        }
    }


    /**
     * Acts only on existing paths; because it uses "rm -r", it removes directories as well as
     * files.
     */
    public void deleteFile(File file)
    {
        if(file.exists()) {
            String filename = file.getAbsolutePath();
            String[] command = {"rm", "-r", filename};
            Runtime runtime = Runtime.getRuntime();
            try {//Runtime 类中的 exec ( ) 方法执行Linux 的 rm -r 命令删除文件
                runtime.exec(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean itemExists(String starId, String key) {
        return itemFile(starId, key).exists();
    }

    /**
     * Publishing by rename means itemExists turns true only after the whole part is written; the
     * boolean result of renameTo is not checked.
     */
    public void commitPart(String starId, String key)
    {
        partFile(starId, key).renameTo(itemFile(starId, key));
    }
    public void initCacheDirs(){
        UserPrefs prefs =  UserPrefs.INSTANCE;
        if(prefs.getStoragePath().length()==0){
            File dir = App.instance.getExternalFilesDir(null);
            // Falls back to internal storage when the external directory is null or does not exist
            // on disk.
            if( dir == null || !dir.exists()) {
                prefs.setStoragePath(App.instance.getFilesDir().getAbsolutePath());
            }
            else{
                prefs.setStoragePath(dir.getAbsolutePath());
            }

        }
        try {
            // Creates a .nomedia marker only when the root exists and is writable, so the Android
            // media scanner skips cached images; any failure is ignored.
            if (!CacheDirs.INSTANCE.isMissing() && !CacheDirs.INSTANCE.isReadOnly()) {
                File nomedia = new File(ensureRootDir().getAbsolutePath() + "/.nomedia");
                if (!nomedia.exists()) {
                    nomedia.createNewFile();
                }
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * True when the root cannot be created, or when it exists but cannot be written.
     */
    public boolean isUnavailable() {
        if(isMissing()){
            return(true);
        }
        return isReadOnly();
    }
}
