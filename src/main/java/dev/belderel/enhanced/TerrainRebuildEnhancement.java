/*
 * Registers an end-of-client-tick listener with Fabric's ClientTickEvents through reflection
 * alone, and uses it to force delayed terrain rebuilds. On each tick it reads the client's level
 * and options. A new level object queues rebuilds 24 and 60 ticks ahead, and a change in a string
 * built from several render option values queues rebuilds 6 and 22 ticks ahead. Due entries are
 * drained with at most one rebuild per tick, through invalidateCompiledGeometry or else
 * allChanged. All state is held in static fields shared across ticks, and scheduling can be
 * switched off by a Belderel config gate.
 */
package dev.belderel.enhanced;

import dev.belderel.Belderel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.ClientModInitializer;

public final class TerrainRebuildEnhancement implements ClientModInitializer {
   /**
    * Absolute client tick numbers at which a rebuild is due; schedule keeps duplicates out, and
    * the list is emptied whenever the level changes or closes.
    */
   private static final List<Long> REBUILD_TICKS = new ArrayList<>();
   /**
    * Counts tick callbacks since registration; it is incremented before anything else, so
    * scheduled ticks are measured from the current tick.
    */
   private static long clientTick;
   /**
    * Compared by identity only, to spot a different level object.
    */
   private static Object lastLevel;
   /**
    * Null means no baseline yet, so the first signature read after a level change or close never
    * schedules a rebuild.
    */
   private static String lastRenderSignature;
   /**
    * One-shot flag so a failing tick logs its error once instead of every tick.
    */
   private static boolean reflectionFailureLogged;
   private static boolean gateLogged;

   public void onInitializeClient() {
      // Any failure here is caught and logged, so client initialisation carries on with the
      // workaround inactive.
      try {
         registerEndClientTick();
         System.out.println("[Belderel Enhanced] Delayed terrain rebuild workaround active.");
      } catch (Throwable throwable) {
         System.err.println("[Belderel Enhanced] Terrain rebuild workaround disabled: " + throwable);
         throwable.printStackTrace(System.err);
      }
   }

   /**
    * Reads END_CLIENT_TICK by name, builds a dynamic proxy for its listener interface and passes
    * that proxy to the event's one-argument register method; a null field or a missing register
    * method throws.
    */
   private static void registerEndClientTick() throws Exception {
      Class<?> tickEventsClass = Class.forName(CLIENT_TICK_EVENTS);
      Field field = tickEventsClass.getField("END_CLIENT_TICK");
      Object endClientTick = field.get(null);
      if (endClientTick == null) {
         throw new IllegalStateException("ClientTickEvents.END_CLIENT_TICK is null");
      }

      Class<?> listenerType = resolveListenerType(field, tickEventsClass);
      // Object methods are answered locally because the proxy has no real object behind it; any
      // other call with exactly one argument is taken as the tick callback, with that argument as
      // the client.
      InvocationHandler invocationHandler = (proxy, method, args) -> {
         if (method.getDeclaringClass() == Object.class) {
            return handleObjectMethod(proxy, method, args);
         }

         if (args != null && args.length == 1) {
            onEndClientTick(args[0]);
         }
         return null;
      };

      // The proxy is defined in the listener interface's own class loader so that the interface is
      // visible to it.
      Object listener = Proxy.newProxyInstance(
         listenerType.getClassLoader(),
         new Class[]{listenerType},
         invocationHandler
      );

      // Matched by name and argument count only; the parameter type is not checked.
      Method register = findSingleArgumentMethod(endClientTick.getClass(), "register");
      if (register == null) {
         throw new NoSuchMethodException(endClientTick.getClass().getName() + ".register(listener)");
      }

      register.setAccessible(true);
      register.invoke(endClientTick, listener);
   }

