/*
 * Static helpers for local file work: copying input streams into files, reading streams and text
 * files back into bytes or strings, and keeping small line-based record files that addFileRecord
 * appends to and getFileRecord splits back into a Vector at each '\n'. getServerTime and
 * setServerTime convert between epoch milliseconds and the server's "yyyy-MM-dd HH:mm:ss" text,
 * and saveAsEx stamps a saved file with such a time. The other helpers delete, measure and search
 * files and folders, including the application's external cache directory. No method keeps state,
 * and the writers that take an input stream leave closing it to the caller.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Calendar;
import java.util.Vector;

/**
 * Special utility class for IO operations
 *
 */
public class FileUtils{

    /**
     *
     * Saves input stream to a file
     *
     * @param dir_name folder
     * @param file_name file name
     * @param dataStream data stream to read
     * @throws Exception if it cannot read or save
     */
    public static void saveAs(String dir_name, String file_name, InputStream dataStream) throws Exception{
        byte[ ] chunk=new byte[1024];
        File newFile= new File(dir_name, file_name);
        if(!newFile.exists()){
            newFile.createNewFile();
        }
        // Opening with append false truncates any earlier contents, so the file holds only this
        // stream's bytes; createNewFile above throws if dir_name does not exist.
        FileOutputStream fOut= new FileOutputStream(newFile, false);
        int read;
        // A read of 0 or -1 ends the copy; dataStream is never closed here, so the caller still
        // owns it.
        while((read=dataStream.read(chunk))>0){
            fOut.write(chunk,0,read);
        }
        fOut.close();
    }

    /**
     * Returns a vector with all strings in multi string argument. delimiter is "\n"
     * @param all_in string with lines, separated by "\n" symbol
     * @return vector with String elements, each - completed line.
     */
    public static Vector getLines(String all_in){
        Vector lines= new Vector();
        String all= all_in;
        int index;
        // Each pass cuts one line off the front, so "a\n\nb\n" yields "a", "", "b". Inner empty
        // lines survive, but the empty remainder after the last '\n' is dropped by the check
        // below. An empty input gives an empty vector, and a '\r' before '\n' stays in the line.
        while((index=all.indexOf("\n"))!=-1){
            String curLine= all.substring(0, index);
            all= all.substring(index+1);
            lines.addElement(curLine);
        }
        if(all.length()>0){
            lines.addElement(all);
        }
        return lines;
    }

    /**
     *
     * Reads all data from character stream
     *
     * @param sIn READ from it
     * @return file contents
     * @throws IOException
     */
    public static String readStreamString(InputStream sIn) throws IOException{
            // Decodes with the platform default charset, unlike saveAs(File, String), which writes
            // UTF-8.
            return new String(readStream(sIn));
    }

    /**
     *
     * Reads the data from stream
     *
     * @param sIn input stream
     * @return byte array
     * @throws IOException if it cannot read or stream is closed
     */
    public static byte[ ] readStream(InputStream sIn) throws IOException{
            byte[ ] chunck=new byte[2048];
            ByteArrayOutputStream bOut= new ByteArrayOutputStream();
            int read;
            // Loops until read returns 0 or -1 and leaves sIn open; callers such as getFileRecord
            // close it themselves.
            while((read=sIn.read(chunck))>0){
                bOut.write(chunck,0,read);
            }
            return bOut.toByteArray();
    }

    /**
     * Read content of a file out of text lines
     * @param local_path folder path, prepended to the file name
     * @param file_name file name
     * @return vector with the lines of the file
     * @throws Exception
     */
    public static Vector getFileRecord(String local_path, String file_name) throws Exception{
        // Plain concatenation with no separator, so local_path must end with '/', as paths from
        // getSyncFolderPath do; "a/b" plus "c.txt" would become "a/bc.txt".
        String path=local_path+file_name;
        File fc= new File(path);
        if(!fc.exists()){
            // A missing record file is created empty, so a first read returns an empty vector
            // instead of failing.
            fc.createNewFile();
        }
        FileInputStream sIn= new FileInputStream(fc);
        String all= readStreamString(sIn);
        sIn.close();
        return getLines(all);
    }

