/*
 * Checks under Robolectric that copies of library classes behave like the classes they copy:
 * parcel Creators against the Play services module-install Parcelables, an object pool, a
 * suppressed-exception helper, an accessibility clickable span, and two coroutine continuation
 * bases. Each test drives a copy through a public entry point and checks a visible result. For the
 * continuations it uses small private subclasses and a recording interceptor.
 */
package libcopies;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityClickableSpanCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.accessibility.AccessibilityActionSpan;
import coroutines.internal.ContextualContinuation;
import coroutines.internal.RestrictedContinuationImpl;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Dispatchers;
import moduleinstall.parcel.ModuleAvailabilityResponseCreator;
import moduleinstall.parcel.ModuleInstallIntentResponseCreator;
import moduleinstall.parcel.ModuleInstallResponseCreator;
import moduleinstall.parcel.ModuleInstallStatusUpdateCreator;
import util.pool.SynchronizedObjectPool;
import util.throwable.ThrowableSuppression;

/** The library copies do what the library classes they copy do. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCopiesTest {

    /**
     * The library object writes itself and the copied Creator reads it back. setDataPosition(0)
     * rewinds the parcel; without it, createFromParcel would start reading at the end of what was
     * written.
     */
    private static Object roundTrip(Parcelable written, Parcelable.Creator creator) {
        Parcel p = Parcel.obtain();
        written.writeToParcel(p, 0);
        p.setDataPosition(0);
        Object read = creator.createFromParcel(p);
        p.recycle();
        return read;
    }

    @Test
    public void parcelCreatorsReadWhatTheLibraryWrites() {
        ModuleAvailabilityResponse a = (ModuleAvailabilityResponse) roundTrip(new ModuleAvailabilityResponse(true, 2), new ModuleAvailabilityResponseCreator());
        assertTrue(a.areModulesAvailable());
        assertEquals(2, a.getAvailabilityStatus());

        PendingIntent pi = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 3, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
        assertEquals(pi, ((ModuleInstallIntentResponse) roundTrip(new ModuleInstallIntentResponse(pi), new ModuleInstallIntentResponseCreator())).getPendingIntent());

        ModuleInstallResponse r = (ModuleInstallResponse) roundTrip(new ModuleInstallResponse(7, true), new ModuleInstallResponseCreator());
        assertEquals(7, r.getSessionId());
        // The second constructor argument, true, must come back through zaa().
        assertTrue(r.zaa());

        // Each of the five fields gets a different value (11, 2, 30, 40, 5), so a Creator that
        // read them in the wrong order would fail; the two longs come back through
        // getProgressInfo().
        ModuleInstallStatusUpdate u = (ModuleInstallStatusUpdate) roundTrip(new ModuleInstallStatusUpdate(11, 2, 30L, 40L, 5), new ModuleInstallStatusUpdateCreator());
        assertEquals(11, u.getSessionId());
        assertEquals(2, u.getInstallState());
        assertEquals(30L, u.getProgressInfo().getBytesDownloaded());
        assertEquals(40L, u.getProgressInfo().getTotalBytesToDownload());
        assertEquals(5, u.getErrorCode());
    }

    @Test
    public void synchronizedPoolHandsOutTakesBackAndRefusesAPooledOne() {
        // Capacity 1, traced: acquire on the empty pool gives null; releasing a returns true; a
        // second object finds the pool full and gets false; releasing a again, while it is pooled,
        // throws IllegalStateException; acquire returns a itself, and the pool is empty once more.
        SynchronizedObjectPool pool = new SynchronizedObjectPool(1);
        Object a = new Object();
        assertNull(pool.acquire());
        assertTrue(pool.release(a));
        assertFalse(pool.release(new Object()));
        assertThrows(IllegalStateException.class, () -> pool.release(a));
        assertSame(a, pool.acquire());
        assertNull(pool.acquire());
    }

    @Test
    public void suppressionHelperAddsTheSuppressedException() throws Exception {
        Throwable cause = new RuntimeException("cause");
        Throwable ex = new IllegalStateException("ex");
        // Called through an anonymous subclass; ex must end up as the only suppressed exception of
        // cause, as Throwable.addSuppressed would leave it.
        new ThrowableSuppression() { }.addSuppressed(cause, ex);
        assertArrayEquals(new Throwable[]{ex}, cause.getSuppressed());
    }

    @Test
    public void accessibilitySpanPerformsTheNodeActionWithItsSpanId() {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        // Span id 42, the node wrapped in the compat class, action 77; onClick gets null for its
        // view, so the span must not need one.
        new AccessibilityActionSpan(42, AccessibilityNodeInfoCompat.wrap(node), 77).onClick(null);
        // Robolectric's node shadow records each performAction call with its argument Bundle.
        List<Pair<Integer, android.os.Bundle>> done = shadowOf(node).getPerformedActionsWithArgs();
        assertEquals(1, done.size());
        // The action id goes through unchanged, and the span id travels in the Bundle under
        // SPAN_ID.
        assertEquals(77, (int) done.get(0).first);
        assertEquals(42, done.get(0).second.getInt(AccessibilityClickableSpanCompat.SPAN_ID));
    }

    @Test
    public void restrictedContinuationRefusesACompletionWithAContext() {
        // Kotlin's RestrictedContinuationImpl requires the completion's context to be
        // EmptyCoroutineContext, so the copy must accept the first completion and throw
        // IllegalArgumentException for one whose context holds a dispatcher.
        new Restricted(completion(EmptyCoroutineContext.INSTANCE));
        assertThrows(IllegalArgumentException.class, () -> new Restricted(completion(Dispatchers.getDefault())));
    }

    @Test
    public void contextualContinuationHandsItsWrapperBackToTheInterceptorWhenDone() {
        Continuation<Object> wrapper = completion(EmptyCoroutineContext.INSTANCE);
        List<Object> released = new ArrayList<>();
        ContinuationInterceptor interceptor = new Interceptor(wrapper, released);
        // The interceptor is a context element and so serves as the whole context here; the
        // completion's own context is empty.
        Contextual continuation = new Contextual(completion(EmptyCoroutineContext.INSTANCE), interceptor);
        // intercepted() must run before resumeWith: a continuation that was never intercepted has
        // nothing to release, and released would stay empty.
        assertSame(wrapper, continuation.intercepted());
        // invokeSuspend returns its input right away, so the continuation completes in one step
        // and must give its wrapper back to the interceptor, as Kotlin's ContinuationImpl does
        // when it completes.
        continuation.resumeWith("done");
        assertEquals(Arrays.asList(wrapper), released);
    }

    /**
     * Resuming this completion does nothing; the tests only use its context.
     */
    private static Continuation<Object> completion(CoroutineContext context) {
        return new Continuation<Object>() {
            public CoroutineContext getContext() { return context; }
            public void resumeWith(Object result) { }
        };
    }

    /**
     * Smallest concrete subclass: with invokeSuspend returning its argument, a resume finishes
     * without suspending.
     */
    private static class Contextual extends ContextualContinuation {
        Contextual(Continuation completion, CoroutineContext context) { super(completion, context); }
        @Override protected Object invokeSuspend(Object result) { return result; }
    }

    /**
     * Registered under ContinuationInterceptor.Key so a context lookup for the interceptor finds
     * it; it hands out the one wrapper for every continuation and records each continuation handed
     * back.
     */
    private static class Interceptor extends AbstractCoroutineContextElement implements ContinuationInterceptor {
        private final Continuation<Object> wrapper;
        private final List<Object> released;
        Interceptor(Continuation<Object> wrapper, List<Object> released) {
            super(ContinuationInterceptor.Key);
            this.wrapper = wrapper;
            this.released = released;
        }
        /**
         * The double cast turns the fixed Continuation<Object> into the caller's Continuation<T>;
         * it is unchecked, as the wrapper is never resumed here.
         */
        @SuppressWarnings("unchecked")
        public <T> Continuation<T> interceptContinuation(Continuation<? super T> continuation) { return (Continuation<T>) (Continuation<?>) wrapper; }
        public void releaseInterceptedContinuation(Continuation<?> continuation) { released.add(continuation); }
    }

    /**
     * Only the constructor's context check is exercised; invokeSuspend just returns its input.
     */
    private static class Restricted extends RestrictedContinuationImpl {
        Restricted(Continuation completion) { super(completion); }
        @Override protected Object invokeSuspend(Object result) { return result; }
    }
}