   /**
    * Tries three sources in order: the field's single generic type argument (its raw type if
    * parameterised), then a nested interface of the events class with a suitable one-parameter
    * method, then nested interfaces named EndTick or EndTickEvent; for a field typed
    * Event<EndTick> the first step already returns EndTick.
    */
   private static Class<?> resolveListenerType(Field field, Class<?> clazz) throws ClassNotFoundException {
      Type genericType = field.getGenericType();
      if (genericType instanceof ParameterizedType parameterizedType) {
         Type[] typeArguments = parameterizedType.getActualTypeArguments();
         if (typeArguments.length == 1) {
            Type argument = typeArguments[0];
            if (argument instanceof Class<?> interfaceType && interfaceType.isInterface()) {
               return interfaceType;
            }
            if (argument instanceof ParameterizedType argumentParameterized
               && argumentParameterized.getRawType() instanceof Class<?> rawInterface
               && rawInterface.isInterface()) {
               return rawInterface;
            }
         }
      }

      for (Class<?> declaredClass : clazz.getDeclaredClasses()) {
         if (!declaredClass.isInterface()) {
            continue;
         }

         for (Method method : declaredClass.getMethods()) {
            if (method.getParameterCount() != 1) {
               continue;
            }
            // The second condition does not depend on the method, so any nested interface whose
            // name contains "endtick" matches once it has a public one-parameter method.
            if (method.getName().equals("onEndTick")
               || declaredClass.getSimpleName().toLowerCase().contains("endtick")) {
               return declaredClass;
            }
         }
      }

      for (String name : new String[]{"EndTick", "EndTickEvent"}) {
         try {
            // Nested classes are loaded by their binary name, with '$' joining outer and inner
            // names.
            Class<?> candidate = Class.forName(clazz.getName() + "$" + name);
            if (candidate.isInterface()) {
               return candidate;
            }
         } catch (ClassNotFoundException ignored) {
         }
      }

      throw new ClassNotFoundException("Unable to resolve END_CLIENT_TICK listener type");
   }

   /**
    * hashCode and equals both use identity, so they agree with each other; other Object methods
    * return null.
    */
   private static Object handleObjectMethod(Object proxy, Method method, Object[] args) {
      return switch (method.getName()) {
         case "toString" -> "[Belderel Enhanced] end-client-tick listener";
         case "hashCode" -> System.identityHashCode(proxy);
         case "equals" -> args != null && args.length == 1 && proxy == args[0];
         default -> null;
      };
   }

   /**
    * Order matters: level handling first, then the options signature, then draining due ticks. A
    * throw anywhere skips the rest of this tick, but the counter has already advanced.
    */
   private static void onEndClientTick(Object client) {
      clientTick++;

      try {
         Object level = getFieldValue(client, "level", "net.minecraft.client.multiplayer.ClientLevel");
         // No level means no world; clearing the queue stops rebuilds scheduled for the old world
         // from firing later.
         if (level == null) {
            if (lastLevel != null) {
               System.out.println("[Belderel Enhanced] World closed; clearing queued rebuilds.");
            }
            lastLevel = null;
            lastRenderSignature = null;
            REBUILD_TICKS.clear();
            return;
         }

         // Joining at tick 100, for example, queues ticks 124 and 160.
         if (level != lastLevel) {
            lastLevel = level;
            lastRenderSignature = null;
            REBUILD_TICKS.clear();
            schedule("world joined", 24, 60);
         }

         Object options = getFieldValue(client, "options", "net.minecraft.client.Options");
         String signature = renderSignature(options);
         // A change seen at tick 500 queues ticks 506 and 522; the new signature becomes the
         // baseline either way.
         if (lastRenderSignature != null && !Objects.equals(lastRenderSignature, signature)) {
            schedule("render options changed: " + lastRenderSignature + " -> " + signature, 6, 22);
         }
         lastRenderSignature = signature;

         // Every due entry is removed, but the flag folds them into a single rebuild; if the
         // rebuild throws, the loop stops and the remaining due entries stay queued for the next
         // tick.
         boolean rebuilt = false;
         Iterator<Long> iterator = REBUILD_TICKS.iterator();
         while (iterator.hasNext()) {
            long tick = iterator.next();
            if (tick > clientTick) {
               continue;
            }
            iterator.remove();
            if (!rebuilt) {
               rebuildAllChunks(client);
               rebuilt = true;
            }
         }
      } catch (Throwable throwable) {
         if (!reflectionFailureLogged) {
            reflectionFailureLogged = true;
            System.err.println("[Belderel Enhanced] Could not run terrain rebuild workaround: " + throwable);
            throwable.printStackTrace(System.err);
         }
      }
   }

