package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the camera device behind cameraview's CameraView (there is no camera or GL preview here).
 * The view stays a plain frame, as in a layout editor; open/close switch the device on and off, and
 * takePicture, while open, hands a plain grey JPEG the size of the view to the view's CameraListeners
 * (onPictureTaken) on the main thread. The real PictureResult decodes it; the rest is the app's.
 */
@Implements(CameraView.class)
public class ShadowCameraView extends ShadowViewGroup {
    @RealObject
    private CameraView view;
    private boolean opened;

    @Implementation
    protected void initialize(Context context, AttributeSet attrs) {
        ReflectionHelpers.setField(view, "mInEditor", true);
    }

    @Implementation
    protected void setAudio(Audio audio) {
    }

    @Implementation
    protected void open() {
        opened = true;
    }

    @Implementation
    protected void close() {
        opened = false;
    }

    @Implementation
    protected boolean isOpened() {
        return opened;
    }

    @Implementation
    protected void takePicture() {
        if (!opened) {
            return;
        }
        int w = Math.max(view.getWidth(), 1), h = Math.max(view.getHeight(), 1);
        Bitmap plain = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        plain.eraseColor(0xFF808080);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        plain.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PictureResult.Stub stub = ReflectionHelpers.callConstructor(PictureResult.Stub.class);
        stub.data = jpeg.toByteArray();
        stub.size = new Size(w, h);
        stub.format = PictureFormat.JPEG;
        stub.facing = Facing.BACK;
        PictureResult result = ReflectionHelpers.callConstructor(PictureResult.class, ClassParameter.from(PictureResult.Stub.class, stub));
        List<CameraListener> listeners = ReflectionHelpers.getField(view, "mListeners");
        new Handler(Looper.getMainLooper()).post(() -> {
            for (CameraListener listener : listeners) {
                listener.onPictureTaken(result);
            }
        });
    }
}
