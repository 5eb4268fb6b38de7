/*
 * Empty class with no fields; only its type can carry meaning.
 */
package com.syrivik.student

class StateEvent {

}
