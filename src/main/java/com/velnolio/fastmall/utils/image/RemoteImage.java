/*
 * Downloads images from a remote directory over HTTP and caches them as JPEG files under a
 * matching local directory. The constructor fixes both locations from one relative
 * resourceDirectory. saveBitmapOnDevice checks the local copy first and falls back to
 * getRemoteBitmap, while getLocalBitmap only reads the cache. Subclasses choose the directory.
 */
package com.velnolio.fastmall.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnolio.fastmall.utils.Paths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;

public class RemoteImage {
    /**
     * Relative directory appended to both the remote base and the local base path.
     */
    protected String resourceDirectory;
    /**
     * Local cache directory; image names are appended to it directly, so it keeps
     * resourceDirectory's trailing separator.
     */
    protected String fullPath;

    public RemoteImage(String resourceDirectory){
        this.resourceDirectory = resourceDirectory;
        this.fullPath = Paths.LOCAL_FILES_DIRECTORY.concat(resourceDirectory);

        // Create the local directory (without the trailing separator) if missing
        File dir = new File(Paths.LOCAL_FILES_DIRECTORY.concat(resourceDirectory.substring(0, resourceDirectory.length() -1)));
        // Runs on every construction; mkdirs also creates missing parent directories, and an
        // existing directory is left as it is.
        if(!dir.exists()){
            dir.mkdirs();
        }
    }

    public boolean saveBitmapOnDevice(String imageName) throws IOException {
        boolean result = false;

        // Decoding the cached file gives null when it is missing or unreadable, and only that case
        // triggers a download.
        Bitmap bm = BitmapFactory.decodeFile(this.fullPath.concat(imageName));
            if (bm == null){
                bm = this.getRemoteBitmap(imageName);
                if(bm != null) {
                    // Writes JPEG at quality 90 over any file of the same name; the bitmap is
                    // recycled right after, so it cannot be handed back to callers.
                    FileOutputStream fos = new FileOutputStream(this.fullPath.concat(imageName));
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                    result = true;
                    bm.recycle();
                }
            }
            System.gc();
            System.runFinalization();
            System.gc();

        // True only when a download was written during this call; an image already cached, or a
        // failed download, both give false.
        return result;
    }

    public Bitmap getRemoteBitmap(String name){
        Bitmap bitmap = null;
        try {
            // The URL is the remote base, then resourceDirectory, then name, with no separator
            // added, so resourceDirectory must end with one.
            String url = Paths.REMOTE_FILES_DIRECTORY.concat(this.resourceDirectory).concat(name);

            URL myFileUrl =new URL(url);
            HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
            String passwd = "username:password";
            String encoding = new String(Base64.encodeBase64(passwd.getBytes()));
            // Every request carries an HTTP Basic Authorization header holding the Base64-encoded
            // credential pair.
            conn.setRequestProperty("Authorization", "Basic " + encoding);
            conn.setDoInput(true);
            InputStream is = conn.getInputStream();

            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (Exception e){}

        // Any failure, from a malformed URL to a body that does not decode as an image, is
        // swallowed and yields null.
        return bitmap;
    }

    /**
     * Reads only the local cache and gives null if the image was never saved.
     */
    public Bitmap getLocalBitmap(String imageName){
        return BitmapFactory.decodeFile(this.fullPath.concat(imageName));
    }
}