   private static void schedule(String reason, int... delays) {
      // Skipped when config.rebuildGateEmulationOnly restricts the workaround to emulated devices
      // and this device is not emulating.
      if (Belderel.config().rebuildGateEmulationOnly && !Belderel.isEmulating()) {
         if (!gateLogged) {
            gateLogged = true;
            System.out.println("[Belderel Enhanced] Terrain rebuild workaround skipped: device is not emulating (native rendering active).");
         }
         return;
      }
      // Each delay is added to the current tick; an entry equal to one already queued is dropped,
      // so overlapping schedules do not double up.
      for (int delay : delays) {
         long tick = clientTick + delay;
         if (!REBUILD_TICKS.contains(tick)) {
            REBUILD_TICKS.add(tick);
         }
      }
      System.out.println("[Belderel Enhanced] Scheduled delayed terrain rebuilds for " + reason + ".");
   }

   /**
    * Looks up invalidateCompiledGeometry(ClientLevel, Options, Camera, BlockColors) through the
    * renderer's class chain first, then a no-arg allChanged, and throws if neither exists; a null
    * levelRenderer value returns quietly.
    */
   private static void rebuildAllChunks(Object minecraft) throws Exception {
      Object levelRenderer = getFieldValue(minecraft, "levelRenderer", "net.minecraft.client.renderer.LevelRenderer");
      if (levelRenderer == null) {
         return;
      }

      // Class.forName throws if any of these types cannot be loaded, and the exception propagates
      // before the allChanged fallback is reached.
      Class<?> clientLevelClass = Class.forName("net.minecraft.client.multiplayer.ClientLevel");
      Class<?> optionsClass = Class.forName("net.minecraft.client.Options");
      Class<?> cameraClass = Class.forName("net.minecraft.client.Camera");
      Class<?> blockColorsClass = Class.forName("net.minecraft.client.color.block.BlockColors");

      Method invalidate = findMethod(
         levelRenderer.getClass(),
         "invalidateCompiledGeometry",
         clientLevelClass,
         optionsClass,
         cameraClass,
         blockColorsClass
      );
      if (invalidate != null) {
         Object level = getFieldValue(minecraft, "level", "net.minecraft.client.multiplayer.ClientLevel");
         Object options = getFieldValue(minecraft, "options", "net.minecraft.client.Options");
         Object gameRenderer = getFieldValue(minecraft, "gameRenderer", "net.minecraft.client.renderer.GameRenderer");
         // The camera and block colours come from no-arg lookups and are null when the method or
         // its owner is missing, and they are passed on as null.
         Object camera = invokeNoArg(gameRenderer, "mainCamera");
         Object blockColors = invokeNoArg(minecraft, "getBlockColors");

         invalidate.setAccessible(true);
         invalidate.invoke(levelRenderer, level, options, camera, blockColors);
         System.out.println("[Belderel Enhanced] Rebuilt terrain (invalidateCompiledGeometry) at client tick " + clientTick + '.');
         return;
      }

      Method allChanged = findNoArgMethod(levelRenderer.getClass(), "allChanged");
      if (allChanged != null) {
         allChanged.setAccessible(true);
         allChanged.invoke(levelRenderer);
         System.out.println("[Belderel Enhanced] Rebuilt terrain (allChanged) at client tick " + clientTick + '.');
         return;
      }

      throw new NoSuchMethodException(levelRenderer.getClass().getName() + ".invalidateCompiledGeometry()");
   }

