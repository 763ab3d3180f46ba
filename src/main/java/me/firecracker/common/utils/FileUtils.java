/*
 * Stream and file helpers: read a stream into a String, write or append strings to files, dump
 * debug text into the app's external "file" directory, and copy streams or bundled assets to
 * files. Most methods catch IOException, print the stack trace and carry on, so callers get
 * partial output or nothing rather than an exception. fileToString and copyInputStreamToFile are
 * the ones declared to throw. Strings and bytes are converted with the platform default charset.
 */
package me.firecracker.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import me.firecracker.common.TheApp;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
    private final static String LOG_TAG = "TextUtils";

    public static String InputStreamToString(InputStream is)
    {
        String s = null;
        if (is==null) {
            s = null;
        }
        else
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // The stream is read in 16 KB chunks, but the whole content is held in memory before
            // it is converted.
            byte[] data = new byte[16384];

            try {
                int nRead = 0;
                while ((nRead = is.read(data, 0, data.length)) != -1)
                {
                    buffer.write(data,0,nRead);
                }

                buffer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Bytes read before an IOException are still returned. The stream is left open for the
            // caller to close.
            s = new String(buffer.toByteArray());
        }

        return s;
    }

    /**
     * A size of -1 means no limit. Any other size caps the number of bytes read, and a size of 0
     * returns an empty string.
     */
    public static String InputStreamToString(InputStream is, int size)
    {
        String s = null;
        if (is==null) {
            s = null;
        }
        else if (size==-1)
            return InputStreamToString(is);
        else
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            byte[] data = new byte[16384];
            int l = data.length;
            // Invariant: readed + l never exceeds size. For example, with size 20000, the first
            // read takes up to 16384 bytes, and l then shrinks to 3616.
            if (l>size) l=size;

            try {
                int nRead = 0;
                int readed = 0;
                // The read is evaluated before the readed<size test. Once the limit is reached,
                // though, l is 0, and a zero-length read returns 0 and consumes nothing.
                while ((nRead = is.read(data, 0, l)) != -1 && readed<size)
                {
                    buffer.write(data,0,nRead);
                    readed += nRead;
                    if (readed+l>size) l=size-readed;
                }

                buffer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            s = new String(buffer.toByteArray());
        }

        return s;
    }

    public static String fileToString(File file) throws Exception
    {
        // The stream is closed here after reading, since InputStreamToString leaves it open.
        FileInputStream fin = new FileInputStream(file);
        String ret = InputStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Overwrites the file and creates any missing parent directories. If the directories cannot be
     * created, the FileNotFoundException that follows is caught and printed.
     */
    public static void saveStringToFile(File file, String str)
    {
        Log.e(LOG_TAG, "saveStringToFile save");
        FileOutputStream fos;
        try {
            file.getParentFile().mkdirs();
            Log.e(LOG_TAG, "saveStringToFile save path="+file.getAbsolutePath());
            fos = new FileOutputStream(file.getAbsolutePath());
            try {
                fos.write(str.getBytes());
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveStringToDebugFile(String filename, String str)
    {
        {
            Log.e(LOG_TAG, "saveStringToDebugFile save");
            FileOutputStream fos;
            try {
                Context context = TheApp.getStaticApplicationContext();
                File path = context.getExternalFilesDir("file");
                path.mkdirs();
                // The name is the given prefix, then Date.toString(), then ".txt", so each call
                // creates a new file.
                File file = new File(path, filename + new Date(System.currentTimeMillis()).toString() + ".txt");
                Log.e(LOG_TAG, "saveStringToDebugFile save path=" + file.getAbsolutePath());
                Log.e(LOG_TAG, "saveStringToDebugFile json=" + str);

                fos = new FileOutputStream(file.getAbsolutePath());
                try {
                    // Text that parses as a JSON object is rewritten with 2-space indentation.
                    // Anything else is written unchanged, and the stream is still closed by the
                    // finally block.
                    JSONObject js = new JSONObject(str);
                    fos.write(js.toString(2).getBytes());
                } catch (JSONException e) {
                    e.printStackTrace();
                    fos.write(str.getBytes());
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends to <filename>.txt in the same external directory by delegating to the File overload.
     */
    public static void saveStringToDebugAppendFile(String filename, String str)
    {
        {
            Context context = TheApp.getStaticApplicationContext();
            File path = context.getExternalFilesDir("file");
            path.mkdirs();
            Log.e(LOG_TAG, "saveStringToDebugFile save path=" + new File(path, filename + ".txt").getAbsolutePath());
            saveStringToDebugAppendFile(new File(path, filename + ".txt"), str);
        }
    }

    public static void saveStringToDebugAppendFile(File file, String str)
    {
        {
            Log.e(LOG_TAG, "saveStringToDebugFile save");
            FileOutputStream fos;
            try {
                // Append mode creates the file if it is missing. Each entry is prefixed with
                // Date.toString() and ends with a newline.
                fos = new FileOutputStream(file.getAbsolutePath(), true);
                try {
                    fos.write((new Date().toString()+": "+str+"\n").getBytes());
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null stream does nothing. A failure to open the destination propagates, while read and
     * write errors are only printed. The input stream is not closed here.
     */
    public static void copyInputStreamToFile(InputStream is, File file) throws FileNotFoundException
    {
        if (is!=null) {
            FileOutputStream fos = new FileOutputStream(file);

            byte[] data = new byte[16384];
            int l = data.length;
            try {
                int nRead = 0;
                while ((nRead = is.read(data, 0, l)) != -1)
                {
                    fos.write(data,0,nRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
                } catch (IOException ignored) {}
            }
        }
    }

    public static void copyAssetFile(Context context, String assetFile, File destFile, boolean force)
    {
        // The file is copied when it is missing or when force is set. delete on a missing file
        // just returns false.
        if (force || !destFile.exists()) {
            destFile.delete();

            File parent = destFile.getParentFile();
            parent.mkdirs();

            AssetManager assets = context.getAssets();
            InputStream is = null;
            try {
                is = assets.open(assetFile);

                // The FileNotFoundException thrown by copyInputStreamToFile is an IOException, so
                // the catch below handles it. The finally block closes the asset stream.
                copyInputStreamToFile(is, destFile);

            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if (is!=null)
                    try {
                        is.close();
                    } catch (IOException ignored) {}
            }
        }
    }
}
