/*
 * Background task that makes a reduced copy of the image at a given Uri. It loads the image
 * through Picasso, scaled down to fit within 500×500, and writes it as a PNG into the app's files
 * directory, named after the last path segment of the Uri. On the main thread it then hands the
 * File to the AsyncResponse delegate, or null when writing failed. UploadPhotoHelper runs it
 * before each upload.
 */
package velrotra.bigdream.com.velrotra;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageConverter extends AsyncTask <String, Void, File>{

    private Uri fileUri;
    private Context c;

    public AsyncResponse delegate = null;

    public ImageConverter(Context c, Uri uri, AsyncResponse delegate) {
        this.delegate =delegate;
        this.c = c;
        fileUri = uri;

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(File s) {
        super.onPostExecute(s);
        // Runs on the main thread, and s is null when doInBackground hit an IOException, so
        // delegates must handle null.
        delegate.processFinish(s);
    }

    @Override
    protected File doInBackground(String... params) {
        File file = null;
        FileOutputStream fos = null;
        try {

            final String[] name = fileUri.toString().split("/");
            final String n = name[name.length - 1];
            file = new File(c.getFilesDir(), n);
            file.createNewFile();

            fos = new FileOutputStream(file);
            // get() blocks, which is allowed only off the main thread as here. onlyScaleDown
            // leaves smaller images at their size, and centerInside keeps the aspect ratio, so
            // 2000×1000 becomes 500×250.
            Bitmap bitmap = Picasso.with(c).load(fileUri).resize(500, 500).onlyScaleDown().centerInside().get();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 10 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The stream is closed and the unfinished file removed.
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {}
            if (file != null) file.delete();
            return null;
        }


        return file;
    }


    public interface AsyncResponse {
        void processFinish(File output);
    }
}