   /**
    * Walks up the superclass chain and returns the first declared method with exactly these
    * parameter types; interfaces are not searched, and null means none was found.
    */
   private static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
      for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
         try {
            return current.getDeclaredMethod(name, parameterTypes);
         } catch (NoSuchMethodException ignored) {
         }
      }
      return null;
   }

   /**
    * A null target or a missing method yields null rather than an exception; exceptions thrown by
    * the invoked method still propagate.
    */
   private static Object invokeNoArg(Object target, String methodName) throws Exception {
      if (target == null) {
         return null;
      }
      Method method = findNoArgMethod(target.getClass(), methodName);
      if (method == null) {
         return null;
      }
      method.setAccessible(true);
      return method.invoke(target);
   }

   /**
    * Joins five option values into one string such as "blend=?,preset=..." where "?" marks a value
    * that could not be read, so a change in any of them alters the string.
    */
   private static String renderSignature(Object options) {
      if (options == null) {
         return "options=<null>";
      }

      Object blendRadius = readOptionField(options, "biomeBlendRadius");
      Object preset = readOptionMethod(options, "graphicsPreset");
      Object cutoutLeaves = readOptionMethod(options, "cutoutLeaves");
      Object transparency = readOptionMethod(options, "improvedTransparency");
      Object ambientOcclusion = readOptionMethod(options, "ambientOcclusion");

      return "blend="
         + valueOfOption(blendRadius)
         + ",preset="
         + valueOfOption(preset)
         + ",cutoutLeaves="
         + valueOfOption(cutoutLeaves)
         + ",transparency="
         + valueOfOption(transparency)
         + ",ao="
         + valueOfOption(ambientOcclusion);
   }

   /**
    * An option holder is unwrapped through its no-arg get; with no get the holder itself is
    * returned and stringified by the concatenation, a null result becomes "null", and any failure
    * falls back to the holder's toString.
    */
   private static Object valueOfOption(Object option) {
      if (option == null) {
         return "?";
      }

      try {
         Method method = findNoArgMethod(option.getClass(), "get");
         if (method == null) {
            return option;
         }
         method.setAccessible(true);
         Object value = method.invoke(option);
         return value == null ? "null" : value.toString();
      } catch (Throwable ignored) {
         return option.toString();
      }
   }

   /**
    * Matches by name only, with no type fallback, and turns every failure into null.
    */
   private static Object readOptionField(Object target, String name) {
      try {
         Field field = findField(target.getClass(), name, null);
         if (field == null) {
            return null;
         }
         field.setAccessible(true);
         return field.get(target);
      } catch (Throwable ignored) {
         return null;
      }
   }

   /**
    * Like readOptionField, every failure becomes null so one unreadable option cannot stop the
    * signature from being built.
    */
   private static Object readOptionMethod(Object target, String methodName) {
      try {
         Method method = findNoArgMethod(target.getClass(), methodName);
         if (method == null) {
            return null;
         }
         method.setAccessible(true);
         return method.invoke(target);
      } catch (Throwable ignored) {
         return null;
      }
   }

   /**
    * Unlike the option readers, a missing field throws here, which onEndClientTick catches; only a
    * null target returns null.
    */
   private static Object getFieldValue(Object target, String fieldName, String typeName) throws Exception {
      if (target == null) {
         return null;
      }
      Field field = findField(target.getClass(), fieldName, typeName);
      if (field == null) {
         throw new NoSuchFieldException(target.getClass().getName() + '.' + fieldName);
      }
      field.setAccessible(true);
      return field.get(target);
   }

   /**
    * In each class of the chain an exact name match is tried first, then the first declared field
    * whose type name equals typeName, so a field under another name is still found by its type;
    * getDeclaredFields has no fixed order, so with several fields of that type the choice is not
    * defined.
    */
   private static Field findField(Class<?> clazz, String name, String typeName) {
      for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
         try {
            return current.getDeclaredField(name);
         } catch (NoSuchFieldException ignored) {
         }

         if (typeName != null) {
            for (Field field : current.getDeclaredFields()) {
               if (field.getType().getName().equals(typeName)) {
                  return field;
               }
            }
         }
      }
      return null;
   }

   /**
    * Returns the first no-arg method with this name declared anywhere up the superclass chain,
    * whatever its access, or null.
    */
   private static Method findNoArgMethod(Class<?> clazz, String methodName) {
      for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
         try {
            return current.getDeclaredMethod(methodName);
         } catch (NoSuchMethodException ignored) {
         }
      }
      return null;
   }

   /**
    * Public methods, inherited ones included, are searched first, then declared methods of any
    * access up the chain; the first name-and-arity match wins, and reflection returns methods in
    * no fixed order.
    */
   private static Method findSingleArgumentMethod(Class<?> clazz, String methodName) {
      for (Method method : clazz.getMethods()) {
         if (method.getName().equals(methodName) && method.getParameterCount() == 1) {
            return method;
         }
      }

      for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
         for (Method method : current.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == 1) {
               return method;
            }
         }
      }

      return null;
   }

   /**
    * Loaded by name in registerEndClientTick, so this class has no compile-time reference to the
    * Fabric event type.
    */
   private static final String CLIENT_TICK_EVENTS =
      "net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents";
   private static final String TAG = "[Belderel Enhanced]";
}
