/*
 * Debug probe hooks that only null-check their arguments: the creation probe hands the completion
 * back unchanged, and the resume and suspend probes do nothing more.
 */
package coroutines.internal;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.Intrinsics;

public abstract class DebugProbesKt {
   public static final Continuation probeCoroutineCreated(Continuation completion) {
      Intrinsics.checkNotNullParameter(completion, "completion");
      return completion;
   }

   public static final void probeCoroutineResumed(Continuation frame) {
      Intrinsics.checkNotNullParameter(frame, "frame");
   }

   public static final void probeCoroutineSuspended(Continuation frame) {
      Intrinsics.checkNotNullParameter(frame, "frame");
   }
}
