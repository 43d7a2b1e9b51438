/*
 * Wraps one EGL surface together with the EglCore that created it, and routes size queries,
 * current-context checks and release through that core. Width and height use the cached values
 * when they are non-negative; otherwise they query EGL each time. The cache starts at -1 and is
 * reset to -1 on release. releaseSurface frees the native surface and swaps in the no-surface
 * handle.
 */
package render.egl;

import com.otaliastudios.opengl.core.EglCore;
import com.otaliastudios.opengl.internal.EglKt;
import com.otaliastudios.opengl.internal.EglSurface;

import kotlin.jvm.internal.Intrinsics;

public abstract class EglSurfaceBase {

  private EglCore eglCore;
  private EglSurface eglSurface;
  private int cachedHeight;
  private int cachedWidth;

  public EglSurfaceBase(EglCore eglCore, EglSurface eglSurface) {
    Intrinsics.checkNotNullParameter(eglCore, "eglCore");
    Intrinsics.checkNotNullParameter(eglSurface, "eglSurface");
    this.eglCore = eglCore;
    this.eglSurface = eglSurface;
    this.cachedHeight = -1;
    this.cachedWidth = -1;
  }

  public final int getWidth() {
    return cachedWidth < 0 ? eglCore.querySurface$library_release(eglSurface, EglKt.getEGL_WIDTH()) : cachedWidth;
  }

  public final int getHeight() {
    return cachedHeight < 0 ? eglCore.querySurface$library_release(eglSurface, EglKt.getEGL_HEIGHT()) : cachedHeight;
  }

  public final boolean isCurrent() {
    return eglCore.isSurfaceCurrent$library_release(eglSurface);
  }

  public final void makeCurrent() {
    eglCore.makeSurfaceCurrent$library_release(eglSurface);
  }

  /**
   * Releases the EGL surface and resets the cached size.
   */
  public void releaseSurface() {
    eglCore.releaseSurface$library_release(eglSurface);
    // Later calls then act on the no-surface handle rather than on the freed surface.
    eglSurface = EglKt.getEGL_NO_SURFACE();
    cachedWidth = -1;
    cachedHeight = -1;
  }
}
