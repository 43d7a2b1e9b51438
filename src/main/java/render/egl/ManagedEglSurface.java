package render.egl;

import l3.e_2;

import t4.f_2;

/**
 * Adds no state or behavior of its own to EglWindowSurfaceBase.
 */
public abstract class ManagedEglSurface extends EglWindowSurfaceBase {

    public ManagedEglSurface(i3.a_2 eglCore, e_2 eglSurface) {
        super(eglCore, eglSurface);
        f_2.e(eglCore, "eglCore");
        f_2.e(eglSurface, "eglSurface");
    }
}
