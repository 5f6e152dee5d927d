/*
 * Empty abstract base type shared by the main-screen fragments.
 */
package de.tornevan.beto.gui.main;

import android.support.v4.app.Fragment;

public abstract class AbstractMainFragment extends Fragment {
}
