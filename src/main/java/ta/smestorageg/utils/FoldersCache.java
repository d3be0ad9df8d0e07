/*
 * Keeps cached folder listings and per-folder image directories inside the app's internal cache,
 * under the subfolder named by FOLDER_NAME. The listing for a parent id is stored as one file
 * whose name makeFileName builds from the id, and that folder's images live in a sibling directory
 * named after the same id. Every method resolves the directory again through getAppCacheDir, so
 * all of them agree on one location. removeListingByID drops both the listing and the image
 * directory, while clearCache removes only listing files.
 */
package ta.smestorageg.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

/**
 * Special cache management class for remote listings and images
 * All cached files are controlled by a manager into /cache folder
 * under SME_CACHE. Different sub folders are created per file listing
 * and one file is created for the listing named <id>_.sme
 *
 */
public class FoldersCache {
    final static String FOLDER_NAME="SME_CACHE";
    /**
     * Suffix that marks listing files; clearCache selects what to delete by it.
     */
    final static String FILE_EXT=".sme";

    /**
     * Falls back to the plain cache directory when the subfolder can neither be found nor created,
     * so callers always get an existing folder, but in that case listings sit directly beside
     * other cached files.
     */
    public static File getAppCacheDir(Context ctx){
        File cache= ctx.getCacheDir();
        File app_cache= new File(cache,FOLDER_NAME);
        boolean canUse=false;
        try{
            if(app_cache.exists()){
                canUse=true;
            }else{
                if(app_cache.mkdirs()){
                    canUse=true;
                }
            }
        }catch(Exception ioe){
            //ignore
        }
        if(!canUse){
            app_cache=cache;
        }
        return app_cache;
    }

    /**
     * Make file name for a sub
     * @param parent_id sub folder id
     * @return file name
     */
    static String makeFileName(String parent_id){
        // "42" gives "42_.sme", and a null id gives "_.sme", so all null ids share one listing
        // file.
        StringBuilder name= new StringBuilder();
        if(parent_id!=null){
            name.append(parent_id);
        }
        name.append('_');
        name.append(FILE_EXT);
        return name.toString();
    }

    /**
     * Get cached sub from its specified id
     * @param ctx context
     * @param parent_id id
     * @return cached file or null
     */
    public static File getListingByID(Context ctx, final String parent_id){
        final String file_name= makeFileName(parent_id);
        File folder= getAppCacheDir(ctx);
        // Matches the exact file name against the folder's entries and returns null when there is
        // no match or when listFiles cannot list the folder.
        File res[]=folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename){
               return file_name.equals(filename);
            }
        });
        if(res!=null&&res.length!=0){
            return res[0];
        }
        return null;
    }

    /**
     * Delete all sub files from cache
     * @param ctx context to use
     */
    public static void clearCache(Context ctx){
        File folder= getAppCacheDir(ctx);
        File res[]=folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename){
               return filename.endsWith(FILE_EXT);
            }
        });
        // Only files ending in FILE_EXT are removed; image folders stay until
        // deleteImageCacheFolder removes them id by id.
        for(int i=0; i<res.length; i++){
            res[i].delete();
        }
    }

    /**
     * Cache sub for quick access in application scope only
     * @param ctx context to use
     * @param parent_id id under
     * @param sIn content to cache
     * @return file with the specidied content
     * @throws IOException
     */
    public static File addListing(Context ctx, String parent_id, InputStream sIn) throws IOException{
        String file_name= makeFileName(parent_id);
        File cache_dir=getAppCacheDir(ctx);
        File file= new File(cache_dir, file_name);
        // An older listing for the same id is deleted first, so the new content replaces it
        // completely.
        if(file.exists()){
            file.delete();
        }
        file.createNewFile();
        byte[ ] chunk=new byte[1024];
        FileOutputStream fOut= new FileOutputStream(file, false);
        int read;
        while((read=sIn.read(chunk))>0){
            fOut.write(chunk,0,read);
        }
        fOut.close();
        // Unlike FileUtils.saveAs, this closes the caller's stream once it has been copied.
        sIn.close();
        return file;
    }

    /**
     * Uncache sub with a giver node id
     * @param ctx context to use
     * @param parent_id node id
     */
    public static void removeListingByID(Context ctx, final String parent_id){
        final String file_name=makeFileName(parent_id);
        File folder=getAppCacheDir(ctx);
        File res[]=folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename){
               return file_name.equals(filename);
            }
        });
        if(res!=null&&res.length>0){
            res[0].delete();
        }
        // Runs even when no listing file was found, so the id's image folder is removed either
        // way.
        deleteImageCacheFolder(ctx,parent_id);
    }

    /**
     * Return node image cache folder (normally for application use only)
     * @param ctx context to use
     * @param parent_id node id
     * @return folder to use
     */
    public static File getImageCacheFolder(Context ctx,String parent_id){
        // Created on demand beside the listing files, so the returned folder exists unless mkdirs
        // fails.
        File folder=new File(getAppCacheDir(ctx),parent_id);
        if(!folder.exists()){
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * delete node folder and all its contents
     * @param ctx context
     * @param parent_id node id
     */
    public static void deleteImageCacheFolder(Context ctx,String parent_id){
        File folder=new File(getAppCacheDir(ctx),parent_id);
        if(folder.exists()){
           FileUtils.delete(folder);
        }
    }



}
