/*
 * Shows the background image by picking, in order, the synced branding image, a cached
 * old_image1.jpg, a cached image1.jpg, and finally the bundled background1 drawable. Each
 * constructor stores the context and loads at once, so the choice is made at construction. Calling
 * loadImage again repeats it.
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

public class mATVViewBG extends ImageView {

    public Context mContext;

    public mATVViewBG(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public mATVViewBG(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    public mATVViewBG(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        loadImage();
    }


    public void loadImage() {
        // The "background" slot is decoded by applyBranding with a 1920-pixel limit rather than
        // the logo's 1024. When it decodes, the cache files are skipped.
        if (CineConfig.applyBranding(this, "background")) return;
        try {
            File cacheDir = mContext.getCacheDir();
            File oldFile = new File(cacheDir,"old_image1.jpg");
            File imageFile = new File(cacheDir,"image1.jpg");
            // old_image1.jpg wins when both cached files exist and it decodes.
            Bitmap myBitmap;
            if(oldFile.exists() && (myBitmap = BitmapFactory.decodeFile(String.valueOf(oldFile))) != null){
                setImageBitmap(myBitmap);
            }else if(imageFile.exists() && (myBitmap = BitmapFactory.decodeFile(String.valueOf(imageFile))) != null) { // Check to ensure the Image Exists
                setImageBitmap(myBitmap);
            }else{
                // This branch covers both cached files being absent and both failing to decode.
                setImageResource(R.drawable.background1);
            }

        }catch (Exception e){
            // Any exception while reading the cache also falls back to the bundled background.
            setImageResource(R.drawable.background1);
        }
    }
}
