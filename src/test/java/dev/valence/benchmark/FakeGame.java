package dev.valence.benchmark;

import dev.valence.benchmark.game.Game;
import dev.valence.benchmark.game.Msg;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** A Game whose answers a test gives by method name; it keeps what it was told to say, and any other call gets null, false or 0. */
public final class FakeGame {
    public final List<String> said = new CopyOnWriteArrayList<>();
    public final Game game;

    public FakeGame(Map<String, Function<Object[], Object>> answers) {
        game = (Game) Proxy.newProxyInstance(Game.class.getClassLoader(), new Class<?>[] {Game.class}, (proxy, m, args) -> {
            if (m.getName().equals("say")) said.add(((Msg) args[0]).text);
            Function<Object[], Object> answer = answers.get(m.getName());
            if (answer != null) return answer.apply(args);
            Class<?> r = m.getReturnType();
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        });
    }
}
