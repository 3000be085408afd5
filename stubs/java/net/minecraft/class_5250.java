// Stand-in for Minecraft's MutableText (stubs/: the game is the host and is not served here).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** A text with a style and appended siblings. */
public final class class_5250 implements class_2561 {
    private final String content;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content) {
        this.content = content;
    }

    /** styled */
    public class_5250 method_27694(UnaryOperator<class_2583> change) {
        style = change.apply(style);
        return this;
    }

    /** formatted */
    public class_5250 method_27692(class_124 formatting) {
        style = style.method_10977(formatting);
        return this;
    }

    /** append */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(content);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    /** Stand-in only: the plain text, each clickable part followed by its target in angle brackets. */
    public String chatLine() {
        StringBuilder sb = new StringBuilder(content);
        if (style.method_10970() != null) sb.append(" <").append(style.method_10970().method_10844()).append('>');
        for (class_2561 s : siblings) sb.append(s instanceof class_5250 m ? m.chatLine() : s.getString());
        return sb.toString();
    }
}
