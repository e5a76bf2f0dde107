package pap.appli.navilium3;

// Utilise les observers pour permettre la communication entre des composants qui n'ont pas à se connaitre.
abstract class GlobalEvents {

    /**
     * Shared static instances. They keep a reference to every registered observer until
     * deleteObserver is called.
     */
    static GlobalEvent PHOTO_DELETED = new GlobalEvent();
    static GlobalEvent PHOTO_MODIFIED = new GlobalEvent();
}
