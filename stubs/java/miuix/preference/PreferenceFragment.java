/*
 * Stand-in for the miuix library's PreferenceFragment: androidx's PreferenceFragmentCompat.
 */
package miuix.preference;

import androidx.preference.PreferenceFragmentCompat;

public abstract class PreferenceFragment extends PreferenceFragmentCompat {
}
