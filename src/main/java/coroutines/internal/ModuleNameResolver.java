/*
 * Uses reflection to find the Java module name of a continuation's class, returning null where the
 * runtime offers no module support. The three Method handles are resolved on first use and kept in
 * a static cache. If resolving them fails, the EMPTY marker is cached instead, so later calls
 * return null without retrying. Each lookup walks from the class to its module, the module's
 * descriptor and the descriptor's name, and stops with null at the first null step.
 */
package coroutines.internal;

import java.lang.reflect.Method;

import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

final class ModuleNameResolver {
   /**
    * Null until loadMethods runs. It is written without locking, so two first calls may both run
    * loadMethods, each storing its own result.
    */
   private static ModuleNameResolver.ModuleMethods cache;
   public static final ModuleNameResolver INSTANCE;
   /**
    * Marker with all three methods null; getModuleName compares against it by identity.
    */
   private static final ModuleNameResolver.ModuleMethods EMPTY;

   private ModuleNameResolver() {
   }

   private static final class ModuleMethods {
      public final Method getModuleMethod;
      public final Method getDescriptorMethod;
      public final Method nameMethod;

      public ModuleMethods(Method getModuleMethod, Method getDescriptorMethod, Method nameMethod) {
         this.getModuleMethod = getModuleMethod;
         this.getDescriptorMethod = getDescriptorMethod;
         this.nameMethod = nameMethod;
      }
   }

   private final ModuleNameResolver.ModuleMethods loadMethods(BaseContinuationImpl continuation) {
      try {
         Method getModuleMethod = Class.class.getDeclaredMethod("getModule");
         // Classes are loaded through the continuation's class loader. Any failure, such as a
         // runtime without java.lang.Module, lands in the catch and caches EMPTY.
         Method descriptor = continuation.getClass().getClassLoader().loadClass("java.lang.Module").getDeclaredMethod("getDescriptor");
         Method name = continuation.getClass().getClassLoader().loadClass("java.lang.module.ModuleDescriptor").getDeclaredMethod("name");
         return cache = new ModuleNameResolver.ModuleMethods(getModuleMethod, descriptor, name);
      } catch (Exception e) {
         return cache = EMPTY;
      }
   }

   public final String getModuleName(BaseContinuationImpl continuation) {
      try {
         Intrinsics.checkNotNullParameter(continuation, "continuation");
         ModuleNameResolver.ModuleMethods methods = cache != null ? cache : this.loadMethods(continuation);
         if (methods == EMPTY) {
            return null;
         } else {
            Method getModuleMethod = methods.getModuleMethod;

            Object module;
            if (getModuleMethod != null) {
               // getModule is invoked on the continuation's Class object, not on the continuation
               // itself.
               module = getModuleMethod.invoke(continuation.getClass(), new Object[0]);
            } else {
               module = null;
            }

            if (module == null) {
               return null;
            } else {
               Method getDescriptorMethod = methods.getDescriptorMethod;

               Object descriptor;
               if (getDescriptorMethod != null) {
                  descriptor = getDescriptorMethod.invoke(module, new Object[0]);
               } else {
                  descriptor = null;
               }

               if (descriptor == null) {
                  return null;
               } else {
                  Method nameMethod = methods.nameMethod;

                  Object name;
                  if (nameMethod != null) {
                     name = nameMethod.invoke(descriptor, new Object[0]);
                  } else {
                     name = null;
                  }

                  return name instanceof String ? (String)name : null;
               }
            }
         }
      } catch (Throwable thrown) {
         // Checked exceptions from reflection, such as InvocationTargetException, are rethrown as
         // they are without being wrapped.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked reflection exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      INSTANCE = new ModuleNameResolver();
      EMPTY = new ModuleNameResolver.ModuleMethods(null, null, null);
   }
}
