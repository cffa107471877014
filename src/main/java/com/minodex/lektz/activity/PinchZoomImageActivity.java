/*
 * Shows one image file, whose path comes in the imageSRC extra, in a pinch-zoom view capped at
 * four times magnification. If setup throws, the stack trace is printed and no content view is
 * set.
 */
package com.minodex.lektz.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.minodex.lektz.customviews.PinchZoomView;

public class PinchZoomImageActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PinchZoomView pinchZoomView = new PinchZoomView(this);

        try {
            Intent i = getIntent();
            String file = i.getStringExtra("imageSRC");
            Bitmap bitmap = BitmapFactory.decodeFile(file);

            pinchZoomView.setImageBitmap(bitmap);
            pinchZoomView.setImageBitmap(bitmap);
            pinchZoomView.setMaxZoom(4f);
            setContentView(pinchZoomView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
