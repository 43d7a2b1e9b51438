package render.egl;

import l3.e_2;

import t4.f_2;

public abstract class EglSurfaceBase {

  private i3.a_2 eglCore;
  private e_2 eglSurface;
  private int cachedHeight;
  private int cachedWidth;

  public EglSurfaceBase(i3.a_2 eglCore, e_2 eglSurface) {
    f_2.e(eglCore, "eglCore");
    f_2.e(eglSurface, "eglSurface");
    this.eglCore = eglCore;
    this.eglSurface = eglSurface;
    // A negative size means not cached, so getWidth and getHeight ask eglCore for the live value
    // on every call.
    this.cachedHeight = -1;
    this.cachedWidth = -1;
  }

  public final int getWidth() {
    return cachedWidth < 0 ? eglCore.d(eglSurface, l3.d_2.f()) : cachedWidth;
  }

  public final int getHeight() {
    return cachedHeight < 0 ? eglCore.d(eglSurface, l3.d_2.r()) : cachedHeight;
  }

  public final boolean isCurrent() {
    return eglCore.b(eglSurface);
  }

  public final void makeCurrent() {
    eglCore.c(eglSurface);
  }

  /**
   * Releases the EGL surface and resets the cached size.
   */
  public void releaseSurface() {
    eglCore.f(eglSurface);
    eglSurface = l3.d_2.j();
    // Resetting to -1 keeps a later surface from reporting this one's size.
    cachedWidth = -1;
    cachedHeight = -1;
  }
}
