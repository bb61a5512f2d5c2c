package com.jalvora.h304.ui.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalvora.h304.R;
import com.jalvora.h304.utils.SharedPreferencesUtil;

import java.io.IOException;

/**
 * Scans the device's QR code from the camera preview; the code gives the device uid, which is
 * stored as "uuid" before the share-connect screen opens.
 */
public class HSCaptureActivity extends HSHDeviceGuideBaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;
    private SurfaceHolder holder;
    private boolean hasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hs_capture);
        setCenterTitle(getString(R.string.scan_qr_code));
        holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the first back-facing camera. It is released in onPause so other apps can open it.
        camera = Camera.open();
        // Only the shown preview is turned for portrait. The bytes given to onPreviewFrame keep
        // the sensor's orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        // When coming back, the surface already exists and no surfaceCreated will follow.
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared before stopping, so no frame reaches this activity after
        // release.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void startPreview() {
        try {
            // A failed setPreviewDisplay is only logged, and startPreview is still called.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Tells onResume whether it must start the preview itself.
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Decodes each preview frame (NV21, whose first width*height bytes are the luminance) until one
     * holds a QR code.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Read from the camera for each frame, so the sizes always match the data buffer.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Scans the whole frame, unmirrored. For example, 1280x720 reads the first 921600
        // luminance bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        String text;
        try {
            // A frame with no readable code throws ReaderException and is skipped, and the next
            // frame is tried.
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return;
        }
        // getUidV needs at least 21 characters; a shorter code is not a device code, keep scanning.
        if (text.length() < 21) {
            return;
        }
        // Stops further frames first, so a later frame cannot store a uid or open the next screen
        // again.
        camera.setPreviewCallback(null);
        // getUidV comes from the base activity. Its result is what later screens read as "uuid".
        SharedPreferencesUtil.setH304Param(this, "uuid", getUidV(text));
        startActivity(new Intent(this, HSH304ShareConnectActivity.class));
        finish();
    }
}
