package coroutines.internal;

import kotlin.coroutines.Continuation;

import runtime.NullChecks;

/**
 * These probes only reject null. Creation returns the same completion, and resume and suspend do
 * nothing else.
 */
public abstract class DebugProbesKt {
   public static final Continuation probeCoroutineCreated(Continuation completion) {
      NullChecks.checkNotNullParameter(completion, "completion");
      return completion;
   }

   public static final void probeCoroutineResumed(Continuation frame) {
      NullChecks.checkNotNullParameter(frame, "frame");
   }

   public static final void probeCoroutineSuspended(Continuation frame) {
      NullChecks.checkNotNullParameter(frame, "frame");
   }
}
