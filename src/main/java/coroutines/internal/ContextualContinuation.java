/*
 * Kotlin continuation base that carries a fixed coroutine context and caches the
 * interceptor-wrapped form of itself. intercepted() asks the context's ContinuationInterceptor for
 * a wrapper on the first call and reuses it after that. releaseIntercepted() hands that wrapper
 * back to the same interceptor and then stores the completed-continuation marker, so the expected
 * order is intercept first, then release once.
 */
package coroutines.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.CompletedContinuation;
import kotlin.jvm.internal.Intrinsics;

public abstract class ContextualContinuation extends BaseContinuationImpl {

  /**
   * Null until the first interception. After release it holds CompletedContinuation.INSTANCE,
   * which is not null, so a later intercepted() call returns that marker instead of intercepting
   * again.
   */
  private transient Continuation intercepted;

  public ContextualContinuation(Continuation completion, CoroutineContext context) {
    super(completion);
    this.context = context;
  }

  private final CoroutineContext context;

  /**
   * The context's interceptor wraps this continuation once, and the wrapper is kept until it is
   * released; with no interceptor this continuation stands for itself.
   */
  public final Continuation intercepted() {
    Continuation intercepted = this.intercepted;
    if (intercepted == null) {
      ContinuationInterceptor interceptor = this.getContext().get(ContinuationInterceptor.Key);
      intercepted = interceptor != null ? interceptor.interceptContinuation(this) : this;
      this.intercepted = intercepted;
    }
    return intercepted;
  }

  @Override
  protected void releaseIntercepted() {
    Continuation intercepted = this.intercepted;
    // Only a real wrapper is released; when there was no interceptor the field holds this, and
    // nothing was taken from an interceptor.
    if (intercepted != null && intercepted != this) {
      CoroutineContext.Element element = this.getContext().get(ContinuationInterceptor.Key);
      // The wrapper came from this interceptor, so it is expected to still be in the context.
      Intrinsics.checkNotNull(element);
      ((ContinuationInterceptor)element).releaseInterceptedContinuation(intercepted);
    }

    this.intercepted = CompletedContinuation.INSTANCE;
  }

  @Override
  public CoroutineContext getContext() {
    CoroutineContext context = this.context;
    // A null context given to the constructor fails here rather than reaching callers as null.
    Intrinsics.checkNotNull(context);
    return context;
  }
}
