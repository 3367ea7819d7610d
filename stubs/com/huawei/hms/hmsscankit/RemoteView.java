// Stand-in of the HMS scan kit's RemoteView (served by no registry): the camera scanning view. The
// camera is the device's (android.hardware.Camera); each preview frame is decoded with ZXing while
// scanning is not paused, and the codes found go to the result callback.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.FrameLayout;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.huawei.hms.ml.scan.HmsScan;

public class RemoteView extends FrameLayout {
    private Camera camera;
    private boolean paused;
    private OnResultCallback callback;

    private RemoteView(Activity activity) {
        super(activity);
    }

    public interface OnResultCallback {
        void onResult(HmsScan[] results);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    /** The device that the view previews, or null while stopped. */
    public Camera getCamera() {
        return camera;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        if (camera == null) camera = Camera.open();
    }

    public void onResume() {
        if (camera == null) return;
        camera.setPreviewCallback((data, previewCamera) -> onPreviewFrame(data));
        camera.startPreview();
    }

    public void onPause() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
    }

    public void onStop() {
        if (camera == null) return;
        camera.release();
        camera = null;
    }

    public void onDestroy() {
        onStop();
        callback = null;
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    public void resumeContinuouslyScan() {
        paused = false;
    }

    /** Turns the torch on when it is off, and off when it is on. */
    public void switchLight() {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        boolean on = Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
    }

    /** Decodes one NV21 frame: its first width * height bytes are the luminance. */
    private void onPreviewFrame(byte[] data) {
        if (paused || callback == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        HmsScan[] scans = ScanUtil.decode(new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false), false);
        if (scans.length > 0) callback.onResult(scans);
    }

    public static class Builder {
        private Activity activity;

        public Builder setContext(Activity activity) {
            this.activity = activity;
            return this;
        }

        /** The whole frame is decoded, so the box only marks where the user aims. */
        public Builder setBoundingBox(Rect boundingBox) {
            // In the HMS scan kit, setBoundingBox limits scanning to the given rectangle; this
            // version ignores the rectangle.
            return this;
        }

        /** Every code type that the decoder reads is looked for. */
        public Builder setFormat(int format, int... formats) {
            // In the HMS scan kit, setFormat limits scanning to the given formats; this version
            // ignores both arguments.
            return this;
        }

        public RemoteView build() {
            return new RemoteView(activity);
        }
    }
}
