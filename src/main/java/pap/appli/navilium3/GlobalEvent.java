/*
 * Observable that sets its changed flag before each notify, since notifyObservers otherwise does
 * nothing.
 */
package pap.appli.navilium3;

import java.util.Observable;

class GlobalEvent extends Observable {
    void trigger() {
        trigger(null);
    }

    void trigger(Object data) {
        setChanged();
        notifyObservers(data);
    }
}
