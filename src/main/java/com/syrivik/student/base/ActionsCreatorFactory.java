/*
 * Holds the ActionsCreator obtained from a Dispatcher when a subclass is built.
 */
package com.syrivik.student.base;

public abstract class ActionsCreatorFactory {

  public ActionsCreator actionsCreator;


  public ActionsCreatorFactory(Dispatcher dispatcher) {
    actionsCreator = ActionsCreator.get(dispatcher);
  }

}
