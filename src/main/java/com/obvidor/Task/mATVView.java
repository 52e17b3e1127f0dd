/*
 * Shows the home logo by picking, in order, the synced branding image, a cached old_image0.jpg, a
 * cached image0.jpg, and finally the bundled home_logo drawable. Each constructor stores the
 * context and loads the image straight away, so the choice is made at construction. Calling
 * loadImage again repeats the same choice.
 */
package com.obvidor.Task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.flextv.livestore.R;
import com.ralrirex.CineConfig;

import java.io.File;

public class mATVView extends ImageView {

    public Context mContext;

    public mATVView(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public mATVView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    public mATVView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        loadImage();
    }


    public void loadImage() {
        // When the stored "logo" branding file decodes, it is shown and the cache files are never
        // read.
        if (CineConfig.applyBranding(this, "logo")) return;
        try {
            File cacheDir = mContext.getCacheDir();
            File oldFile = new File(cacheDir,"old_image0.jpg");
            File imageFile = new File(cacheDir,"image0.jpg");
            // old_image0.jpg wins when both cached files exist and it decodes.
            Bitmap myBitmap;
            if(oldFile.exists() && (myBitmap = BitmapFactory.decodeFile(String.valueOf(oldFile))) != null){
                setImageBitmap(myBitmap);
            }else if(imageFile.exists() && (myBitmap = BitmapFactory.decodeFile(String.valueOf(imageFile))) != null) { // Check to ensure the Image Exists
                setImageBitmap(myBitmap);
            }else{
                // This branch covers both cached files being absent and both failing to decode.
                setImageResource(R.drawable.home_logo);
            }

        }catch (Exception e){
            // Any exception while reading the cache also falls back to the bundled logo.
            setImageResource(R.drawable.home_logo);
        }
    }
}