    /**
     * Delete cache text file
     * @param local_path path
     * @param file_name file name
     */
    public static void clearFileRecords(String local_path, String file_name){
        // Uses the two-argument File constructor, so unlike addFileRecord and getFileRecord this
        // needs no trailing separator on local_path.
        File syncFileFC= new File(local_path, file_name);
        if(syncFileFC.exists()){
            syncFileFC.delete();
        }
    }

    /**
     * Add another line record to text file
     * @param local_path path
     * @param file_name file name
     * @param recordLine record and newline
     * @throws IOException
     */
    public static void addFileRecord(String local_path, String file_name, String recordLine) throws IOException{
        String path=local_path+file_name;
        File syncFileFC= new File(path);
        if(!syncFileFC.exists()){
            syncFileFC.createNewFile();
        }
        // Append mode keeps earlier records. Each record is encoded with the default charset and
        // ended with '\n', the delimiter getLines splits on, so a recordLine that itself holds
        // '\n' reads back as several records.
        FileOutputStream out= new FileOutputStream(syncFileFC, true);
        out.write(recordLine.getBytes());
        out.write('\n');
        out.close();
    }

    /**
     * Creates valid java File instance out of a uri
     * @param uri ot parse
     * @return valid java file instance under linux only
     */
    public static File fileFromUri(Uri uri){
        File file=null;
        try{
            // A File built from a java.net.URI accepts only absolute hierarchical file: URIs;
            // anything else, such as a content: URI, throws, and this method then prints the trace
            // and returns null.
            file=new File(new URI(uri.toString()));
        }catch(Exception e){
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Gets the folder path to be used for sync services
     * @param base_folder_Name base folder
     * @param create create if missing
     * @param name sub folder name
     * @return path to read from or write to
     */
    public static String getSyncFolderPath(String base_folder_Name, boolean create, String name){
        // Base "/mnt/sdcard/app" and name "sync" give "/mnt/sdcard/app/sync/", and getFileRecord
        // and addFileRecord rely on that trailing '/'. The mkdirs result is not checked, so the
        // path is returned even if creation failed.
        String folderName=base_folder_Name+"/"+name+"/";
        if(create){
            File folder=new File(folderName);
            if(!folder.exists()){
                folder.mkdirs();
            }
        }
        return folderName;
    }

    /**
     * Save input stream to a file
     * @param dir_name folder
     * @param file_name file_name
     * @param dataStream input stream
     * @param srv_time last modified
     * @throws Exception
     */
    public static void saveAsEx(String dir_name, String file_name, InputStream dataStream, long srv_time) throws Exception{
        byte[ ] chunk=new byte[1024];
        File newFile= new File(dir_name, file_name);
        if(!newFile.exists()){
            newFile.createNewFile();
        }
        FileOutputStream fOut= new FileOutputStream(newFile, false);
        int read;
        while((read=dataStream.read(chunk))>0){
            fOut.write(chunk,0,read);
        }
        fOut.close();
        // Set only after close, since the writes would otherwise move the modification time;
        // srv_time is in epoch milliseconds, such as a value from getServerTime.
        newFile.setLastModified(srv_time);
    }

    /**
     * Parse server 2011-02-18 14:18:32 time format to long
     * @param time time string
     * @return long UTC
     */
    public static long getServerTime(String time){
        // The fixed offsets expect exactly "yyyy-MM-dd HH:mm:ss". "2011-02-18 14:18:32" gives year
        // 2011, month 2, day 18, hour 14, minute 18, and second 32 from index 17 to the end. A
        // shorter or differently laid out string throws from substring or parseInt.
        int year=Integer.parseInt(time.substring(0,4));
        int month=Integer.parseInt(time.substring(5,7));
        int day=Integer.parseInt(time.substring(8,10));
        int hour=Integer.parseInt(time.substring(11,13));
        int minutes=Integer.parseInt(time.substring(14,16));
        int sec=Integer.parseInt(time.substring(17));

        // The calendar uses the device's default time zone, so the text is read as local
        // wall-clock time before being turned into epoch milliseconds.
        Calendar cal=Calendar.getInstance();
        cal.set(Calendar.YEAR,year);
        // Calendar months are zero based
        cal.set(Calendar.MONTH,month-1);
        cal.set(Calendar.DAY_OF_MONTH,day);
        cal.set(Calendar.HOUR_OF_DAY,hour);
        cal.set(Calendar.MINUTE,minutes);
        cal.set(Calendar.SECOND,sec);
        // getInstance starts from the current moment, so milliseconds are cleared; otherwise each
        // call would carry the current sub-second part.
        cal.set(Calendar.MILLISECOND,0);
        return cal.getTimeInMillis();
    }

    /**
     * Format UTC into server 2011-02-18 14:18:32 time format
     * @param time UTC time
     * @return time string
     */
    public static String setServerTime(long time){
        String val;
        Calendar cal=Calendar.getInstance();
        // The inverse of getServerTime, also in the default time zone, so a round trip through
        // both returns the same second.
        cal.setTimeInMillis(time);
        StringBuffer res= new StringBuffer();
        res.append(cal.get(Calendar.YEAR)+"-");//year
        val=""+(cal.get(Calendar.MONTH)+1);//month
        // Two-digit padding, applied to each field after the year: March is MONTH 2, plus one
        // gives "3", padded to "03". The year itself is written unpadded.
        if(val.length()<2){
            val="0"+val;
        }
        res.append(val+"-");
        val=""+cal.get(Calendar.DATE);//day
        if(val.length()<2){
            val="0"+val;
        }
        res.append(val+" ");
        val=""+cal.get(Calendar.HOUR_OF_DAY);//hour
        if(val.length()<2){
            val="0"+val;
        }
        res.append(val+":");
        val=""+cal.get(Calendar.MINUTE);//minutes
        if(val.length()<2){
            val="0"+val;
        }
        res.append(val+":");
        val=""+cal.get(Calendar.SECOND);//sec
        if(val.length()<2){
            val="0"+val;
        }
        res.append(val);
        return res.toString();
    }

    /**
     * Reads entire text file contents into a string
     * @param file file to read
     * @return string contents, or what was read before an error
     */
    public static String readTextFile(File file){
        // Starts as "" so that a missing or unreadable file returns an empty string instead of
        // throwing; content is decoded with the default charset through readStreamString.
        String res="";
        FileInputStream fIn=null;
        try{
            fIn=new FileInputStream(file);
            res=readStreamString(fIn);
        }catch(Exception e){
            //ignore
        }finally{
            try{
                if(fIn!= null){
                    fIn.close();
                }
            }catch(Exception e){
                //igonre
            }
        }
        return res;
    }

    /**
     *
     * Deletes a file from device
     * @param file file or folder to delete
     */
    public static void delete(File file) {
        // Directories are emptied depth-first before their own delete, because File.delete does
        // not remove a non-empty directory; the results of the deletes are ignored.
        if(!file.isDirectory()) file.delete();
        else{
          File files[]=file.listFiles();
                for(int i=0;i<files.length;i++){
                    if(files[i].isDirectory()){
                        delete(files[i]);
                    }else{
                        files[i].delete();
                    }
                }
          file.delete();
        }
    }

    /**
     * Returns the size of a file
     * @param full_path file path
     * @return byte count
     */
    public static long getFileSize(String full_path){
        // File.length returns 0 for a missing path, so a missing file and an empty one look the
        // same.
        return new File(full_path).length();
    }

    /**
     * Searches for the text in the file given
     * @param file file to search
     * @param txt search argument
     * @return boolean if found in the file given
     */
    public static boolean searchInFile(File file, String txt){
        boolean res=false;
        String line;
        try{
            if(file.exists()){
                FileInputStream sIn= new FileInputStream(file);
                // Reading line by line means a txt that contains a line break can never match. The
                // loop stops at the first hit, and a missing file or any read error yields false.
                BufferedReader br = new BufferedReader(new InputStreamReader(sIn));
                while((line = br.readLine()) != null){
                    if(line.contains(txt)){
                       res=true;
                       break;
                    }
                }
                sIn.close();
            }
        }catch(Exception ex){
        }
        return res;
    }

    /**
     * Return folder or folder size
     * @param file current file
     * @return byte count
     */
    public static long getDirSize(File file){
        long res=0;
        File files[];
        files=file.listFiles();
        // Sums file lengths recursively; directory entries add nothing of their own.
        for(int i=0;i<files.length;i++){
            if(files[i].isDirectory()){
               res+=getDirSize(files[i]);
            }else{
                res+=files[i].length();
            }
        }
       return res;
    }

    /**
     * Cleans the cache files for the current context
     * @param ctx context to use
     */
    public static void clearCache(Context ctx){
        File outer;
        try{
            // getExternalCacheDir returns null when external storage is unavailable, and the
            // exception that follows is swallowed. delete removes the cache directory itself as
            // well as its contents.
            outer=ctx.getExternalCacheDir();
            delete(outer);
        }catch(Exception e){
            //ignore
        }
    }

    /**
     * Return the size of the folder from context
     * @param ctx context to use
     * @return byte count
     */
    public static long getCacheSize(Context ctx){
        long size=0;
        try{
            // Any failure, including an unavailable external cache, reports 0 bytes.
            size=getDirSize(ctx.getExternalCacheDir());
        }catch(Exception e){
            //ignore
        }
        return size;
    }

    /**
     * Save stream to temp file
     * @param ctx context to use
     * @param dataStream input stream
     * @param name name of cached file
     * @return created file
     * @throws Exception
     */
    public static File saveToTempFile(Context ctx, InputStream dataStream, String name) throws Exception{
        byte[ ] chunk=new byte[1024];
        // Goes into the external cache that clearCache and getCacheSize work on, replacing any
        // file with the same name.
        File newFile= new File(ctx.getExternalCacheDir(), name);
        if(!newFile.exists()){
            newFile.createNewFile();
        }
        // Readability is set before writing; File.setReadable(true) changes only the owner's read
        // permission.
        newFile.setReadable(true);
        FileOutputStream fOut= new FileOutputStream(newFile, false);
        int read;
        while((read=dataStream.read(chunk))>0){
            fOut.write(chunk,0,read);
        }
        fOut.close();
        return newFile;
    }

    /**
     *
     * Saves text to a file as UTF-8
     *
     * @param file ready File
     * @param text text to save
     * @throws Exception if it cannot save
     */
    public static void saveAs(File file, String text) throws Exception{
        // Encoded before the file is touched, so an encoding failure leaves an existing file
        // unchanged; the write below then truncates the previous content.
        byte[ ] data=text.getBytes("UTF-8");
        if(!file.exists()){
            file.createNewFile();
        }
        FileOutputStream fOut= new FileOutputStream(file, false);
        fOut.write(data, 0, data.length);
        fOut.close();
    }

    /**
     * Copies one file to another and optionally deletes the source (move)
     * @param src source file
     * @param dest destination file
     * @param delete_src delete source
     * @throws IOException
     */
    public static void copyFile(File src, File dest, boolean delete_src) throws IOException{
        byte[ ] chunck=new byte[2048];
        int read;
        // Any existing destination is removed and created anew, so the copy never mixes with old
        // bytes.
        if(dest.exists()){
            dest.delete();
        }
        dest.createNewFile();
        FileInputStream fIn= new FileInputStream(src);
        FileOutputStream fOut= new FileOutputStream(dest);
        while((read=fIn.read(chunck))>0){
            fOut.write(chunck,0,read);
        }
        fIn.close();
        fOut.close();
        // The source is deleted only after both streams are closed and the copy has finished
        // without an exception, which turns the copy into a move.
        if(delete_src){
            src.delete();
        }
    }
}
