package render.egl;

import com.otaliastudios.opengl.core.EglCore;
import com.otaliastudios.opengl.internal.EglSurface;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adds no state or behavior of its own to EglSurfaceBase.
 */
public abstract class ManagedEglSurface extends EglSurfaceBase {

    public ManagedEglSurface(EglCore eglCore, EglSurface eglSurface) {
        super(eglCore, eglSurface);
        Intrinsics.checkNotNullParameter(eglCore, "eglCore");
        Intrinsics.checkNotNullParameter(eglSurface, "eglSurface");
    }
}
