package de.tornevan.beto.gui.application;

/**
 * Marker for the app's activities; it declares no methods.
 */
public interface BetoBaseActivity {

    //Marker Interface
}
