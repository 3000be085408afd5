// Stand-in for Minecraft's GameOptions (stubs/: the game is the host and is not served here).
package net.minecraft;

/** The video options the game starts with. */
public final class class_315 {
    /** viewDistance */
    public class_7172<Integer> method_42503() {
        return new class_7172<>(10);
    }

    /** simulationDistance */
    public class_7172<Integer> method_42510() {
        return new class_7172<>(8);
    }

    /** maxFps */
    public class_7172<Integer> method_42524() {
        return new class_7172<>(120);
    }

    /** enableVsync */
    public class_7172<Boolean> method_42433() {
        return new class_7172<>(true);
    }

    /** graphicsMode */
    public class_7172<String> method_42534() {
        return new class_7172<>("FANCY");
    }

    /** cloudRenderMode */
    public class_7172<String> method_42528() {
        return new class_7172<>("FANCY");
    }

    /** particles */
    public class_7172<String> method_42475() {
        return new class_7172<>("ALL");
    }

    /** ao */
    public class_7172<Boolean> method_41792() {
        return new class_7172<>(true);
    }

    /** entityDistanceScaling */
    public class_7172<Double> method_42517() {
        return new class_7172<>(1.0);
    }

    /** mipmapLevels */
    public class_7172<Integer> method_42563() {
        return new class_7172<>(4);
    }

    /** biomeBlendRadius */
    public class_7172<Integer> method_41805() {
        return new class_7172<>(2);
    }

    /** guiScale */
    public class_7172<Integer> method_42474() {
        return new class_7172<>(0);
    }

    /** fullscreen */
    public class_7172<Boolean> method_42447() {
        return new class_7172<>(false);
    }
}
