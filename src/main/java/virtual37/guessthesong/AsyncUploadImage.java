/*
 * Downloads a bitmap from a URL on AsyncTask's worker thread, then sets it on the ImageView in
 * onPostExecute, which runs on the main thread and is the only step that touches the view.
 */
package virtual37.guessthesong;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the given address off the main thread and sets it on the ImageView.
 */
public class AsyncUploadImage extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;

    public AsyncUploadImage(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first address is read, and any further arguments are ignored.
        try (InputStream is = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A failed download or undecodable data gives null here, so the view keeps whatever image
        // it already had.
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
    }
}
