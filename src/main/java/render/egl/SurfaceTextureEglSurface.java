package render.egl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.otaliastudios.opengl.core.EglCore;

import kotlin.jvm.internal.Intrinsics;

public class SurfaceTextureEglSurface extends ManagedEglSurface {
    private boolean ownsSurface;
    private Surface surface;

    /**
     * Creates an EGL surface for the given SurfaceTexture.
     */
    public SurfaceTextureEglSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore, eglCore.createWindowSurface$library_release(surfaceTexture));
        Intrinsics.checkNotNullParameter(eglCore, "eglCore");
        Intrinsics.checkNotNullParameter(surfaceTexture, "surfaceTexture");
    }

    /**
     * Releases the EGL surface, and the Surface too if this object owns it.
     */
    @Override
    public void releaseSurface() {
        // The base class releases the EGL surface first.
        super.releaseSurface();
        // The Surface is released only when owned, and nulled so a second call does not release it
        // again.
        if (ownsSurface && surface != null) {
            surface.release();
            surface = null;
        }
    }
}
