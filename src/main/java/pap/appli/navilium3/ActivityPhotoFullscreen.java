package pap.appli.navilium3;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Shows passedBitmap, set by the caller before starting it, over the whole screen.
 */
public class ActivityPhotoFullscreen extends AppCompatActivity {

    static Bitmap passedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView img = new ImageView(this);
        img.setBackgroundColor(Color.BLACK);
        img.setImageBitmap(passedBitmap);
        setContentView(img);
    }
}
