package render.egl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import t4.f_2;

public class SurfaceTextureEglSurface extends ManagedEglSurface {
    private boolean ownsSurface;
    private Surface surface;

    /**
     * Creates an EGL surface for the given SurfaceTexture.
     */
    public SurfaceTextureEglSurface(i3.a_2 eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore, eglCore.a(surfaceTexture));
        f_2.e(eglCore, "eglCore");
        f_2.e(surfaceTexture, "surfaceTexture");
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
