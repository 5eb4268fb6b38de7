package com.syrivik.student.base;

/**
 * Sends actions built by the action creators to their dispatcher.
 */
public class ActionsCreator {

    private final Dispatcher dispatcher;

    private ActionsCreator(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public static ActionsCreator get(Dispatcher dispatcher) {
        return new ActionsCreator(dispatcher);
    }

    public void sendMessage(Action action) {
        dispatcher.dispatch(action);
    }
}
